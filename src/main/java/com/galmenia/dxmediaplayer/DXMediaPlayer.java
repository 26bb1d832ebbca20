/*
 * Wraps a player behind native methods, each keyed by a slot index from IndexManager, in a
 * SurfaceView, and adds state tracking, aspect-ratio sizing, audio output and touch zoom.
 * initPlayer takes the slot lazily on the first surfaceCreated, connect, openFile or command call,
 * and close frees it along with the native player. Public calls mostly change mState from native
 * return codes, where 0 means success; onDXEvent and onAsyncResultEvent bring results back, and
 * video-size and stop events are posted through mHandler so layout and close run on the thread
 * whose Looper the view was built on. The protected audio methods manage one AudioTrack fed
 * through a staging buffer. Touches go to a gesture detector and a scale detector: a pinch sets a
 * zoom from 1 to 3 in the native player, and a drag pans when zoomed or goes to
 * mGestureEventListener otherwise.
 */
package com.galmenia.dxmediaplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.GregorianCalendar;

public class DXMediaPlayer extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * These codes are both the cases handled in onDXEvent and the msg.what values handled in
	 * mHandler.
	 */
	public static final int PLAYER_EVENT_VIDEOSIZE		= 0;
	public static final int PLAYER_EVENT_STOPPED		= 1;
	public static final int PLAYER_EVENT_PLAYTIME		= 2;
	
	public static final int ASYNC_RESULT_CONNECTPLAY	= 0;
	
	private static final GregorianCalendar EXPIRE_DATE;
	
	public enum MEDIA_TYPE { NETWORK, FILE, STREAMING };
	public enum PLAYER_STATE { STATE_STOPPED, STATE_CONNECTING, STATE_PLAYING, STATE_PAUSED };	
	public enum PLAY_DIRECTION { PLAY_FORWARD, PLAY_BACKWARD };
	
	public interface DXEventListener {
		public void onDXEventHandler(int event_type, String str_event);
	};
	
	public interface AsyncResultListener {
		public void onAsyncResultHandler(int cmd, int result);
	};
	
	public interface MyGestureEventListener {
        boolean onMyDown(MotionEvent e);
        boolean onMyDoubleTap(MotionEvent e);
        boolean onMyScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }
	
	/**
	 * Holds one process-wide table of 64 slots shared by every instance; the synchronized static
	 * methods stop two views from taking the same slot at once.
	 */
	private static class IndexManager {
		
		private static final int MAX_CHANNEL = 64;
		private static boolean[] mIndexSlot = new boolean[MAX_CHANNEL];
		private static boolean mIsInit = false;
		
		private static void init() {
			if(mIsInit == false) {
				for(int i=0;i<mIndexSlot.length;i++) {
					mIndexSlot[i] = false;
				}
				
				mIsInit = true;
			}
		}
		
		/**
		 * Returns the lowest free slot, or -1 once all 64 are in use.
		 */
		public synchronized static int assignIndex() {
			init();
			
			for(int i=0;i<mIndexSlot.length;i++) {
				if(mIndexSlot[i] == false) {
					mIndexSlot[i] = true;
					return i;
				}
			}
			
			return -1;
		}
		
		/**
		 * index must be 0 to 63, or the array access throws; close calls this only when mIdx is
		 * not -1.
		 */
		public synchronized static void restoreIndex(int index) {
			init();
			
			mIndexSlot[index] = false;
		}
	};	
	
	private native void createPlayer(int index);
	private native void destroyPlayer(int index);	
	
	// base function
	private native void setSurface(int index, Surface surface);
	private native void setPlaySpeed(int index, float speed);
	private native int play(int index, double start_time);
	private native int playNextFrame(int index);
	private native void pause(int index);
	private native int setPlayDirection(int index, int direction);
	private native void close(int index);	
	
	private native void playContinue(int index);
	
	private native String getStringInfo(int index, String str_info);
	private native int setWindowSize(int index, int width, int height);
	private native int setCommandString(int index, String command, String value);
	private native void setZoomScale(int index, float scale);
	private native void setZoomMove(int index, int x, int y);	
	
	// live streaming
	private native int connectPlayAsync(int index, String url_in, int stream_type, int timeout_ms, int conn_retry_count);
	private native int connect(int index, String url_in, int stream_type, int timeout_ms, int conn_retry_count);
	private native void setTimer(int index, int delay_ms);
	
	// playback
	private native int openFile(int index, String filepath);
	private native int seek(int index, int offset, int whence);	
	
	private Context mContext;
	private SurfaceHolder mHolder;
	
	/**
	 * -1 means no slot is held; initPlayer sets it and close resets it.
	 */
	private int mIdx = -1;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private boolean mIsAspectRatio = true;
	private AudioTrack mAudioOut;
	/**
	 * Staging area for writeAudioOut; mAudioOutBufferIndex counts the bytes queued in it.
	 */
	private byte[] mAudioOutBuffer = new byte[1024*1024];
	private int mAudioOutBufferIndex;
	/**
	 * Set from getMinBufferSize when the track is opened; writeAudioOut passes staged bytes to the
	 * track once more than this many are queued.
	 */
	private int mMinBufferSize;
	/**
	 * Current pinch zoom, kept from 1 to 3 by onScale; at exactly 1, drags go to the gesture
	 * listener instead of panning.
	 */
	private float mZoomScale = 1.0f;
	private boolean mIsZoomScaling = false;
	private PLAYER_STATE mState = PLAYER_STATE.STATE_STOPPED;
	private MEDIA_TYPE mMediaType = MEDIA_TYPE.FILE;
	private PLAY_DIRECTION mPlayDirection = PLAY_DIRECTION.PLAY_FORWARD;
	
	private DXEventListener mEventListener;
	private AsyncResultListener mResultListener;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	
	protected MyGestureEventListener mGestureEventListener;
		
	static {
		// The library must be loaded before any native method runs; the static block runs once per
		// process, before the first instance exists.
		System.loadLibrary("DXMediaPlayer");
		EXPIRE_DATE = new GregorianCalendar(2015, 11, 31);
	}	
	
	/**
	 * Instance field initializers run after super() and before the rest of this body, so both
	 * gesture listeners exist when the detectors are built.
	 */
	public DXMediaPlayer(Context context) {
		super(context);
		
		initSurface(context);
		
		mScaleDetector = new ScaleGestureDetector(context, mScaleGestureListener);
		mGestureDetector = new GestureDetector(context, mSimpleGestureListener);
		
	}

	public DXMediaPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initSurface(context);
		
		mScaleDetector = new ScaleGestureDetector(context, mScaleGestureListener);
		mGestureDetector = new GestureDetector(context, mSimpleGestureListener);
	}
	
	public void setDXEventListener(DXEventListener listener) {
		mEventListener = listener;
	}
	
	public void setAsyncResultListener(AsyncResultListener listener) {
		mResultListener = listener;
	}
	
	public void setGestureEventListener(MyGestureEventListener listener) {
		mGestureEventListener = listener;
	}
	
	protected String LOG_TAG() {
		return "SurfaceView[" + mIdx + "]";
	}
	
	private void initSurface(Context context) {
		mContext = context;
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setFormat(PixelFormat.RGBA_8888);		
	}
	
	/**
	 * Does something only on the first call after construction or close. The holder's surface is
	 * passed on at once, and surfaceCreated passes it again once it is valid.
	 */
	private void initPlayer() {
		if(mIdx == -1) {
			mIdx = IndexManager.assignIndex();
			createPlayer(mIdx);
			
			if(mHolder != null) {
				setSurface(mIdx, mHolder.getSurface());
			}
		}
	}	

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.i(LOG_TAG(), "surface created");
		
		initPlayer();
		// Needed when initPlayer did nothing because a slot was already held, for example after
		// surfaceDestroyed cleared the surface.
		setSurface(mIdx, holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.i(LOG_TAG(), "surface changed : " + width + "," + height);
		
		// The video size is known only after the first VIDEOSIZE event, so resizing is skipped
		// until then.
		if(mVideoWidth != 0 && mVideoHeight != 0) {
			checkVideoSize(mVideoWidth, mVideoHeight);	
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.i(LOG_TAG(), "surface destroyed");
		
		// Detaches the surface but keeps the slot and native player, so surfaceCreated can attach
		// a new surface.
		setSurface(mIdx, null);
	}
	
	protected void setState(PLAYER_STATE state) {
		mState = state;
	}
	
	public PLAYER_STATE getState() {
		return mState;
	}
	
	public PLAY_DIRECTION getPlayDirection() {
		return mPlayDirection;
	}
	
	private boolean checkLicense() {
		return true;
	}
	
	/**
	 * A nonzero code from connect is returned as is; on 0 it plays from time 0, so mState goes
	 * CONNECTING and then PLAYING.
	 */
	public int connectPlay(String url, int streamType, int timeout_ms, int conn_retry_count) {
		int result;
		
		if(checkLicense() == false) {
			result = 0;
		}
		else {
			initPlayer();
			result = connect(url, streamType, timeout_ms, conn_retry_count);
			
			if(result == 0) { // success
				result = play(0.0f);
			}
		}
		
		return result;
	}	
	
	public int connect(String url, int streamType, int timeout_ms, int conn_retry_count) {
		int result;
		
		if(checkLicense() == false) {
			result = 0;
		}
		else {
			initPlayer();
			mMediaType = MEDIA_TYPE.NETWORK;
			// Calls the native overload, which takes the slot index first.
			result = connect(mIdx, url, streamType, timeout_ms, conn_retry_count);
			
			if(result == 0) { // success
				setState(PLAYER_STATE.STATE_CONNECTING);
			}
		}
				
		return result;
	}
	
	public int play(double start_time) {
		int result = play(mIdx, start_time);
		
		if(result == 0) {
			setState(PLAYER_STATE.STATE_PLAYING);
		}
		
		return result;
	}
	
	public int connectPlayAsync(String url, int streamType, int timeout_ms, int conn_retry_count) {
		int result;
		
		if(checkLicense() == false) {
			result = 0;
		}
		else {
			initPlayer();
			mMediaType = MEDIA_TYPE.NETWORK;
			// CONNECTING is set first, so a result that arrives before the call returns stays.
			setState(PLAYER_STATE.STATE_CONNECTING);
			result = connectPlayAsync(mIdx, url, streamType, timeout_ms, conn_retry_count);
			
			if(result != 0) { // error
				setState(PLAYER_STATE.STATE_STOPPED);
			}
		}
		
		return result;
	}
	
	/**
	 * The stream is closed, the surface detached and the native player destroyed before the slot
	 * is freed, so the index cannot be handed to another view while its player still exists.
	 */
	public void close() {
		if(mIdx != -1) {
			close(mIdx);
			
			setSurface(mIdx, null);
			destroyPlayer(mIdx);
			IndexManager.restoreIndex(mIdx);
			mIdx = -1;
			
			// reset common variables
			setState(PLAYER_STATE.STATE_STOPPED);
			mPlayDirection = PLAY_DIRECTION.PLAY_FORWARD;
			mZoomScale = 1.0f;
		}		
	}
	
	public int openFile(String filepath) {
		initPlayer();
		mMediaType = MEDIA_TYPE.FILE;
		return openFile(mIdx, filepath);
	}
	
	public int seek(int seek_time, int flag) {
		return seek(mIdx, seek_time, flag);
	}
	
	/**
	 * Uses the same native call both ways: PAUSED becomes PLAYING and PLAYING becomes PAUSED; any
	 * other state does nothing.
	 */
	public void pause() {
		PLAYER_STATE state = getState();
		
		if(state == PLAYER_STATE.STATE_PAUSED) {
			pause(mIdx);
			setState(PLAYER_STATE.STATE_PLAYING);
		}
		else if(state == PLAYER_STATE.STATE_PLAYING) {
			pause(mIdx);
			setState(PLAYER_STATE.STATE_PAUSED);
		}
	}
	
	public void setPlaySpeed(float speed) {
		setPlaySpeed(mIdx, speed);
	}
	
	public void setPlayDirection(PLAY_DIRECTION dir) {
		// Forward maps to 0 and backward to 1; mPlayDirection changes only when the native call
		// returns 0.
		int value = (dir == PLAY_DIRECTION.PLAY_FORWARD) ? 0 : 1;
		int result = setPlayDirection(mIdx, value);
		
		if(result == 0) { // success
			mPlayDirection = dir;
		}
	}
	
	public int playNextFrame() {
		return playNextFrame(mIdx);
	}
	
	public void playContinue() {
		playContinue(mIdx);
	}
	
	public void setTimer(int interval_ms) {
		setTimer(mIdx, interval_ms);
	}
	
	public void setTimerEnable(boolean flag) {
		// Takes a slot first so the command can be sent before any connect or open.
		initPlayer();
		
		if(flag == true) {
			setCommandString(mIdx, "TimerEnable", "1");
		}
		else {
			setCommandString(mIdx, "TimerEnable", "0");
		}
	}
	
	public void setVodSession(boolean flag) {
		initPlayer();
		
		if(flag == true) {
			setCommandString(mIdx, "VodSession", "1");
		}
		else {
			setCommandString(mIdx, "VodSession", "0");
		}
	}
	
	public String getStringInfo(String info_type) {
		return getStringInfo(mIdx, info_type);
	}
	
	/**
	 * For VIDEOSIZE the string is "width,height": "1920,1080" stores 1920 and 1080 and posts them
	 * as arg1 and arg2. The listener is then called on the calling thread for every event type,
	 * unknown ones too.
	 */
	protected void onDXEvent(int event_type, String str_event) {
		
		switch(event_type) {
		case PLAYER_EVENT_VIDEOSIZE:
		{
			String[] str_token = str_event.split(",");
			
			int width = Integer.parseInt(str_token[0]);
			int height = Integer.parseInt(str_token[1]);
			
			mVideoWidth = width;
			mVideoHeight = height;
			
			Message msg = Message.obtain(mHandler, PLAYER_EVENT_VIDEOSIZE, width, height);
			mHandler.sendMessage(msg);
		}
			break;
			
		case PLAYER_EVENT_STOPPED:
		{
			Message msg = Message.obtain(mHandler);
			msg.what = PLAYER_EVENT_STOPPED;
			mHandler.sendMessage(msg);
		}
			break;
			
		case PLAYER_EVENT_PLAYTIME:
		{
			Message msg = Message.obtain(mHandler);
			msg.what = PLAYER_EVENT_PLAYTIME;
			mHandler.sendMessage(msg);
		}
			break;
			
		default:
			break;
		}
		
		if(mEventListener != null) {
			mEventListener.onDXEventHandler(event_type, str_event);
		}
	}
	
	/**
	 * Only CONNECTPLAY changes mState: 0 gives PLAYING and anything else STOPPED. The listener is
	 * called for every cmd.
	 */
	protected void onAsyncResultEvent(int cmd, int result) {
		Log.i(LOG_TAG(), "async result : " + String.valueOf(cmd) + ", " + String.valueOf(result));
		
		if(cmd == ASYNC_RESULT_CONNECTPLAY) {
			if(result == 0) { // success
				setState(PLAYER_STATE.STATE_PLAYING);
			}
			else { // error
				setState(PLAYER_STATE.STATE_STOPPED);
			}
		}
		
		if(mResultListener != null) {
			mResultListener.onAsyncResultHandler(cmd, result);
		}
	}
	
	public void setAspectRatio(boolean flag) {
		mIsAspectRatio = flag;
	}
	
	/**
	 * The parent must be a FrameLayout and the layout params FrameLayout.LayoutParams, or the
	 * casts throw. The view is centred and shrunk on one axis so the video keeps its ratio.
	 */
	protected void checkVideoSize(int videoWidth, int videoHeight) {
		if(mIsAspectRatio == true) {
			FrameLayout parent =  (FrameLayout) getParent();
			int width = parent.getWidth();
			int height = parent.getHeight();
			Log.i(LOG_TAG(), "screen size : " + width + "," + height);
			
			int tw = width;
			int th = height;
			
			double srcRatio = (double) videoWidth / (double) videoHeight;
			double targetRatio = (double) width / (double) height;
			
			// Example: 1920×1080 video (1.778) in a 1080×1920 parent (0.5625) gives srcRatio >
			// targetRatio, so the width stays 1080 and th = 1080 / 1.778 = 607. A 640×480 video
			// (1.333) in 1920×1080 (1.778) takes the else branch: tw = 1080 × 1.333 = 1440.
			if(srcRatio > targetRatio) {
				double r = width / srcRatio;
				// Scaling by 1000 and back leaves the value unchanged; the int cast drops the
				// fraction.
				th = (int) ((1000.0f * r)/1000.0f);
			}
			else {
				double r = height * srcRatio;
				tw = (int) ((1000.0f * r)/1000.0f);
			}
			
			Log.i(LOG_TAG(), "surface size : " + tw + "," + th);
			
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			lp.width = tw;
			lp.height = th;
			lp.gravity = android.view.Gravity.CENTER;
			setLayoutParams(lp);
		}
	}
	
	public void updateVideoSize() {
		checkVideoSize(mVideoWidth, mVideoHeight);
	}
	
	/**
	 * With a track already open, only its sample rate is changed and channels is ignored. Returns
	 * 0 on success and -1 on failure.
	 */
	protected int openAudioOut(int sampleRate, int channels) {
		int result = 0;
		
		try 
		{
			if(mAudioOut != null) {
				if(mAudioOut.setPlaybackRate(sampleRate) == AudioTrack.SUCCESS) {
					result = 0;
				}
				else {
					result = -1;
				}
			}
			else {
				int chConf;
				
				if(channels == 1) {
					chConf = AudioFormat.CHANNEL_OUT_MONO;
				}
				else {
					chConf = AudioFormat.CHANNEL_OUT_STEREO;
				}			

				mMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, chConf, AudioFormat.ENCODING_PCM_16BIT);
				Log.d(LOG_TAG(), "audio min size : " + mMinBufferSize);
				mAudioOutBufferIndex = 0;
				
				// The track gets exactly the minimum buffer size in streaming mode and is started
				// at once, so later writes play immediately.
				mAudioOut = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, chConf, AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize, AudioTrack.MODE_STREAM);
				mAudioOut.play();
			}
		}
		catch(Exception ex) {
			Log.d(LOG_TAG(), ex.getMessage());
			// On failure a half-built track is released so the next call builds a new one.
			closeAudioOut();
			result = -1;
		}
		
		return result;
	}
	
	protected void closeAudioOut() {
		if(mAudioOut != null) {
			mAudioOut.release();
			mAudioOut = null;
		}
	}
	
	/**
	 * Example: with a minimum of 7104 and 4096-byte chunks, the first call keeps 4096 staged; the
	 * second makes 8192 > 7104, so all 8192 bytes are written and the index resets. Returns the
	 * input length even when the bytes are only staged, and 0 when no track is open.
	 */
	protected int writeAudioOut(byte[] buffer) {
		int ret = 0;
		
		if(mAudioOut != null) {
			System.arraycopy(buffer, 0, mAudioOutBuffer, mAudioOutBufferIndex, buffer.length);
			mAudioOutBufferIndex += buffer.length;
			
			if(mAudioOutBufferIndex > mMinBufferSize) {
				mAudioOut.write(mAudioOutBuffer, 0, mAudioOutBufferIndex);
				mAudioOutBufferIndex = 0;
			}
			
			ret = buffer.length;
		}
		
		return ret;
	}
	
	/**
	 * flush drops data queued in the track; bytes staged in mAudioOutBuffer are left as they are.
	 */
	protected void resetAudioOut() {
		if(mAudioOut != null) {
			mAudioOut.flush();
		}
	}
	
	protected int getAudioOutSampleRate() {
		int ret = 0;
		
		if(mAudioOut != null) {
			ret = mAudioOut.getSampleRate();
		}
		
		return ret;
	}
	
	protected int getAudioOutChannelCount() {
		int ret = 0;
		
		if(mAudioOut != null) {
			ret = mAudioOut.getChannelCount();
		}
		
		return ret;
	}
	
	protected int getAudioOutChannelConf() {
		int ret = 0;
		
		if(mAudioOut != null) {
			ret = mAudioOut.getChannelConfiguration();
		}
		
		return ret;
	}
	
	/**
	 * Handler() binds to the Looper of the thread running this initializer, which is the thread
	 * that constructs the view, and handles messages there.
	 */
	protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what) {
			case PLAYER_EVENT_VIDEOSIZE: // VideoSize Message
			{
				int width = msg.arg1;
				int height = msg.arg2;
				checkVideoSize(width, height);
			}
				break;
				
			case PLAYER_EVENT_STOPPED: // VideoStop Message
			{
				// After close, control falls through to the PLAYTIME case's break.
				close();	
			}
			
			case PLAYER_EVENT_PLAYTIME:
				break;
			}
			
		}
		
	};	
	
	GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override
		public boolean onDown(MotionEvent e) {
			
			if(mGestureEventListener != null) {
				mGestureEventListener.onMyDown(e);
			}
			
			return super.onDown(e);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			
			if(mGestureEventListener != null) {
				mGestureEventListener.onMyDoubleTap(e);
			}
			
			return super.onDoubleTap(e);
		}
		
		// drag
		@Override
		public boolean onScroll(MotionEvent e1,
				MotionEvent e2, float distanceX, float distanceY) {
			// When zoomed, a drag pans in the native player but not during a pinch; the distances
			// since the last scroll event are truncated to int. Returning true consumes the event.
			if(mZoomScale != 1.0f) {
				if(mIsZoomScaling == false) {
					setZoomMove(mIdx, (int)distanceX, (int)distanceY);
				}
			}
			else {
				if(mGestureEventListener != null) { 
					mGestureEventListener.onMyScroll(e1, e2, distanceX, distanceY);
				}
			}

			return true;
		}		
						
	};
	
	ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			// The factor is the change since the last event, so multiplying accumulates it: 1.0 ×
			// 1.2 = 1.2, then × 1.5 = 1.8; the result is then clamped to 1–3.
			mZoomScale *= factor;
			
			if(mZoomScale < 1.0f) {
				mZoomScale = 1.0f;
			}
			
			if(mZoomScale > 3.0f) {
				mZoomScale = 3.0f;
			}
			
			System.out.println("factor : " + mZoomScale);
			
			setZoomScale(mIdx, mZoomScale);
			// true lets the detector take this span as the next one, so each factor is only the
			// change since the last event.
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mIsZoomScaling = true;
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mIsZoomScaling = false;
		}
		
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors get every event, and returning true keeps the rest of the gesture coming
		// to this view.
		mGestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		return true;
	}
}
