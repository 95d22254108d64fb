/*
 * Lists music entries, plays a tapped entry as a stream, and deletes entries through the server.
 * businessType from the launching bundle picks the source: 1 loads the backup list, and any other
 * value loads the music list and shows the switch row. Network replies come back through
 * success(), which parses the JSON and appends the entries to the list the adapter shows; a
 * successful delete empties that list and reloads it. One MediaPlayer field is shared: play()
 * releases it and builds a fresh one on every tap, and onDestroy releases the last one.
 */
package com.miritix.treadmill.activity;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.adapter.BackupAdapter;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.result.BackupMusicList;
import com.miritix.treadmill.pub.result.MusicListResult;
import com.miritix.treadmill.pub.result.Result;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BackupListActivity extends MyActivityBase {
    /**
     * Backing data for the adapter. dealMusicListResult appends to it, so it must be emptied
     * before a reload or entries would appear twice.
     */
    private ArrayList<MusicEntity> list = new ArrayList<>();
    private ListView listView;
    private MediaPlayer player;
    private BackupAdapter adapter;
    /**
     * 1 selects the backup list; every other value selects the music list and shows the switch row
     * with its tip text.
     */
    private int businessType;
    /**
     * Starts false and flips on each tap of the switch image, which also swaps its picture between
     * switch_on and switch_off.
     */
    private boolean isOn;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_backup_list);
        businessType = bundle.getInt("businessType");
    }

    @Override
    public void initModule() {
        setBackBtn();
        if (businessType == 1) {
            setMyTitle(getString(R.string.my_backup));
        } else {
            setMyTitle(getString(R.string.local_backup));
            ViewTools.setStringToTextView(this, R.id.tip_text, getString(R.string.tip5));
            ViewTools.setVisible(this, R.id.bpm_layout);
            ViewTools.setViewClickListener(this, R.id.switch_img, this);
        }
        // setSpecialListener uses listView and adapter, so this method must have run before it.
        listView = (ListView) findViewById(R.id.listview);
        adapter = new BackupAdapter(this, list, businessType, fb);
        listView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        // play() stops and releases whatever player is in this field, so one must exist before the
        // first tap.
        player = new MediaPlayer();
        getData();
    }

    private void getData() {
        // The dialog is dismissed in success() when the matching list reply is handled.
        showDialog();
        if (businessType == 1)
            connect.getMusicBackupList(this);
        else
            connect.getMusicList(0, this);
    }

    @Override
    public void setSpecialListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every entry's flag is cleared first, so after a tap at most one entry is marked
                // as playing.
                for (MusicEntity data : list)
                    data.setPlaying(false);
                MusicEntity dataBean = list.get(position);
                try {
                    AppConfig appConfig = new AppConfig(getApplicationContext());
                    ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
                    // On Wi-Fi playback starts straight away. On any other network, or with no
                    // active network, it starts only when the AppConfig flag is on; otherwise tip6
                    // is shown. The entry is marked playing as soon as play() returns, which is
                    // before the stream has actually started.
                    if (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        play(dataBean.getSong_link());
                        dataBean.setPlaying(true);
                        adapter.notifyDataSetChanged();
                    } else {
                        if (appConfig.isOn()) {
                            play(dataBean.getSong_link());
                            dataBean.setPlaying(true);
                            adapter.notifyDataSetChanged();
                        } else
                            showShortToast(getString(R.string.tip6));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showShortToast(getString(R.string.play_error));
                }
            }
        });
        // Sends backupMusic with the song id and 2. The reply arrives in success() as
        // BACKUP_MUSIC, where the list is emptied and reloaded.
        adapter.setOnDelClickListener(new BackupAdapter.OnDelClickListener() {
            @Override
            public void onDelClick(MusicEntity dataBean) {
                showDialog();
                connect.backupMusic(dataBean.getSong_id(), 2, BackupListActivity.this);
            }
        });
    }

    private void play(String url) throws IOException {
        // The previous player is stopped and released before a new one is made, so only one stream
        // plays at a time and its native resources are freed.
        player.stop();
        player.release();
        player = new MediaPlayer();
        player.setDataSource(url);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player.start();
            }
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call a
        // completion listener.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showShortToast(getString(R.string.play_error));
                return true;
            }
        });
        // The stream is prepared off the UI thread; a failure to load it reaches the error
        // listener, a bad link an IOException in the item click handler. Both show play_error.
        player.prepareAsync();
    }

    @Override
    protected void onDestroy() {
        // Releases whichever player play() created last, ending any stream that is still playing.
        if (player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.switch_img:
                if (isOn) {
                    isOn = false;
                    ViewTools.setImageViewBackround(this, R.id.switch_img, R.mipmap.switch_off);
                } else {
                    isOn = true;
                    ViewTools.setImageViewBackround(this, R.id.switch_img, R.mipmap.switch_on);
                }
                break;
        }
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String s) {
        switch (requestCode) {
            // Both list replies take the same path: close the dialog, parse, and append the
            // entries on code 1. Any other code leaves the list unchanged and shows no message. A
            // parse failure or null data shows the data error toast.
            case MConnect.MUSIC_LIST:
                dismissDialog();
                try {
                    MusicListResult result = MGson.fromJson(s, MusicListResult.class);
                    if (result.getCode() == 1) {
                        List<MusicEntity> thisList = result.getData();
                        dealMusicListResult(thisList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            case MConnect.BACKUP_MUSIC_LIST:
                dismissDialog();
                try {
                    BackupMusicList result = MGson.fromJson(s, BackupMusicList.class);
                    if (result.getCode() == 1) {
                        List<MusicEntity> thisList = result.getData().getFavor_list();
                        dealMusicListResult(thisList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                }
                break;
            // Delete result. On success the dialog stays up because getData reopens it for the
            // reload; otherwise it is dismissed here.
            case MConnect.BACKUP_MUSIC:
                try {
                    Result result = MGson.fromJson(s, Result.class);
                    showShortToast(result.getMsg());
                    if (result.getCode() == 1) {
                        // A new empty list is handed to the adapter before getData runs, so the
                        // reloaded entries replace the deleted set instead of joining it.
                        list = new ArrayList<>();
                        adapter.dataChange(list);
                        getData();
                    } else
                        dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showDataErrorToast();
                    dismissDialog();
                }
                break;
        }
        super.success(requestCode, s);
    }

    /**
     * Seconds are summed before they are turned into minutes: durations of 90 and 150 give 4.
     * Songs are appended to the current list and the count covers the whole list.
     */
    private void dealMusicListResult(List<MusicEntity> thisList) {
        // The minute figure comes only from thisList, while the song count is list.size(). Integer
        // division drops leftover seconds, so a total of 119 seconds shows as 1. An empty batch
        // adds nothing and shows 0 minutes.
        int time = 0;
        for (MusicEntity musicEntity : thisList) {
            time += musicEntity.getSong_duration();
        }
        time /= 60;
        list.addAll(thisList);
        adapter.dataChange(list);
        // English puts a space between each number and its label, so 12 songs and 4 minutes read
        // as 12, songs2, 4, minute joined by spaces. Other languages join the same parts with no
        // spaces.
        if (Locale.getDefault().getLanguage().equals("en"))
            ViewTools.setStringToTextView(this, R.id.count_text, list.size() + " " + getString(R.string.songs2) + " " + time + " " + getString(R.string.minute));
        else
            ViewTools.setStringToTextView(this, R.id.count_text, list.size() + getString(R.string.songs2) + time + getString(R.string.minute));
    }
}
