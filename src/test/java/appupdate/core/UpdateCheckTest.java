/*
 * Tests the check runnable, ConfigFetchTask and UpdateManager.onServerVersion against stub
 * servers: served answers from stubs/config, while empty serves an empty folder and so has no
 * config. The fetch helper sets both base URLs, runs a ConfigFetchTask with installed version
 * 1.39, then idles the main looper. The tests follow the install marker, the response cache, the
 * primary-then-fallback order, the retry delay after both fail, and the rules that decide an
 * offer.
 */
package appupdate.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import appupdate.stubs.Game;
import appupdate.stubs.UpdateServer;

/**
 * The update check, the config fetch and the update decision.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    static final String APP = "com.SyreMex.FantasyTD";
    /**
     * The body is keyed by the app id, as parseConfig reads it: s1 is the recorded value, s2 the
     * offered version, s16 the download link.
     */
    static final String CONFIG = "{\"" + APP + "\": {\"s1\": \"140\", \"s2\": \"1.40\", \"s16\": \"http://localhost/a.apk\"}}";

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    UpdateManager manager = UpdateManager.INSTANCE;
    Application app;
    UpdateServer served;
    UpdateServer empty;

    @Before
    public void setUp() throws Exception {
        Reset.manager();
        app = RuntimeEnvironment.getApplication();
        served = new UpdateServer(Path.of("stubs/config"));
        empty = new UpdateServer(folders.newFolder().toPath());
    }

    @After
    public void tearDown() {
        served.stop();
        empty.stop();
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void fetch(SharedPreferences prefs, String primary, String fallback) {
        UpdateClient.baseUrlPrimary = primary;
        UpdateClient.baseUrlFallback = fallback;
        PackageInfo info = new PackageInfo();
        info.versionName = "1.39";
        // run() is called on the test thread; the idle then lets anything posted to the main
        // looper reach the manager.
        new ConfigFetchTask(prefs, APP, info).run();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkClearsPreferencesOnceAfterAnUpdateAndFetchesOnItsOwnThread() throws Exception {
        manager.application = app;
        manager.activityRef = new WeakReference<>(Robolectric.buildActivity(Activity.class).setup().get());
        UpdateClient.baseUrlPrimary = served.baseUrl();
        SharedPreferences prefs = prefs(StringTable.get(272));
        // An install marker that differs from this install makes the check clear these
        // preferences, so the skipped 140 is gone and 1.40 is offered.
        prefs.edit().putString(StringTable.get(273), "reinstalled").putString(StringTable.get(5), "140").commit();

        manager.checkRunnable.run();
        // checkRunnable fetches on another thread; awaitCheck polls while checkPending is set.
        Game.awaitCheck();
        assertFalse(prefs.contains(StringTable.get(5)));
        assertEquals("1.40", manager.offer.getString(StringTable.get(2)));

        // the same install: the preferences stay, and the skipped version is not offered
        prefs.edit().putString(StringTable.get(5), "140").commit();
        // Cleared so the second run is not held back by the first; the marker now matches, so the
        // skip stays.
        manager.nextCheckTime = 0;
        manager.checkRunnable.run();
        Game.awaitCheck();
        assertEquals("140", prefs.getString(StringTable.get(5), ""));
        assertNull(manager.offer);
    }

    @Test
    public void aPackageNameThatFailsThePatternGoesToTheFailureHandler() {
        // A package name with spaces fails the package-name pattern, so the check logs once on
        // UpdateClient.TAG and leaves checkPending set.
        manager.application = new Application() {
            @Override
            public String getPackageName() {
                return "not a package";
            }
        };
        manager.activityRef = new WeakReference<>(Robolectric.buildActivity(Activity.class).setup().get());
        manager.checkRunnable.run();
        assertEquals(1, ShadowLog.getLogsForTag(UpdateClient.TAG).size());
        assertTrue(manager.checkPending);
    }

    @Test
    public void aFreshCachedResponseIsUsedWithNoRequest() {
        SharedPreferences prefs = prefs("fresh");
        // The cache time is now and both URLs lead to the empty server, so the offer can only come
        // from the cached body.
        prefs.edit().putLong(StringTable.get(0), System.currentTimeMillis()).putString(StringTable.get(275), CONFIG).commit();
        fetch(prefs, empty.baseUrl(), empty.baseUrl());
        assertEquals("1.40", manager.offer.optString(StringTable.get(2)));
    }

    @Test
    public void aStaleCacheIsFetchedAgainFromThePrimaryAndCachedWithItsTime() throws Exception {
        SharedPreferences prefs = prefs("stale");
        long start = System.currentTimeMillis();
        // A cache time 16 minutes old counts as stale: the primary is asked, its body replaces the
        // cached one and the cache time moves forward.
        prefs.edit().putLong(StringTable.get(0), start - 16 * 60000).putString(StringTable.get(275), "{}").commit();
        fetch(prefs, served.baseUrl(), empty.baseUrl());
        assertEquals(Files.readString(Path.of("stubs/config", APP + StringTable.get(276))), prefs.getString(StringTable.get(275), ""));
        assertTrue(prefs.getLong(StringTable.get(0), 0) >= start);
        assertNotNull(manager.offer);
        // the primary answered: the fallback was not asked
        assertEquals(1, ShadowLog.getLogsForTag(UpdateClient.TAG).size());
        assertEquals(StringTable.get(277) + StringTable.get(278), ShadowLog.getLogsForTag(UpdateClient.TAG).get(0).msg);
    }

    @Test
    public void theFallbackIsAskedWhenThePrimaryFailsAndNullReachesTheManagerWhenBothFail() throws Exception {
        File rejected = folders.newFolder();
        // This server answers, but for another app id, so parseConfig throws and the answer is
        // rejected.
        Files.writeString(new File(rejected, APP + StringTable.get(276)).toPath(), "{\"other.app\": {}}");
        UpdateServer other = new UpdateServer(rejected.toPath());
        try {
            // The empty primary has no config to serve, so the fallback answers.
            fetch(prefs("notFound"), empty.baseUrl(), served.baseUrl());
            assertNotNull(manager.offer);
            fetch(prefs("rejected"), other.baseUrl(), served.baseUrl());
            // Entry 3 of the log, counted across both fetches, carries the rejection message.
            assertEquals(StringTable.get(277) + StringTable.get(279), ShadowLog.getLogsForTag(UpdateClient.TAG).get(3).msg);
            assertNotNull(manager.offer);
        } finally {
            other.stop();
        }
        // With both failing, null reaches the manager, which makes no offer and sets the next
        // check 30000 ms ahead of the unmoved clock.
        fetch(prefs("bothFail"), empty.baseUrl(), empty.baseUrl());
        assertNull(manager.offer);
        assertEquals(SystemClock.elapsedRealtime() + 30000, manager.nextCheckTime);
    }

    @Test
    public void aDifferentVersionIsOffered() throws Exception {
        JSONObject payload = new JSONObject(CONFIG).getJSONObject(APP);
        // 1.39 and 1.40 differ, so the whole payload becomes the offer.
        UpdateManager.onServerVersion("1.39", payload, prefs("different"));
        assertEquals(payload, manager.offer);
    }

    @Test
    public void noOfferForTheSameSkippedEmptyOrRecentlyOpenedVersion() throws Exception {
        JSONObject payload = new JSONObject(CONFIG).getJSONObject(APP);
        UpdateManager.onServerVersion("1.40", payload, prefs("same"));
        assertNull(manager.offer);

        SharedPreferences skipped = prefs("skipped");
        // The skipped key holds the payload's s1 value, 140, so that version is held back.
        skipped.edit().putString(StringTable.get(5), "140").commit();
        UpdateManager.onServerVersion("1.39", payload, skipped);
        assertNull(manager.offer);

        // An empty offered version never counts as different.
        UpdateManager.onServerVersion("1.39", new JSONObject(payload.toString()).put("s2", ""), prefs("empty"));
        assertNull(manager.offer);

        long now = System.currentTimeMillis();
        SharedPreferences opened = prefs("opened");
        // Opened one hour ago, inside the 48-hour window, so not offered.
        opened.edit().putString(StringTable.get(8), "140").putLong(StringTable.get(9), now - 3600000).commit();
        UpdateManager.onServerVersion("1.39", payload, opened);
        assertNull(manager.offer);
        // 48 hours after it was opened, it is offered again
        opened.edit().putLong(StringTable.get(9), now - 49 * 3600000L).commit();
        // 49 h is 176,400,000 ms, past the window.
        UpdateManager.onServerVersion("1.39", payload, opened);
        assertEquals(payload, manager.offer);
    }
}
