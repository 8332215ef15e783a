/*
 * Builds and shows an alert from inside the constructor and keeps nothing, so the new object
 * serves no further use. The positive button passes the context to StoryUtils.rateApp, and the
 * negative button has no listener and only dismisses the dialog.
 */
package com.cyvenia.storysaver.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.cyvenia.storysaver.R;
import com.cyvenia.storysaver.core.StoryUtils;

/**
 * Offers to rate the app now, or to leave it for later.
 */
public class RateDialog {
    public RateDialog(Context context) {
        new AlertDialog.Builder(context).setTitle(context.getString(R.string.rate_title))
                .setMessage(context.getString(R.string.rate_message))
                .setPositiveButton(context.getString(R.string.rate_now), (dialog, which) -> StoryUtils.rateApp(context))
                .setNegativeButton(context.getString(R.string.later), null).create().show();
    }
}
