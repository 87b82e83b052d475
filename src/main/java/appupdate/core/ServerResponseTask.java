package appupdate.core;

import org.json.JSONObject;

/**
 * Passes a fetched response to UpdateManager together with the fetch task's installed versionName
 * and prefs.
 */
public final class ServerResponseTask implements Runnable {
    public final ConfigFetchTask context;
    public final JSONObject response;

    public ServerResponseTask(ConfigFetchTask context, JSONObject response) {
        this.context = context;
        this.response = response;
    }

    @Override
    public void run() {
        UpdateManager.onServerVersion(
                context.packageInfo.versionName,
                response,
                context.prefs);
    }
}
