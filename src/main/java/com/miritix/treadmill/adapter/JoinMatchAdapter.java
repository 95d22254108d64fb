/*
 * Shows the races waiting for runners. A tap on a row's join button passes that row's race to the
 * OnJoinClickListener the screen sets. Each row's head image is loaded through the FinalBitmap
 * given at construction. Its text is built from the race's mode, target and runner count.
 * dataChange swaps in a new list and redraws.
 */
package com.miritix.treadmill.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.ViewHolder;
import com.miritix.treadmill.pub.base.MBaseAdapter;
import com.miritix.treadmill.pub.result.MatchListResult;
import com.kira.kiralibrary.view.circularimg.CircularImage;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

/**
 * Races waiting for runners: the master's head and nickname, the race and its target, the runners
 * in the room out of five, and a join button.
 */
public class JoinMatchAdapter extends MBaseAdapter {
    private ArrayList<MatchListResult.DataBean> list = new ArrayList<>();
    private FinalBitmap fb;
    private OnJoinClickListener onJoinClickListener;

    /**
     * fb must not be null, since getView calls display on it for every row drawn.
     */
    public JoinMatchAdapter(Context context, ArrayList<MatchListResult.DataBean> list, FinalBitmap fb) {
        super(context);
        this.list = list;
        this.fb = fb;
    }

    public void dataChange(ArrayList<MatchListResult.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.adapter_join_match, null);
            holder.circularImage = (CircularImage) convertView.findViewById(R.id.head_img);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            holder.numText = (TextView) convertView.findViewById(R.id.num_text);
            holder.joinBtn = (Button) convertView.findViewById(R.id.join_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final MatchListResult.DataBean dataBean = list.get(position);
        fb.display(holder.circularImage, dataBean.getHead_img());
        holder.nameText.setText(dataBean.getNickname());
        // "kilo" races run to a distance in km, the others for a number of minutes.
        if ("kilo".equals(dataBean.getGame_mode())) {
            holder.contentText.setText(dataBean.getTarget() + "km" + context.getString(R.string.compete_in_speed));
        } else {
            holder.contentText.setText(dataBean.getTarget() + context.getString(R.string.minute) + context.getString(R.string.compete_in_speed));
        }
        // A room holds the master and up to four runners.
        holder.numText.setText(dataBean.getUser_num() + "/5");
        // A new listener is set each time the row is drawn. A reused row's button therefore always
        // joins the race it now shows, through the final dataBean it captures.
        holder.joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen's listener is read at click time, so one set after the list is shown
                // still gets taps. With none set, a tap does nothing.
                if (onJoinClickListener != null) onJoinClickListener.onJoinClick(dataBean);
            }
        });
        return convertView;
    }

    public void setOnJoinClickListener(OnJoinClickListener onJoinClickListener) {
        this.onJoinClickListener = onJoinClickListener;
    }

    public interface OnJoinClickListener {
        void onJoinClick(MatchListResult.DataBean dataBean);
    }
}
