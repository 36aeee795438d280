/*
 * Collects report events and uploads them as form-encoded JSON over HTTP POST. The a method either
 * hands a copy of the events to a two-thread pool for immediate sending or appends them to a
 * buffer capped at MAX_BUFFERED, which flush later drains through FlushTask. send builds a JSON
 * array from each item's b() object, encodes it together with KEY_ID and posts it. Its steps catch
 * and log their own failures rather than throwing, and a lost batch is never retried.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
    private static final String KEY_ID = "YOUR_REPORT_KEY_ID";
    private static final String TAG = "MicroMsg.SDK.PayReport";
    private static final String URL = "https://log.wechatpay.cn/mmpayendpointreport/opensdkreport";
    /**
     * When the buffer exceeds this size, the oldest events are dropped first.
     */
    private static final int MAX_BUFFERED = 200;

    /**
     * Two threads let an immediate report and a flush run at once, so batches can reach the server
     * in either order.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2, new c(this));
    /**
     * Guarded by its own monitor, which FlushTask also takes.
     */
    final List<f> events = new ArrayList<f>();

    // Drains the stream so the connection can be reused, then closes it.
    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            byte[] buf = new byte[512];
            while (in.read(buf) != -1) {}
        } catch (Throwable ignored) {
            // read already failed; fall through to close
        }
        try {
            in.close();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null from either builder ends the call quietly, and the result of post is ignored.
     */
    static void send(List<f> items) {
        String events = buildEventsJson(items);
        if (events == null) return;
        String postData = buildBody(events);
        if (postData == null) return;
        post(postData);
    }

    private static String buildBody(String events) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("keyid=").append(URLEncoder.encode(KEY_ID, "UTF-8"));
            sb.append("&events=").append(URLEncoder.encode(events, "UTF-8"));
            return sb.toString();
        } catch (Throwable t) {
            Log.w(TAG, "buildBody fail: " + t.getMessage());
            return null;
        }
    }

    /**
     * Null items and items whose b() returns null are skipped; if none remain, the method returns
     * null so nothing is posted.
     */
    private static String buildEventsJson(List<f> items) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < items.size(); i++) {
                f item = items.get(i);
                if (item == null) continue;
                JSONObject json = item.b();
                if (json == null) continue;
                array.put(json);
            }
            if (array.length() == 0) {
                return null;
            }
            return array.toString();
        } catch (Throwable t) {
            Log.w(TAG, "buildEventsJson fail: " + t.getMessage());
            return null;
        }
    }

    private static boolean post(String postData) {
        HttpURLConnection conn = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(URL).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] data = postData.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));

            out = conn.getOutputStream();
            out.write(data);
            out.flush();

            int code = conn.getResponseCode();
            // Only a 2xx status counts as delivered; the body is drained from the input stream on
            // success and from the error stream otherwise.
            boolean ok = code >= 200 && code < 300;
            closeQuietly(ok ? conn.getInputStream() : conn.getErrorStream());
            if (!ok) {
                Log.w(TAG, "report http code=" + code);
            }
            return ok;
        } catch (IOException ex) {
            Log.w(TAG, "report io ex: " + ex.getMessage());
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "report ex: " + t.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Throwable ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    @Override
    public final void a(List<f> events, boolean immediate) {
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            if (immediate) {
                // Copied so the caller can reuse or change its list after the task is queued.
                List<f> copy = new ArrayList<f>(events);
                executor.execute(new ReportTask(this, copy));
                return;
            }
            synchronized (this.events) {
                this.events.addAll(events);
                // Trims oldest first: for example, 190 buffered plus 20 new gives 210, so the
                // first 10 are removed and 200 remain.
                while (this.events.size() > MAX_BUFFERED) {
                    this.events.remove(0);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "report drop: " + t.getMessage());
        }
    }

    @Override
    public final void flush() {
        try {
            executor.execute(new FlushTask(this));
        } catch (Throwable t) {
            Log.w(TAG, "flush drop: " + t.getMessage());
        }
    }
}
