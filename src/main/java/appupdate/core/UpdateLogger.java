/*
 * Logging helpers for the update flow, plus a one-shot scheduler that posts a VersionCheckStarter
 * for an activity to the main looper six seconds later.
 */
package appupdate.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UpdateLogger {
    private static boolean scheduled;

    /**
     * Logs only the throwable's simple class name, not its message or stack.
     */
    public static void failure(Throwable failure) {
        Log.w(
                "AcmeUpdate",
                "Update request failed: " + failure.getClass().getSimpleName());
    }

    public static void httpStatus(int statusCode) {
        Log.i(
                "AcmeUpdate",
                "Update API HTTP " + statusCode);
    }

    public static void decision(boolean differentUsableVersion) {
        Log.i(
                "AcmeUpdate",
                differentUsableVersion
                        ? "Different server version; preparing update offer"
                        : "No different usable server version");
    }

    public static synchronized void schedule(Activity activity) {
        // The private flag is only ever set, so each call after the first in a process returns
        // here.
        if (scheduled) return;
        scheduled = true;
        new Handler(Looper.getMainLooper())
                .postDelayed(new VersionCheckStarter(activity), 6000L);
    }
}
