/*
 * Backs a list view of music entries with one swipeable row per MusicEntity, showing cover,
 * 1-based number, title and author. The entry flagged as playing swaps its number for a playing
 * icon and turns its title blue. Callers replace the whole list through dataChange. Delete taps
 * are handed to the OnDelClickListener registered with setOnDelClickListener instead of removing
 * anything here.
 */
package com.miritix.treadmill.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.ViewHolder;
import com.miritix.treadmill.pub.base.MBaseAdapter;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.view.SwipeLayout;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class BackupAdapter extends MBaseAdapter {
    private ArrayList<MusicEntity> list = new ArrayList<>();
    private FinalBitmap fb;
    private OnDelClickListener onDelClickListener;

    /**
     * Resolved once in the constructor from theme colours, so getView can recolour titles without
     * a resource lookup per row.
     */
    private int white;
    private int blue;
    /**
     * Fixed for the adapter's life; the value 2 turns off swiping on every row this adapter
     * builds.
     */
    private int businessType;

    public BackupAdapter(Context context, ArrayList<MusicEntity> list, int businessType, FinalBitmap fb) {
        super(context);
        this.list = list;
        this.fb = fb;
        this.businessType = businessType;
        white = context.getResources().getColor(R.color.theme_white);
        blue = context.getResources().getColor(R.color.theme_blue0076FF);
    }

    /**
     * Keeps the given list reference rather than a copy and redraws, so the caller's list is what
     * getCount and getView read from then on.
     */
    public void dataChange(ArrayList<MusicEntity> list) {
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
        // New rows inflate the layout once and cache their child views in a ViewHolder set as the
        // tag; recycled rows reuse that tag and skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.adapter_backup, null);
            holder.contentImg = (ImageView) convertView.findViewById(R.id.pic_img);
            holder.playingImg = (ImageView) convertView.findViewById(R.id.playing_img);
            holder.numText = (TextView) convertView.findViewById(R.id.num_text);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.authorText = (TextView) convertView.findViewById(R.id.author_text);
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);
            holder.delLayout = (LinearLayout) convertView.findViewById(R.id.del_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MusicEntity dataBean = list.get(position);
        fb.display(holder.contentImg,dataBean.getSong_cover());
        holder.numText.setText(""+(position+1));
        holder.nameText.setText(dataBean.getSong_title());
        holder.authorText.setText(dataBean.getSong_author());
        // Both branches set visibility and colour because a recycled row may still carry the
        // previous entry's playing look.
        if (dataBean.isPlaying()){
            holder.playingImg.setVisibility(View.VISIBLE);
            holder.numText.setVisibility(View.GONE);
            holder.nameText.setTextColor(blue);
        }else{
            holder.playingImg.setVisibility(View.GONE);
            holder.numText.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(white);
        }
        if (businessType == 2){
            holder.swipeLayout.setSwipeEnabled(false);
        }
        // The listener is rebound on every call so a recycled row's delete area reports the entry
        // it shows now, not the one it was first built for. Nothing happens when no listener is
        // set.
        holder.delLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null) onDelClickListener.onDelClick(dataBean);
            }
        });
        return convertView;
    }


    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public interface OnDelClickListener {
        void onDelClick(MusicEntity dataBean);
    }
}
