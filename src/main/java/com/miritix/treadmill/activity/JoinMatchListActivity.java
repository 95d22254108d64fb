/*
 * Shows a paged list of races the user can join. initData loads page 1 through getData, which
 * shows a progress dialog before calling connect.getMatchList. The MATCH_LIST reply closes that
 * dialog and both refresh indicators, then appends the parsed items to list and hands it to the
 * adapter. Pull-to-refresh resets page to 1 and starts from an empty list; load-more increments
 * page before fetching. Tapping join on a row opens the race-ready screen for that room.
 */
package com.miritix.treadmill.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.adapter.JoinMatchAdapter;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.result.MatchListResult;
import com.kira.kiralibrary.tools.MGson;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

import java.util.ArrayList;
import java.util.List;

public class JoinMatchListActivity extends MyActivityBase implements OnRefreshLoadmoreListener {


    private SmartRefreshLayout refreshLayout;
    /**
     * The adapter receives this reference at construction, but onRefresh replaces the field, so
     * dataChange is called after each change to give the adapter the current list.
     */
    private ArrayList<MatchListResult.DataBean> list = new ArrayList<>();
    private JoinMatchAdapter adapter;
    private ListView listView;
    /**
     * Page numbers start at 1; onRefresh resets to 1 and onLoadmore increments before each
     * request.
     */
    private int page = 1;
    private int game_room_id;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_listview);

    }

    @Override
    public void initModule() {
        setBackBtn();
        setMyTitle(getString(R.string.wait_title));
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setOnRefreshLoadmoreListener(this);
        listView = findViewById(R.id.listview);
        adapter = new JoinMatchAdapter(this, list, fb);
        listView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        getData();
    }

    private void getData() {
        showDialog();
        connect.getMatchList(page, this);
    }

    @Override
    public void setSpecialListener() {
        adapter.setOnJoinClickListener(new JoinMatchAdapter.OnJoinClickListener() {
            @Override
            public void onJoinClick(MatchListResult.DataBean dataBean) {
                // The chosen room id is kept in a field before it is passed on with the race's
                // mode (1 for "kilo", 2 for minutes) and target.
                game_room_id = dataBean.getRoom_id();
                entrance.toMatchReadyActivity(game_room_id, "kilo".equals(dataBean.getGame_mode()) ? 1 : 2,
                        dataBean.getTarget());
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        }
        super.onClick(view);
    }

    @Override
    public void success(int what, String result) {
        switch (what) {
            //比赛列表
            case MConnect.MATCH_LIST:
                // Both indicators are closed on every reply, whichever gesture started the
                // request.
                dismissDialog();
                refreshLayout.finishRefresh();
                refreshLayout.finishLoadmore();
                try {
                    MatchListResult matchListResult = MGson.fromJson(result, MatchListResult.class);
                    if (matchListResult.getCode() == 1) {
                        List<MatchListResult.DataBean> data = matchListResult.getData();
                        // Items are appended in arrival order with no duplicate filtering.
                        // Example: after pages 1 and 2 the list holds both; a refresh empties it
                        // and reloads page 1.
                        list.addAll(data);
                        adapter.dataChange(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        super.success(what, result);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        page++;
        getData();
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        page = 1;
        // A new list is assigned rather than clearing the old one, and dataChange shows the empty
        // list before the reload arrives.
        list = new ArrayList<>();
        adapter.dataChange(list);
        getData();
    }
}
