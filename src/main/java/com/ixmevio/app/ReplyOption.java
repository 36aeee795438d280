/*
 * Serializable value object for one suggested reply and its descriptive fields; the constructor
 * turns every null into an empty string, so readers need no null checks.
 */
package com.ixmevio.app;

import java.io.Serializable;

final class ReplyOption implements Serializable {
    private static final long serialVersionUID = 1L;

    final String text;
    final String label;
    final String suitableFor;
    final String expectedFeeling;
    final String nextIfPositive;
    final String recoveryIfCold;

    ReplyOption(String text, String label, String suitableFor, String expectedFeeling, String nextIfPositive, String recoveryIfCold) {
        this.text = text == null ? "" : text;
        this.label = label == null ? "" : label;
        this.suitableFor = suitableFor == null ? "" : suitableFor;
        this.expectedFeeling = expectedFeeling == null ? "" : expectedFeeling;
        this.nextIfPositive = nextIfPositive == null ? "" : nextIfPositive;
        this.recoveryIfCold = recoveryIfCold == null ? "" : recoveryIfCold;
    }
}
