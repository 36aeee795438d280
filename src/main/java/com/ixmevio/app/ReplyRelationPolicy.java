/*
 * Accepts a relationship label only if, after trimming, it is one of seven fixed values; null is
 * rejected.
 */
package com.ixmevio.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class ReplyRelationPolicy {
    private static final Set<String> ALLOWED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "暧昧对象",
        "恋人",
        "朋友",
        "同事",
        "客户",
        "长辈",
        "其他"
    )));

    private ReplyRelationPolicy() {
    }

    static boolean isSelected(String value) {
        return value != null && ALLOWED.contains(value.trim());
    }
}
