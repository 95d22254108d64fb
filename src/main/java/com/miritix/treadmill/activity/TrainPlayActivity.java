/*
 * Runs one timed treadmill workout: it plays a downloaded song list and speeds each song up or
 * down so its tempo follows a schedule of step-rate segments. When a treadmill is connected, a
 * ready dialog waits for a START broadcast before fetching music, and the device keeps sending
 * DATA, PAUSE and STOP broadcasts back. After the list arrives, play(), startFinishTask() and
 * setBpm() begin three independent chains: song playback with wraparound, a countdown that opens
 * the completion screen, and a timer that steps through bpmList. currentPosition, speed and
 * currentMusic are shared between these chains and the device messages.
 */
package com.miritix.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.AppConfig;
import com.miritix.treadmill.pub.AppConstant;
import com.miritix.treadmill.pub.DeviceConstant;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.miritix.treadmill.pub.connect.MConnect;
import com.miritix.treadmill.pub.dialog.ReadyDialog;
import com.miritix.treadmill.pub.entity.BPMEntity;
import com.miritix.treadmill.pub.entity.CompleteEntity;
import com.miritix.treadmill.pub.entity.DataEntity;
import com.miritix.treadmill.pub.entity.MusicEntity;
import com.miritix.treadmill.pub.result.MusicListResult;
import com.miritix.treadmill.pub.result.Result;
import com.miritix.treadmill.pub.util.ActivityEntrance;
import com.miritix.treadmill.pub.util.MQuickPlayer;
import com.miritix.treadmill.pub.util.MTimer;
import com.miritix.treadmill.pub.view.BpmView;
import com.kira.kiralibrary.tools.MGson;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;
import com.kira.kiralibrary.view.circularimg.CircularImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrainPlayActivity extends MyActivityBase {

	/**
	 * SharedPreferences file name; updateImf stores the current song's cover URL here under
	 * "train_img".
	 */
	public static final String TRAIN_MODE = "TRAIN_MODE";

	/**
	 * Selects the workout: 1 to 3 use the fixed schedules in initBpmList, and 4 alternates between
	 * lowestBpm and highestBpm.
	 */
	private int trainType;
	private MQuickPlayer player;

	private SharedPreferences sp;

	/**
	 * Index into bpmList of the running segment; setBpm wraps it back to 0 after the last one.
	 */
	private int currentPosition;
	/**
	 * Index into list of the current song; onCompletion wraps it back to 0 after the last one.
	 */
	private int index;

	private MusicEntity currentMusic;
	private ArrayList<MusicEntity> list = new ArrayList<MusicEntity>();

	private ArrayList<BPMEntity> bpmList = new ArrayList<BPMEntity>();

	private int totalSec;
	private float distance;
	private long kcal;
	/**
	 * Starts at 1.6 and is then overwritten by device DATA or by the trainType 4 random picks, so
	 * the completion screen shows the latest value.
	 */
	private float speed = 1.6f;
	private int frequency;

	private MTimer finishTimer;

	/**
	 * These defaults are replaced in onCreateView, where Bundle.getInt yields 0 for a missing key.
	 */
	private int lowestBpm = 140;
	private int highestBpm = 160;
	private int bpmType = 3;

	private BpmView bpmView;
	private MTimer bpmTimer;

	/**
	 * Set once the pause screen returns RESULT_OK; from then on onResume neither re-registers the
	 * receiver nor restarts playback.
	 */
	private boolean isFinish;

	private ReadyDialog readyDialog;

	@Override
	public void onCreateView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_train_play);

		// initBpmList later depends on these four values, so they must be read before initData
		// runs.
		trainType = bundle.getInt("trainType");
		lowestBpm = bundle.getInt("lowestBpm");
		highestBpm = bundle.getInt("highestBpm");
		bpmType = bundle.getInt("bpmType");
	}

	@Override
	public void initModule() {
		bpmView = (BpmView) findViewById(R.id.bpm_view);

		readyDialog = new ReadyDialog(this);
		// When connected, music is not fetched here: the dialog stays until the receiver sees
		// START, and only then calls getData.
		if (AppConstant.IS_CONNECT) {
			readyDialog.show();
			sendCommand(DeviceConstant.SEND_START, 0);
		}

		ViewTools.setViewClickListener(this, R.id.pause_img, this);
		ViewTools.setViewClickListener(this, R.id.next_img, this);
		ViewTools.setViewClickListener(this, R.id.backup_img, this);
	}

	private void startAnimation() {
		// Clearing first keeps a second call, such as one made on each prepared song, from
		// stacking rotations on the cover.
		stopAnimation();
		Animation rotate = AnimationUtils.loadAnimation(this,
				R.anim.rotate_anim);
		LinearInterpolator lin = new LinearInterpolator();
		rotate.setInterpolator(lin);
		CircularImage picImg = (CircularImage) findViewById(R.id.pic_img);
		picImg.startAnimation(rotate);
	}

	private void stopAnimation() {
		CircularImage picImg = (CircularImage) findViewById(R.id.pic_img);
		picImg.clearAnimation();
	}

	@Override
	public void initData() {
		player = new MQuickPlayer(this);
		sp = getSharedPreferences(TRAIN_MODE, MODE_PRIVATE);
		initBpmList();

		// When not connected there is no countdown to wait for, so music loading starts at once.
		if (!AppConstant.IS_CONNECT) {
			getData();
		}
	}

	@Override
	protected void onResume() {
		if (!isFinish) {
			addReceiver();

			// Only a paused player is resumed, so a first onResume before any song is prepared
			// does nothing beyond registering the receiver.
			if (player != null && player.isPause()) {
				try {
					player.start();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (bpmTimer != null) {
					bpmTimer.restart();
				}

				if (finishTimer != null) {
					finishTimer.restart();
				}
			}
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		// onResume registers the receiver only while isFinish is unset.
		if (!isFinish) {
			unregisterReceiver(receiver);
		}

		super.onPause();
	}

	private void addReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(DeviceConstant.DEVICE_SERVICE_BOARDCAST);
		registerReceiver(receiver, myIntentFilter);
	}

	/**
	 * Handles commands broadcast by the device service: live stats, pause, stop, start, and the
	 * 3-2-1 countdown that recolours the ready dialog.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int command = intent.getIntExtra("command", -1);
			switch (command) {
			case DeviceConstant.DATA:
				DataEntity dataEntity = (DataEntity) intent
						.getSerializableExtra("data");
				onGetData(dataEntity);
				break;
			case DeviceConstant.PAUSE:
				pause();
				break;
			case DeviceConstant.STOP:
				stop();
				break;
			case DeviceConstant.START:
				// The isShow guard lets only the first START trigger getData, so a repeated START
				// does not load the music list twice.
				if (readyDialog.isShow()) {
					sPM("START");
					readyDialog.dismiss();
					getData();
				}
				break;
			case DeviceConstant.THREE:
				readyDialog.updateColor(3);
				break;
			case DeviceConstant.TWO:
				readyDialog.updateColor(2);
				break;
			case DeviceConstant.ONE:
				readyDialog.updateColor(1);
				break;
			}
		}
	};

	/**
	 * Splits total seconds into zero-padded minutes and seconds: 125 becomes "02:05". A minute
	 * count above 99 simply shows three digits.
	 */
	private void onGetData(DataEntity dataEntity) {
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

		// The stats are kept so that getCompleteEntity can send the latest values to the pause and
		// completion screens.
		totalSec = dataEntity.getTime();
		distance = dataEntity.getDistance();
		kcal = dataEntity.getCalorie();
		speed = dataEntity.getSpeed();
		frequency = dataEntity.getFrequency();

		ViewTools.setStringToTextView(this, R.id.time_text, minS + ":" + secS);
		ViewTools.setStringToTextView(this, R.id.speed_text, speed + "km/h");
		ViewTools.setStringToTextView(this, R.id.distance_text, distance + "km");
		ViewTools.setStringToTextView(this, R.id.heat_text, kcal + "cal");
	}

	/**
	 * Requests songs for the workout length in minutes (30, 30 or 25); trainType 4 sends -1. Music
	 * is fetched on Wi-Fi, or on other networks only when the config switch is on; otherwise only
	 * the finish countdown runs, with no music.
	 */
	private void getData() {
		int min = -1;

		switch (trainType) {
		case 1:
			min = 30;
			break;
		case 2:
			min = 30;
			break;
		case 3:
			min = 25;
			break;
		}

		AppConfig config = new AppConfig(this);
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			showDialog();
			connect.getMusicList(min, this);
		} else if (config.isOn()) {
			showDialog();
			connect.getMusicList(min, this);
		} else {
			startFinishTask();
		}
	}

	/**
	 * Each entry is (seconds, step rate, speed in km/h). The type 1 segments add up to 30 minutes
	 * and the type 3 segments to 25, matching the countdown in startFinishTask.
	 */
	private void initBpmList() {
		if (trainType == 1) {
			bpmList.add(getBPMEntity(2 * 60, 130, 5));
			bpmList.add(getBPMEntity(2 * 60, 130, 5));
			bpmList.add(getBPMEntity(2 * 60, 140, 6));
			bpmList.add(getBPMEntity(2 * 60, 145, 6.5f));
			bpmList.add(getBPMEntity(3 * 60, 140, 6));
			bpmList.add(getBPMEntity(2 * 60, 150, 7f));
			bpmList.add(getBPMEntity(3 * 60, 140, 6));
			bpmList.add(getBPMEntity(2 * 60, 145, 6.5f));
			bpmList.add(getBPMEntity(3 * 60, 135, 5.5f));
			bpmList.add(getBPMEntity(2 * 60, 140, 6));
			bpmList.add(getBPMEntity(3 * 60, 135, 5.5f));
			bpmList.add(getBPMEntity(2 * 60, 130, 5));
			bpmList.add(getBPMEntity(2 * 60, 110, 3));
		} else if (trainType == 2) {
			bpmList.add(getBPMEntity(3 * 60, 135, 5.5f));
			bpmList.add(getBPMEntity(2 * 60, 145, 6.5f));
			bpmList.add(getBPMEntity(2 * 60, 160, 8));
			bpmList.add(getBPMEntity(1 * 60 + 30, 170, 9));
			bpmList.add(getBPMEntity(3 * 60, 165, 8.5f));
			bpmList.add(getBPMEntity(3 * 60, 170, 9));
			bpmList.add(getBPMEntity(3 * 60, 165, 8.5f));
			bpmList.add(getBPMEntity(2 * 60, 170, 9));
			bpmList.add(getBPMEntity(3 * 60, 165, 8.5f));
			bpmList.add(getBPMEntity(4 * 60, 160, 8));
			bpmList.add(getBPMEntity(3 * 60, 140, 6));
			bpmList.add(getBPMEntity(2 * 60, 130, 5));
			bpmList.add(getBPMEntity(1 * 60 + 30, 110, 3));
		} else if (trainType == 3) {
			bpmList.add(getBPMEntity(3 * 60, 140, 6));
			bpmList.add(getBPMEntity(2 * 60, 170, 9));
			bpmList.add(getBPMEntity(1 * 60, 190, 11));
			bpmList.add(getBPMEntity(2 * 60, 175, 9.5f));
			bpmList.add(getBPMEntity(1 * 60, 200, 12));
			bpmList.add(getBPMEntity(2 * 60, 175, 9.5f));
			bpmList.add(getBPMEntity(1 * 60, 200, 12));
			bpmList.add(getBPMEntity(2 * 60, 175, 9.5f));
			bpmList.add(getBPMEntity(1 * 60 + 30, 190, 11));
			bpmList.add(getBPMEntity(3 * 60, 180, 10));
			bpmList.add(getBPMEntity(3 * 60, 140, 6));
			bpmList.add(getBPMEntity(2 * 60, 130, 5));
			bpmList.add(getBPMEntity(1 * 60 + 30, 110, 3));
		} else if (trainType == 4) {
			// Type 4 is a two-segment low/high cycle whose lengths depend on bpmType: 90/30,
			// 60/30, 30/30 or 15/15 seconds. Speeds come from getSpeed.
			if (bpmType == 1) {
				bpmList.add(getBPMEntity(1 * 60 + 30, lowestBpm,
						getSpeed(lowestBpm)));
				bpmList.add(getBPMEntity(1 * 30, highestBpm,
						getSpeed(highestBpm)));
			} else if (bpmType == 2) {
				bpmList.add(getBPMEntity(1 * 60, lowestBpm, getSpeed(lowestBpm)));
				bpmList.add(getBPMEntity(1 * 30, highestBpm,
						getSpeed(highestBpm)));
			} else if (bpmType == 3) {
				bpmList.add(getBPMEntity(1 * 30, lowestBpm, getSpeed(lowestBpm)));
				bpmList.add(getBPMEntity(1 * 30, highestBpm,
						getSpeed(highestBpm)));
			} else if (bpmType == 4) {
				bpmList.add(getBPMEntity(1 * 15, lowestBpm, getSpeed(lowestBpm)));
				bpmList.add(getBPMEntity(1 * 15, highestBpm,
						getSpeed(highestBpm)));
			}
		}
	}

	// Maps a step rate (bpm) to a treadmill speed in km/h
	private float getSpeed(int bpm) {
		// Piecewise linear: each band adds one km/h to the base of the band below. Example: 140
		// falls in 137..151, giving 7 + 3/10 = 7.3; 130 gives 6 + 8/11 ≈ 6.73. Values above 206
		// keep the default 12.
		float speed = 12;

		// With the & operator both sides are always evaluated, but the result is the same as with
		// &&. Band edges overlap, and the earlier branch wins, so 55 gives 2.0.
		if (bpm <= 55 & bpm >= 0) {
			speed = 0 + 1 + (float) bpm / 55;
		} else if (bpm <= 70 & bpm >= 55) {
			speed = 1 + 1 + (float) (bpm - 54) / 18;
		} else if (bpm <= 89 & bpm >= 70) {
			speed = 2 + 1 + (float) (bpm - 70) / 16;
		} else if (bpm <= 106 & bpm >= 89) {
			speed = 3 + 1 + (float) (bpm - 88) / 14;
		} else if (bpm <= 122 & bpm >= 106) {
			speed = 4 + 1 + (float) (bpm - 106) / 12;
		} else if (bpm <= 137 & bpm >= 122) {
			speed = 5 + 1 + (float) (bpm - 122) / 11;
		} else if (bpm <= 151 & bpm >= 137) {
			speed = 6 + 1 + (float) (bpm - 137) / 10;
		} else if (bpm <= 164 & bpm >= 151) {
			speed = 7 + 1 + (float) (bpm - 151) / 10;
		} else if (bpm <= 176 & bpm >= 164) {
			speed = 8 + 1 + (float) (bpm - 164) / 10;
		} else if (bpm <= 187 & bpm >= 176) {
			speed = 9 + 1 + (float) (bpm - 176) / 10;
		} else if (bpm <= 197 & bpm >= 187) {
			speed = 10 + 1 + (float) (bpm - 187) / 20;
		} else if (bpm <= 206 & bpm >= 197) {
			speed = 11 + 1 + (float) (bpm - 197) / 20;
		} else if (bpm < 206) {
			speed = 0;
		}

		return speed;
	}

	private BPMEntity getBPMEntity(int sec, int bpm, float speed) {
		BPMEntity bpmEntity = new BPMEntity();
		bpmEntity.setSec(sec);
		bpmEntity.setBpm(bpm);
		bpmEntity.setSpeed(speed);
		return bpmEntity;
	}

	/**
	 * Shows the current song's cover, title and author, and saves the cover so other screens can
	 * read it from TRAIN_MODE.
	 */
	private void updateImf() {
		currentMusic = list.get(index);

		fb.display(findViewById(R.id.pic_img), currentMusic.getSong_cover());
		ViewTools.setStringToTextView(this, R.id.name_text,
				currentMusic.getSong_title());
		ViewTools.setStringToTextView(this, R.id.singer_text,
				currentMusic.getSong_author());

		SharedPreferences.Editor edit = sp.edit();
		edit.putString("train_img", currentMusic.getSong_cover());
		edit.apply();

		// The backup-state reply goes to success and toggles the backup button.
		if (!AppConstant.IS_SINGLE_VERSION) {
			connect.checkBackupState(currentMusic.getSong_id(), this);
		}
	}

	/**
	 * updateImf must run first because getRate in onPrepared divides by currentMusic's song bpm.
	 */
	private void play() throws IOException {
		updateImf();

		player.setOnPreparedListener(new MQuickPlayer.OnPreparedListener() {
			@Override
			public void onPrepared() {
				try {
					player.start();
					startAnimation();

					// The rate matches the segment that setBpm is running at this moment; for type
					// 4 a fresh random step rate is drawn and speed is updated to match.
					BPMEntity entity = bpmList.get(currentPosition);
					float bpm = entity.getBpm();

					if (trainType == 4) {
						bpm = UsualTools.getRandomNumber(highestBpm,
								lowestBpm);
						speed = getSpeed((int) bpm);
					}

					player.setPlaybackSpeed(getRate(bpm));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		player.setOnCompletionListener(new MQuickPlayer.OnCompletionListener() {
			@Override
			public void onCompletion() {
				TrainPlayActivity.this.onCompletion();
			}
		});
		player.prepare();
	}

	@Override
	public void setSpecialListener() {

	}

	@Override
	protected void onDestroy() {
		stopAnimation();

		if (player != null) {
			player.destory();
		}

		if (finishTimer != null) {
			finishTimer.cancel();
		}

		if (bpmTimer != null) {
			bpmTimer.cancel();
		}

		super.onDestroy();
	}

	private long lastTimeStamp;

	/**
	 * Advances to the next song, wrapping to the first, whether called from a finished track or
	 * the next button.
	 */
	private void onCompletion() {
		long timeStamp = System.currentTimeMillis() / 1000;

		// Calls less than two whole seconds apart are dropped, so a double completion event or a
		// quick double tap skips only one song.
		if (timeStamp - lastTimeStamp >= 2) {
			lastTimeStamp = timeStamp;

			index++;
			if (index == list.size()) {
				index = 0;
			}

			updateImf();
			try {
				player.next();
			} catch (IOException e) {
				e.printStackTrace();
				showShortToast(getString(R.string.play_error));
			}

			// After 1.5 s the new song gets a rate for the current segment, computed against the
			// new song's own bpm.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					BPMEntity entity = bpmList.get(currentPosition);
					float bpm = entity.getBpm();

					if (trainType == 4) {
						bpm = UsualTools.getRandomNumber(
								highestBpm, lowestBpm);
						speed = getSpeed((int) bpm);
					}

					player.setPlaybackSpeed(getRate(bpm));
				}
			}, 1500);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the pause screen ends the workout; any other result leaves the
		// paused player for onResume to restart.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ActivityEntrance.PAUSE_CODE:
				isFinish = true;
				finish();
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Packs the latest stats for the pause and completion screens; mode is always 2 here.
	 */
	private CompleteEntity getCompleteEntity() {
		CompleteEntity entity = new CompleteEntity();
		entity.setHead_URL(AppConstant.HEAD_URL);
		entity.setTotalSec(totalSec);
		entity.setDistance(distance);
		entity.setKcal(kcal);
		entity.setSpeed(speed);
		entity.setFrequency(frequency);
		entity.setMode(2);
		return entity;
	}

	private void startFinishTask() {
		// Type 4 has no countdown and runs until paused or stopped; types 1 and 2 last 30 minutes
		// and type 3 lasts 25.
		if (trainType != 4) {
			int finishTime = 30 * 60 * 1000;
			if (trainType == 3) {
				finishTime = 25 * 60 * 1000;
			}

			finishTimer = new MTimer();
			finishTimer
					.setCountdownFinishListener(new MTimer.CountdownFinishListener() {
						@Override
						public void onCountdownFinish() {
							entrance.toCompleteActivity(getCompleteEntity());
							finish();
						}
					});
			finishTimer.schedule(finishTime, 0);
		}
	}

	/**
	 * Applies the segment at currentPosition and schedules a one-shot timer for its length; when
	 * that fires, it advances and calls itself, forming an endless cycle through bpmList. Each
	 * call replaces bpmTimer, so pause and cancel act on the current segment's timer.
	 */
	private void setBpm() {
		if (player != null) {
			if (currentPosition == bpmList.size()) {
				currentPosition = 0;
			}

			final BPMEntity entity = bpmList.get(currentPosition);
			float bpm = entity.getBpm();
			// Segment length is converted to milliseconds for MTimer: a 90 s segment becomes
			// 90000.
			int sec = entity.getSec() * 1000;
			float speed = entity.getSpeed();

			if (trainType == 4) {
				bpm = UsualTools
						.getRandomNumber(highestBpm, lowestBpm);
				speed = getSpeed((int) bpm);
			}

			player.setPlaybackSpeed(getRate(bpm));

			if (AppConstant.IS_CONNECT) {
				sendCommand(DeviceConstant.SEND_SPEED, speed);
			}

			final int finalBpm = (int) bpm;
			// The timer callback may come off the main thread, so the label and graph are updated
			// on the UI thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewTools.setStringToTextView(TrainPlayActivity.this,
							R.id.bpm_text, finalBpm + "");
					bpmView.addBpm(entity.getSec(), finalBpm);
				}
			});

			bpmTimer = new MTimer();
			bpmTimer.setCountdownFinishListener(new MTimer.CountdownFinishListener() {

				@Override
				public void onCountdownFinish() {
					currentPosition++;
					setBpm();
				}
			});
			bpmTimer.schedule(sec, 0);
		}
	}

	/**
	 * Returns the playback rate as step rate divided by song tempo, rounded to two decimals.
	 * Example: step rate 150 on a 120 bpm song gives 1.25. A step rate under 110 plays at 1.0, a
	 * ratio below 0.8 becomes 0.8 and one above 2 becomes 2.
	 */
	private float getRate(float bpm) {
		String rateS;
		float rate = bpm / currentMusic.getSong_bpm();

		rateS = String.format(Locale.US, "%.2f", rate);

		// A step rate under 110 covers the cool-down segments, which play the song at its natural
		// speed.
		if (bpm < 110) {
			rate = 1;
			rateS = String.format(Locale.US, "%.2f", rate);
		} else if (rate < 0.8f) {
			rateS = "0.8";
		}

		if (rate > 2) {
			rateS = "2";
		}

		if (bpm <= 79) {
			rateS = "1";
		}

		rate = Float.parseFloat(rateS);

		sPM("rate:" + rate);

		return rate;
	}

	/**
	 * Sends a command with one float argument to the device service; when not connected nothing is
	 * sent, so callers need no check of their own.
	 */
	private void sendCommand(int command, float extraFloat) {
		if (AppConstant.IS_CONNECT) {
			Intent intent = new Intent();
			intent.setAction(DeviceConstant.DEVICE_ACTIVITY_BOARDCAST);
			intent.putExtra("command", command);
			intent.putExtra("extraFloat", extraFloat);
			sendBroadcast(intent);
		}
	}

	/**
	 * Back does nothing, so the screen closes only through stop, the finish countdown, or a
	 * confirmed pause.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Freezes music and both countdowns so onResume can restart them, then opens the pause screen
	 * with the current stats.
	 */
	private void pause() {
		if (player != null) {
			player.pause();
		}

		if (bpmTimer != null) {
			bpmTimer.pause();
		}

		if (finishTimer != null) {
			finishTimer.pause();
		}

		entrance.toPauseActivity(getCompleteEntity());
	}

	/**
	 * Pauses rather than destroys, because onDestroy after finish() releases the player and
	 * cancels the timers.
	 */
	private void stop() {
		if (player != null) {
			player.pause();
			if (bpmTimer != null) {
				bpmTimer.pause();
			}
		}

		if (finishTimer != null) {
			finishTimer.pause();
		}

		entrance.toCompleteActivity(getCompleteEntity());
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pause_img:
			// When connected, the device is asked to pause, and the local pause runs only when the
			// receiver gets PAUSE.
			if (AppConstant.IS_CONNECT) {
				sendCommand(DeviceConstant.PAUSE, 0);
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
			// Null before the first song is shown, so a tap before the list loads is ignored.
			if (currentMusic != null) {
				connect.backupMusic(currentMusic.getSong_id(), 1, this);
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
				MusicListResult result2 = MGson.fromJson(result,
						MusicListResult.class);
				// The list is appended to rather than replaced, and playback, the finish countdown
				// and the segment cycle start only when at least one song arrived.
				if (result2.getCode() == 1) {
					List<MusicEntity> list2 = result2.getData();
					list.addAll(list2);

					if (list.size() != 0) {
						ArrayList<String> paths = new ArrayList<String>();
						for (MusicEntity entity : list) {
							paths.add(entity.getSong_link());
						}

						// The player receives the links in list order, so index and the player's
						// own next() are expected to move in step.
						player.setPaths(paths);

						play();

						startFinishTask();

						setBpm();
					} else {
						showShortToast(getString(R.string.none_music));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
			}
			break;
		case MConnect.CHECK_BACKUP_STATE:
			dismissDialog();
			try {
				Result result2 = MGson.fromJson(result, Result.class);
				// Code 1 means the song is already backed up and the button is swapped for a
				// marker; 2 shows the button; anything else shows the server's message.
				if (result2.getCode() == 1) {
					ViewTools.setGone(this, R.id.backup_img);
					ViewTools.setVisible(this, R.id.backuped_layout);
				} else if (result2.getCode() == 2) {
					ViewTools.setVisible(this, R.id.backup_img);
					ViewTools.setGone(this, R.id.backuped_layout);
				} else {
					showShortToast(result2.getMsg());
				}
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
			}
			break;
		case MConnect.BACKUP_MUSIC:
			try {
				Result result2 = MGson.fromJson(result, Result.class);
				showShortToast(result2.getMsg());
				// Re-queries the state so the button reflects the backup that was just made.
				connect.checkBackupState(currentMusic.getSong_id(), this);
			} catch (Exception e) {
				e.printStackTrace();
				showDataErrorToast();
				dismissDialog();
			}
			break;
		}

		super.success(requestCode, result);
	}
}
