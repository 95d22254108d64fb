// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.style;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ready-made dialogs.
 */
public class Mdialog {

    /**
     * A spinning progress dialog; a touch outside does not close it.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * A dialog in the given style whose whole window is view, filling the screen (the view draws
     * its own backdrop).
     */
    public static Dialog createMyViewAndStyleDialog(Context context, int style, View view) {
        Dialog dialog = new Dialog(context, style);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Shows message with one OK button that runs listener; it closes only through that button.
     */
    public static void showUpdateDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setCancelable(false)
                .show();
    }
}
