/*
 * Plays the game's activity against the stub server through Game.play and follows it from
 * UpdateLogger.schedule to the shown dialog. The manager must record the activity's class, its
 * application and the activity itself, and the dialog must offer the served 1.40.
 */
package appupdate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import appupdate.stubs.Game;
import appupdate.stubs.GameActivity;

/**
 * From the game's UpdateLogger.schedule to the dialog offering the served version.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void scheduleAttachesChecksAndShowsTheServedVersion() throws Exception {
        Reset.manager();
        GameActivity activity = Game.play(Path.of("stubs/config"));
        UpdateManager manager = UpdateManager.INSTANCE;
        assertTrue(manager.activityClassNames.contains(GameActivity.class.getName()));
        assertSame(activity.getApplication(), manager.application);
        assertSame(activity, manager.activityRef.get());
        assertTrue(manager.dialog.isShowing());
        // The offered-version line is the prompt text, a space, then the version.
        assertTrue(Game.texts(manager.dialog.root).stream().anyMatch(text -> text.endsWith(" 1.40")));

        // once per process: a second schedule starts no second check
        UpdateLogger.schedule(activity);
        // Eight seconds cover the component's delays; a single entry under this tag means the
        // second schedule added nothing.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(1, ShadowLog.getLogsForTag("NOVAKITUpdate").size());
    }
}
