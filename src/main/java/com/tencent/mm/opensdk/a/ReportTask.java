/*
 * Sends one fixed batch of events through b.send; b.a uses it for immediate reports.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

final class ReportTask implements Runnable {
    private final List<f> events;
    private final b reporter;

    ReportTask(b reporter, List<f> events) {
        this.reporter = reporter;
        this.events = events;
    }

    @Override
    public void run() {
        b.send(events);
    }
}
