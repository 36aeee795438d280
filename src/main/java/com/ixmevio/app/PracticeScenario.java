/*
 * Immutable set of texts describing one practice scenario, Serializable with a fixed
 * serialVersionUID.
 */
package com.ixmevio.app;

import java.io.Serializable;

final class PracticeScenario implements Serializable {
    private static final long serialVersionUID = 1L;

    final String category;
    final String title;
    final String subtitle;
    final String judgment;
    /**
     * The constructor stores the given arrays themselves, so a caller that later changes an array
     * changes this scenario too.
     */
    final String[] recommended;
    final String[] avoid;
    final String nextStep;
    final String relation;
    final String scene;
    final String goal;
    final String style;

    PracticeScenario(String category, String title, String subtitle, String judgment, String[] recommended, String[] avoid, String nextStep, String relation, String scene, String goal, String style) {
        this.category = category;
        this.title = title;
        this.subtitle = subtitle;
        this.judgment = judgment;
        this.recommended = recommended;
        this.avoid = avoid;
        this.nextStep = nextStep;
        this.relation = relation;
        this.scene = scene;
        this.goal = goal;
        this.style = style;
    }
}
