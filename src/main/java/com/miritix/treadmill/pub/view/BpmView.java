/*
 * Draws a live heart-rate chart of the most recent readings. addBpm appends a reading, trims the
 * list to twelve and asks for a redraw. onDraw paints the bpm labels and four grid lines, then
 * drawConnectLine joins consecutive readings and drawBpm puts a numbered circle and a seconds
 * label at each one. Every position comes from dimension resources read once in the constructor,
 * with y scaled linearly between highest and lowest.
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
import com.miritix.treadmill.pub.entity.BPMEntity;

import java.util.ArrayList;

public class BpmView extends View {

    /**
     * Sliding window of at most 12 readings, oldest first; index i is drawn in column i.
     */
    private ArrayList<BPMEntity> list = new ArrayList<>();

    /**
     * Counts every reading ever added and never resets, so labels keep rising as the window
     * slides: after 13 calls the list holds readings numbered 2 to 13.
     */
    private int bpmNum;
    /**
     * highest maps to grid line y1 and lowest to y4, and both are printed as the top and bottom
     * labels.
     */
    private int lowest = 55;//低速基率(单位）
    private int highest = 206;//高速基率(单位）
    private int layout_width;
    private int layout_height;

    private int blue1;
    private int white;

    private float x2;
    private float x271;
    private float x90;
    private float x58;
    private float x23;
    private float x15;
    private float x19;
    private float x124;
    private float y1101;
    private float y1;
    private float y2;
    private float y3;
    private float y4;
    private float y5;
    private float x1;

    public BpmView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.id,
                android.R.attr.background,
                android.R.attr.layout_width,
                android.R.attr.layout_height});

        layout_width = ta.getLayoutDimension(2, ViewGroup.LayoutParams.MATCH_PARENT);
        layout_height = ta.getLayoutDimension(3, ViewGroup.LayoutParams.MATCH_PARENT);

        ta.recycle();

        blue1 = getResources().getColor(R.color.theme_blue2A3454);
        white = getResources().getColor(R.color.theme_white);

        x2 = getResources().getDimension(R.dimen.x2);
        x271 = getResources().getDimension(R.dimen.x271);
        x90 = getResources().getDimension(R.dimen.x90);
        x58 = getResources().getDimension(R.dimen.x58);
        x23 = getResources().getDimension(R.dimen.x23);
        x15 = getResources().getDimension(R.dimen.x15);
        x19 = getResources().getDimension(R.dimen.x19);
        x124 = getResources().getDimension(R.dimen.x124);
        y1101 = getResources().getDimension(R.dimen.y1101);

        // Four grid rows spaced x23 + x15 apart, each at the middle of a text row; y5 is the
        // baseline for the seconds labels under the chart.
        y1 = x23 * 1 / 2;
        y2 = x23 * 1 + x15 + x23 * 1 / 2;
        y3 = (x23 + x15) * 2 + x23 * 1 / 2;
        y4 = (x23 + x15) * 3 + x23 * 1 / 2;
        y5 = (x23 + x15) * 4 + x19;
        // Centre reference for column 0; each later column shifts right by x58 + 2*x15.
        x1 = x90 + x58;
    }

    public void addBpm(int sec, int bpm) {
        //保存心率数据
        bpmNum++;
        // Removing the oldest entry before adding keeps the window at 12.
        if (list.size() == 12) {
            list.remove(0);
        }
        BPMEntity bpmEntity = new BPMEntity();
        bpmEntity.setSec(sec);
        bpmEntity.setBpm(bpm);
        bpmEntity.setBpmNum(bpmNum);
        // postInvalidate is used so addBpm can be called from a non-UI thread.
        list.add(bpmEntity);

        //刷新
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();

        paint.setColor(white);
        paint.setTextSize(x23);
        paint.setStrokeWidth(x2);
        // The label rows line up with grid lines y1 and y4, so the printed range matches the
        // scale.
        canvas.drawText(highest + "bpm", 0, x23 * 1, paint);
        canvas.drawText("", 0, x23 * 2 + x15, paint);
        canvas.drawText("", 0, x23 * 1 + (x23 + x15) * 2, paint);
        canvas.drawText(lowest + "bpm", 0, x23 * 1 + (x23 + x15) * 3, paint);

        // Each grid line starts at x124 and is y1101 long.
        canvas.drawLine(x124, y1, x124 + y1101, y1, paint);
        canvas.drawLine(x124, y2, x124 + y1101, y2, paint);
        canvas.drawLine(x124, y3, x124 + y1101, y3, paint);
        canvas.drawLine(x124, y4, x124 + y1101, y4, paint);

        //绘制连接线
        drawConnectLine(canvas, paint);
        //绘制心率
        drawBpm(canvas, paint);

        super.onDraw(canvas);
    }

    private void drawConnectLine(Canvas canvas, Paint paint) {
        if (list.size() < 1) {
            return;
        }

        int size = list.size();
        // Stops at size - 1 because each segment joins reading i to i+1; a single reading draws no
        // line.
        for (int i = 0; i < size - 1; i++) {
            BPMEntity bpmEntity1 = list.get(i);
            BPMEntity bpmEntity2 = list.get(i + 1);

            // Column i is centred at x1 + i*(x58 + 2*x15) + x15. y is linear in bpm: with 206 and
            // 55, a bpm of 130.5 lands midway between y1 and y4. Values outside that range plot
            // beyond the lines.
            float x1 = this.x1 + (x58 + x15 * 2) * i + x15;
            float y1 = this.y1 + (y4 - this.y1) * (highest - bpmEntity1.getBpm()) / (highest - lowest);
            float x2 = this.x1 + (x58 + x15 * 2) * (i + 1) + x15;
            float y2 = this.y1 + (y4 - this.y1) * (highest - bpmEntity2.getBpm()) / (highest - lowest);
            paint.setColor(blue1);
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    private void drawBpm(Canvas canvas, Paint paint) {
        int size = list.size();

        String text;
        for (int i = 0; i < size; i++) {
            BPMEntity bpmEntity = list.get(i);
            // Same x and y formulas as drawConnectLine, so circles sit on the line ends.
            float x = this.x1 + (x58 + x15 * 2) * i + x15;
            float y = this.y1 + (y4 - this.y1) * (highest - bpmEntity.getBpm()) / (highest - lowest);
            paint.setColor(blue1);
            canvas.drawCircle(x, y, x15, paint);
            paint.setColor(white);
            paint.setTextSize(x23 / 1.5F);
            text = bpmEntity.getBpmNum() + "";
            // The reading number goes inside the circle of radius x15, at a smaller text size.
            drawText(canvas, paint, x, y, text);

            paint.setTextSize(x19);
            text = bpmEntity.getSec() + "\"";
            // The seconds value is shown with a trailing double quote, centred under its column at
            // y5.
            drawText(canvas, paint, x, y5, text);
        }
    }

    private void drawText(Canvas canvas, Paint paint, float cx, float cy, String text) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        float textW = rect.width();
        float textH = rect.height();
        // Centres text on (cx, cy) from its measured bounds: text 20 wide and 10 high at (100, 50)
        // is drawn from x 90 with baseline 55.
        canvas.drawText(text, cx - textW / 2, cy + textH / 2, paint);
    }

}
