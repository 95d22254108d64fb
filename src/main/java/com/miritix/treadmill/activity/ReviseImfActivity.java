/*
 * Edits the user's profile. It loads the current values from the server into the form, lets the
 * user pick a head image, sex and birthday, and sends all fields back when the title-bar save
 * button is tapped. initData builds two popups and a date dialog, then requests the profile, whose
 * reply arrives in success under PERSON_IMF. A new head image goes through an image source, a crop
 * step and an upload. The upload's UPDATE_HEAD reply stores the server URL in head_img, which a
 * later save sends. A save with code 1 returns RESULT_OK to the caller and closes the screen.
 */
package com.miritix.treadmill.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.SelectDayDialog;
import com.miritix.treadmill.pub.result.PersonImfResult;
import com.miritix.treadmill.pub.result.Result;
import com.miritix.treadmill.pub.result.UpdateHeadResult;
import com.miritix.treadmill.pub.util.PopWindowUtil;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.PictureUtil;
import com.kira.kiralibrary.tools.SystemTools;
import com.kira.kiralibrary.tools.ViewTools;
import com.kira.kiralibrary.view.circularimg.CircularImage;

import java.io.File;

/**
 * @description: 修改个人信息
 */
public class ReviseImfActivity extends MyActivityBase {
    /**
     * Stays null until an upload succeeds, so a save without a new image passes null to
     * revisePersonImf.
     */
    private String head_img;//头像，剪裁上传后的
    /**
     * 1 means male and 2 female, matching the popup handlers and the label shown in success. It
     * stays 1 until the profile loads or the user chooses.
     */
    private int sex = 1;
    private PopWindowUtil headPopWindowUtil;
    private PopWindowUtil sexPopWindowUtil;
    private SelectDayDialog dayDialog;
    /**
     * The root view is kept so both popups can be shown anchored to it.
     */
    private View view;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        getLayoutInflater();
        view = LayoutInflater.from(this).inflate(R.layout.activity_revise_person_imf, null);
        setContentView(view);
    }

    @Override
    public void initModule() {
        setBackBtn();
        setMyTitle(getString(R.string.revise_imf));
        setRightButton(getString(R.string.save));
        ViewTools.setViewClickListener(this, R.id.head_layout, this);
        ViewTools.setViewClickListener(this, R.id.sex_layout, this);
        ViewTools.setViewClickListener(this, R.id.born_layout, this);
    }

    @Override
    public void initData() {
        headPopWindowUtil = new PopWindowUtil(this);
        // The listener given to initPopWindow opens the phone image source through SystemTools and
        // then hides the popup. The resulting image comes back through onActivityResult.
        headPopWindowUtil.initPopWindow(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SystemTools.getImageUrlFromPhone(ReviseImfActivity.this);
                headPopWindowUtil.hidePopWindow();
            }
        });
        sexPopWindowUtil = new PopWindowUtil(this);
        // Each sex choice updates both the value sent on save and the label on screen. Neither
        // handler hides the popup.
        sexPopWindowUtil.initPopWindow(new View.OnClickListener() {//女
            @Override
            public void onClick(View v) {
                sex = 2;
                ViewTools.setStringToTextView(ReviseImfActivity.this, R.id.sex_text, getString(R.string.female));
            }
        });
        sexPopWindowUtil.setBtn1Text(getString(R.string.male));
        sexPopWindowUtil.setBtn2Text(getString(R.string.female));
        sexPopWindowUtil.setItemCameraClick(new View.OnClickListener() {//男
            @Override
            public void onClick(View v) {
                sex = 1;
                ViewTools.setStringToTextView(ReviseImfActivity.this, R.id.sex_text, getString(R.string.male));
            }
        });
        dayDialog = new SelectDayDialog(this);
        // Confirming the dialog only copies its date into born_text. The save later reads the
        // birthday back from that text view.
        dayDialog.setPostListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewTools.setStringToTextView(ReviseImfActivity.this, R.id.born_text, dayDialog.getDate());
                dayDialog.dismiss();
            }
        });
        getData();
    }

    private void getData() {
        showDialog();
        connect.getPersonImf(this);
    }

    @Override
    public void setSpecialListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_layout:

                headPopWindowUtil.showPopWindow(view);

                break;
            case R.id.sex_layout:

                sexPopWindowUtil.showPopWindow(view);

                break;
            case R.id.born_layout:

                dayDialog.show();

                break;
            case R.id.title_right_text:
                // The save reads every value from the form at tap time, not from the loaded
                // profile.
                String nickname,birthday;
                int height;
                nickname = ViewTools.getStringFromEdittext(this,R.id.nickname_edit);
                birthday = ViewTools.getStringFromTextView(this,R.id.born_text);
                String heightS = ViewTools.getStringFromEdittext(this,R.id.high_edit);
                // An empty height field is sent as 0. Any other text goes to Integer.parseInt,
                // which throws NumberFormatException for text such as "1.8" or "abc".
                if(heightS.equals("")){
                    height = 0;
                }else {
                    height = Integer.parseInt(heightS);
                }
                showDialog();
                connect.revisePersonImf(nickname,head_img,height,sex,birthday,this);
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        switch (requestCode) {
            case MConnect.PERSON_IMF://获取用户信息
                dismissDialog();
                try {
                    // Any sex other than 1 shows as female. The raw value is still kept in sex, so
                    // a save without changes sends it back as loaded.
                    PersonImfResult personImfResult = MGson.fromJson(result, PersonImfResult.class);
                    if (personImfResult.getCode() == 1) {
                        PersonImfResult.DataBean dataBean = personImfResult.getData();
                        fb.display(findViewById(R.id.head_img), dataBean.getHead_img());
                        ViewTools.setStringToEditText(this, R.id.nickname_edit, dataBean.getNickname());
                        // A height of 170 shows as "170", and a height of 0 shows as "0".
                        ViewTools.setStringToEditText(this, R.id.high_edit, dataBean.getHeight() + "");
                        if (dataBean.getSex() == 1) {
                            ViewTools.setStringToTextView(this, R.id.sex_text, getString(R.string.male));
                        } else {
                            ViewTools.setStringToTextView(this, R.id.sex_text, getString(R.string.female));
                        }
                        ViewTools.setStringToTextView(this, R.id.born_text, dataBean.getBirthday());
                        sex = dataBean.getSex();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.REVISE_IMF://更新用户信息
                dismissDialog();
                try {
                    // The server message is shown whether or not the save worked. Only code 1
                    // reports RESULT_OK and closes the screen.
                    Result mResult = MGson.fromJson(result,Result.class);
                    showShortToast(mResult.getMsg());
                    if(mResult.getCode() == 1){
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.UPDATE_HEAD://上传头像
                dismissDialog();
                try {
                    UpdateHeadResult updateHeadResult = MGson.fromJson(result, UpdateHeadResult.class);
                    if (updateHeadResult.getCode() == 1) {
                        // On success only the stored URL changes; the preview was already set when
                        // the crop finished.
                        head_img = updateHeadResult.getData().getPic_url();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK skip all handling and go straight to the base class.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001://打开相机拍摄后
                    // Both image sources crop to 500 by 500 under the name head.jpg. The finished
                    // crop returns here as request 1003.
                    SystemTools.cropImageUri(this, SystemTools.imageUri, 500, 500, "head.jpg");//剪切照片
                    break;
                case 1002://从相册选取照片后
                    if (data != null) {
                        try {
                            Uri uri = data.getData();//获取选取的照片的Uri
                            SystemTools.cropImageUri(this, uri, 500, 500, "head.jpg");//剪切照片
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1003://剪切头像后
                    try {
                        showDialog();
                        // The upload starts before the preview is drawn, and its reply is handled
                        // in success under UPDATE_HEAD. If reading the file or building the
                        // thumbnail throws, the pic_error toast is shown.
                        connect.updateHead(new File(SystemTools.HEAD_PATH), this);//上传头像
                        CircularImage icon = (CircularImage) findViewById(R.id.head_img);//获取布局中ImageView的id
                        icon.setImageBitmap(PictureUtil.getsmallthumbBitmap(SystemTools.HEAD_PATH));//显示照片
                    } catch (Exception e) {
                        showShortToast(getString(R.string.pic_error));
                        e.printStackTrace();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
