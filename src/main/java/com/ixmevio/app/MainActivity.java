package com.ixmevio.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The app's one screen, built in code: a ResponsivePageScrollView holding an AdaptivePageLayout
 * that is rebuilt from ResponsiveUiState whenever the state changes.
 */
public class MainActivity extends Activity {
    static final String TAB_REPLY = "回复";
    static final String TAB_ME = "我的";
    private static final String[] TABS = {TAB_REPLY, TAB_ME};
    private static final String STATE_KEY = "responsive_ui_state";
    private static final int COLOR_ACCENT = Color.rgb(0x1e, 0x88, 0x6b);
    private static final int COLOR_TEXT = Color.rgb(0x22, 0x22, 0x22);
    private static final int COLOR_MUTED = Color.rgb(0x66, 0x66, 0x66);
    private static final int COLOR_CARD = Color.rgb(0xf4, 0xf7, 0xf6);

    ResponsiveUiState ui = new ResponsiveUiState();
    private ResponsivePageScrollView scrollView;
    private AdaptivePageLayout page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object saved = savedInstanceState == null ? null : savedInstanceState.getSerializable(STATE_KEY);
        if (saved instanceof ResponsiveUiState) {
            ui = (ResponsiveUiState) saved;
        }
        scrollView = new ResponsivePageScrollView(this);
        page = new AdaptivePageLayout(this);
        scrollView.setContentRoot(page, 18, 28, 560);
        setContentView(scrollView);
        render();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ui.currentScrollY = scrollView == null ? 0 : scrollView.getScrollY();
        outState.putSerializable(STATE_KEY, ui);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        if (!ui.tabBackStack.isEmpty()) {
            ui.activeTab = ui.tabBackStack.remove(ui.tabBackStack.size() - 1);
            render();
            return;
        }
        super.onBackPressed();
    }

    void openTab(String tab) {
        if (tab.equals(ui.activeTab)) return;
        ui.tabBackStack.add(ui.activeTab);
        ui.activeTab = tab;
        ui.currentScrollY = 0;
        render();
    }

    void render() {
        page.removeAllViews();
        page.addView(tabBar());
        if (TAB_ME.equals(ui.activeTab)) {
            renderMe();
        } else {
            renderReply();
        }
        int scrollY = ui.currentScrollY;
        scrollView.post(() -> scrollView.scrollTo(0, scrollY));
    }

    private void renderReply() {
        page.addView(title("看懂对方，回得自然"));
        page.addView(input("把聊天内容粘贴到这里", ui.draftChat, 4, value -> ui.draftChat = value));
    }

    private void renderMe() {
        page.addView(title(TAB_ME));
    }

    private View tabBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        for (String tab : TABS) {
            Button button = choiceButton(tab, tab.equals(ui.activeTab), v -> openTab(tab));
            bar.addView(button, new LinearLayout.LayoutParams(0, dp(ResponsiveLayoutPolicy.MIN_TOUCH_DP), 1f));
        }
        return bar;
    }

    TextView title(String value) {
        TextView view = text(value, 20, COLOR_TEXT);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(14), 0, dp(8));
        return view;
    }

    TextView text(String value, int sp, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    EditText input(String hint, String value, int minLines, ValueListener listener) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        edit.setMinLines(minLines);
        edit.setGravity(Gravity.TOP | Gravity.START);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                listener.onValue(s.toString());
            }
        });
        return edit;
    }

    Button button(String label, View.OnClickListener listener) {
        return choiceButton(label, true, listener);
    }

    /** A selected choice is filled with the accent colour; an unselected one is outlined. */
    Button choiceButton(String label, boolean selected, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setSelected(selected);
        button.setTextColor(selected ? Color.WHITE : COLOR_ACCENT);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(selected ? COLOR_ACCENT : Color.WHITE);
        background.setStroke(dp(1), COLOR_ACCENT);
        button.setBackground(background);
        button.setOnClickListener(listener);
        return button;
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    interface ValueListener {
        void onValue(String value);
    }
}
