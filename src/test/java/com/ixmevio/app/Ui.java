/*
 * Test helpers that walk an activity's view tree for TextViews, EditTexts included, and match them
 * by visible text or by hint. They click or type into the matched views, then run the main looper
 * so posted work lands before the next check. waitFor is the one polling loop, and waitForText and
 * launchSynced build on it; no state is kept between calls.
 */
package com.ixmevio.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Finds views on a screen by their text or hint, as a user would, and drives them. */
final class Ui {
    private Ui() {
    }

    /** Opens MainActivity for a user who has already accepted the privacy consent. */
    static MainActivity launchConsented() {
        // Set before the activity is built, so its creation already sees consent as given.
        FloatingBubbleState.setPrivacyConsentAccepted(RuntimeEnvironment.getApplication(), true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** As launchConsented, once the account has synced with the server. */
    static MainActivity launchSynced() {
        MainActivity activity = launchConsented();
        // A non-empty session token marks the sync with the server as finished.
        waitFor(() -> !activity.quotaStore.sessionToken().isEmpty());
        return activity;
    }

    static List<TextView> all(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Depth-first with parents before children, so find returns the first match in that order.
     */
    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }

    /**
     * Text is matched on the whole tree before any hint, so a view showing the string wins over an
     * input with the same hint; contentEquals also compares against styled text.
     */
    static TextView find(Activity activity, String text) {
        for (TextView view : all(activity)) {
            if (text.contentEquals(view.getText())) return view;
        }
        for (TextView view : all(activity)) {
            if (view.getHint() != null && text.contentEquals(view.getHint())) return view;
        }
        throw new AssertionError("no view shows \"" + text + "\" in " + screenText(activity));
    }

    static boolean hasText(Activity activity, String text) {
        // A substring of all texts joined by newlines, so part of a view's text counts, while
        // hints do not.
        return screenText(activity).contains(text);
    }

    static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : all(activity)) out.append(view.getText()).append('\n');
        return out.toString();
    }

    static void click(Activity activity, String text) {
        find(activity, text).performClick();
        // Lets the click's posted work run before the caller looks at the screen.
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds, as background work lands. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 30 s of wall-clock time. Each pass runs the main looper before checking, so
        // a condition that holds at the deadline still passes.
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }

    static void waitForText(Activity activity, String text) {
        try {
            waitFor(() -> hasText(activity, text));
        } catch (AssertionError timeout) {
            // Replaces the bare timeout with what the screen showed.
            throw new AssertionError("\"" + text + "\" never showed in " + screenText(activity));
        }
    }

    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Throws ClassCastException if the matched view is not an EditText; no looper run follows.
     */
    static void type(Activity activity, String hint, String value) {
        ((EditText) find(activity, hint)).setText(value);
    }
}
