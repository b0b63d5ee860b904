package app.remote;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The license server, the public settings and the free-time clock. The "license" preferences keep
 * the license "id" and "expires" (epoch seconds) and the settings' "demo_limit_ms" and
 * "update_android".
 */
public abstract class LicenseClient {
    public static final String BASE = "https://app-host.example/aynaremote/";
    /**
     * Free time used in this connection; the callers set it back to 0 when a trial connection
     * starts.
     */
    public static long demoUsedMs;

    /**
     * Calls an endpoint under BASE (MainActivity.postSignal's signaling too); the body, when given,
     * is sent as a JSON POST. A status of 400 or more throws with the server's "error" field, or
     * else the status code.
     */
    public static JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path + (path.contains("?") ? "&" : "?") + "platform=android&version=0.2.4").openConnection();
        connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
        // Only a non-null body turns the call into a JSON POST; otherwise the request keeps the
        // default GET.
        if (body != null) { connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream stream = connection.getOutputStream()) { stream.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
        int code = connection.getResponseCode();
        // Codes of 400 and above are read from the error stream; both bodies are parsed as JSON,
        // so a body that is not JSON throws JSONException.
        try (InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            JSONObject json = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            if (code >= 400) throw new IllegalStateException(json.optString("error", String.valueOf(code)));
            return json;
        } finally { connection.disconnect(); }
    }

    /**
     * Never throws: without an answer the app goes on with what it has kept.
     */
    public static JSONObject fetchPublicConfig(Context context) {
        try {
            JSONObject config = request("config.php", null);
            context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putLong("demo_limit_ms", config.optLong("demo_limit_ms", 30L * 60_000L))
                .putString("update_android", config.optString("update_android", "")).apply();
            return config;
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    public static void checkMinimumVersion(Context context) {
        String minimum = fetchPublicConfig(context).optString("min_version", "0");
        if (compareVersions("0.2.4", minimum) < 0) throw new IllegalStateException("Bu sürüm artık desteklenmiyor · en az " + minimum + " sürümüne güncelleyin");
    }

    public static void checkLicense(Context context) throws IOException, JSONException {
        String id = context.getSharedPreferences("license", Context.MODE_PRIVATE).getString("id", null);
        JSONObject answer = request("license.php?action=check", new JSONObject().put("id", id));
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit().putLong("expires", answer.getLong("expires")).apply();
    }

    /**
     * Returns the granted license's expiry in epoch seconds; a refusal throws with the server's
     * reason.
     */
    public static long activate(Context context, String key) throws IOException, JSONException {
        JSONObject answer = request("license.php?action=activate", new JSONObject().put("key", key.trim()));
        context.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
            .putString("id", answer.getString("id")).putLong("expires", answer.getLong("expires")).apply();
        return answer.getLong("expires");
    }

    public static synchronized long remainingDemoMs(Context context) {
        return Math.max(0, context.getSharedPreferences("license", Context.MODE_PRIVATE).getLong("demo_limit_ms", 30L * 60_000L) - demoUsedMs);
    }

    public static synchronized long consumeDemoTime(Context context, long elapsedMs) {
        demoUsedMs += elapsedMs;
        return remainingDemoMs(context);
    }

    /**
     * Dotted versions, part by part as numbers; a missing part counts as 0, so "1.2" equals
     * "1.2.0".
     */
    public static int compareVersions(String a, String b) {
        String[] left = a.split("\\."), right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int difference = Integer.compare(i < left.length ? Integer.parseInt(left[i]) : 0, i < right.length ? Integer.parseInt(right[i]) : 0);
            if (difference != 0) return difference;
        }
        return 0;
    }
}
