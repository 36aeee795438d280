/*
 * Checks that the activity opens on the 回复 tab and that the selected tab and the typed draft
 * survive destruction and re-creation from a saved Bundle.
 */
package com.ixmevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest extends BackendTest {
    @Test
    public void startsOnReplyTabAndKeepsTabAndDraftAcrossRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(Ui.hasText(activity, "回复"));
        assertTrue(Ui.hasText(activity, "我的"));
        assertEquals("回复", activity.ui.activeTab);

        Ui.type(activity, "把聊天内容粘贴到这里", "对方：在吗");
        // Switching away from the default tab after typing makes both values differ from a fresh
        // start, so the restored activity can only match them by reading the Bundle.
        Ui.click(activity, "我的");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).pause().stop().destroy();

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("我的", restored.ui.activeTab);
        assertEquals("对方：在吗", restored.ui.draftChat);
    }
}
