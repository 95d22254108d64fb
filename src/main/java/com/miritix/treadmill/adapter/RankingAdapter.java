/*
 * Shows a leaderboard in which each RankingEntity row gets an avatar, a nickname, a weekly figure
 * and a rank badge. type picks the figure: 1 shows weekly distance in km, and any other value
 * shows weekly time with an "h" suffix. List order is taken as rank order, so position 0 is first
 * place.
 */
package com.miritix.treadmill.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.ViewHolder;
import com.miritix.treadmill.pub.base.MBaseAdapter;
import com.miritix.treadmill.pub.entity.RankingEntity;
import com.kira.kiralibrary.view.circularimg.CircularImage;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class RankingAdapter extends MBaseAdapter {
    private FinalBitmap fb;
    private ArrayList<RankingEntity> list = new ArrayList<>();
    private int type;

    public RankingAdapter(Context context, ArrayList<RankingEntity> list, int type, FinalBitmap fb) {
        super(context);
        this.list = list;
        this.type = type;
        this.fb = fb;
    }


    /**
     * Replaces the list reference and redraws; no sorting happens here, so the caller must pass
     * entries already in rank order.
     */
    public void dataChange(ArrayList<RankingEntity> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.adapter_raking, null);
            holder.circularImage = (CircularImage) convertView.findViewById(R.id.head_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            holder.awardText = (TextView) convertView.findViewById(R.id.award_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RankingEntity entity = list.get(position);
        fb.display(holder.circularImage,entity.getHead_img());
        holder.nameText.setText(entity.getNickname());
        // type is fixed at construction, so every row of one adapter shows the same kind of
        // figure.
        if(type == 1){
            holder.contentText.setText(entity.getWeekkilo()+"km");
        }else{
            holder.contentText.setText(entity.getWeekspeed()+"h");
        }

        // Positions 0 to 2 get medal images with empty text. From position 3 on, the badge shows
        // the 1-based rank over a circle outline, so position 3 shows "4". Every branch sets both
        // text and background so a recycled medal row does not keep its old look.
        if(position == 0){
            holder.awardText.setText("");
            holder.awardText.setBackgroundResource(R.mipmap.award1);
        }else if(position == 1){
            holder.awardText.setText("");
            holder.awardText.setBackgroundResource(R.mipmap.award2);
        }else if(position == 2){
            holder.awardText.setText("");
            holder.awardText.setBackgroundResource(R.mipmap.award3);
        }else{
            holder.awardText.setText(""+(position+1));
            holder.awardText.setBackgroundResource(R.drawable.white_circle_edge);
        }
        return convertView;
    }

}
