/*
 * Plays either a local file or an RTSP stream, chosen by the mediaType extra ("file" or
 * "network"). Player callbacks go through onDXEventHandler into mHandler on the main thread, where
 * play-time events move the seek bar and time label and a stop event returns to MainActivity.
 * Touches and drags restart a four-second timer whose MESSAGE_HIDE_CTRLS hides the control panel;
 * in portrait the window goes full screen whenever the panel is hidden, while landscape stays full
 * screen.
 */
package com.galmenia.dxplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.caltalin.vurexlib.CheckableImageButton;
import com.galmenia.dxmediaplayer.DXMediaPlayer;
import com.galmenia.dxmediaplayer.DXMediaPlayerFrame;

import java.util.TimeZone;

public class MediaPlayActivity extends Activity implements DXMediaPlayer.DXEventListener, SeekBar.OnSeekBarChangeListener, DXMediaPlayerFrame.DXGestureEventListener, View.OnClickListener {
	/**
	 * Player event types become Message.what unchanged, so these take the player's event values.
	 * MESSAGE_HIDE_CTRLS is used only inside this activity.
	 */
	private static final int MESSAGE_PLAY_STOPPED = DXMediaPlayer.PLAYER_EVENT_STOPPED;
	private static final int MESSAGE_PLAYTIME = DXMediaPlayer.PLAYER_EVENT_PLAYTIME;
	private static final int MESSAGE_HIDE_CTRLS = 256;
	private static final int TOUCH_DURATION = 4;
	
	private DXMediaPlayerFrame mPlayer;
	private DXMediaPlayerFrame.MediaInfo mMediaInfo;
	private SeekBar mSeekTimeline;
	private TextView mTextPlayTime;
	private TextView mTextTotalTime;
	private LinearLayout mLayoutCtrl;
	private CheckableImageButton mBtnPlayPause;
	/**
	 * Layout-only flags applied when leaving full screen, so content stays laid out behind the
	 * system bars instead of shifting when they reappear.
	 */
	private int mSystemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; while set, user drags seek the
	 * player and play-time events leave the bar alone.
	 */
	private boolean mIsSeekDragging = false;
	private long mPlayTime = 0;
	private View mMainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_play);
		
		mMainView = findViewById(R.id.layout_main);
		
		mPlayer = (DXMediaPlayerFrame) findViewById(R.id.dxPlayer);
		mPlayer.setDXEventListener(this);
		mPlayer.setGestureEventListener(this);
		mLayoutCtrl = (LinearLayout)findViewById(R.id.layout_ctrl);
		mTextPlayTime = (TextView)findViewById(R.id.text_playtime);
		mTextTotalTime = (TextView)findViewById(R.id.text_totaltime);
		mSeekTimeline = (SeekBar)findViewById(R.id.seek_timeline);
		mSeekTimeline.setOnSeekBarChangeListener(this);
		mSeekTimeline.setProgress(0);
		mBtnPlayPause = (CheckableImageButton)findViewById(R.id.button_playpause);
		mBtnPlayPause.setOnClickListener(this);
		
		updateOrientation(getResources().getConfiguration());

		if(getIntent().getStringExtra("mediaType").equals("file")) {
			String strFilepath = getIntent().getStringExtra("filepath");
			setTitle(getIntent().getStringExtra("displayName"));
			mPlayer.setTimerEnable(true);
			mPlayer.setTimer(1);
			// Playback starts only when openFile returns 0; on any other result the timeline stays
			// at 0 and nothing plays.
			if(mPlayer.openFile(strFilepath) == 0) {
				updateSeekTimeline();
				mPlayer.play(0);
			}
		}
		else if(getIntent().getStringExtra("mediaType").equals("network")) {
			setTitle(getIntent().getStringExtra("displayName"));
			String strURL = getIntent().getStringExtra("url");
			connectPlay(strURL);
		}
		
		// Starts with the controls showing and the hide timer running, and shows 00:00:00 until
		// the first play-time event.
		refreshTouchEvent();
		showPlayTime();
		// Null when updateSeekTimeline never ran, for example after an openFile failure, so the
		// total time label is then left unchanged.
		if(mMediaInfo != null) {
			// update total playtime
			Time time = new Time(TimeZone.getTimeZone("UTC").getID());
			// totalTime is in seconds and Time.set takes milliseconds; with a UTC zone no offset
			// is added, so 3725 s formats as 01:02:05.
			time.set((long)(mMediaInfo.totalTime * 1000));
			String strTotalTime = time.format("%H:%M:%S");
			mTextTotalTime.setText(strTotalTime);
		}
	}

	private void updateSeekTimeline() {
		mMediaInfo = mPlayer.getMediaInfo();
		// The seek bar counts whole seconds up to totalTime; a zero or negative total disables it,
		// which also stops play-time events from updating it.
		if(mMediaInfo.totalTime > 0) {
			mSeekTimeline.setMax((int) mMediaInfo.totalTime);
			mSeekTimeline.setProgress(0);
			mSeekTimeline.setEnabled(true);
		}
		else {
			mSeekTimeline.setProgress(0);
			mSeekTimeline.setEnabled(false);
		}
	}
	
	private void connectPlay(String strURL) {
		String[] strUsername = new String[1];
		String[] strPasswd = new String[1];
		String[] strURLParsed = new String[1];
		if(parseURL(strURL, strUsername, strPasswd, strURLParsed) == false) {
			System.out.println("invalid url : " + strURL);
			return;
		}
		
		// The full URL goes to the player as given; the parsed host part is used only by the auth
		// dialog.
		int iRet = mPlayer.connectPlay(strURL, 1, 4, 1);
		// -9: stream requires authentication
		if(iRet == -9) {
			NetStreamAuthDialog dlg = new NetStreamAuthDialog();
			dlg.mURL = strURLParsed[0];
			dlg.mAuthListener = new NetStreamAuthDialog.OnSubmitAuthListener() {
				@Override
				public void onSubmitAuthListener(String username, String password, String url) {
					// Credentials are put back in front of the parsed host part and connectPlay
					// runs again, so the dialog repeats while the stream keeps answering -9.
					String strURL = "rtsp://" + username + ":" + password + "@" + url;
					connectPlay(strURL);
				}
				@Override
				public void onCancelAuthListener() {
					finish();
				}
			};
			dlg.show(getFragmentManager(), "");
		}
		else if(iRet < 0) {
			Toast.makeText(this, strURL + " 을(를) 열지 못했습니다", Toast.LENGTH_SHORT).show();
			finish();
		}
		updateSeekTimeline();
	}
	
	private boolean parseURL(String strFilepath, String[] arr_username, String[] arr_passwd, String[] arr_url) {
		boolean bRet = false;
		
		try {
			if(strFilepath.startsWith("rtsp://")) {
				// split by ':' & '/' & '@'
				int index_start_sep = 0;
				int index_passwd_sep = 0;
				int index_userinfo_sep = 0;
				index_start_sep = 7;
				
				for(int i=index_start_sep;i<strFilepath.length();++i) {
					if(strFilepath.charAt(i) == '/') {
						break;
					}
					else if((strFilepath.charAt(i) == ':') && (index_passwd_sep == 0)){
						index_passwd_sep = i;
					}
					else if(strFilepath.charAt(i) == '@') {
						index_userinfo_sep = i;
						break;
					}
				}
	
				if(index_userinfo_sep == 0) {
					arr_url[0] = "";
					for(int i=index_start_sep;i<strFilepath.length();++i) {
						arr_url[0] += strFilepath.charAt(i);
					}
					bRet = true;
				}
				else {
					arr_username[0] = "";
					for(int i=index_start_sep;i<index_passwd_sep;++i) {
						arr_username[0] += strFilepath.charAt(i);
					}
					
					arr_passwd[0] = "";
					for(int i=index_passwd_sep+1;i<index_userinfo_sep;++i) {
						arr_passwd[0] += strFilepath.charAt(i);
					}
					
					index_userinfo_sep++; // skip '@'
					
					arr_url[0] = "";
					for(int i=index_userinfo_sep;i<strFilepath.length();++i) {
						arr_url[0] += strFilepath.charAt(i);
					}
					
					bRet = true;
				}
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		return bRet;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPlayer.close();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("configuration changed " + newConfig.orientation);
	    super.onConfigurationChanged(newConfig);
	    updateOrientation(newConfig);
	}
	
	private void setFullScreenMode(boolean bFullScreen) {
		if(bFullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mMainView.setSystemUiVisibility(mSystemUiVisibility);
		}
	}
	
	// update layout of screen by newConfig
	private void updateOrientation(Configuration newConfig) {
		// Landscape always goes full screen; in portrait the normal window is restored only while
		// the controls are showing, since hidden controls mean full screen there too.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// configure window (full screen)
			setFullScreenMode(true);
		}
		else {
			// configure window (normal screen)
			if(mLayoutCtrl.getVisibility() == View.VISIBLE) {
				setFullScreenMode(false);
			}
		}
	}
	
	// DXEventListener callback, forwarded to the UI thread handler
	@Override
	public void onDXEventHandler(int event_type, String strEvent) {
		Message msg = Message.obtain(mHandler, event_type, strEvent);
		mHandler.sendMessage(msg);
	}

	// show current play time
	private void showPlayTime() {
		// update playing time
		Time time = new Time(TimeZone.getTimeZone("UTC").getID());
		time.set(mPlayTime);
		String strPlayTime = time.format("%H:%M:%S");
		mTextPlayTime.setText(strPlayTime);
	}
	
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == MESSAGE_PLAY_STOPPED) {
				// return to mediafile list
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				// NEW_TASK with CLEAR_TASK replaces the whole task, so the player and any earlier
				// screens are removed and back does not return here.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
			else if(msg.what == MESSAGE_PLAYTIME) {
				// Play-time events are ignored while the seek bar is disabled, so neither the
				// label nor mPlayTime moves then.
				if(mSeekTimeline.isEnabled()) {
					mPlayTime = Long.parseLong(msg.obj.toString());
					// The event string holds milliseconds: "83500" sets mPlayTime to 83500, shows
					// 00:01:23 and puts the bar at 83, since the bar counts seconds.
					double timestamp = Double.parseDouble(msg.obj.toString()) / 1000;
					
					// Skipped while the user drags so the thumb is not pulled back under the
					// finger.
					if(mIsSeekDragging == false) {
						mSeekTimeline.setProgress((int) timestamp);
					}
					
					showPlayTime();
				}
			}
			else if(msg.what == MESSAGE_HIDE_CTRLS) {
				setCtrlPanelVisibility(View.INVISIBLE);
			}
		}
	};

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only drags seek; progress set by play-time events also lands here but is ignored, so
		// playback never seeks to its own position.
		if(mIsSeekDragging) {
			mPlayer.seek(progress, 0);
			refreshTouchEvent();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mIsSeekDragging = true;
		refreshTouchEvent();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mIsSeekDragging = false;
	}
	
	private void setCtrlPanelVisibility(int iVisibility) {
		mLayoutCtrl.setVisibility(iVisibility);
		mBtnPlayPause.setVisibility(iVisibility);
		mBtnPlayPause.bringToFront();
		// Full screen follows the panel only in portrait; landscape is kept full screen by
		// updateOrientation.
		if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			if(iVisibility == View.VISIBLE) {
				setFullScreenMode(false);
			}
			else {
				setFullScreenMode(true);
			}
		}
	}

	private void refreshTouchEvent() {
		setCtrlPanelVisibility(View.VISIBLE);
		// Removing the pending hide first leaves a single timer, so the panel hides four seconds
		// after the most recent call.
		mHandler.removeMessages(MESSAGE_HIDE_CTRLS);
		mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CTRLS, TOUCH_DURATION * 1000);
	}

	@Override
	public void onGestureEventHandler(DXMediaPlayerFrame player, int event, MotionEvent event1, MotionEvent event2) {
		// scroll, or a single tap
		if(event == DXMediaPlayerFrame.GESTURE_EVENT_SCROLL) {
			int iStep = (int) ((event2.getX() - event1.getX()) / 100.0f);
			
			refreshTouchEvent();
		}
		else if(event == DXMediaPlayerFrame.GESTURE_EVENT_DOWN) {
			// A tap toggles the panel: hiding cancels the timer, showing starts a fresh
			// four-second one.
			mHandler.removeMessages(MESSAGE_HIDE_CTRLS);
			if(mLayoutCtrl.getVisibility() == View.VISIBLE) {
				setCtrlPanelVisibility(View.INVISIBLE);
			}
			else {
				setCtrlPanelVisibility(View.VISIBLE);
				mHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_CTRLS, TOUCH_DURATION * 1000);
			}
		}
	}

	@Override
	public void onClick(View v) {
		CheckableImageButton btn = (CheckableImageButton)v;
		if(btn.getId() == R.id.button_playpause) {
			// Only the playing and paused states change the check; in any other state the button
			// keeps its check and just has its background reapplied.
			DXMediaPlayer.PLAYER_STATE state = mPlayer.getState();
			
			if(state == DXMediaPlayer.PLAYER_STATE.STATE_PLAYING) {
				mPlayer.pause();
				mBtnPlayPause.setChecked(false);
			}
			else if(state == DXMediaPlayer.PLAYER_STATE.STATE_PAUSED) {
				mPlayer.pause();
				mBtnPlayPause.setChecked(true);
			}

			if(mBtnPlayPause.isChecked()) {
				mBtnPlayPause.setBackgroundResource(R.drawable.checkable_image_selector_pause);
			}
			else {
				mBtnPlayPause.setBackgroundResource(R.drawable.checkable_image_selector_play_forward);
			}
		}
	}
}
