/*
 * A Runnable that, when run, passes the fetch task's installed version name and preferences, with
 * the fetched JSON response, to UpdateManager.onServerVersion.
 */
package appupdate.core;

import org.json.JSONObject;

public final class ServerResponseTask implements Runnable {
    public final ConfigFetchTask fetchTask;
    public final JSONObject response;

    public ServerResponseTask(ConfigFetchTask fetchTask, JSONObject response) {
        this.fetchTask = fetchTask;
        this.response = response;
    }

    @Override
    public void run() {
        UpdateManager.onServerVersion(
                fetchTask.packageInfo.versionName,
                response,
                fetchTask.prefs);
    }
}
