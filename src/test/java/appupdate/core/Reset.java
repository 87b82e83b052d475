package appupdate.core;

/**
 * The component's static state lasts between the tests of one sandbox: each test starts it anew.
 */
final class Reset {

    static void manager() {
        UpdateManager manager = UpdateManager.INSTANCE;
        // A null token drops every pending callback, so a check queued by an earlier test cannot
        // run in this one.
        manager.handler.removeCallbacksAndMessages(null);
        manager.dialog = null;
        manager.activityRef.clear();
        manager.application = null;
        manager.prefs = null;
        manager.offer = null;
        // This is reset to an empty string, not null.
        manager.lastShownKey = "";
        manager.nextCheckTime = 0;
        manager.disabled = false;
        manager.accepted = false;
        manager.checkPending = false;
        UpdateClient.baseUrlPrimary = Constants.configValue;
        UpdateClient.baseUrlFallback = Constants.configValue;
    }
}
