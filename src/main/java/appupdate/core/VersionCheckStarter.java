package appupdate.core;

import android.app.Activity;
import android.util.Log;

/**
 * Starts the version check for the given activity unless it is finishing or destroyed.
 */
public final class VersionCheckStarter implements Runnable {

    private final Activity activity;

    public VersionCheckStarter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Skipping finishing or destroyed activities avoids starting a check whose UI could
            // not be shown.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                Log.i("NOVAKITUpdate", "Starting version check");
                UpdateClient.checkVersion(activity);
            }
        } catch (Throwable e) {
            Log.w("NOVAKITUpdate", "Version check could not start");
        }
    }
}
