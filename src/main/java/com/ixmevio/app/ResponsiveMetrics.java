/*
 * Turns a content area in pixels, a density and an optional blocked rectangle into dp metrics for
 * the pane that layouts should fill. fromContentSize clamps its inputs, splits the root around the
 * blocked strip, and picks the largest piece as the active pane. It then converts that pane's size
 * to dp. Instances are immutable and keep the region list as an unmodifiable copy. IntRect treats
 * right and bottom as exclusive edges, so rectangles that only touch do not intersect.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

final class ResponsiveMetrics {

    final int widthDp;
    final int heightDp;
    final boolean imeVisible;
    final IntRect contentRootPx;
    final IntRect activePanePx;
    final List<IntRect> usableRegions;

    private ResponsiveMetrics(
            int widthDp,
            int heightDp,
            boolean imeVisible,
            IntRect contentRootPx,
            IntRect activePanePx,
            List<IntRect> usableRegions
    ) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
        this.imeVisible = imeVisible;
        this.contentRootPx = contentRootPx;
        this.activePanePx = activePanePx;
        // The list is copied, so later changes to the caller's list never show here.
        this.usableRegions = Collections.unmodifiableList(new ArrayList<>(usableRegions));
    }

    static ResponsiveMetrics fromContentSize(
            int widthPx,
            int heightPx,
            float density,
            boolean imeVisible,
            IntRect blockedRectPx
    ) {
        int safeWidthPx = Math.max(1, widthPx);
        int safeHeightPx = Math.max(1, heightPx);
        // A zero, negative or NaN density fails the > 0 test and falls back to 1.
        float safeDensity = density > 0f ? density : 1f;
        IntRect contentRootPx = new IntRect(0, 0, safeWidthPx, safeHeightPx);
        List<IntRect> regions = splitIntoUsableRegions(contentRootPx, blockedRectPx);
        IntRect activePanePx = largestRegion(regions);
        // The dp sizes describe the active pane, not the whole root. For example, a 980 px pane at
        // density 2.5 gives 392 dp.
        return new ResponsiveMetrics(
                Math.max(1, Math.round(activePanePx.width() / safeDensity)),
                Math.max(1, Math.round(activePanePx.height() / safeDensity)),
                imeVisible,
                contentRootPx,
                activePanePx,
                regions
        );
    }

    // Splits the root around a blocked strip (e.g. a hinge) into the panes on either side of it.
    private static List<IntRect> splitIntoUsableRegions(IntRect root, IntRect blockedRectPx) {
        // With no blocker, an empty blocker, or one fully outside the root, the whole root is the
        // only region.
        if (blockedRectPx == null || !blockedRectPx.hasArea() || !root.intersects(blockedRectPx)) {
            return Collections.singletonList(root);
        }
        // The blocker is clipped to the root first, so a strip hanging past an edge is still
        // measured inside it.
        IntRect blocked = blockedRectPx.intersection(root);
        List<IntRect> regions = new ArrayList<>(2);
        // A blocker counts as spanning a direction when it covers at least half the root there.
        // For example, a 500 px tall strip spans a 1000 px tall root.
        boolean spansHeight = blocked.height() >= Math.max(1, root.height() / 2);
        boolean spansWidth = blocked.width() >= Math.max(1, root.width() / 2);
        // A side-by-side split wins when both checks pass. The blocker must sit strictly inside,
        // so a strip touching an edge causes no split.
        if (spansHeight && blocked.left > root.left && blocked.right < root.right) {
            regions.add(new IntRect(root.left, root.top, blocked.left, root.bottom));
            regions.add(new IntRect(blocked.right, root.top, root.right, root.bottom));
        } else if (spansWidth && blocked.top > root.top && blocked.bottom < root.bottom) {
            regions.add(new IntRect(root.left, root.top, root.right, blocked.top));
            regions.add(new IntRect(root.left, blocked.bottom, root.right, root.bottom));
        }
        regions.removeIf(region -> !region.hasArea());
        // When neither split applies, as for a small blocker in a corner, the list stays empty and
        // the root is returned instead.
        return regions.isEmpty() ? Collections.singletonList(root) : regions;
    }

    private static IntRect largestRegion(List<IntRect> regions) {
        // The list is never empty here, because splitIntoUsableRegions always returns at least one
        // region.
        IntRect largest = regions.get(0);
        long largestArea = largest.area();
        for (int index = 1; index < regions.size(); index++) {
            IntRect candidate = regions.get(index);
            long candidateArea = candidate.area();
            // Strict comparison keeps the earlier, left or top, region when two areas tie.
            if (candidateArea > largestArea) {
                largest = candidate;
                largestArea = candidateArea;
            }
        }
        return largest;
    }

    static final class IntRect {
        final int left;
        final int top;
        final int right;
        final int bottom;

        IntRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        int width() {
            return Math.max(0, right - left);
        }

        int height() {
            return Math.max(0, bottom - top);
        }

        long area() {
            // Multiplying as long prevents int overflow on large rectangles.
            return (long) width() * height();
        }

        boolean intersects(IntRect other) {
            return other != null
                    && left < other.right
                    && other.left < right
                    && top < other.bottom
                    && other.top < bottom;
        }

        IntRect intersection(IntRect other) {
            // Disjoint inputs give an inverted rectangle whose width and height read as 0 and
            // whose hasArea is false.
            return new IntRect(
                    Math.max(left, other.left),
                    Math.max(top, other.top),
                    Math.min(right, other.right),
                    Math.min(bottom, other.bottom)
            );
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof IntRect)) {
                return false;
            }
            IntRect rect = (IntRect) other;
            return left == rect.left
                    && top == rect.top
                    && right == rect.right
                    && bottom == rect.bottom;
        }

        @Override
        public int hashCode() {
            return Objects.hash(left, top, right, bottom);
        }

        @Override
        public String toString() {
            return "IntRect{" + left + "," + top + "," + right + "," + bottom + "}";
        }

        boolean hasArea() {
            return right > left && bottom > top;
        }
    }
}
