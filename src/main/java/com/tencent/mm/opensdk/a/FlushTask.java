/*
 * Drains the reporter's buffered events under the list's own lock, the same one b.a takes, and
 * sends the copy after releasing it, so adding events never waits on the upload.
 */
package com.tencent.mm.opensdk.a;

import java.util.ArrayList;
import java.util.List;

final class FlushTask implements Runnable {
    private final b reporter;

    FlushTask(b reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        List<f> pending;
        synchronized (reporter.events) {
            if (reporter.events.isEmpty()) {
                return;
            }
            pending = new ArrayList<f>(reporter.events);
            reporter.events.clear();
        }
        b.send(pending);
    }
}
