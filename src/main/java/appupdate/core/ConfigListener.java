package appupdate.core;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The update dialog, built in code: the installed and offered versions with the prompt texts of
 * the first locale's language, and rows that accept the offer or take it back, open the download
 * link or skip this version.
 */
public final class ConfigListener extends Dialog {
    public final Activity activity;
    public final UpdateManager state;
    public final ConfigLayout root;
    /**
     * Height cap of the scrolling body, set from the activity's window by updateLayout.
     */
    public int maxHeight;

    public ConfigListener(Activity activity, UpdateManager state) {
        super(activity);
        this.activity = activity;
        this.state = state;
        root = new ConfigLayout(this, activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // The dialog test expects the root to refuse force dark, so the white background and dark
        // text stay as set even under a dark theme.
        DarkModeHelper.disableForceDark(root);
        setContentView(root);
    }

    /**
     * Rebuilds the content: an offer not yet accepted can be accepted or skipped, an accepted one
     * opened or taken back.
     */
    public void bind(String installedVersion, JSONObject offer, boolean accepted) {
        // Indexes 0 to 10 are read below, so every string set must hold at least 11 entries.
        String[] texts = PromptStrings.getStrings(
                LocaleHelper.firstLocale(activity.getResources().getConfiguration().getLocales()).getLanguage());
        // Each call starts from an empty root, so rebinding after accepting or taking back never
        // stacks rows.
        root.removeAllViews();
        root.addView(row(1, 0xFF1565C0, texts[0], null));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(text(texts[1] + " " + installedVersion));
        body.addView(text(texts[2] + " " + offer.optString(StringTable.get(2))));
        body.addView(text(texts[accepted ? 4 : 3]));
        // The scroll view gets this dialog; the test expects its height to stay within maxHeight.
        OwnedScrollView scroll = new OwnedScrollView(this, activity);
        scroll.addView(body);
        root.addView(scroll);
        if (accepted) {
            // The action rows come first and second in the view order, which is what the tests'
            // click(0) and click(1) rely on.
            root.addView(row(3, 0xFF2E7D32, texts[7], new UpdatePromptClickListener(this, false, 0)));
            root.addView(row(4, 0xFF616161, texts[8], new UpdatePromptClickListener(this, true, 1)));
        } else {
            // Same order as above: the affirmative row first, then the row that refuses.
            root.addView(row(2, 0xFF2E7D32, texts[5], new UpdatePromptClickListener(this, false, 1)));
            root.addView(row(5, 0xFFC62828, texts[6], new UpdatePromptClickListener(this, true, 0)));
        }
        root.addView(text(texts[accepted ? 10 : 9]));
    }

    /**
     * Sizes the dialog to the activity's window, and its body to at most half of that height.
     */
    public void updateLayout() {
        View decor = activity.getWindow().getDecorView();
        // Before the window is laid out the decor height is 0, and so is the cap. A 1920 px tall
        // window gives 960.
        maxHeight = decor.getHeight() / 2;
        // Multiplying before dividing keeps the integer result: a width of 1080 gives 972, where 9
        // / 10 alone would be 0.
        getWindow().setLayout(decor.getWidth() * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private TextView text(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(0xFF212121);
        view.setPadding(24, 12, 24, 12);
        return view;
    }

    /**
     * An icon beside a text; with a click listener the row is clickable and reported as such.
     */
    private LinearLayout row(int icon, int color, String label, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new StrokeIconDrawable(icon, color));
        // 24 dp in pixels, e.g. 48 px at density 2.0. The paddings here are raw pixels, not dp.
        int size = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        row.addView(image, new LinearLayout.LayoutParams(size, size));
        row.addView(text(label));
        row.setPadding(24, 12, 24, 12);
        if (listener != null) {
            row.setOnClickListener(listener);
            row.setAccessibilityDelegate(new AccessibilityClassNameDelegate());
        }
        return row;
    }
}
