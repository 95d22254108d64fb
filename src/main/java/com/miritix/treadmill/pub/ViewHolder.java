package com.miritix.treadmill.pub;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miritix.treadmill.pub.view.SwipeLayout;
import com.kira.kiralibrary.view.circularimg.CircularImage;

/**
 * Listview控件的集合类
 */

public class ViewHolder {
    //添加
    public ImageView addContentImg;
    public ImageView contentImg;
    public TextView titleText;
    public TextView authorText;
    public TextView contentText;
    public TextView styleText;
    public TextView typeText;
    public ImageView delImg;
    public LinearLayout delLayout;
    public TextView timeText;
    public TextView phoneText;
    public TextView addressText;
    public SwipeLayout swipeLayout;
    public CircularImage circularImage;
    public TextView nameText;
    public TextView seeCountText;
    public TextView commentCountText;
    public TextView niceCountText;
    public TextView remingingTimeText;
    public Button btn2;
    public Button joinBtn;
    public TextView awardText;
    public TextView flagText;
    public RelativeLayout contentLayout;
    public RelativeLayout editLayout;
    public ImageView playingImg;
    public ImageView defaultImg;
    public RelativeLayout defaultLayout;
    public RelativeLayout itemLayout;
    public TextView priceText2;
    public ImageView selectImg;
    public TextView statusText;
    public TextView numText;
    public TextView orderNumberText;
    public TextView priceText;
    public View line1;
    public View line2;
    public TextView pieceText;
    public TextView flowerpotText;
}
