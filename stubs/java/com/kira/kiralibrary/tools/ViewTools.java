// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Sets and reads the views of an Activity, or of an inflated View, by id.
 */
public class ViewTools {

    public static View setViewClickListener(Activity activity, int id, View.OnClickListener listener) {
        View v = activity.findViewById(id);
        v.setOnClickListener(listener);
        return v;
    }

    public static View setViewClickListener(View view, int id, View.OnClickListener listener) {
        View v = view.findViewById(id);
        v.setOnClickListener(listener);
        return v;
    }

    public static TextView setStringToTextView(Activity activity, int id, String text) {
        TextView textView = (TextView) activity.findViewById(id);
        textView.setText(text);
        return textView;
    }

    public static TextView setStringToTextView(View view, int id, String text) {
        TextView textView = (TextView) view.findViewById(id);
        textView.setText(text);
        return textView;
    }

    public static void setStringToButton(Activity activity, int id, String text) {
        ((Button) activity.findViewById(id)).setText(text);
    }

    public static void setStringToEditText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String getStringFromEdittext(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    public static String getStringFromTextView(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void setTextViewTextColor(Activity activity, int id, int color) {
        ((TextView) activity.findViewById(id)).setTextColor(color);
    }

    public static void setTextViewTextColor(View view, int id, int color) {
        ((TextView) view.findViewById(id)).setTextColor(color);
    }

    /**
     * Shows resId as the ImageView's picture, in place of any picture it had.
     */
    public static void setImageViewBackround(Activity activity, int id, int resId) {
        ((ImageView) activity.findViewById(id)).setImageResource(resId);
    }

    public static void setBackgroundResource(Activity activity, int id, int resId) {
        activity.findViewById(id).setBackgroundResource(resId);
    }

    public static void setBackgroundResource(View view, int id, int resId) {
        view.findViewById(id).setBackgroundResource(resId);
    }

    public static void setVisible(Activity activity, int id) {
        activity.findViewById(id).setVisibility(View.VISIBLE);
    }

    public static void setGone(Activity activity, int id) {
        activity.findViewById(id).setVisibility(View.GONE);
    }
}
