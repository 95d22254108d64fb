// Stand-in for afinal's FinalBitmap, not served by any registry: only the members this app calls,
// handing on to xUtils' image loading (x.Ext.init must have run, as MyApplication does).
package net.tsz.afinal;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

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
     * The view (an ImageView in every caller) gets the image as its picture.
     */
    public void display(View view, String url) {
        x.image().bind((ImageView) view, url);
    }
}
