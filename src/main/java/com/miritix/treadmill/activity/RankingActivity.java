/*
 * Fetches a paged ranking from the server and shows it in two lists, one filled from the
 * response's kilo entries and one from its speed entries. Each list sits in its own
 * pull-to-refresh layout. Both layouts share one page counter and one listener: pulling down on
 * either resets the page to 1 and empties both lists, and pulling up on either increments the
 * page. Either gesture sends one request, and the reply arrives in success under RANKING_LIST.
 * There all four spinners are stopped and new entries are appended. Tapping a row opens
 * PersonRecordActivity for that row's user id.
 */
package com.miritix.treadmill.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.adapter.RankingAdapter;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.entity.RankingEntity;
import com.miritix.treadmill.pub.result.RankingListResult;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

import java.util.ArrayList;

/**
 * @description: 排行榜
 */
public class RankingActivity extends MyActivityBase implements OnRefreshLoadmoreListener{
    private ListView listView1;
    private ListView listView2;
    private RankingAdapter adapter1;
    private RankingAdapter adapter2;
    private ArrayList<RankingEntity> list = new ArrayList<>();
    private ArrayList<RankingEntity> list2 = new ArrayList<>();
    private SmartRefreshLayout refreshLayout1;
    private SmartRefreshLayout refreshLayout2;
    /**
     * One-based page number sent with every request and shared by both lists.
     */
    private int page = 1;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_ranking);
    }

    @Override
    public void initModule() {
        setBackBtn();
        listView1 = (ListView) findViewById(R.id.listview1);
        listView2 = (ListView) findViewById(R.id.listview2);
        adapter1 = new RankingAdapter(this,list,1,fb);
        adapter2 = new RankingAdapter(this,list,2,fb);
        listView1.setAdapter(adapter1);
        listView2.setAdapter(adapter2);
        refreshLayout1 = (SmartRefreshLayout) findViewById(R.id.refresh_layout1);
        refreshLayout2 = (SmartRefreshLayout) findViewById(R.id.refresh_layout2);
        refreshLayout1.setEnableRefresh(true);
        refreshLayout1.setEnableLoadmore(true);
        refreshLayout2.setEnableRefresh(true);
        refreshLayout2.setEnableLoadmore(true);
        // Both layouts report to this activity, so a gesture on either one reloads both lists.
        refreshLayout1.setOnRefreshLoadmoreListener(this);
        refreshLayout2.setOnRefreshLoadmoreListener(this);
    }

    @Override
    public void initData() {
        getData();
    }

    private void getData(){
        // The dialog shown here is dismissed in success when the RANKING_LIST reply arrives.
        showDialog();
        connect.getRankingList(page,this);
    }

    @Override
    public void setSpecialListener() {
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list field is read at tap time, so after onRefresh replaces it the handler
                // indexes the new list.
                entrance.toPersonRecordActivity(list.get(position).getUser_id());
            }
        });
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                entrance.toPersonRecordActivity(list2.get(position).getUser_id());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_layout:

                entrance.toReviseImfActivity();

                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode){
            case MConnect.RANKING_LIST://排行榜
                // All four finish calls run on every reply, because the reply does not say which
                // layout started the load.
                dismissDialog();
                refreshLayout1.finishLoadmore();
                refreshLayout1.finishRefresh();
                refreshLayout2.finishLoadmore();
                refreshLayout2.finishRefresh();
                try {
                    // A parse error or any other exception in this block shows a data-error toast.
                    // A code other than 1 leaves the lists unchanged and shows no message.
                    RankingListResult rankingListResult = MGson.fromJson(result,RankingListResult.class);
                    if(rankingListResult.getCode() == 1){
                        RankingListResult.DataBean dataBean = rankingListResult.getData();
                        ViewTools.setStringToTextView(this,R.id.date_text1,dataBean.getDate());
                        ViewTools.setStringToTextView(this,R.id.date_text2,dataBean.getDate());
                        // Appending is what makes load-more add pages. For example, page 1 brings
                        // 10 kilo entries and a load-more brings 10 more, so list then holds 20.
                        // onRefresh empties the lists first, so page 1 is not added twice.
                        list.addAll(rankingListResult.getData().getKilo());
                        list2.addAll(rankingListResult.getData().getSpeed());
                        adapter1.dataChange(list);
                        adapter2.dataChange(list2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
        }
        super.success(requestCode, result);
    }

    @Override
    public void onLoadmore(RefreshLayout refreshlayout) {
        page++;
        getData();
    }

    @Override
    public void onRefresh(RefreshLayout refreshlayout) {
        page = 1;
        // New list objects are assigned and handed to the adapters right away, so both lists show
        // empty before the reload returns.
        list = new ArrayList<>();
        list2 = new ArrayList<>();
        adapter1.dataChange(list);
        adapter2.dataChange(list2);
        getData();
    }
}
