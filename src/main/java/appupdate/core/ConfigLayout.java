/*
 * A LinearLayout that, on every configuration change, runs the base handling first and then asks
 * the listener's state object to schedule a check.
 */
package appupdate.core;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

public final class ConfigLayout extends LinearLayout {
    public final ConfigListener listener;

    public ConfigLayout(ConfigListener listener, Context context) {
        super(context);
        this.listener = listener;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        listener.state.scheduleCheck();
    }
}
