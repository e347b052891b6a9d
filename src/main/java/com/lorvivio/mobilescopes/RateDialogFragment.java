/*
 * Decides when a rating prompt is due and builds the prompt dialog, keeping all state in the
 * ColorData shared preferences. Each call to showIfDue counts as one launch and updates LAUNCHES
 * and LAST_PROMPT. When a prompt is due, it records ShouldShow instead of displaying anything.
 * onCreateDialog builds the dialog, and its buttons record the outcome: rating sets RATEDONE,
 * which stops showIfDue from counting.
 */
package com.lorvivio.mobilescopes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public class RateDialogFragment extends DialogFragment {

    public static void showIfDue(final Context context, final FragmentManager fm) {

        final SharedPreferences prefs = loadPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        boolean showRate = false;

        long curTime = System.currentTimeMillis();
        long lastPrompt = prefs.getLong("LAST_PROMPT", 0);
        // A missing timestamp reads as 0, so the first call stores the current time and the
        // three-day wait counts from that call.
        if (lastPrompt == 0) {
            editor.putLong("LAST_PROMPT", curTime);
            lastPrompt = curTime;
        }

        // should we show the dialog?
        boolean isDone = prefs.getBoolean("RATEDONE", false);

        // Once RATEDONE is set, launches stop counting and showRate stays false.
        if (!isDone) {
            int launches = prefs.getInt("LAUNCHES", 0) + 1;

            boolean imageVideoDirsCreated = prefs.getBoolean("ImageVideoFilesCreated", false);

            // Due only after more than seven counted calls, more than three days (259,200,000 ms,
            // within int range) since LAST_PROMPT, and once CapturedFilesFragment has set
            // ImageVideoFilesCreated. For example, the eighth call made more than three days after
            // the first qualifies.
            if (launches > 7 && curTime > lastPrompt + (1000 * 60 * 60 * 24 * 3) && imageVideoDirsCreated == true)
                showRate = true;

            editor.putInt("LAUNCHES", launches);
        }

        // A due prompt resets both counters, so the next one needs another eight calls and three
        // more days; this method only sets ShouldShow to true.
        if (showRate) {
            editor.putInt("LAUNCHES", 0);
            editor.putLong("LAST_PROMPT", System.currentTimeMillis());

            editor.putBoolean("ShouldShow", true).commit();
        } else {
            // Still commits the launch count and any first-time LAST_PROMPT when no prompt is due.
            editor.commit();
        }
    }

    /**
     * Same ColorData file that CapturedFilesFragment writes ImageVideoFilesCreated to.
     */
    private static SharedPreferences loadPrefs(Context ctx) {
        return ctx.getSharedPreferences("ColorData", Context.MODE_PRIVATE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            // Opens the store app's page for this package; if no activity handles
                            // the market scheme, the store's web page for the same package opens
                            // instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        }

                        final SharedPreferences prefs = loadPrefs(getActivity());
                        // RATEDONE makes showIfDue stop counting; finishAffinity then closes this
                        // activity and the ones below it in the task that share its affinity.
                        prefs.edit().putBoolean("RATEDONE", true).commit();

                        dismiss();
                        getActivity().finishAffinity();
                    }
                })
                .setNeutralButton(R.string.rate_remindme, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaves the counters as showIfDue last reset them, so the prompt can come
                        // due again after more launches and days.
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SharedPreferences prefs = loadPrefs(getActivity());
                        prefs.edit().putInt("VerCode", 72).commit();

                        dismiss();
                    }
                })
                .create();
    }

}
