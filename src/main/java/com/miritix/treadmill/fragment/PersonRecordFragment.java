/*
 * Shows a user's record page with totals and targets, rank labels, a coin count and a column chart
 * of statistics, and lets the user share a capture of the screen. businessType is set before the
 * view is built and picks distance (1), time (2) or calories (any other value, labelled only for
 * 3), both for the labels and for which list endpoint is called. onCreateView sends the list
 * request and the statistics request together, and their replies come back through success keyed
 * by MConnect request codes. The arrow buttons step date_type through day, month and year and
 * reload the chart for the new period.
 */
package com.miritix.treadmill.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.base.MyFragmentBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.ShareDialog;
import com.miritix.treadmill.pub.entity.ColumnEntity;
import com.miritix.treadmill.pub.result.KiloListResult;
import com.miritix.treadmill.pub.result.StatisticsDataResult;
import com.miritix.treadmill.pub.util.Shotter;
import com.miritix.treadmill.pub.view.ColumnView;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

public class PersonRecordFragment extends MyFragmentBase {
    /**
     * Read from the "bundle" extra of the host activity's intent; onCreateView fails if that
     * bundle is absent.
     */
    private int user_id;
    private int businessType = 1;
    private View view;
    private ShareDialog dialog;
    /**
     * Chart period, cycling through 1 day, 2 month and 3 year; it is sent with every statistics
     * request.
     */
    private int date_type = 1;

    @Override
    public View onCreateView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fragment_person_record, null);
        user_id = getActivity().getIntent().getBundleExtra("bundle").getInt("user_id");
        ViewTools.setViewClickListener(view, R.id.sub_img, this);
        ViewTools.setViewClickListener(view, R.id.add_img, this);
        ViewTools.setViewClickListener(view, R.id.post_btn, this);
        // Type 1 keeps the layout's own labels; only types 2 and 3 replace them.
        if (businessType == 2) {
            ViewTools.setStringToTextView(view, R.id.total, getString(R.string.total_time));
            ViewTools.setStringToTextView(view, R.id.target, getString(R.string.target_time));
        } else if (businessType == 3) {
            ViewTools.setStringToTextView(view, R.id.total, getString(R.string.total_calorie));
            ViewTools.setStringToTextView(view, R.id.target, getString(R.string.target_calorie));
        }
        // columnView must be found before the requests go out, because the statistics reply writes
        // into it.
        columnView = (ColumnView) view.findViewById(R.id.column_view);
        dialog = new ShareDialog(getActivity());

        getKiloList();
        getStatisticsData();
        return view;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    /**
     * Each endpoint answers with its own request code, and success uses that code to pick the
     * units shown.
     */
    private void getKiloList() {
        if (businessType == 1) {
            connect.getKiloList(user_id, this);
        } else if (businessType == 2) {
            connect.getTimeList(user_id, this);
        } else {
            connect.getQuantityList(user_id, this);
        }
    }


    private void getStatisticsData() {
        // Shows the loading dialog before the request; the TIME_LIST, QUANTITY_LIST and
        // STATISTICS_DATA branches of success close it.
        showDialog();
        connect.getStatisticsData(user_id, businessType, date_type, this);
    }

    private ColumnView columnView;
    /**
     * Request code matched in onActivityResult to recognise a screen capture permission result.
     */
    private final int REQUEST_MEDIA_PROJECTION = 1;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.person_layout:
                entrance.toReviseImfActivity();
                break;
            case R.id.add_img:
                // Wraps around: from 3 the next step is 1, so the label and chart go from year
                // back to day.
                if (date_type == 3) {
                    date_type = 1;
                } else {
                    date_type++;
                }
                updateDate();
                getStatisticsData();
                break;
            case R.id.sub_img:
                // The reverse of add_img: from 1 it wraps back to 3.
                if (date_type == 1) {
                    date_type = 3;
                } else {
                    date_type--;
                }
                updateDate();
                getStatisticsData();
                break;
            case R.id.post_btn:
                // Turns on the decor view's drawing cache and takes that bitmap, so the shared
                // image is what the whole window shows at the moment of the click.
                getActivity().getWindow().getDecorView().setDrawingCacheEnabled(true);
                Bitmap bmp = getActivity().getWindow().getDecorView().getDrawingCache();
                dialog.setShareBitmap(bmp);
                dialog.show();
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    /**
     * Values outside 1 to 3 leave the label unchanged.
     */
    private void updateDate() {
        switch (date_type) {
            case 1:
                ViewTools.setStringToTextView(view, R.id.day_text, getString(R.string.day));
                break;
            case 2:
                ViewTools.setStringToTextView(view, R.id.day_text, getString(R.string.month));
                break;
            case 3:
                ViewTools.setStringToTextView(view, R.id.day_text, getString(R.string.year));
                break;
            default:
                break;
        }
    }


    @Override
    public void success(int requestCode, String result) {

        switch (requestCode) {
            // distance list
            case MConnect.KILO_LIST:

                // All three list replies parse as KiloListResult and fill the same rank and coin
                // fields; only the total and target lines differ by unit. Here distance gets the
                // "KM" and "km" suffixes.
                try {
                    KiloListResult parseResult = MGson.fromJson(result, KiloListResult.class);
                    if (parseResult.getCode() == 1) {
                        KiloListResult.DataBean dataBean = parseResult.getData();
                        KiloListResult.DataBean.LevelBean level = dataBean.getLevel();
                        ViewTools.setStringToTextView(view, R.id.total_text, dataBean.getTotalKilo() + "KM");
                        ViewTools.setStringToTextView(view, R.id.target_text, dataBean.getObjectiveKilo() + "km");
                        ViewTools.setStringToTextView(view, R.id.distance_text2, level.getKilo_rank());
                        ViewTools.setStringToTextView(view, R.id.time_text2, level.getTime_rank());
                        ViewTools.setStringToTextView(view, R.id.quantity_list, level.getCalorie_rank());
                        ViewTools.setStringToTextView(view, R.id.speed_text, level.getSpeed_rank());
                        ViewTools.setStringToTextView(view, R.id.skill_text, level.getBpm_rank());
                        ViewTools.setStringToTextView(view, R.id.money_text, dataBean.getCoin());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            // time list
            case MConnect.TIME_LIST:

                dismissDialog();
                try {
                    KiloListResult parseResult = MGson.fromJson(result, KiloListResult.class);
                    if (parseResult.getCode() == 1) {
                        KiloListResult.DataBean dataBean = parseResult.getData();
                        KiloListResult.DataBean.LevelBean level = dataBean.getLevel();
                        // Time totals and targets are shown as the server sends them, with no unit
                        // added.
                        ViewTools.setStringToTextView(view, R.id.total_text, dataBean.getTotalTime());
                        ViewTools.setStringToTextView(view, R.id.target_text, dataBean.getObjectiveTime());
                        ViewTools.setStringToTextView(view, R.id.distance_text2, level.getKilo_rank());
                        ViewTools.setStringToTextView(view, R.id.time_text2, level.getTime_rank());
                        ViewTools.setStringToTextView(view, R.id.quantity_list, level.getCalorie_rank());
                        ViewTools.setStringToTextView(view, R.id.speed_text, level.getSpeed_rank());
                        ViewTools.setStringToTextView(view, R.id.skill_text, level.getBpm_rank());
                        ViewTools.setStringToTextView(view, R.id.money_text, dataBean.getCoin());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            // calorie list
            case MConnect.QUANTITY_LIST:
                dismissDialog();
                try {
                    KiloListResult parseResult = MGson.fromJson(result, KiloListResult.class);
                    if (parseResult.getCode() == 1) {
                        KiloListResult.DataBean dataBean = parseResult.getData();
                        KiloListResult.DataBean.LevelBean level = dataBean.getLevel();
                        // Calorie totals and targets get a "kcal" suffix.
                        ViewTools.setStringToTextView(view, R.id.total_text, dataBean.getTotalCalorie() + "kcal");
                        ViewTools.setStringToTextView(view, R.id.target_text, dataBean.getObjectiveCalo() + "kcal");
                        ViewTools.setStringToTextView(view, R.id.distance_text2, level.getKilo_rank());
                        ViewTools.setStringToTextView(view, R.id.time_text2, level.getTime_rank());
                        ViewTools.setStringToTextView(view, R.id.quantity_list, level.getCalorie_rank());
                        ViewTools.setStringToTextView(view, R.id.speed_text, level.getSpeed_rank());
                        ViewTools.setStringToTextView(view, R.id.skill_text, level.getBpm_rank());
                        ViewTools.setStringToTextView(view, R.id.money_text, dataBean.getCoin());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            // statistics chart data
            case MConnect.STATISTICS_DATA:
                dismissDialog();
                try {
                    StatisticsDataResult parseResult = MGson.fromJson(result, StatisticsDataResult.class);
                    if (parseResult.getCode() == 1) {
                        // Each server entry becomes one ColumnEntity holding its name, value and
                        // unit, kept in server order, and the chart is redrawn with the whole set
                        // at once.
                        List<StatisticsDataResult.DataBean> list = parseResult.getData();
                        ArrayList<ColumnEntity> arrayList = new ArrayList<>();
                        for (StatisticsDataResult.DataBean dataBean : list) {
                            ColumnEntity columnEntity = new ColumnEntity();
                            columnEntity.setTitle(dataBean.getName());
                            columnEntity.setValue(dataBean.getValue());
                            columnEntity.setUnit(dataBean.getUnit());
                            arrayList.add(columnEntity);
                        }
                        columnView.updateData(arrayList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            default:
                break;
        }
        super.success(requestCode, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only a RESULT_OK reply with non-null data starts a Shotter capture. A cancelled or
            // failed request returns without doing anything, and a finished capture shows a short
            // toast.
            case REQUEST_MEDIA_PROJECTION:
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                if (data != null) {
                    Shotter shotter = new Shotter(getContext(), data);
                    shotter.startScreenShot(new Shotter.OnShotListener() {
                        @Override
                        public void onFinish() {
                            showShortToast("shot finish!");
                        }
                    });
                }
                break;
            default:
                break;
        }
    }


}
