// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Everyday helpers: log lines, toasts, starting screens (extras travel as a Bundle under the
 * intent extra "bundle"), numbers and dates.
 */
public class UsualTools {
    /** Whether showPrintMsg writes anything. */
    public static boolean isShowPrintMsg = false;
    private static final String TAG = "UsualTools";
    private static final Random RANDOM = new Random();

    public static void showPrintMsg(String msg) {
        if (isShowPrintMsg) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void showShortToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showDataErrorToast(Context context) {
        showShortToast(context, "Data error, please try again");
    }

    public static void showNetErrorToast(Context context) {
        showShortToast(context, "Network error, please check the connection");
    }

    public static void jumpActivity(Context context, Class<?> cls) {
        jumpActivity(context, cls, null);
    }

    public static void jumpActivity(Context context, Class<?> cls, Bundle bundle) {
        context.startActivity(newIntent(context, cls, bundle));
    }

    public static void jumpActivityForResult(Context context, Class<?> cls, int requestCode) {
        jumpActivityForResult(context, cls, null, requestCode);
    }

    /**
     * Started for a result when context is an Activity; otherwise simply started.
     */
    public static void jumpActivityForResult(Context context, Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = newIntent(context, cls, bundle);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The Bundle the screen was started with, or null.
     */
    public static Bundle getIntentBundle(Activity activity) {
        return activity.getIntent().getBundleExtra("bundle");
    }

    /**
     * Ends the signed-in session's screens: every screen of the task closes and cls opens alone.
     * The callers clear the saved account before this.
     */
    public static void loginOut(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = newIntent(context, cls, bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static Intent newIntent(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * value as text with exactly number decimal places, rounded half up.
     */
    public static String stayPoint(float value, int number) {
        return new BigDecimal(Float.toString(value)).setScale(number, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A random whole number from the smaller bound to the larger one, both included.
     */
    public static int getRandomNumber(int bound1, int bound2) {
        int min = Math.min(bound1, bound2);
        int max = Math.max(bound1, bound2);
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static String getStackTraceInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @param timestamp milliseconds since 1970, as text
     * @param format    a SimpleDateFormat pattern
     */
    public static String TimestampToDate(String timestamp, String format) {
        return new SimpleDateFormat(format).format(new Date(Long.parseLong(timestamp)));
    }
}
