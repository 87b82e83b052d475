/*
 * Handles clicks on the update prompt's buttons for the UpdateManager held by the given
 * ConfigListener. Action 0 finishes the offer. With dismissed set, it saves the offer's
 * StringTable.get(1) value under one key; otherwise it opens the offer's link in a
 * browser-category VIEW intent and saves that value together with the click time. Both paths then
 * clear the offer, reset accepted, set disabled and detach from the activity. Any other action
 * only calls setAccepted with the opposite of dismissed.
 */
package appupdate.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

public final class UpdatePromptClickListener implements View.OnClickListener {
    public final int action;
    public final ConfigListener prompt;
    public final boolean dismissed;

    public UpdatePromptClickListener(ConfigListener prompt, boolean dismissed, int action) {
        this.action = action;
        this.prompt = prompt;
        this.dismissed = dismissed;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                if (dismissed) {
                    UpdateManager state = prompt.state;
                    if (state.offer != null) {
                        SharedPreferences prefs = state.prefs;
                        // Without preferences nothing is saved and the offer stays, so a later
                        // click can still act on it.
                        if (prefs != null) {
                            prefs.edit()
                                    .putString(StringTable.get(5), state.offer.optString(StringTable.get(1)))
                                    .remove(StringTable.get(10))
                                    .remove(StringTable.get(4))
                                    .apply();
                            state.offer = null;
                            state.accepted = false;
                            state.disabled = true;
                            state.detachFromActivity();
                        }
                    }
                } else {
                    UpdateManager state = prompt.state;
                    Activity activity = state.activityRef.get();
                    if (activity != null && state.offer != null) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    UpdateClient.toUri(state.offer.getString(StringTable.get(16))));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            activity.startActivity(intent);
                            // Preferences and state change only after startActivity returns; if
                            // the link field is missing or starting the intent throws, the
                            // exception skips them, leaving the offer in place and logging a
                            // warning.
                            state.prefs.edit()
                                    .putString(StringTable.get(8), state.offer.getString(StringTable.get(1)))
                                    .putLong(StringTable.get(9), System.currentTimeMillis())
                                    .remove(StringTable.get(10))
                                    .apply();
                            state.offer = null;
                            state.accepted = false;
                            state.disabled = true;
                            state.detachFromActivity();
                        } catch (Exception e) {
                            Log.w(StringTable.get(6), StringTable.get(17));
                        }
                    }
                }
                break;
            }

            // Example: a listener built with dismissed true sends setAccepted(false); with
            // dismissed false it sends setAccepted(true).
            default: {
                // accept or dismiss the offer
                prompt.state.setAccepted(!dismissed);
                break;
            }
        }
    }
}
