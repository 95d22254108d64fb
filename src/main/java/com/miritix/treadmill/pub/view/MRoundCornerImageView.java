/*
 * Image view whose corners are rounded by the base RoundCornerImageView class.
 */
package com.miritix.treadmill.pub.view;

import android.content.Context;
import android.util.AttributeSet;

import com.miritix.treadmill.R;
import com.kira.kiralibrary.view.RoundCornerImageView;

public class MRoundCornerImageView extends RoundCornerImageView {
    public MRoundCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MRoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this constructor, the one used when inflating from XML, sets both corner radii to
        // the x44 dimension; the other two keep the library defaults.
        int radius = (int) getResources().getDimension(R.dimen.x44);
        setRoundWidth(radius);
        setRoundHeight(radius);
    }

    public MRoundCornerImageView(Context context) {
        super(context);
    }
}
