/*
 * Lets the user pick a match goal from three options and then either create a match or go to the
 * list of matches to join. businessType must be set through setBusinessType before the view is
 * built, and it decides the labels, the goal values and the match type sent to the server. Both
 * buttons first check AppConstant.IS_CONNECT. When it is false, a dialog offers to connect a
 * device or to go on anyway, and clickType remembers which button opened it. A successful create
 * reply moves on to the match ready screen with the room id, businessType and chosen target.
 */
package com.miritix.treadmill.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.base.MyFragmentBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.result.CreateMatchResult;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;

public class MatchSettingFragment extends MyFragmentBase {
    private ProgressBar progressBar;
    private int businessType;
    /**
     * Goal value passed to createMatch and to the ready screen. It starts at 1 to match the first
     * option for businessType 1, and onCreateView resets it to 3 for businessType 2.
     */
    private int target = 1;
    private View view;
    private AlertDialog bleDialog;
    /**
     * 1 for create and 2 for join; the dialog's positive button reads it to repeat the action of
     * the button that opened the dialog.
     */
    private int clickType;

    @Override
    public View onCreateView(LayoutInflater inflater) {
        view = inflater.inflate(R.layout.fragment_match_setting, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
        // Only businessType 2 relabels the options as 3, 5 and 5 minutes with skill levels, and it
        // moves the default target to 3 so the default agrees with the first option.
        if (businessType == 2) {
            ViewTools.setStringToTextView(view, R.id.min_text1, 3 + getString(R.string.minute));
            ViewTools.setStringToTextView(view, R.id.more_text1, getString(R.string.primary_skill));
            ViewTools.setStringToTextView(view, R.id.min_text2, 5 + getString(R.string.minute));
            ViewTools.setStringToTextView(view, R.id.more_text2, getString(R.string.intermediate_skill));
            ViewTools.setStringToTextView(view, R.id.min_text3, 5 + getString(R.string.minute));
            ViewTools.setStringToTextView(view, R.id.more_text3, getString(R.string.advanced_techniques));
            target = 3;
        }
        ViewTools.setViewClickListener(view, R.id.pro_layout1, this);
        ViewTools.setViewClickListener(view, R.id.pro_layout2, this);
        ViewTools.setViewClickListener(view, R.id.pro_layout3, this);
        ViewTools.setViewClickListener(view, R.id.create_btn, this);
        ViewTools.setViewClickListener(view, R.id.join_btn, this);
        // Built once here because it needs the activity, then reused by every click that finds no
        // device connected.
        bleDialog = createBooleanDialog();
        return view;
    }

    public AlertDialog createBooleanDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.tip8));
        builder.setNeutralButton(getString(R.string.connect_ble), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                entrance.toDeviceManagerActivity();
            }
        });
        builder.setPositiveButton(getString(R.string.commit2), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Goes ahead without a connection: clickType 1 shows the loading dialog and
                // creates the match the same way onClick does, and clickType 2 opens the join
                // list.
                if (clickType == 1) {
                    showDialog();
                    if (businessType == 1) {
                        connect.createMatch(1, target, MatchSettingFragment.this);
                    } else {
                        connect.createMatch(2, target, MatchSettingFragment.this);
                    }
                } else if (clickType == 2) {
                    entrance.toJoinMatchListActivity();
                }

            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                bleDialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setBusinessType(int businessType) {
        this.businessType = businessType;
    }

    @Override
    public void onClick(View v) {
        // Option rows move the progress bar to a third, two thirds or full and set target. Type 1
        // maps the options to 1, 3 and 5, and any other type maps them to 3, 5 and 5, matching the
        // minute labels set in onCreateView.
        switch (v.getId()) {
            case R.id.pro_layout1:
                progressBar.setProgress(33);
                if (businessType == 1) {
                    target = 1;
                } else {
                    target = 3;
                }
                break;
            case R.id.pro_layout2:
                progressBar.setProgress(66);
                if (businessType == 1) {
                    target = 3;
                } else {
                    target = 5;
                }
                break;
            case R.id.pro_layout3:
                progressBar.setProgress(100);
                if (businessType == 1) {
                    target = 5;
                } else {
                    target = 5;
                }
                break;
            case R.id.create_btn:
                clickType = 1;
                if (AppConstant.IS_CONNECT) {
                    showDialog();
                    // createMatch gets 1 as its first argument for businessType 1 and 2 for every
                    // other value; the reply arrives in success under MConnect.CREATE_MATCH.
                    if (businessType == 1) {
                        connect.createMatch(1, target, this);
                    } else {
                        connect.createMatch(2, target, this);
                    }
                } else {
                    bleDialog.show();
                }
                break;
            case R.id.join_btn:
                clickType = 2;
                if (AppConstant.IS_CONNECT) {
                    entrance.toJoinMatchListActivity();
                } else {
                    bleDialog.show();
                }
                break;
            default:
                break;
        }
        // The base class handling runs after the switch for every click, including ids not handled
        // here.
        super.onClick(v);
    }


    /**
     * Resets all three minute labels to white, then paints the one for position 1, 2 or 3 blue;
     * any other position leaves all three white.
     */
    private void onColorChange(int position) {
        ViewTools.setTextViewTextColor(view, R.id.min_text1, getResources().getColor(R.color.theme_white));
        ViewTools.setTextViewTextColor(view, R.id.min_text2, getResources().getColor(R.color.theme_white));
        ViewTools.setTextViewTextColor(view, R.id.min_text3, getResources().getColor(R.color.theme_white));
        switch (position) {
            case 1:
                ViewTools.setTextViewTextColor(view, R.id.min_text1, getResources().getColor(R.color.theme_blue0076FF));
                break;
            case 2:
                ViewTools.setTextViewTextColor(view, R.id.min_text2, getResources().getColor(R.color.theme_blue0076FF));
                break;
            case 3:
                ViewTools.setTextViewTextColor(view, R.id.min_text3, getResources().getColor(R.color.theme_blue0076FF));
                break;
            default:
                break;
        }
    }


    @Override
    public void success(int requestCode, String result) {

        switch (requestCode) {
            // create match response
            case MConnect.CREATE_MATCH:
                // The loading dialog is closed before parsing, so it goes away both on success and
                // on a parse failure.
                dismissDialog();
                try {
                    CreateMatchResult parseResult = MGson.fromJson(result, CreateMatchResult.class);
                    // Code 1 means the match was created. Any other code shows the server's
                    // message and stays on this screen. Malformed JSON or a null data object ends
                    // in the catch with the data error toast.
                    if (parseResult.getCode() == 1) {
                        CreateMatchResult.DataBean dataBean = parseResult.getData();
                        entrance.toMatchReadyActivity(dataBean.getRoom_id(), businessType, target);
                    } else {
                        showShortToast(parseResult.getMsg());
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

}
