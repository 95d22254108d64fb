/*
 * Draws a row of labelled vertical bars, one per ColumnEntity. updateData turns each value into a
 * rate against the largest value seen, keeps the list and widens the view to fit. onLayout takes
 * the real height and works out the tallest bar. onDraw then places each column's title at the top
 * and its bar and value label from the bottom up.
 */
package com.miritix.treadmill.pub.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.entity.ColumnEntity;

import java.util.ArrayList;

public class ColumnView extends View {

    private ArrayList<ColumnEntity> list = new ArrayList<>();
    /**
     * Scale ceiling: starts at 100 and only rises across updateData calls, so values up to 100 are
     * scaled against 100.
     */
    private float max = 100;

    private int layout_width;
    private int layout_height;

    private float x19;
    private float x75;
    private float x10;

    private int columnMaxHeight;
    private int white;

    public ColumnView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.id,
                android.R.attr.background,
                android.R.attr.layout_width,
                android.R.attr.layout_height});

        layout_width = ta.getLayoutDimension(2, ViewGroup.LayoutParams.MATCH_PARENT);
        layout_height = ta.getLayoutDimension(3, ViewGroup.LayoutParams.MATCH_PARENT);

        ta.recycle();

        x19 = getResources().getDimension(R.dimen.x19);
        x75 = getResources().getDimension(R.dimen.x75);
        x10 = getResources().getDimension(R.dimen.x10);

        white = getResources().getColor(R.color.theme_white);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        layout_height = getHeight();
        // Leaves 7*x10 above the tallest bar for its cap and value label; onDraw depends on this
        // being set by layout.
        columnMaxHeight = (int) (layout_height - x10 * 7);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setTextSize(x19);
        paint.setColor(white);

        // The first column is centred 3*x10 from the left, and each next one is x75 further right.
        float x = x10 * 3;
        for (ColumnEntity entity : list) {
            //绘制Title
            drawText(canvas, paint, x, 20, entity.getTitle());

            if (entity.getRate() != 0) {
                // With rate 1 the bar top is 7*x10 below the view top; with rate 0.5 it is halfway
                // up the bar area.
                float y = layout_height - (columnMaxHeight * entity.getRate());
                //绘制圆形
                canvas.drawCircle(x, y, x10, paint);
                //绘制长方形
                canvas.drawRect(x - x10, y, x + x10, layout_height, paint);
                //绘制Value
                drawText(canvas, paint, x, y - x10 * 3, entity.getValue() + entity.getUnit());
            } else {
                //绘制Value
                drawText(canvas, paint, x, layout_height - x10, entity.getValue() + entity.getUnit());
            }

            // Column spacing matches the width set in updateData, so n columns fill n*x75 pixels.
            x += x75;
        }

        super.onDraw(canvas);
    }

    private void drawText(Canvas canvas, Paint paint, float cx, float cy, String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float textW = rect.width();
        float textH = rect.height();
        canvas.drawText(text, cx - textW / 2, cy + textH / 2, paint);
    }

    public void updateData(ArrayList<ColumnEntity> list) {
        for (ColumnEntity entity : list) {
            // Example: values 50 and 200 raise max to 200, giving rates 0.25 and 1.
            if (entity.getValue() > max) {
                max = entity.getValue();
            }
        }

        for (ColumnEntity entity : list) {
            entity.setRate(entity.getValue() / max);
        }

        // Keeps the caller's list, whose entities now carry the rates set above.
        this.list = list;

        //重定义页面宽度
        ViewGroup.LayoutParams params = getLayoutParams();
        // Needs the view to already have layout params (getLayoutParams is null otherwise); the
        // width is set to list.size() * x75.
        params.width = (int) (list.size() * x75);
        setLayoutParams(params);

        invalidate();
    }
}
