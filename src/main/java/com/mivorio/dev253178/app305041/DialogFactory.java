package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/** Dialogs the stations share. */
public final class DialogFactory {
    private DialogFactory() {
    }

    /** The about dialog: the app's name and what it is. */
    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setMessage(R.string.about_message)
                .setPositiveButton(R.string.ok, null).create();
    }
}
