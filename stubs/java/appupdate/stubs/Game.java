package appupdate.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import appupdate.core.UpdateClient;
import appupdate.core.UpdateManager;

/**
 * Stand-in for the game's run under Robolectric: serves a config folder from the stub update
 * server, points UpdateClient at it, starts the game's activity and runs the main looper past the
 * component's 6 s and 2 s delays while the fetch thread works.
 */
public final class Game {

    public static GameActivity play(Path config) throws IOException, InterruptedException {
        UpdateServer server = new UpdateServer(config);
        UpdateClient.baseUrlPrimary = server.baseUrl();
        UpdateClient.baseUrlFallback = server.baseUrl();
        try {
            GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            awaitCheck();
            return activity;
        } finally {
            server.stop();
        }
    }

    /**
     * Runs the main looper until a started check has had its server response, 10 s at most.
     */
    public static void awaitCheck() throws InterruptedException {
        for (int i = 0; i < 200 && UpdateManager.INSTANCE.checkPending; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The texts of the text views under a view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
