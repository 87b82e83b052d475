package appupdate.core;

public abstract class DarkModeHelper {

    /**
     * Disables force dark for the given view.
     */
    public static void disableForceDark(ConfigLayout view) {
        // Keeps the overlay from being auto-darkened by the system.
        view.setForceDarkAllowed(false);
    }
}
