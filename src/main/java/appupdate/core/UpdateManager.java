/*
 * Drives the update-offer flow through one shared instance that implements the activity lifecycle
 * and component callbacks. Resuming an activity whose class name is listed tracks it weakly and
 * posts due checks to a main-looper handler. onServerVersion takes each response, sets the next
 * check time and decides whether to offer. showDialog binds the offer to a ConfigListener and
 * rebuilds only when its render key changes. Pausing or destroying the tracked activity tears this
 * down.
 */
package appupdate.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONObject;

public final class UpdateManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
    public static final UpdateManager INSTANCE = new UpdateManager();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashSet<String> activityClassNames = new HashSet<>();
    /**
     * Weak, so tracking does not keep a finished activity reachable.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public Application application;
    public SharedPreferences prefs;
    public ConfigListener dialog;
    public JSONObject offer;
    public String installedVersion;
    /**
     * Render key of the last successful showDialog; setting it to empty forces the next call to
     * rebind.
     */
    public String lastShownKey = "";
    public long nextCheckTime;
    public boolean disabled;
    public boolean accepted;
    /**
     * Cleared when a response arrives; while it is true, attachTo queues no new check.
     */
    public boolean checkPending;

    public final LayoutChangeListener layoutListener = new LayoutChangeListener(this);
    public final LifecycleTask checkRunnable = new LifecycleTask(this, 0);
    public final LifecycleTask showRunnable = new LifecycleTask(this, 1);

    public static void onServerVersion(String versionName, JSONObject payload, SharedPreferences sharedPreferences) {
        INSTANCE.onServerVersionInternal(versionName, payload, sharedPreferences);
    }

    private void onServerVersionInternal(String versionName, JSONObject payload, SharedPreferences sharedPreferences) {
        checkPending = false;
        if (disabled) return;
        long elapsedMillis;
        if (payload == null) {
            elapsedMillis = 0L;
        } else {
            long lastCheck = sharedPreferences.getLong(StringTable.get(0), 0L);
            // Clamped at zero, so a stored time in the future waits the full 15 minutes. A check
            // 10 minutes ago leaves 300000 ms, and one more than 15 minutes ago leaves 1 ms, which
            // is due at once.
            elapsedMillis = Math.max(0L, System.currentTimeMillis() - lastCheck);
        }
        // Retry after 30 s on failure, otherwise wait out the rest of the 15 min interval
        nextCheckTime = SystemClock.elapsedRealtime()
                + (payload == null ? 30000L : Math.max(1L, 900000L - elapsedMillis));
        installedVersion = versionName;
        prefs = sharedPreferences;
        offer = null;
        if (payload == null) return;

        String serverValue = payload.optString(StringTable.get(1));
        String offeredVersion = payload.optString(StringTable.get(2));
        String previousServerValue = sharedPreferences.getString(StringTable.get(3), "");
        String previousOfferedValue = sharedPreferences.getString(StringTable.get(4), "");

        // Both sides are trimmed and lose the first match of one shared pattern before comparison.
        String installed = versionName == null ? "" : versionName.trim().replaceFirst(StringTable.get(317), "");
        String server = offeredVersion == null ? "" : offeredVersion.trim().replaceFirst(StringTable.get(317), "");
        // True when both versions are non-empty and at most 190 characters, and they differ, or
        // the stored server value is set and has changed, or this value equals the last one
        // offered.
        boolean differentUsableVersion = !installed.isEmpty()
                && !server.isEmpty()
                && installed.length() <= 190
                && server.length() <= 190
                && (!installed.equals(server)
                || !previousServerValue.isEmpty() && !previousServerValue.equals(serverValue)
                || serverValue.equals(previousOfferedValue));

        // Stored before the checks below, so the next response compares against this one even when
        // nothing is offered.
        sharedPreferences.edit().putString(StringTable.get(3), serverValue).apply();
        // A value matching the preference read with StringTable.get(5) is never offered.
        if (!differentUsableVersion || serverValue.equals(sharedPreferences.getString(StringTable.get(5), ""))) {
            Log.i(StringTable.get(6), StringTable.get(7));
            return;
        }

        // Recorded as offered, which makes the same value count as different on the next response.
        sharedPreferences.edit().putString(StringTable.get(4), serverValue).apply();
        // Do not offer the same value again within 48 hours of it being shown
        boolean shownRecently = serverValue.equals(sharedPreferences.getString(StringTable.get(8), ""));
        long now = System.currentTimeMillis();
        long displayedAt = sharedPreferences.getLong(StringTable.get(9), 0L);
        // Shown unless this exact value was displayed under 48 hours ago: displayed 47 hours ago
        // it is skipped, 49 hours ago it shows, and a missing or future display time also shows
        // it.
        if (!shownRecently || displayedAt <= 0L || now < displayedAt || now - displayedAt >= 172800000L) {
            offer = payload;
            // Restores the stored acceptance only if it was saved for this same value.
            accepted = serverValue.equals(sharedPreferences.getString(StringTable.get(10), ""));
            lastShownKey = "";
            showDialog();
        }
    }

    public void attachTo(Activity activity) {
        if (disabled) return;
        // Re-attaching the same activity skips this block, so the layout listener is added only
        // once.
        if (activityRef.get() != activity) {
            detachFromActivity();
            activityRef = new WeakReference<>(activity);
            activity.getWindow().getDecorView().addOnLayoutChangeListener(layoutListener);
        }
        // When a check is due, any stale dialog is dropped and checkRunnable runs 2 s later;
        // otherwise only a quick recheck is queued.
        if (!checkPending && SystemClock.elapsedRealtime() >= nextCheckTime) {
            offer = null;
            dismissDialog();
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, 2000L);
        } else {
            scheduleCheck();
        }
    }

    public void detachFromActivity() {
        // Both runnables are removed first so neither runs against the departing activity.
        handler.removeCallbacks(showRunnable);
        handler.removeCallbacks(checkRunnable);
        Activity activity = activityRef.get();
        if (activity != null) {
            activity.getWindow().getDecorView().removeOnLayoutChangeListener(layoutListener);
        }
        dismissDialog();
        activityRef.clear();
    }

    /**
     * Drops the saved acceptance and the offer; afterwards attachTo, showDialog and
     * onServerVersionInternal return early while disabled is true.
     */
    public void disable() {
        if (prefs != null) {
            prefs.edit().remove(StringTable.get(10)).apply();
        }
        offer = null;
        accepted = false;
        disabled = true;
        detachFromActivity();
    }

    /**
     * No-op until a response has set an offer and preferences; clearing lastShownKey makes
     * showDialog rebind even when nothing else changed.
     */
    public void setAccepted(boolean value) {
        if (offer == null || prefs == null) return;
        accepted = value;
        SharedPreferences.Editor editor = prefs.edit();
        if (value) {
            editor.putString(StringTable.get(10), offer.optString(StringTable.get(1)));
        } else {
            editor.remove(StringTable.get(10));
        }
        editor.apply();
        lastShownKey = "";
        showDialog();
    }

    public void showDialog() {
        Activity activity = activityRef.get();
        if (offer == null || disabled || activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // Rebuild only when configuration, window size or acceptance state changed
        String key = activity.getResources().getConfiguration().toString()
                + StringTable.get(11)
                + activity.getWindow().getDecorView().getWidth()
                + StringTable.get(11)
                + activity.getWindow().getDecorView().getHeight()
                + StringTable.get(11)
                + accepted;
        // An existing dialog with an unchanged key is left alone, so a layout pass at the same
        // size and acceptance does nothing.
        if (dialog != null && key.equals(lastShownKey)) return;
        try {
            if (dialog == null) {
                dialog = new ConfigListener(activity, this);
            }
            dialog.bind(installedVersion, offer, accepted);
            if (!dialog.isShowing()) {
                dialog.show();
            }
            dialog.updateLayout();
            lastShownKey = key;
            Log.i(
                    StringTable.get(6),
                    StringTable.get(12)
                            + installedVersion
                            + StringTable.get(13)
                            + offer.optString(StringTable.get(2))
                            + StringTable.get(14)
                            + accepted);
        } catch (Exception failure) {
            // Any failure discards the dialog and clears the key, so the next call starts from a
            // fresh ConfigListener.
            dismissDialog();
            lastShownKey = "";
            Log.w(StringTable.get(6), StringTable.get(15), failure);
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            // Exceptions from dismiss are swallowed so the reference is always dropped.
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
        lastShownKey = "";
    }

    public void scheduleCheck() {
        // Removing before posting coalesces calls: three calls within 100 ms lead to one run of
        // showRunnable.
        handler.removeCallbacks(showRunnable);
        handler.postDelayed(showRunnable, 100L);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Matched by exact class name, so subclasses of a listed activity are not tracked.
        if (activityClassNames.contains(activity.getClass().getName())) attachTo(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activityRef.get() == activity) detachFromActivity();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activityRef.get() == activity) detachFromActivity();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        scheduleCheck();
    }

    @Override
    public void onLowMemory() {}

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
