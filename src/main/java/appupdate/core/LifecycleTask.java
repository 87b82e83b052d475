/*
 * Runs one of three jobs, picked by mode, against the component it was built with. Mode 0 starts
 * an update check on an UpdateManager. Mode 1 shows that manager's dialog. Any other mode treats
 * the target as an Activity, registers the shared manager's callbacks once, and attaches the
 * manager to that activity. The update check clears the manager's pending offer and preference
 * state, then hands the rest of the work to a ConfigFetchTask on a new thread.
 */
package appupdate.core;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

public final class LifecycleTask implements Runnable {
    public final int mode;
    public final ComponentCallbacks target;

    public LifecycleTask(ComponentCallbacks target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                UpdateManager prompt = (UpdateManager) target;
                // The check is skipped unless an activity is still held, the manager is enabled
                // and no check is pending. elapsedRealtime is monotonic, so the nextCheckTime gate
                // does not move when the wall clock changes.
                if (prompt.activityRef.get() == null || prompt.disabled || prompt.checkPending
                        || SystemClock.elapsedRealtime() < prompt.nextCheckTime) {
                    return;
                }
                // This flag is set before any other work, so a second run during the fetch stops
                // at the guard above.
                prompt.checkPending = true;
                prompt.offer = null;
                prompt.accepted = false;
                prompt.dismissDialog();
                Context context = prompt.application;
                try {
                    String pkg = context.getPackageName();
                    if (pkg.length() > 190 || !pkg.matches(StringTable.get(271))) {
                        UpdateClient.reportError();
                        return;
                    }
                    PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                    SharedPreferences prefs = context.getSharedPreferences(StringTable.get(272),
                            Context.MODE_PRIVATE);
                    // The key joins the first-install and last-update times, so any app update
                    // changes it, and the whole preferences file is cleared before the new key is
                    // stored.
                    String install = info.firstInstallTime + StringTable.get(11) + info.lastUpdateTime;
                    if (!install.equals(prefs.getString(StringTable.get(273), ""))) {
                        prefs.edit().clear().putString(StringTable.get(273), install).apply();
                    }
                    prefs.edit().remove(StringTable.get(274)).apply();
                    new Thread(new ConfigFetchTask(prefs, pkg, info), StringTable.get(283)).start();
                } catch (Exception error) {
                    UpdateClient.reportError();
                }
            }
            case 1 -> ((UpdateManager) target).showDialog();
            default -> {
                UpdateManager prompt = UpdateManager.INSTANCE;
                Activity activity = (Activity) target;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                prompt.activityClassNames.add(activity.getClass().getName());
                // Registration happens only for the first live activity, because application stays
                // set afterwards. Later activities are just recorded and attached, and finishing
                // or destroyed ones are ignored.
                if (prompt.application == null) {
                    prompt.application = activity.getApplication();
                    prompt.application.registerActivityLifecycleCallbacks(prompt);
                    prompt.application.registerComponentCallbacks(prompt);
                }
                prompt.attachTo(activity);
            }
        }
    }
}
