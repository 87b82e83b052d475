package appupdate.stubs;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import appupdate.core.ConfigListener;

/**
 * The start: serves the folder that the setting update.config names (stubs/config unless given)
 * from the stub update server, points UpdateClient at it, plays the game's part under Robolectric,
 * and prints the log and the texts of the update dialog that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Game.play(Path.of(System.getProperty("update.config", "stubs/config")));
        ConfigListener dialog = (ConfigListener) ShadowDialog.getLatestDialog();
        System.out.println(dialog == null || !dialog.isShowing()
                ? "No update dialog"
                : "Update dialog: " + String.join(" | ", Game.texts(dialog.root)));
    }
}
