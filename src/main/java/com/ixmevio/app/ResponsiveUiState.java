/*
 * A serializable bag of screen state: tabs and back stack, text drafts, login progress, last
 * analysis results, toggles, pending OCR import data, selection values, scroll position and
 * focused field. Fields are package-visible and mutable and start at defaults. The Builder sets a
 * few of them, turning null strings into those defaults and negative scroll into 0. build()
 * returns the same instance the Builder keeps changing. Java serialization fails when a non-null
 * AnalysisResult or PracticeScenario field holds a type that is not Serializable.
 */
package com.ixmevio.app;

import java.io.Serializable;
import java.util.ArrayList;

final class ResponsiveUiState implements Serializable {

    /**
     * A fixed id lets saved states load after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    String activeTab = "回复";
    ArrayList<String> tabBackStack = new ArrayList<>();
    String replyPreferenceReturnTab = "我的";
    String draftChat = "";
    String draftRewrite = "";
    String draftLoginPhone = "";
    String draftLoginCode = "";
    String draftPractice = "";
    String draftFeedback = "";
    String loginMessage = "";
    boolean phoneCodeSent;
    boolean changingPhoneLogin;
    long phoneCodeCooldownUntil;
    AnalysisResult lastResult;
    AnalysisResult lastRewriteResult;
    AnalysisResult lastPracticeResult;
    boolean replyResultVisible;
    boolean replyContextManuallySelected;
    boolean showResultDetails;
    boolean showRewriteDetails;
    boolean showFineTune;
    boolean rewriteRelationManuallySelected;
    boolean showOnboarding;
    boolean showOnboardingDetailed;
    String importMessage = "";
    String pendingOcrSourceType = "screenshot";
    ArrayList<String> pendingOcrSegments = new ArrayList<>();
    String pendingOcrMessage = "";
    boolean pendingOcrTooLong;
    /**
     * -1, the default, lies outside every valid list index.
     */
    int expandedReplyAdviceIndex = -1;
    PracticeScenario selectedPracticeScenario;
    String scene = "帮我判断";
    String relation = "";
    String goal = "接着聊";
    String style = "自然点";
    String rewriteRelation = "朋友";
    String rewriteTone = "更像我";
    String rewriteFineTune = "自动判断";
    String rewriteGoal = "保留原意";
    String reviewFilter = "全部";
    int currentScrollY;
    String focusedField = "";

    static Builder builder() {
        return new Builder();
    }

    private static String safe(String value, String fallback) {
        return value == null ? fallback : value;
    }

    static final class Builder {
        /**
         * Each Builder owns exactly one state object, made when the Builder is created.
         */
        private final ResponsiveUiState state = new ResponsiveUiState();

        Builder activeTab(String value) {
            // The null fallback matches the field's default, so a null leaves the state as if
            // unset.
            state.activeTab = safe(value, "回复");
            return this;
        }

        Builder draftRewrite(String value) {
            state.draftRewrite = safe(value, "");
            return this;
        }

        Builder currentScrollY(int value) {
            // A negative scroll offset is stored as 0.
            state.currentScrollY = Math.max(0, value);
            return this;
        }

        Builder lastRewriteResult(AnalysisResult value) {
            state.lastRewriteResult = value;
            return this;
        }

        ResponsiveUiState build() {
            // The Builder's own instance is returned, so setters called after build() still change
            // it.
            return state;
        }
    }
}
