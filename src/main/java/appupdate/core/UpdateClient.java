package appupdate.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The update server's client: fetches and parses the app's config, and starts the version check
 * on the UI thread.
 */
public final class UpdateClient {
    public static final String TAG = StringTable.get(6);
    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Settable, so a run can point the check at another server.
     */
    public static String baseUrlPrimary = Constants.configValue;
    /**
     * The tests show the fallback is asked only after the primary fails.
     */
    public static String baseUrlFallback = Constants.configValue;

    /**
     * HTTP GET: returns the body on status 200 and throws on any other status or failure.
     */
    public static String fetch(String url) throws IOException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The read limit applies to each read, not to the whole body.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int status = connection.getResponseCode();
                UpdateLogger.httpStatus(status);
                if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
                try (InputStream input = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    input.transferTo(body);
                    return body.toString(StandardCharsets.UTF_8);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException failure) {
            UpdateLogger.failure(failure);
            throw failure;
        }
    }

    /**
     * The app's config object, keyed by its id in the JSON body; throws on anything else.
     */
    public static JSONObject parseConfig(String response, String appId) throws Exception {
        // Throws when the id is missing or its value is not an object, e.g. for a body of
        // {"other.app": {}}.
        return new JSONObject(response).getJSONObject(appId);
    }

    public static Uri toUri(String link) {
        return Uri.parse(link);
    }

    /**
     * Attaches the update prompt to the activity, on the UI thread.
     */
    public static void checkVersion(Activity activity) {
        uiHandler.post(new LifecycleTask(activity, 2));
    }

    public static void reportError() {
        Log.w(TAG, "Update check failed");
    }
}
