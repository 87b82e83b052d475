/*
 * Decides between the saved response and the network. It reads a saved timestamp, reuses the saved
 * body when that timestamp passes the freshness test, and otherwise tries the primary and then the
 * fallback base URL. After the first response that parses, it stores the body and the current
 * time. The parsed config, or null when the cache and both servers failed, is wrapped in a
 * ServerResponseTask and posted to UpdateClient.uiHandler. If reading the timestamp throws, the
 * error is reported and nothing is posted.
 */
package appupdate.core;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.json.JSONObject;

/**
 * Loads the server configuration, from a cached copy younger than 15 minutes or else from the
 * primary or fallback server, and posts the result to the UI handler.
 */
public final class ConfigFetchTask implements Runnable {

    public final SharedPreferences prefs;
    public final String appId;
    public final PackageInfo packageInfo;

    public ConfigFetchTask(SharedPreferences prefs, String appId, PackageInfo packageInfo) {
        this.prefs = prefs;
        this.appId = appId;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void run() {
        boolean cacheFresh = false;
        try {
            long now = System.currentTimeMillis();
            // The default of zero means nothing was ever saved, and it fails the cachedAt > 0
            // test; requiring now >= cachedAt makes a timestamp later than the clock count as
            // stale. Example: cachedAt 1,000,000 and now 1,600,000 give 600,000 ms, which is
            // fresh; now 1,900,000 gives exactly 900,000, which is stale.
            long cachedAt = prefs.getLong(StringTable.get(0), 0);
            // the cached response is reused for up to 15 minutes
            cacheFresh = cachedAt > 0
                    && now >= cachedAt
                    && (now - cachedAt) < 900000;
        } catch (Exception e) {
            UpdateClient.reportError();
            return;
        }

        try {
            JSONObject config = null;
            if (cacheFresh) {
                String cached = prefs.getString(StringTable.get(275), "");
                if (!cached.isEmpty()) {
                    try {
                        // A parse failure leaves config null, so the network path below still
                        // runs.
                        config = UpdateClient.parseConfig(cached, appId);
                    } catch (Exception ignored) {}
                }
            }
            if (config == null) {
                String[] baseUrls = new String[]{UpdateClient.baseUrlPrimary, UpdateClient.baseUrlFallback};
                for (int i = 0; i < 2; i++) {
                    try {
                        String response = UpdateClient.fetch(baseUrls[i] + appId + StringTable.get(276));
                        config = UpdateClient.parseConfig(response, appId);
                        prefs.edit()
                                .putString(StringTable.get(275), response)
                                .putLong(StringTable.get(0), System.currentTimeMillis())
                                .apply();
                        Log.i(UpdateClient.TAG,
                                StringTable.get(277) + (i == 0 ? StringTable.get(278) : StringTable.get(279)));
                        break;
                    } catch (Exception e) {
                        Log.i(UpdateClient.TAG,
                                (i == 0 ? StringTable.get(280) : StringTable.get(281)) + StringTable.get(282));
                    }
                }
            }

            UpdateClient.uiHandler.post(new ServerResponseTask(this, config));
        } catch (Exception e) {
            UpdateClient.reportError();
        }
    }
}
