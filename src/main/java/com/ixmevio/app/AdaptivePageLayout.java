/*
 * A vertical LinearLayout that lets registered child views grow to fill spare height. Views are
 * registered either to grow in height or to grow in vertical padding. Each measure pass first
 * restores every registered view to the size it had when registered. It then measures the content
 * with no height limit and passes the available height, that content height, a bottom reserve and
 * each view's cap to ResponsiveLayoutPolicy.distributeSlack. The extra pixels it returns are
 * applied to the views before a final measure with the real spec.
 */
package com.ixmevio.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets list is only appended to, so registering the same view twice adds two independent
 * entries.
 */
final class AdaptivePageLayout extends LinearLayout {
  private static final int DEFAULT_RESERVE_DP = 28;

  private final List<ExpansionTarget> expansionTargets = new ArrayList<ExpansionTarget>();
  private int reservePx;

  AdaptivePageLayout(Context context) {
    super(context);
    setOrientation(VERTICAL);
    reservePx = dp(DEFAULT_RESERVE_DP);
  }

  /**
   * Only a fixed positive layout height is accepted, so MATCH_PARENT and WRAP_CONTENT are ignored.
   * maxExtraDp caps the total height rather than the added amount: a 100px base with maxExtraDp 80
   * at density 2 allows 160 - 100 = 60 extra px.
   */
  void registerHeightExpansionTarget(View view, int maxExtraDp) {
    if (view == null || view.getLayoutParams() == null) return;
    int baseHeight = view.getLayoutParams().height;
    if (baseHeight <= 0) return;
    int maxExtraPx = Math.max(0, dp(maxExtraDp) - baseHeight);
    expansionTargets.add(ExpansionTarget.forHeight(view, baseHeight, maxExtraPx));
  }

  /**
   * The current padding is captured here as the baseline, and every measure pass resets the view
   * to it.
   */
  void registerVerticalPaddingExpansionTarget(View view, int maxExtraDp) {
    if (view == null) return;
    expansionTargets.add(ExpansionTarget.forPadding(
        view,
        view.getPaddingLeft(),
        view.getPaddingTop(),
        view.getPaddingRight(),
        view.getPaddingBottom(),
        dp(maxExtraDp)
    ));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Resetting first stops extra space from the previous pass inflating the raw content height
    // and compounding across passes.
    resetTargets();
    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
    // With no targets or an unbounded height there is nothing to share out, so a normal single
    // measure is done.
    if (expansionTargets.isEmpty() || modeHeight == MeasureSpec.UNSPECIFIED) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    // Measure the unconstrained content height first, then hand the leftover space to the targets.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    int rawContentHeight = getMeasuredHeight();
    int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
    int[] limits = new int[expansionTargets.size()];
    for (int i = 0; i < expansionTargets.size(); i++) {
      limits[i] = expansionTargets.get(i).maxExtraPx;
    }
    // The reserve counts the layout's own bottom padding toward it: 28dp at density 2 is 56px, and
    // 56px minus 20px of padding leaves 36px.
    int reserveBottom = Math.max(0, reservePx - getPaddingBottom());
    int[] allocated = ResponsiveLayoutPolicy.distributeSlack(
        availableHeight,
        rawContentHeight,
        reserveBottom,
        limits
    );
    for (int i = 0; i < expansionTargets.size(); i++) {
      expansionTargets.get(i).apply(allocated[i]);
    }
    // A second measure is needed because the heights and paddings of the targets have just
    // changed.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  private void resetTargets() {
    for (ExpansionTarget target : expansionTargets) target.reset();
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private static final class ExpansionTarget {
    private static final int TYPE_HEIGHT = 1;
    private static final int TYPE_PADDING = 2;

    final View view;
    final int type;
    final int baseHeightPx;
    final int leftPx;
    final int topPx;
    final int rightPx;
    final int bottomPx;
    final int maxExtraPx;

    private ExpansionTarget(View view, int type, int baseHeightPx, int leftPx, int topPx, int rightPx, int bottomPx, int maxExtraPx) {
      this.view = view;
      this.type = type;
      this.baseHeightPx = baseHeightPx;
      this.leftPx = leftPx;
      this.topPx = topPx;
      this.rightPx = rightPx;
      this.bottomPx = bottomPx;
      this.maxExtraPx = Math.max(0, maxExtraPx);
    }

    static ExpansionTarget forHeight(View view, int baseHeightPx, int maxExtraPx) {
      return new ExpansionTarget(view, TYPE_HEIGHT, baseHeightPx, 0, 0, 0, 0, maxExtraPx);
    }

    static ExpansionTarget forPadding(
        View view,
        int leftPx,
        int topPx,
        int rightPx,
        int bottomPx,
        int maxExtraPx
    ) {
      return new ExpansionTarget(view, TYPE_PADDING, 0, leftPx, topPx, rightPx, bottomPx, maxExtraPx);
    }

    void reset() {
      if (type == TYPE_HEIGHT) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) params.height = baseHeightPx;
      } else {
        view.setPadding(leftPx, topPx, rightPx, bottomPx);
      }
    }

    void apply(int extraPx) {
      // The allocation is clamped to the range 0 to maxExtraPx, whatever the policy returns.
      int safeExtra = Math.max(0, Math.min(extraPx, maxExtraPx));
      if (type == TYPE_HEIGHT) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) params.height = baseHeightPx + safeExtra;
      } else {
        // Split the extra space between top and bottom padding.
        int topAdd = safeExtra / 2;
        // An odd amount gives the remainder to the bottom, so 7px splits into 3 on top and 4 on
        // the bottom.
        int bottomAdd = safeExtra - topAdd;
        view.setPadding(leftPx, topPx + topAdd, rightPx, bottomPx + bottomAdd);
      }
    }
  }
}
