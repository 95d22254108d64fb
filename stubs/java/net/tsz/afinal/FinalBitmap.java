// Stand-in for afinal's FinalBitmap, not served by any registry: only the members this app calls,
// handing on to xUtils' image loading (x.Ext.init must have run, as MyApplication does).
package net.tsz.afinal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * Loads images from URLs into views, with xUtils' memory and disk caches.
 */
public class FinalBitmap {

    private FinalBitmap() {
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap();
    }

    /**
     * An ImageView gets the image as its picture, any other view as its background.
     */
    public void display(final View view, String url) {
        if (view instanceof ImageView) {
            x.image().bind((ImageView) view, url);
            return;
        }
        x.image().loadDrawable(url, ImageOptions.DEFAULT, new Callback.CommonCallback<Drawable>() {
            @Override
            public void onSuccess(Drawable result) {
                view.setBackgroundDrawable(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
