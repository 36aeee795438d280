/*
 * A ScrollView that hosts one AdaptivePageLayout and keeps it centered at a width from
 * ResponsiveLayoutPolicy.contentWidthDp, with top and bottom padding in dp. setContentRoot
 * replaces any child and stores the bounds. onSizeChanged reapplies those bounds, so the content
 * width follows rotation and resizing. Before the first layout, the width comes from the
 * configuration's screen width.
 */
package com.ixmevio.app;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

final class ResponsivePageScrollView extends ScrollView {

    private AdaptivePageLayout contentRoot;
    private int topDp = 18;
    private int bottomDp = 28;
    private int maxContentWidthDp = 560;

    ResponsivePageScrollView(Context context) {
        super(context);
        // Filling the viewport stretches short pages to the full height.
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipToPadding(false);
        setOverScrollMode(OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    void setContentRoot(AdaptivePageLayout root, int topPaddingDp, int bottomPaddingDp, int maxWidthDp) {
        contentRoot = root;
        topDp = Math.max(0, topPaddingDp);
        bottomDp = Math.max(0, bottomPaddingDp);
        maxContentWidthDp = Math.max(1, maxWidthDp);
        // Removing old views keeps a single child, which ScrollView requires.
        removeAllViews();
        addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL
        ));
        // getWidth() is 0 before the first layout; applyResponsiveBounds then uses the configured
        // screen width.
        applyResponsiveBounds(getWidth());
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        applyResponsiveBounds(width);
    }

    private void applyResponsiveBounds(int widthPx) {
        if (contentRoot == null) {
            return;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density > 0f ? displayMetrics.density : 1f;
        // For example, screenWidthDp 360 at density 3 gives 1080 px, which converts back to 360
        // dp.
        int effectiveWidthPx = widthPx > 0
                ? widthPx
                : Math.round(getResources().getConfiguration().screenWidthDp * density);
        int effectiveWidthDp = Math.max(1, Math.round(Math.max(1, effectiveWidthPx) / density));
        int contentWidthDp = ResponsiveLayoutPolicy.contentWidthDp(effectiveWidthDp, maxContentWidthDp);
        ViewGroup.LayoutParams rawParams = contentRoot.getLayoutParams();
        FrameLayout.LayoutParams params = rawParams instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) rawParams
                : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // For example, 360 dp with a 560 max gives 324 dp, or 972 px at density 3.
        params.width = Math.max(1, Math.round(contentWidthDp * density));
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        contentRoot.setLayoutParams(params);
        // The padding sits on the content root, not the scroll view; turning off clipping lets
        // children draw into it.
        contentRoot.setPadding(0, dp(topDp), 0, dp(bottomDp));
        contentRoot.setClipToPadding(false);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
