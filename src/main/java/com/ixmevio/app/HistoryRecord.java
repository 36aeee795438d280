/*
 * Flat, immutable snapshot of one analysis that stores list fields as newline-joined strings and
 * reply options as a JSON array string, so a record can be saved as plain text. join and
 * joinOptions encode lists before construction, and toAnalysisResult decodes them back through
 * split and parseOptions.
 */
package com.ixmevio.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HistoryRecord {
    final long createdAt;
    final String relation, scene, goal, style, chatPreview, chatFullText, currentRead, meanings, evidence, risk, replies, inspirationReplies, replyOptions, tip;

    HistoryRecord(long createdAt, String relation, String scene, String goal, String style, String chatPreview,
                  String chatFullText, String currentRead, String meanings, String evidence, String risk, String replies,
                  String inspirationReplies, String replyOptions, String tip) {
        this.createdAt = createdAt;
        this.relation = relation;
        this.scene = scene;
        this.goal = goal;
        this.style = style;
        this.chatPreview = chatPreview;
        // A null or empty full text falls back to the preview, so records without it still have
        // chat text.
        this.chatFullText = chatFullText == null || chatFullText.length() == 0 ? chatPreview : chatFullText;
        this.currentRead = currentRead;
        this.meanings = meanings;
        this.evidence = evidence;
        this.risk = risk;
        this.replies = replies;
        this.inspirationReplies = inspirationReplies == null ? "" : inspirationReplies;
        this.replyOptions = replyOptions;
        this.tip = tip;
    }

    String summary() {
        return relation + " · " + scene + " · " + goal;
    }

    /**
     * Takes the first newline-separated line of replies, or an empty string when there is none.
     */
    String firstReply() {
        List<String> list = split(replies);
        return list.size() > 0 ? list.get(0) : "";
    }

    AnalysisResult toAnalysisResult() {
        return new AnalysisResult(currentRead, split(meanings), evidence, risk, split(replies),
                split(inspirationReplies), parseOptions(replyOptions), tip);
    }

    /**
     * Joins with a single newline, the separator split expects. An item that itself contains a
     * newline comes back as several items, and trailing empty items are lost because String.split
     * drops them.
     */
    static String join(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append("\n");
            out.append(values.get(i));
        }
        return out.toString();
    }

    /**
     * Null or empty input and any JSON failure both give an empty string, which parseOptions reads
     * back as an empty list.
     */
    static String joinOptions(List<ReplyOption> options) {
        if (options == null || options.size() == 0) return "";
        JSONArray array = new JSONArray();
        try {
            for (ReplyOption option : options) {
                JSONObject object = new JSONObject();
                object.put("text", option.text);
                object.put("label", option.label);
                object.put("suitableFor", option.suitableFor);
                object.put("expectedFeeling", option.expectedFeeling);
                object.put("nextIfPositive", option.nextIfPositive);
                object.put("recoveryIfCold", option.recoveryIfCold);
                array.put(object);
            }
            return array.toString();
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Malformed JSON yields an empty list. Entries that are not objects are skipped, and missing
     * fields default to empty strings.
     */
    private static List<ReplyOption> parseOptions(String raw) {
        ArrayList<ReplyOption> out = new ArrayList<>();
        if (raw == null || raw.length() == 0) return out;
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                out.add(new ReplyOption(object.optString("text", ""), object.optString("label", ""),
                        object.optString("suitableFor", ""), object.optString("expectedFeeling", ""),
                        object.optString("nextIfPositive", ""), object.optString("recoveryIfCold", "")));
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    /**
     * Returns fixed-size lists from Arrays.asList, so callers cannot add to them; for example
     * "a\nb\n" gives two items, not three.
     */
    private static List<String> split(String value) {
        return value == null || value.length() == 0
                ? Arrays.asList(new String[0]) : Arrays.asList(value.split("\\n"));
    }
}
