/*
 * Sends chat-reply generation requests to a backend over HTTP and turns the JSON responses into
 * AnalysisResult objects. analyze, analyzeVariant, rewrite and rewriteVariant all go through one
 * private analyze. That method builds the body with buildRequestPayload and posts it with bearer
 * and idempotency-key headers. Error statuses become RemoteAiException, and successful results are
 * post-processed by applyPreference. recover asks a status path under the same normalized endpoint
 * for the outcome of an earlier generation, sending the same kind of idempotency-key header.
 * payloadDigest hashes the same request body so callers can compare requests without sending them.
 */
package com.ixmevio.app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RemoteAiClient {
    /**
     * Read timeout for the generation POST, in milliseconds; recover uses 10000 instead, and both
     * use a 3000 ms connect timeout.
     */
    private static final int GENERATION_READ_TIMEOUT_MS = 35000;

    /**
     * Returned by normalizeEndpoint as is when the caller passes a null or blank endpoint.
     */
    static final String DEFAULT_ENDPOINT = BackendConfig.ANALYZE_ENDPOINT;

    /**
     * The mode argument is sent under the key "scene". replyPreference is optional, and when it is
     * null no "replyPreference" object is sent. Reroll data is added only when reroll is true. In
     * that case previousReplies is sent trimmed, with null and blank entries dropped, and a null
     * list yields an empty array rather than a missing key. JSONException is rethrown unchecked so
     * callers need no JSON handling.
     */
    private static JSONObject buildRequestPayload(
        String chat,
        String relationship,
        String style,
        String goal,
        String mode,
        ReplyPreference replyPreference,
        boolean reroll,
        List<String> previousReplies
    ) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("chat", chat);
            payload.put("relationship", relationship);
            payload.put("goal", goal);
            payload.put("style", style);
            payload.put("scene", mode);
            if (replyPreference != null) {
                JSONObject pref = new JSONObject();
                pref.put("style", replyPreference.style);
                pref.put("punctuation", replyPreference.punctuation);
                pref.put("length", replyPreference.length);
                // voiceExamples and avoidPhrases are never null on a ReplyPreference, because its
                // constructor substitutes empty lists, so these loops need no null check.
                JSONArray voiceExamples = new JSONArray();
                for (String example : replyPreference.voiceExamples) {
                    voiceExamples.put(example);
                }
                pref.put("voiceExamples", voiceExamples);
                JSONArray avoidPhrases = new JSONArray();
                for (String phrase : replyPreference.avoidPhrases) {
                    avoidPhrases.put(phrase);
                }
                pref.put("avoidPhrases", avoidPhrases);
                payload.put("replyPreference", pref);
            }
            if (reroll) {
                payload.put("reroll", true);
                JSONArray previous = new JSONArray();
                if (previousReplies != null) {
                    for (String reply : previousReplies) {
                        if (reply != null && reply.trim().length() > 0) {
                            previous.put(reply.trim());
                        }
                    }
                }
                payload.put("previousReplies", previous);
            }
            return payload;
        } catch (JSONException error) {
            throw new IllegalStateException("Unable to build generation request", error);
        }
    }

    /**
     * Returns the SHA-256 of the UTF-8 text of the payload buildRequestPayload produces for these
     * arguments, as 64 lowercase hex characters. Each byte becomes two digits, high nibble first.
     * For byte 0xA3, which Java holds as -93, (value >>> 4) & 0xF gives 0xA and value & 0xF gives
     * 0x3, so the output is "a3". The mask is needed because the byte is sign-extended to an int
     * before shifting.
     */
    static String payloadDigest(
        String chat,
        String relationship,
        String style,
        String goal,
        String mode,
        ReplyPreference replyPreference,
        boolean reroll,
        List<String> previousReplies
    ) {
        byte[] payload = buildRequestPayload(
            chat,
            relationship,
            style,
            goal,
            mode,
            replyPreference,
            reroll,
            previousReplies
        ).toString().getBytes(StandardCharsets.UTF_8);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(payload);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                builder.append(Character.forDigit((value >>> 4) & 0xF, 16));
                builder.append(Character.forDigit(value & 0xF, 16));
            }
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /**
     * First-time generation: reroll is false and no previous replies are sent.
     */
    AnalysisResult analyze(String endpoint, String chat, String relationship, String style, String goal, String mode, ReplyPreference replyPreference, String backendToken, String idempotencyKey) throws Exception {
        return analyze(endpoint, chat, relationship, style, goal, mode, replyPreference, false, null, backendToken, idempotencyKey);
    }

    /**
     * Asks for another set of replies; previousReplies goes into the payload alongside reroll set
     * to true.
     */
    AnalysisResult analyzeVariant(String endpoint, String chat, String relationship, String style, String goal, String mode, ReplyPreference replyPreference, List<String> previousReplies, String backendToken, String idempotencyKey) throws Exception {
        return analyze(endpoint, chat, relationship, style, goal, mode, replyPreference, true, previousReplies, backendToken, idempotencyKey);
    }

    /**
     * Steps run in a fixed order. The body must be written before readResponse, because asking
     * HttpURLConnection for the response code or a response stream sends the request and forbids
     * further output. Any status of 400 or above throws RemoteAiException carrying the body's
     * code, error text and optional quota. "REMOTE_ERROR" and a generic message are used when
     * those keys are missing. A successful body holding a "fallback" object is parsed from that
     * object instead of the top level.
     */
    private AnalysisResult analyze(
        String endpoint,
        String chat,
        String relationship,
        String style,
        String goal,
        String mode,
        ReplyPreference replyPreference,
        boolean reroll,
        List<String> previousReplies,
        String backendToken,
        String idempotencyKey
    ) throws Exception {
        JSONObject payload = buildRequestPayload(chat, relationship, style, goal, mode, replyPreference, reroll, previousReplies);

        URL url = new URL(normalizeEndpoint(endpoint));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(GENERATION_READ_TIMEOUT_MS);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Both header values are trimmed; recover sends the same X-Idempotency-Key header.
        connection.setRequestProperty("Authorization", "Bearer " + String.valueOf(backendToken).trim());
        connection.setRequestProperty("X-Idempotency-Key", String.valueOf(idempotencyKey).trim());

        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        }

        // readResponse reads the error stream for statuses of 400 or above, so error bodies are
        // parsed as JSON here too. A non-JSON body makes this constructor throw JSONException
        // before the status check runs.
        JSONObject json = new JSONObject(readResponse(connection));
        if (connection.getResponseCode() >= 400) {
            AccountQuota quota = json.has("quota") ? AccountQuota.fromJson(json.getJSONObject("quota")) : null;
            throw new RemoteAiException(
                connection.getResponseCode(),
                json.optString("code", "REMOTE_ERROR"),
                json.optString("error", "remote AI error"),
                quota
            );
        }
        if (json.has("fallback")) {
            // Both branches go through applyPreference, so punctuation preferences and polishing
            // apply to normal and fallback results alike.
            return applyPreference(parseResult(json.getJSONObject("fallback")), replyPreference, chat, relationship, style, goal, mode);
        }
        return applyPreference(parseResult(json), replyPreference, chat, relationship, style, goal, mode);
    }

    /**
     * Rewrite mode: tone fills both the style and goal slots, and the mode is fixed to "改写", which
     * buildRequestPayload sends as "scene".
     */
    AnalysisResult rewrite(String endpoint, String chat, String relationship, String tone, ReplyPreference replyPreference, String backendToken, String idempotencyKey) throws Exception {
        return analyze(endpoint, chat, relationship, tone, tone, "改写", replyPreference, false, null, backendToken, idempotencyKey);
    }

    AnalysisResult rewriteVariant(String endpoint, String chat, String relationship, String tone, ReplyPreference replyPreference, List<String> previousReplies, String backendToken, String idempotencyKey) throws Exception {
        return analyze(endpoint, chat, relationship, tone, tone, "改写", replyPreference, true, previousReplies, backendToken, idempotencyKey);
    }

    /**
     * Queries the normalized endpoint plus "/status", so "host/api" becomes
     * "host/api/analyze/status?deviceId=...". Only four status and state pairs are accepted. 200
     * with "completed" returns the parsed result, and 202 with "active" returns a retry delay. 404
     * with "not_found" returns the server code, and 410 with "expired" returns the code plus any
     * quota. Every other combination throws RemoteAiException.
     */
    GenerationRecoveryResult recover(
        String endpoint,
        String deviceId,
        String backendToken,
        String idempotencyKey
    ) throws Exception {
        URL url = new URL(
            normalizeEndpoint(endpoint) + "/status?deviceId="
                + URLEncoder.encode(String.valueOf(deviceId).trim(), "UTF-8")
        );
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Authorization", "Bearer " + String.valueOf(backendToken).trim());
        connection.setRequestProperty("X-Idempotency-Key", String.valueOf(idempotencyKey).trim());

        // The status is read first; readResponse then picks the error stream for 404 and 410,
        // whose bodies still carry the state.
        int status = connection.getResponseCode();
        JSONObject response = new JSONObject(readResponse(connection));
        String state = response.optString("status", "");
        if (status == 200 && "completed".equals(state)) {
            return GenerationRecoveryResult.completed(
                parseResult(response.getJSONObject("response"))
            );
        }
        if (status == 202 && "active".equals(state)) {
            return GenerationRecoveryResult.active(
                Math.max(500, response.optInt("retryAfterMs", 1500))
            );
        }
        if (status == 404 && "not_found".equals(state)) {
            return GenerationRecoveryResult.notFound(
                response.optString("code", "IDEMPOTENCY_NOT_FOUND")
            );
        }
        // Quota is parsed only after the completed, active and not-found cases, so it is attached
        // to the expired result and to the thrown exception.
        AccountQuota quota = response.has("quota")
            ? AccountQuota.fromJson(response.getJSONObject("quota"))
            : null;
        if (status == 410 && "expired".equals(state)) {
            return GenerationRecoveryResult.expired(
                response.optString("code", "IDEMPOTENCY_RESULT_EXPIRED"),
                quota
            );
        }
        throw new RemoteAiException(
            status,
            response.optString("code", "REMOTE_ERROR"),
            response.optString("error", "generation recovery failed"),
            quota
        );
    }

    /**
     * Trims, strips every trailing slash and appends "/analyze" unless it is already the suffix.
     * Both "host/api//" and "host/api/analyze/" become "host/api/analyze".
     */
    static String normalizeEndpoint(String endpoint) {
        String value = endpoint == null ? "" : endpoint.trim();
        if (value.length() == 0) {
            return DEFAULT_ENDPOINT;
        }
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        if (!value.endsWith("/analyze")) {
            value = value + "/analyze";
        }
        return value;
    }

    /**
     * Chooses the error stream for statuses of 400 or above and the input stream otherwise,
     * decoding as UTF-8. readLine drops line breaks, so lines are joined with nothing between
     * them. JSON tolerates this, since a raw newline can only appear there as whitespace.
     */
    private String readResponse(HttpURLConnection connection) throws Exception {
        BufferedReader reader = connection.getResponseCode() >= 400
            ? new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))
            : new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * currentRead, possibleMeanings, evidence, risk, replies, tip and quota are required, and a
     * missing one makes its get call throw JSONException. inspirationReplies and replyOptions are
     * optional and become empty lists when absent.
     */
    private AnalysisResult parseResult(JSONObject json) throws Exception {
        return new AnalysisResult(
            json.getString("currentRead"),
            toList(json.getJSONArray("possibleMeanings")),
            json.getString("evidence"),
            json.getString("risk"),
            toList(json.getJSONArray("replies")),
            toList(json.optJSONArray("inspirationReplies")),
            toReplyOptions(json.optJSONArray("replyOptions")),
            json.getString("tip"),
            AccountQuota.fromJson(json.getJSONObject("quota"))
        );
    }

    /**
     * A null array, which optJSONArray returns for a missing key, yields an empty list instead of
     * failing.
     */
    private List<String> toList(JSONArray array) throws Exception {
        List<String> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int index = 0; index < array.length(); index++) {
            items.add(array.getString(index));
        }
        return items;
    }

    /**
     * Entries that are not JSON objects are skipped, and missing fields default to empty strings,
     * so one malformed option does not fail the whole parse.
     */
    private List<ReplyOption> toReplyOptions(JSONArray array) throws Exception {
        List<ReplyOption> items = new ArrayList<>();
        if (array == null) {
            return items;
        }
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item != null) {
                items.add(new ReplyOption(
                    item.optString("text", ""),
                    item.optString("label", ""),
                    item.optString("suitableFor", ""),
                    item.optString("expectedFeeling", ""),
                    item.optString("nextIfPositive", ""),
                    item.optString("recoveryIfCold", "")
                ));
            }
        }
        return items;
    }

    /**
     * Rewrites punctuation only for the PUNCT_SPACE and PUNCT_LIGHT values defined in
     * ReplyPreferenceStore. Any other preference, or none, sends the result straight to
     * AnalysisEngine.polishResult. Either way the parsed quota is passed to withQuota at the end.
     * This is needed because the eight-argument AnalysisResult built below takes no quota.
     */
    private AnalysisResult applyPreference(AnalysisResult result, ReplyPreference replyPreference, String chat, String relationship, String style, String goal, String mode) {
        if (replyPreference == null || !("不用标点，用空格断句".equals(replyPreference.punctuation) || "少用标点".equals(replyPreference.punctuation))) {
            return AnalysisEngine.polishResult(result, relationship, style, goal, mode, chat).withQuota(result.quota);
        }

        List<String> replies = new ArrayList<>();
        for (String reply : result.replies) {
            replies.add(applyPunctuationPreference(reply, replyPreference.punctuation));
        }
        List<String> inspirations = new ArrayList<>();
        for (String reply : result.inspirationReplies) {
            inspirations.add(applyPunctuationPreference(reply, replyPreference.punctuation));
        }
        List<ReplyOption> options = new ArrayList<>();
        if (result.replyOptions != null) {
            // Option text comes from the already adjusted reply at the same index, not from the
            // option's own text, while replies last. With 3 replies and 4 options, the fourth
            // option falls back to adjusting its own text.
            for (int index = 0; index < result.replyOptions.size(); index++) {
                ReplyOption item = result.replyOptions.get(index);
                String text = index < replies.size() ? replies.get(index) : applyPunctuationPreference(item.text, replyPreference.punctuation);
                options.add(new ReplyOption(text, item.label, item.suitableFor, item.expectedFeeling, item.nextIfPositive, item.recoveryIfCold));
            }
        }
        AnalysisResult adjusted = new AnalysisResult(
            result.currentRead,
            result.possibleMeanings,
            result.evidence,
            result.risk,
            replies,
            inspirations,
            options,
            result.tip
        );
        return AnalysisEngine.polishResult(adjusted, relationship, style, goal, mode, chat).withQuota(result.quota);
    }

    private String applyPunctuationPreference(String reply, String punctuation) {
        if ("不用标点，用空格断句".equals(punctuation)) {
            return spacePunctuation(reply);
        }
        if ("少用标点".equals(punctuation)) {
            return lightPunctuation(reply);
        }
        // Any other punctuation value only trims, with null becoming an empty string.
        return reply == null ? "" : reply.trim();
    }

    /**
     * Turns every run of the listed Chinese and ASCII marks into one space, then collapses
     * whitespace and trims. "ok, see you!" becomes "ok  see you " and then "ok see you".
     */
    private String spacePunctuation(String reply) {
        return reply == null ? "" : reply.replaceAll("[，,。！？!?；;：:、]+", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Deletes the listed end and pause marks, keeps single commas, and folds runs of two or more
     * commas into one full-width comma. "ok,, fine!" becomes "ok,, fine" and then "ok， fine".
     */
    private String lightPunctuation(String reply) {
        return reply == null ? "" : reply.replaceAll("[。！？!?；;：:、]+", "").replaceAll("[，,]{2,}", "，").replaceAll("\\s+", " ").trim();
    }

}
