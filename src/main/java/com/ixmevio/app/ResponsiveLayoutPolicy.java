/*
 * Pure static arithmetic for layout sizes in dp. It derives side padding from screen width and a
 * capped content width from that padding. It picks column counts for grids and choice rows, sets a
 * reply input height, and splits spare space between children. Every column method measures
 * contentWidthDp with a 640 dp cap, so changing the padding rule moves every column breakpoint.
 */
package com.ixmevio.app;

final class ResponsiveLayoutPolicy {

    static final int MIN_TOUCH_DP = 48;

    private ResponsiveLayoutPolicy() {
    }

    static int horizontalPaddingDp(int screenWidthDp) {
        // Padding is 5% of the width, rounded, then clamped to 16..28; negative widths count as 0.
        // For example, 360 gives 18, 200 gives 10 raised to 16, and 800 gives 40 cut to 28.
        return clamp(Math.round(Math.max(0, screenWidthDp) * 0.05f), 16, 28);
    }

    static int contentWidthDp(int screenWidthDp, int maxWidthDp) {
        int safeScreenWidth = Math.max(1, screenWidthDp);
        // Both sides are padded, and every step floors at 1, so tiny or negative widths never
        // yield zero. For example, a 360 screen with a 640 max gives 360 - 36 = 324.
        int availableWidth = Math.max(1, safeScreenWidth - horizontalPaddingDp(safeScreenWidth) * 2);
        return Math.min(Math.max(1, maxWidthDp), availableWidth);
    }

    static int columnsFor(int screenWidthDp, int minChildWidthDp, int maxColumns) {
        int safeMaxColumns = Math.max(1, maxColumns);
        int contentWidth = contentWidthDp(screenWidthDp, 640);
        int gapDp = 8;
        int safeMinChildWidth = Math.max(1, minChildWidthDp);
        // Each column is counted as a child plus one gap; adding a gap to the width covers the
        // last column, which has none. For example, 324 content with a 100 minimum gives 332 / 108
        // = 3, then it is clamped to 1..maxColumns.
        int columns = (contentWidth + gapDp) / (safeMinChildWidth + gapDp);
        return clamp(columns, 1, safeMaxColumns);
    }

    static int relationshipColumnsFor(int screenWidthDp) {
        int contentWidth = contentWidthDp(screenWidthDp, 640);
        // Breakpoints test content width, not screen width. For example, a 240 screen has 32 of
        // padding and 208 of content, which gives 3 columns.
        if (contentWidth >= 248) {
            return 4;
        }
        if (contentWidth >= 184) {
            return 3;
        }
        return 2;
    }

    static int threeChoiceColumnsFor(int screenWidthDp) {
        int contentWidth = contentWidthDp(screenWidthDp, 640);
        // For example, a 320 screen gives 320 - 32 = 288 of content, which gives 3 choices per
        // row.
        if (contentWidth >= 280) {
            return 3;
        }
        if (contentWidth >= 184) {
            return 2;
        }
        return 1;
    }

    static int replyInputHeightDp(int screenWidthDp, boolean imeVisible) {
        // The tiers use the raw screen width. The largest tier plus the IME bonus is 132 + 12 =
        // 144, which equals the cap.
        int heightDp = screenWidthDp < 280 ? 112 : screenWidthDp < 480 ? 120 : 132;
        return Math.min(144, heightDp + (imeVisible ? 12 : 0));
    }

    // Hands out the spare space in even rounds to every child that still has capacity left.
    static int[] distributeSlack(int available, int fixed, int reserve, int... capacities) {
        // Null capacities give an empty array; then no child is open and the loop ends at once.
        int[] allocations = new int[capacities == null ? 0 : capacities.length];
        // A negative reserve is ignored, and the slack floors at 0. For example, available 100,
        // fixed 40 and reserve 10 leave 50.
        int remaining = Math.max(0, available - fixed - Math.max(0, reserve));
        while (remaining > 0) {
            int openChildren = 0;
            for (int index = 0; index < allocations.length; index++) {
                // Negative capacities count as 0, so such a child is never open and always gets 0.
                if (allocations[index] < Math.max(0, capacities[index])) {
                    openChildren++;
                }
            }
            if (openChildren == 0) {
                break;
            }
            // The share is at least 1, so remainders smaller than the open count go one unit at a
            // time to the earliest open children. For example, 10 across 3 children gives 3
            // each, and the last 1 goes to the first child next round.
            int baseShare = Math.max(1, remaining / openChildren);
            int granted = 0;
            for (int index = 0; index < allocations.length && remaining > 0; index++) {
                int capacity = Math.max(0, capacities[index]) - allocations[index];
                if (capacity <= 0) {
                    continue;
                }
                int share = Math.min(remaining, Math.min(capacity, baseShare));
                allocations[index] += share;
                remaining -= share;
                granted += share;
            }
            if (granted == 0) {
                break;
            }
        }
        // Slack left once every child is full is dropped, so the total can be below the slack. For
        // example, 50 slack over capacities 20 and 50 gives 20 and 25 in the first round, then 5
        // more to the second, for [20, 30].
        return allocations;
    }

    static SlackAllocation allocateSlack(int availableDp, int fixedDp, int primaryCapacityDp) {
        // Unlike distributeSlack, nothing is dropped: primaryDp + remainingDp always equals the
        // slack. For example, 500 available, 200 fixed and a 120 capacity give 120 primary and 180
        // remaining.
        int remainingDp = Math.max(0, availableDp - fixedDp);
        int primaryDp = Math.min(remainingDp, Math.max(0, primaryCapacityDp));
        return new SlackAllocation(primaryDp, remainingDp - primaryDp);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static final class SlackAllocation {
        final int primaryDp;
        final int remainingDp;

        SlackAllocation(int primaryDp, int remainingDp) {
            this.primaryDp = primaryDp;
            this.remainingDp = remainingDp;
        }
    }
}
