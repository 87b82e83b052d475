/*
 * Drives the dialog of the shared UpdateManager under Robolectric. Each test resets the manager,
 * attaches a resumed activity through checkVersion, then offers 1.40 against an installed 1.39.
 * Rows are clicked by their index among the views with click listeners, so indices 0 and 1 name
 * different actions before and after acceptance. The tests cover texts and icons, the accept,
 * take-back, open and skip paths, an offer with no link, detaching and reattaching with the
 * lifecycle, and the fallbacks for icons and languages.
 */
package appupdate.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import appupdate.stubs.Game;

/**
 * The update dialog, its actions and the lifecycle around it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {
    UpdateManager manager = UpdateManager.INSTANCE;
    ActivityController<Activity> controller;
    Activity activity;
    SharedPreferences prefs;
    /**
     * The prompt set that unknown languages also get; the dialog is expected to show these texts
     * under the test's default locale.
     */
    String[] prompt = PromptStrings.getStrings(StringTable.get(31));

    @Before
    public void setUp() {
        // UpdateManager.INSTANCE keeps its state across the tests of one sandbox, so it is cleared
        // before the new activity attaches.
        Reset.manager();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        prefs = activity.getSharedPreferences("dialog", Context.MODE_PRIVATE);
        UpdateClient.checkVersion(activity);
        // checkVersion only posts the attaching task; idling runs it, so the manager holds the
        // activity before offer shows the dialog.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    void offer(String link) throws Exception {
        // s2 is the version the dialog shows, s1 the value recorded on accept, skip and open, and
        // s16 the download link.
        JSONObject payload = new JSONObject().put("s1", "140").put("s2", "1.40");
        UpdateManager.onServerVersion("1.39", link == null ? payload : payload.put("s16", link), prefs);
    }

    static List<View> clickable(View view) {
        List<View> found = new ArrayList<>();
        if (view.hasOnClickListeners()) found.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(clickable(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /**
     * Before acceptance row 0 accepts and row 1 skips; after it, bind puts open at row 0 and
     * take-back at row 1.
     */
    void click(int row) {
        clickable(manager.dialog.root).get(row).performClick();
    }

    @Test
    public void theDialogShowsBothVersionsWithThePromptStringsAndIcons() throws Exception {
        offer("http://localhost/a.apk");
        ConfigListener dialog = manager.dialog;
        assertTrue(dialog.isShowing());
        List<String> texts = Game.texts(dialog.root);
        assertTrue(texts.contains(prompt[1] + " 1.39"));
        assertTrue(texts.contains(prompt[2] + " 1.40"));
        assertFalse(dialog.root.isForceDarkAllowed());
        // The title row has no listener, so only the two action rows count.
        assertEquals(2, clickable(dialog.root).size());
        for (View row : clickable(dialog.root)) {
            assertTrue(row.getAccessibilityDelegate() instanceof AccessibilityClassNameDelegate);
            assertTrue(((android.widget.ImageView) ((ViewGroup) row).getChildAt(0)).getDrawable() instanceof StrokeIconDrawable);
        }
        OwnedScrollView body = (OwnedScrollView) dialog.root.getChildAt(1);
        // maxHeight is half the activity window's height, so a positive value shows updateLayout
        // ran on a laid-out window; child 1 of the root is the scrolling body.
        assertTrue(dialog.maxHeight > 0);
        assertTrue(body.getHeight() <= dialog.maxHeight);

        manager.handler.removeCallbacks(manager.showRunnable);
        // The pending show is removed first, so only the configuration change reaching the root
        // can post it again.
        dialog.root.dispatchConfigurationChanged(new Configuration());
        assertTrue(manager.handler.hasCallbacks(manager.showRunnable));
    }

    @Test
    public void acceptTakeBackAndOpenTheDownloadLink() throws Exception {
        offer("http://localhost/a.apk");
        click(0);
        assertEquals("140", prefs.getString(StringTable.get(10), ""));
        assertTrue(Game.texts(manager.dialog.root).contains(prompt[4]));
        click(1);
        assertFalse(prefs.contains(StringTable.get(10)));
        assertFalse(manager.accepted);

        click(0);
        // Accept again, then row 0 is open: it starts a browsable view intent on the link, records
        // the version and opening time, disables the manager and drops the dialog.
        click(0);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("http://localhost/a.apk"), intent.getData());
        assertEquals("140", prefs.getString(StringTable.get(8), ""));
        assertTrue(prefs.getLong(StringTable.get(9), 0) > 0);
        assertTrue(manager.disabled);
        assertNull(manager.dialog);
    }

    @Test
    public void skipRecordsTheVersionAndDisables() throws Exception {
        offer("http://localhost/a.apk");
        // On a fresh offer row 1 is skip, which stores the version value under the skipped key.
        click(1);
        assertEquals("140", prefs.getString(StringTable.get(5), ""));
        assertTrue(manager.disabled);
    }

    @Test
    public void anOfferWithNoLinkStaysPendingWhenOpened() throws Exception {
        offer(null);
        // Accept, then open with no link: no activity starts, the offer is kept and nothing is
        // disabled.
        click(0);
        click(0);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertNotNull(manager.offer);
        assertFalse(manager.disabled);
    }

    @Test
    public void pauseDetachesResumeAttachesChangesRescheduleAndDisableIsPermanent() throws Exception {
        offer("http://localhost/a.apk");
        controller.pause();
        assertNull(manager.activityRef.get());
        assertNull(manager.dialog);
        controller.resume();
        assertSame(activity, manager.activityRef.get());

        manager.handler.removeCallbacks(manager.showRunnable);
        // Each reschedule starts from an empty queue: first an application configuration change,
        // then a decor layout pass that runs while the looper idles 50 ms.
        activity.getApplication().onConfigurationChanged(new Configuration());
        assertTrue(manager.handler.hasCallbacks(manager.showRunnable));
        manager.handler.removeCallbacks(manager.showRunnable);
        activity.getWindow().getDecorView().requestLayout();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(manager.handler.hasCallbacks(manager.showRunnable));

        // Once disabled, attaching no longer takes the activity and a new server version makes no
        // offer.
        manager.disable();
        manager.attachTo(activity);
        assertNull(manager.activityRef.get());
        offer("http://localhost/a.apk");
        assertNull(manager.offer);
    }

    @Test
    public void unknownIconsThrowAndUnknownLanguagesFallBackToTheFirstSet() {
        // bind uses icons 1 to 5; 6 is rejected, and another language gives another title.
        assertThrows(IllegalArgumentException.class, () -> new StrokeIconDrawable(6, 0));
        assertArrayEquals(prompt, PromptStrings.getStrings("xx"));
        assertFalse(prompt[0].equals(PromptStrings.getStrings(StringTable.get(43))[0]));
    }
}
