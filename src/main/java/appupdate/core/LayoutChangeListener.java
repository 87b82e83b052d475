package appupdate.core;

import android.view.View;

/**
 * Asks the manager to schedule another check whenever the activity's layout changes.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final UpdateManager manager;

    public LayoutChangeListener(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // This fires on every layout pass that changes the bounds, so the manager may be asked to
        // schedule many times in a row.
        manager.scheduleCheck();
    }
}
