/*
 * Draws up to five perspective running lanes, each a column of twelve four-sided cells, and a
 * runner bitmap standing on the furthest filled cell of each lane. Callers pass each lane's
 * progress to updatePositions, which stores the values and calls invalidate; onDraw then renders
 * every lane in a fixed order. Each lane method works out cell corners from the view height and
 * dimension resources. It fills cells below the lane's position with blue2 and the rest with
 * blue1, and clamps the position at 12. A position of -1 hides a lane.
 */
package com.miritix.treadmill.pub.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.miritix.treadmill.R;
import com.kira.kiralibrary.tools.PictureUtil;
import com.kira.kiralibrary.tools.UsualTools;

//绘制跑道
public class MatchView extends View {
    /**
     * Has no initializer, so it starts at 0 and the centre lane is drawn before any update, while
     * the other four start hidden at -1.
     */
    private int currentPosition;
    private int currentPosition1 = -1;
    private int currentPosition2 = -1;
    private int currentPosition4 = -1;
    private int currentPosition5 = -1;
    /**
     * Filled from the screen width, not the view's measured width, so the centre lane is centred
     * on the screen.
     */
    private int layout_width;
    private int layout_height;
    private int blue1;
    private int blue2;
    /**
     * Pixel sizes read from dimension resources; every cell's offsets and heights are derived from
     * them.
     */
    private float x152;
    private float x271;
    private float x43;
    private float x62;
    private float x200;
    private float x222;
    private float y902;
    private float y1177;
    /**
     * One bitmap per lane; the setters below can replace them after construction.
     */
    private Bitmap person1;
    private Bitmap person2;
    private Bitmap person4;
    private Bitmap person5;
    private Bitmap person;
    /**
     * Offsets that put the bitmap's bottom centre on the anchor point; they come only from the
     * person bitmap's size and are used for every lane.
     */
    private int bitmapX;
    private int bitmapY;

    public MatchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        //获取布局属性
        TypedArray ta = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.id,
                android.R.attr.background,
                android.R.attr.layout_width,
                android.R.attr.layout_height
        });

        // 给自定义view设置宽高
        layout_width = UsualTools.getScreenWidth(context);
        // Index 3 is layout_height in the attribute array above. For match_parent or wrap_content
        // this returns the negative layout constants rather than a pixel size, and every cell's y
        // is measured up from this value.
        layout_height = ta.getLayoutDimension(3, ViewGroup.LayoutParams.MATCH_PARENT);
        //释放资源
        ta.recycle();
        blue1 = getResources().getColor(R.color.theme_blue2A3454);
        blue2 = getResources().getColor(R.color.theme_blue0076FF);
        x152 = getResources().getDimension(R.dimen.x152);
        x271 = getResources().getDimension(R.dimen.x271);
        x43 = getResources().getDimension(R.dimen.x43);
        x62 = getResources().getDimension(R.dimen.x62);
        x200 = getResources().getDimension(R.dimen.x200);
        x222 = getResources().getDimension(R.dimen.x222);
        y902 = getResources().getDimension(R.dimen.y902);
        y1177 = getResources().getDimension(R.dimen.y1177);
        person = PictureUtil.readBitMap(context, R.mipmap.person1);
        person1 = PictureUtil.readBitMap(context, R.mipmap.person2);
        person2 = PictureUtil.readBitMap(context, R.mipmap.person3);
        person4 = PictureUtil.readBitMap(context, R.mipmap.person4);
        person5 = PictureUtil.readBitMap(context, R.mipmap.person5);
        // Measured once here, so replacing person later through setPerson does not change the
        // anchor offsets.
        int bitmapH = person.getHeight();
        int bitmapW = person.getWidth();
        bitmapX = -bitmapW / 2;
        bitmapY = -bitmapH;
    }

    /**
     * Parameters come in the order lane 1, lane 2, centre lane, lane 4, lane 5; values above 12
     * are clamped when drawn and -1 hides the lane.
     */
    public void updatePositions(int currentPosition1, int currentPosition2, int currentPosition, int currentPosition4, int currentPosition5) {
        this.currentPosition1 = currentPosition1;
        this.currentPosition2 = currentPosition2;
        this.currentPosition = currentPosition;
        this.currentPosition4 = currentPosition4;
        this.currentPosition5 = currentPosition5;
        invalidate();
    }

    /**
     * These setters do not invalidate, so a new bitmap shows only at the next redraw.
     */
    public void setPerson1(Bitmap person1) {
        this.person1 = person1;
    }

    public void setPerson2(Bitmap person2) {
        this.person2 = person2;
    }

    public void setPerson(Bitmap person) {
        this.person = person;
    }

    public void setPerson4(Bitmap person4) {
        this.person4 = person4;
    }

    public void setPerson5(Bitmap person5) {
        this.person5 = person5;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Lanes draw in this order, so where shapes overlap, later lanes paint over earlier ones.
        drawTracks(canvas);
        drawTracks4(canvas);
        drawTracks5(canvas);
        drawTracks1(canvas);
        drawTracks2(canvas);
        super.onDraw(canvas);
    }

    private void drawTrack(float ltx, float lty, float rtx, float rty, float rbx, float rby, float lbx, float lby, int color, Canvas canvas) {

        // A new Paint is made for each cell on every frame.
        Paint paint = new Paint();
        paint.setColor(color);

        // Corners are joined left-top, right-top, right-bottom, left-bottom, so the caller's
        // points must go round the shape in that order.
        Path path = new Path();
        path.moveTo(ltx, lty);// 此点为多边形的起点
        path.lineTo(rtx, rty);
        path.lineTo(rbx, rby);
        path.lineTo(lbx, lby);
        path.close(); // 使这些点构成封闭的多边形

        canvas.drawPath(path, paint);
    }

    private void drawTracks(Canvas canvas) {
        // -1 表示该跑道不显示
        if (currentPosition != -1) {
            float currentlbxi = 0;
            float currentlbyi = 0;
            // Cell 0 sits at the bottom of the view and each higher i moves up by x62 * 0.55.
            for (int i = 0; i < 12; i++) {
                // 以屏幕中心为中心的梯形格子绘制
                float lbxi = (layout_width - x271) / 2 + i * 10 / 2;
                float lbyi = layout_height - x62 * i * 0.55f;

                float rbxi = (layout_width + x271) / 2 - i * 10 / 2;
                float rbyi = layout_height - x62 * i * 0.55f;

                // The top corners sit x43 * 0.7 above and 5 pixels inward, exactly the next cell's
                // bottom x values, so the lane's sides form straight lines; every lane keeps this
                // rule with its own step sizes.
                float rtxi = rbxi - 5;
                float rtyi = rbyi - x43 * 0.7f;

                float ltxi = lbxi + 5;
                float ltyi = lbyi - x43 * 0.7f;
                // Clamping writes back to the field, so a stored 20 becomes 12 and all twelve
                // cells fill.
                if (currentPosition >= 13) {
                    currentPosition = 12;
                }
                // With position 0 no cell fills, so the runner anchors on cell 0; a negative value
                // other than -1 fills no cell and leaves the anchor at (0, 0).
                if (currentPosition == 0 && i == 0) {
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                }
                // For position 3, cells 0 to 2 fill with blue2 and the anchor ends on cell 2's
                // bottom-left corner.
                if (currentPosition > i) {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue2, canvas);
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                } else {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue1, canvas);
                }
            }
            // Drawn after all cells so the runner stays on top of its lane.
            canvas.drawBitmap(person, bitmapX + currentlbxi, bitmapY + currentlbyi, new Paint());
        }

    }
    private void drawTracks1(Canvas canvas) {
        // -1 表示该跑道不显示
        if (currentPosition1 != -1) {
            float currentlbxi = 0;
            float currentlbyi = 0;
            for (int i = 0; i < 12; i++) {
                // The bottom-left corner moves right 25 pixels per cell and the bottom-right 10,
                // so for i = 2 the edge runs from x222 + 50 to 2 * x222 + 20 and the lane leans
                // right.
                float lbxi = x222 + i * 50 / 2;
                float lbyi = layout_height - x62 * i * 0.55f;

                float rbxi =x222+ x222+i * 20/2 ;
                float rbyi = layout_height - x62 * i * 0.55f;

                float rtxi = rbxi + 10;
                float rtyi = rbyi - x43 * 0.7f;

                float ltxi = lbxi +25;
                float ltyi = lbyi - x43 * 0.7f;
                if (currentPosition1 >= 13) {
                    currentPosition1 = 12;
                }
                if (currentPosition1 == 0 && i == 0) {
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                }
                if (currentPosition1 > i) {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue2, canvas);
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                } else {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue1, canvas);
                }
            }
            // Uses the same anchor rule as the centre lane: the bottom-left corner of the last
            // filled cell.
            canvas.drawBitmap(person1, bitmapX + currentlbxi, bitmapY + currentlbyi, new Paint());
        }

    }
    private void drawTracks2(Canvas canvas) {
        // -1 表示该跑道不显示
        if (currentPosition2 != -1) {
            float currentlbxi = 0;
            float currentlbyi = 0;
            for (int i = 0; i < 12; i++) {
                // A mirror of lane 1 starting at y902: the left edge moves left 10 pixels per cell
                // and the right edge 25, so the lane leans left.
                float lbxi = y902-i * 20 / 2;
                float lbyi = layout_height - x62 * i * 0.55f;

                float rbxi =y902+ x222-i * 50/2;
                float rbyi = layout_height - x62 * i * 0.55f;

                float rtxi = rbxi -25 ;
                float rtyi = rbyi - x43 * 0.7f;

                float ltxi = lbxi -10;
                float ltyi = lbyi - x43 * 0.7f;
                if (currentPosition2 >= 13) {
                    currentPosition2 = 12;
                }
                if (currentPosition2 == 0 && i == 0) {
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                }
                if (currentPosition2 > i) {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue2, canvas);
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                } else {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue1, canvas);
                }
            }
            canvas.drawBitmap(person2, bitmapX + currentlbxi, bitmapY + currentlbyi, new Paint());
        }

    }
    private void drawTracks4(Canvas canvas) {
        // -1 表示该跑道不显示
        if (currentPosition4 != -1) {
            // This lane anchors the runner on the right edge's x, unlike the others, while still
            // using the shared bottom y.
            float currentrbxi = 0;
            float currentlbyi = 0;
            for (int i = 0; i < 12; i++) {
                // Float division gives steps of 42.5 and 27.5 pixels; for i = 2 the bottom edge
                // runs from -x43 + 85 to -x43 + x200 + 55, starting left of the view's edge.
                float lbxi = -x43 + i * 85 / 2.0f;
                float lbyi = layout_height - x62 * i * 0.55f;

                float rbxi = -x43 + x200 + i * 55 / 2.0f;
                float rbyi = layout_height - x62 * i * 0.55f;

                float rtxi = rbxi + 27.5f;
                float rtyi = rbyi - x43 * 0.7f;

                float ltxi = lbxi + 42.5f;
                float ltyi = lbyi - x43 * 0.7f;
                if (currentPosition4 >= 13) {
                    currentPosition4 = 12;
                }
                if (currentPosition4 == 0 && i == 0) {
                    currentrbxi = rbxi;
                    currentlbyi = lbyi;
                }
                if (currentPosition4 > i) {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue2, canvas);
                    currentrbxi = rbxi;
                    currentlbyi = lbyi;
                } else {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue1, canvas);
                }
            }
            // currentrbxi holds the bottom-right x of the last filled cell, or of cell 0 at
            // position 0.
            canvas.drawBitmap(person4, bitmapX + currentrbxi, bitmapY + currentlbyi, new Paint());
        }

    }
    private void drawTracks5(Canvas canvas) {
        // -1 表示该跑道不显示
        if (currentPosition5 != -1) {
            float currentlbxi = 0;
            float currentlbyi = 0;
            for (int i = 0; i < 12; i++) {
                // Mirrors lane 4 from y1177: the left edge moves left 27.5 pixels per cell and the
                // right edge 42.5, so for i = 2 it runs from y1177 - 55 to y1177 + x200 - 85.
                float lbxi = y1177 - i * 55 / 2.0f;
                float lbyi = layout_height - x62 * i * 0.55f;

                float rbxi = y1177 + x200 - i * 85 / 2.0f;
                float rbyi = layout_height - x62 * i * 0.55f;

                float rtxi = rbxi - 42.5f;
                float rtyi = rbyi - x43 * 0.7f;

                float ltxi = lbxi - 27.5f;
                float ltyi = lbyi - x43 * 0.7f;
                if (currentPosition5 >= 13) {
                    currentPosition5 = 12;
                }
                if (currentPosition5 == 0 && i == 0) {
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                }
                if (currentPosition5 > i) {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue2, canvas);
                    currentlbxi = lbxi;
                    currentlbyi = lbyi;
                } else {
                    drawTrack(ltxi, ltyi, rtxi, rtyi, rbxi, rbyi, lbxi, lbyi, blue1, canvas);
                }
            }
            // Anchored on the bottom-left corner like lanes 1 and 2, despite this lane mirroring
            // lane 4.
            canvas.drawBitmap(person5, bitmapX + currentlbxi, bitmapY + currentlbyi, new Paint());
        }

    }
}
