package appupdate.stubs;

import android.app.Activity;
import android.os.Bundle;

import appupdate.core.UpdateLogger;

/**
 * Stand-in for the game that embeds the component: its activity plays only the game's part,
 * scheduling the update check when it is created.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateLogger.schedule(this);
    }
}
