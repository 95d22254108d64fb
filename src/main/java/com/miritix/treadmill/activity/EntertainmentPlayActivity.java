/*
 * Plays a list of songs during a treadmill run, shows the treadmill's live time, speed, distance,
 * calories and cadence, and changes playback speed to follow the runner's cadence. When a device
 * is connected, initModule shows a countdown dialog and broadcasts a start command. The device's
 * START broadcast then calls getData; without a connection, initData calls it directly. The
 * network success callback passes the list to dealMusicListResult, which gives the player the
 * paths and calls play. Each track completion advances index and playCount until playCount equals
 * progress, and then the complete screen opens.
 */
package com.miritix.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.ReadyDialog;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.miritix.treadmill.pub.entity.DataEntity;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.result.BackupMusicList;
import com.miritix.treadmill.pub.result.MusicListResult;
import com.miritix.treadmill.pub.result.Result;
import com.miritix.treadmill.pub.util.ActivityEntrance;
import com.miritix.treadmill.pub.util.MQuickPlayer;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.ViewTools;
import com.kira.kiralibrary.view.circularimg.CircularImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EntertainmentPlayActivity extends MyActivityBase {

	private ArrayList<MusicEntity> list = new ArrayList<MusicEntity>();

	/**
	 * 0 requests the cadence music list and 1 the backup list; any other value requests nothing,
	 * so nothing plays.
	 */
	private int musicType;
	/**
	 * Number of completions (including skips) after which the session ends; times 4 it is also the
	 * requested list size, so a progress of 3 asks for 12 songs and ends after the third
	 * completion.
	 */
	private int progress;
	private MQuickPlayer player;
	/**
	 * Position in list of the current track; it wraps to 0 after the last entry, so tracks repeat
	 * when progress exceeds the list size.
	 */
	private int index;
	private int playCount;
	private int totalSec;
	private float distance;
	private long kcal;
	/**
	 * Shown in the complete entity until the first device sample overwrites it.
	 */
	private float speed = 1.6f;
	private MusicEntity currentMusic;
	/**
	 * Wall-clock milliseconds when a playback rate was last applied; 0 means no rate has been
	 * applied yet.
	 */
	private long lastBpmTimeStamp;
	private DataEntity lastDataEntity;
	private boolean isSetRate;
	/**
	 * Last unclamped rate, compared only at two decimals.
	 */
	private float lastRate;
	private ReadyDialog readyDialog;
	private SharedPreferences sp;
	public static final String ENTERTAINMENT_MODE="ENTERTAINMENT_MODE";
	private ImageView lockImg;
	private int frequency;
	/**
	 * Set when the pause screen returns RESULT_OK, so the closing activity neither registers nor
	 * unregisters the receiver again.
	 */
	private boolean isFinish;
	/**
	 * Seconds, not milliseconds, used to debounce onCompletion.
	 */
	private long lastTimeStamp;
	/**
	 * 0 enables the speed buttons and shows the lock icon on the right; any other value hides
	 * them.
	 */
	private int lockStatus;
	@Override
	public void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_entertrain_play);
		musicType = bundle.getInt("musicType");
		progress = bundle.getInt("progress");
		// Rate following defaults to on when the extra is absent.
		isSetRate = bundle.getBoolean("isSetRate", true);
 	}

	@Override
	public void initModule() {
		readyDialog = new ReadyDialog(this);
		// When connected, playback waits for the device's START broadcast instead of starting in
		// initData.
		if (AppConstant.IS_CONNECT) {
			readyDialog.show();
			sendCommand(DeviceConstant.SEND_START);
		}
		ViewTools.setViewClickListener(this, R.id.pause_img, this);
		ViewTools.setViewClickListener(this, R.id.next_img, this);
		ViewTools.setViewClickListener(this, R.id.backup_img, this);
		ViewTools.setViewClickListener(this, R.id.iv_sub, this);
		ViewTools.setViewClickListener(this, R.id.iv_add, this);
		ViewTools.setViewClickListener(this, R.id.iv_lock, this);
		lockImg = (ImageView) findViewById(R.id.iv_lock);
	}
	
	private void startAnimation() {
		// Clears any running rotation so the new one starts from a fresh state.
		stopAnimation();
		Animation rotate_anim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
		LinearInterpolator lin = new LinearInterpolator();
		rotate_anim.setInterpolator(lin);
		CircularImage picImg = (CircularImage) findViewById(R.id.pic_img);
		picImg.startAnimation(rotate_anim);
	}
	
	private void stopAnimation(){
		CircularImage picImg = (CircularImage) findViewById(R.id.pic_img);
		picImg.clearAnimation();
	}

	@Override
	public void setSpecialListener() {

	}

	@Override
	public void initData() {
		player = new MQuickPlayer(this);
		sp = getSharedPreferences(ENTERTAINMENT_MODE, MODE_PRIVATE);
		if(!AppConstant.IS_CONNECT){
			getData();
		}
	}

	/**
	 * Requests the list only on Wi-Fi, or on any other or no network when config.isOn() is true;
	 * otherwise nothing is requested and nothing plays.
	 */
	private void getData() {
		AppConfig config=new AppConfig(this);
		ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			if (musicType == 0) {
				showDialog();
				connect.getMusicList(progress * 4, this);
			} else if (musicType == 1) {
				showDialog();
				connect.getMusicBackupList(this);
			}
		} else if (config.isOn()) {
			if (musicType == 0) {
				showDialog();
				connect.getMusicList(progress * 4, this);
			} else if (musicType == 1) {
				showDialog();
				connect.getMusicBackupList(this);
			}
		}
	}

	@Override
	protected void onPause() {
		// onResume registers the receiver only while isFinish is unset.
		if (!isFinish) {
			unregisterReceiver(receiver);
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (!isFinish) {
			addDeviceReceiver(receiver);
			// Resumes music paused by the pause screen when the user returns to continue.
			if (player != null && player.isPause()) {
				try {
					player.start();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.onResume();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra gives -1, which falls to the default branch.
			int command = intent.getIntExtra("command", -1);
			switch (command) {
			case DeviceConstant.DATA:
				DataEntity dataEntity = (DataEntity) intent.getSerializableExtra("data");
				onGetData(dataEntity);
				break;
			case DeviceConstant.PAUSE:
				pause();
				break;
			case DeviceConstant.STOP:
				stop();
				break;
			case DeviceConstant.START:
				// Dismissing the dialog and fetching here means music starts only after the
				// device's countdown ends.
				readyDialog.dismiss();
				getData();
				break;
			case DeviceConstant.ONE:
				readyDialog.updateColor(1);
				break;
			case DeviceConstant.TWO:
				readyDialog.updateColor(2);
				break;
			case DeviceConstant.THREE:
				readyDialog.updateColor(3);
				break;
			default:
				break;
			}
		}
	};

	private void onGetData(DataEntity dataEntity) {
		// For 125 seconds, min is 2 and sec is 5, giving "02:05"; runs of 100 minutes or more show
		// three minute digits.
		int min = dataEntity.getTime() / 60;
		int sec = dataEntity.getTime() - min * 60;
		String minS = min + "";
		String secS = sec + "";
		if (minS.length() == 1) {
			minS = "0" + minS;
		}
		if (secS.length() == 1) {
			secS = "0" + secS;
		}
		totalSec = dataEntity.getTime();
		distance = dataEntity.getDistance();
		kcal = dataEntity.getCalorie();
		speed = dataEntity.getSpeed();
		frequency = dataEntity.getFrequency();
		lockStatus = dataEntity.getLockStatus();
		ViewTools.setStringToTextView(this, R.id.time_text, minS + ":" + secS);
		ViewTools.setStringToTextView(this, R.id.speed_text, speed + "km/h");
		ViewTools.setStringToTextView(this, R.id.distance_text, distance + "km");
		ViewTools.setStringToTextView(this, R.id.heat_text, kcal + "cal");
		ViewTools.setStringToTextView(this, R.id.bpm_text, dataEntity.getFrequency() + "");
		if(lockStatus==0){
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) lockImg.getLayoutParams();
			params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lockImg.setLayoutParams(params);
			lockImg.setImageResource(R.mipmap.lock);
			ViewTools.setVisible(this, R.id.iv_sub);
			ViewTools.setVisible(this, R.id.iv_add);
		}else{
			RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) lockImg.getLayoutParams();
			params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lockImg.setLayoutParams(params);
			lockImg.setImageResource(R.mipmap.unlock);
			ViewTools.setGone(this, R.id.iv_sub);
			ViewTools.setGone(this, R.id.iv_add);
		}
		// A new rate is tried only when following is on, the track has a nonzero bpm, a previous
		// sample exists, enough time has passed since the last applied rate, and cadence moved by
		// more than 3 between consecutive samples.
		long currentStamp = System.currentTimeMillis();
		// 每隔1.2秒设置一次速度
		if (isSetRate && currentMusic != null && currentMusic.getSong_bpm() != 0 && currentStamp - lastBpmTimeStamp > 1200l && lastDataEntity != null
				&& Math.abs(lastDataEntity.getFrequency() - dataEntity.getFrequency()) > 3) {
			// Cadence 150 on a 120 bpm song gives 1.25; cadences below 110 reset the rate to
			// normal speed.
			float rate = (dataEntity.getFrequency() * 1.0f / currentMusic.getSong_bpm());
			if (dataEntity.getFrequency() < 110) {
				rate = 1;
			}
			// Comparing two-decimal strings keeps tiny cadence drift from re-applying the same
			// speed.
			String lastRateS = String.format(Locale.US, "%.2f", lastRate);
			String rateS = String.format(Locale.US, "%.2f", rate);
			if (!lastRateS.equals(rateS)) {
				lastRate = rate;
				sPM("rate:" + rateS);
				// Only the string sent to the player is clamped to 0.8 through 2; for example,
				// cadence 260 on a 100 bpm song records lastRate 2.6 but plays at 2.
				if (rate < 0.8f) {
					rateS = "0.8";
				}
				if (rate > 2f) {
					rateS = "2";
				}
				player.setPlaybackSpeed(Float.parseFloat(rateS));
				// The timestamp moves only when a rate is actually applied, so unchanged rates
				// don't delay the next attempt.
				lastBpmTimeStamp = currentStamp;
			}
		}
		// Stored on every sample, so the change check compares neighbouring samples rather than
		// the sample at the last applied rate.
		lastDataEntity = dataEntity;
	}

	/**
	 * Commands reach the device side by broadcast only while connected; otherwise they are
	 * dropped, and extraInt defaults to 0.
	 */
	private void sendCommand(int command, int extraInt) {
		if (AppConstant.IS_CONNECT) {
			Intent intent = new Intent();
			intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
			intent.putExtra("command", command);
			intent.putExtra("extraInt", extraInt);
			sendBroadcast(intent);
		}
	}

	private void sendCommand(int command) {
		sendCommand(command, 0);
	}

	private void play() throws IOException {
		updateImf();
		// Listeners are set before prepare so that start, the spinning cover and completion
		// handling follow from the player's callbacks.
		player.setOnPreparedListener(new MQuickPlayer.OnPreparedListener() {

			@Override
			public void onPrepared() {
				try {
					player.start();
					startAnimation();
					sPM("start");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		player.setOnCompletionListener(new MQuickPlayer.OnCompletionListener() {

			@Override
			public void onCompletion() {
				EntertainmentPlayActivity.this.onCompletion();
			}
		});
		player.prepare();

	}

	private void updateImf() {
		// Reads list at index, so list must be non-empty and index in range; the cover URL is
		// saved under entertainment_img in prefs.
		currentMusic = list.get(index);
		fb.display(findViewById(R.id.pic_img), currentMusic.getSong_cover());
		ViewTools.setStringToTextView(this, R.id.name_text, currentMusic.getSong_title());
		ViewTools.setStringToTextView(this, R.id.singer_text, currentMusic.getSong_author());
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("entertainment_img", currentMusic.getSong_cover());
		editor.apply();
		if (!AppConstant.IS_SINGLE_VERSION) {
			connect.checkBackupState(currentMusic.getSong_id(), this);
		}
	}

	@Override
	protected void onDestroy() {
		stopAnimation();
		if (player != null) {
			player.destory();
		}
		super.onDestroy();
	}

	/**
	 * Serves both natural track ends and the next button, so skipping also counts toward progress.
	 */
	private void onCompletion() {
		try {
			long timeStamp = System.currentTimeMillis() / 1000l;
			// A completion within 2 whole seconds of the previous one is ignored, which also
			// limits rapid next presses.
			if(timeStamp - lastTimeStamp >= 2){
				lastTimeStamp = timeStamp;
				playCount++;
				index++;
				if (index == list.size()) {
					index = 0;
				}
				if (playCount == progress) {
					// The session ends after progress completions, for example on the second one
					// when progress is 2.
					entrance.toCompleteActivity(getCompleteEntity());
					finish();
				} else {
					updateImf();
					player.next();
					// Clearing these after 2 seconds lets the next data sample apply a rate for
					// the new track at once. A lastRate of 0 formats as "0.00", which no applied
					// rate matches, and a last cadence of 0 makes any running cadence a change.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							lastBpmTimeStamp = 0;
							lastRate = 0;
							lastDataEntity = new DataEntity();
						}
					}, 2000);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			showShortToast(getString(R.string.play_error));
		}
	}

	private CompleteEntity getCompleteEntity() {
		CompleteEntity entity = new CompleteEntity();
		entity.setHead_URL(AppConstant.HEAD_URL);
		entity.setTotalSec(totalSec);
		entity.setDistance(distance);
		entity.setKcal(kcal);
		entity.setSpeed(speed);
		entity.setFrequency(frequency);
		// Mode 1 is fixed for every entity built here.
		entity.setMode(1);

		return entity;
	}

	/**
	 * An empty body disables the back key, so the session leaves only through pause, stop or
	 * completion.
	 */
	@Override
	public void onBackPressed() {

	}

	private void pause() {
		if (player != null) {
			player.pause();
		}
		// The pause screen's result is handled in onActivityResult.
		entrance.toPauseActivity(getCompleteEntity());
	}

	private void stop() {
		if (player != null) {
			player.pause();
		}
		entrance.toCompleteActivity(getCompleteEntity());
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause_img:
			// When connected, the device is asked to pause, and pause() runs when it broadcasts
			// PAUSE back.
			if (AppConstant.IS_CONNECT) {
				sendCommand(DeviceConstant.PAUSE);
			} else {
				pause();
			}
			break;
		case R.id.next_img:
			// Before the list has loaded there is no song to skip to.
			if (!list.isEmpty()) {
				onCompletion();
			}
			break;
		case R.id.backup_img:
			if (currentMusic != null) {
				connect.backupMusic(currentMusic.getSong_id(), 1, this);
			}
			break;
		case R.id.iv_sub:
			if(lockStatus==0){
				sendCommand(DeviceConstant.SUB_SPEED);
			}
			break;
		case R.id.iv_add:
			if(lockStatus==0){
				sendCommand(DeviceConstant.ADD_SPEED);
			}
			break;
		case R.id.iv_lock:
			if(lockStatus==0){
				// Sends the opposite of the current lock status; the icon updates only when the
				// next device sample arrives.
				sendCommand(DeviceConstant.CHANGE_LOCK, 1);
			}else{
				sendCommand(DeviceConstant.CHANGE_LOCK, 0);
			}
			break;
		}

		super.onClick(v);
	}

	@Override
	public void success(int requestCode, String result) {

		switch (requestCode) {
		case MConnect.MUSIC_LIST:
			dismissDialog();
			try {
				MusicListResult musicListResult = MGson.fromJson(result, MusicListResult.class);
				// Responses with any code other than 1 are dropped without a message.
				if (musicListResult.getCode() == 1) {
					List<MusicEntity> list = musicListResult.getData();
					dealMusicListResult(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
			}

			break;
		case MConnect.BACKUP_MUSIC_LIST:
			dismissDialog();
			try {
				BackupMusicList musicListResult = MGson.fromJson(result, BackupMusicList.class);
				if (musicListResult.getCode() == 1) {
					List<MusicEntity> list = musicListResult.getData().getFavor_list();
					dealMusicListResult(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
			}
			break;
		case MConnect.CHECK_BACKUP_STATE:
			dismissDialog();
			try {
				Result musicListResult = MGson.fromJson(result, Result.class);
				// Code 1 hides the backup button and shows the backed-up layout, code 2 does the
				// reverse, and any other code shows the server message.
				if (musicListResult.getCode() == 1) {
					ViewTools.setGone(this, R.id.backup_img);
					ViewTools.setVisible(this, R.id.backuped_layout);
				} else if (musicListResult.getCode() == 2) {
					ViewTools.setVisible(this, R.id.backup_img);
					ViewTools.setGone(this, R.id.backuped_layout);
				} else {
					showShortToast(musicListResult.getMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
			}

			break;
		case MConnect.BACKUP_MUSIC:
			try {
				Result statusResult = MGson.fromJson(result, Result.class);
				showShortToast(statusResult.getMsg());
				// Re-checks the state so the backup button reflects the new result.
				connect.checkBackupState(currentMusic.getSong_id(), this);
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
				dismissDialog();
			}
			break;
		default:
			break;
		}
		super.success(requestCode, result);
	}

	private void dealMusicListResult(List<MusicEntity> list) throws IOException {
		// Appends to any tracks already held; paths are built in list order so the player's
		// positions match index.
		this.list.addAll(list);
		if (this.list.size() != 0) {
			ArrayList<String> paths = new ArrayList<String>();
			for (MusicEntity entity : this.list) {
				paths.add(entity.getSong_link());
			}
			player.setPaths(paths);
			play();
		} else {
			showShortToast(getString(R.string.none_music));
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ActivityEntrance.PAUSE_CODE:
				// onActivityResult runs before onResume, so setting this first stops onResume from
				// registering the receiver or restarting the player, and stops the next onPause
				// from unregistering it.
				isFinish = true;
				finish();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
