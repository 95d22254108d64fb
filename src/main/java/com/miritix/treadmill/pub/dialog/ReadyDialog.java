/*
 * Displays a dialog whose number text is set to 1, 2 or 3 through updateColor, and keeps a flag of
 * whether it was shown. Cancelling the dialog, for example with the back key, finishes the host
 * activity, so the dialog's lifetime is tied to that screen. Callers should go through show and
 * dismiss here rather than the inner Dialog so isShow stays in step.
 */
package com.miritix.treadmill.pub.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.miritix.treadmill.R;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.ViewTools;

public class ReadyDialog implements View.OnClickListener {
    private Activity activity;
    private View view;
    private final Dialog dialog;
    private int blue;
    private int white;
    private boolean isShow;

    public ReadyDialog(final Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_ready, null);
        dialog = Mdialog.createMyViewAndStyleDialog(activity, R.style.my_style_dialog, view);
        white = activity.getResources().getColor(R.color.theme_white);
        blue = activity.getResources().getColor(R.color.theme_blue0076FF);
        // Only a cancel ends the whole activity; a plain dismiss() call closes the dialog and
        // leaves the activity running.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                activity.finish();
            }
        });
        ViewTools.setViewClickListener(view, R.id.parent_layout, this);
    }

    /**
     * Only 1, 2 and 3 change the digit; any other number leaves the previous text on screen. Only
     * the text is changed here, not any colour.
     */
    public void updateColor(int num) {
        switch (num) {
            case 1:
                ViewTools.setStringToTextView(view, R.id.num_text, "1");
                break;
            case 2:
                ViewTools.setStringToTextView(view, R.id.num_text, "2");
                break;
            case 3:
                ViewTools.setStringToTextView(view, R.id.num_text, "3");
                break;
        }
    }

    public void show() {
        isShow = true;
        dialog.show();
    }

    public void dismiss() {
        isShow = false;
        dialog.dismiss();
    }
    /**
     * Reflects only calls made through this class's show and dismiss, not the inner Dialog's own
     * state.
     */
    public boolean isShow(){
        return isShow;
    }
    @Override
    public void onClick(View v) {

    }
}
