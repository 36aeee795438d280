/*
 * Keeps a vertical drag in the nested child only once it exceeds the touch slop and the child can
 * scroll that way, where negative dyUp checks upward scrolling.
 */
package com.ixmevio.app;

final class NestedVerticalScrollPolicy {
    private NestedVerticalScrollPolicy() {}

    static boolean keepGestureInChild(
            float dyUp,
            int touchSlop,
            boolean canScrollDown,
            boolean canScrollUp
    ) {
        if (Math.abs(dyUp) <= Math.max(0, touchSlop)) return false;
        return dyUp < 0f ? canScrollUp : canScrollDown;
    }
}
