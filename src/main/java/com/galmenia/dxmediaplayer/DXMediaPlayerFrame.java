package com.galmenia.dxmediaplayer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*
 뷰 구성은 다음과 같다.
 --Frame
 --MediaPlayer(SurfaceView 내부 적용)
 --ImageView(백그라운드및 Connecting View가 표시될 View)
 
 아래와 같은 기능을 가진다.
 --비율 유지 옵션 제공(FullScreen 가능)
 --Online/Video 화면 백그라운드 표시(연결, 연결종료 또는 접속접속 실패시)
 --Online/Video 진행 중 Frame 크기 Update시 자동 크기 및 비율 조정(설정에 따라)
 
 */

public class DXMediaPlayerFrame extends FrameLayout implements DXMediaPlayer.DXEventListener, DXMediaPlayer.AsyncResultListener, DXMediaPlayer.MyGestureEventListener {
	
	/**
	 * Event codes passed to DXGestureEventListener. The same values are used whether the gesture
	 * came from this frame or from the player.
	 */
	public final static int GESTURE_EVENT_DOUBLE_TAP = 0;
	public final static int GESTURE_EVENT_SCROLL = 1;
	public final static int GESTURE_EVENT_DOWN = 2;
	
	//player frame
	private DXMediaPlayer mPlayer;
	private FrameLayout mPlayerFrame;
	private ImageView mImage;
	private GestureDetector mGesture;
	private DXMediaPlayer.DXEventListener mEventListener;
	private DXMediaPlayer.AsyncResultListener mResultListener;
	protected DXGestureEventListener mGestureEventListener;
	
	/**
	 * Static, so it is shared by every frame in the process. Setting it on one frame changes what
	 * the others show on their next state message.
	 */
	private static Drawable mBackgrndImage;
	/**
	 * Static and shared like the background. When non-null it must hold at least one image,
	 * because the animation reads index 0 before wrapping.
	 */
	private static Drawable[] mConnectingImages;
	
	private int mConnectingIndex;
	private List<Text> mTextList;
	
	private boolean mOnLayoutChangedEvent;
	private Context mContext;
	
	public DXMediaPlayerFrame(Context context) {
		
		super(context);
		
		mConnectingIndex = 0;
		mTextList = new ArrayList<DXMediaPlayerFrame.Text>();
		// Automatic resizing on layout change is on by default.
		mOnLayoutChangedEvent = true;
		initLayout(context);
	}
	
	public DXMediaPlayerFrame(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		mConnectingIndex = 0;
		mTextList = new ArrayList<DXMediaPlayerFrame.Text>();
		mOnLayoutChangedEvent = true;
		initLayout(context);
	}
	
	public DXMediaPlayerFrame(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
		mConnectingIndex = 0;
		mTextList = new ArrayList<DXMediaPlayerFrame.Text>();
		mOnLayoutChangedEvent = true;
		
		initLayout(context);
	}
    
    /**
     * 미디어 플레이어의 콜백을 받기 위한 Listener를 등록한다.
     * @param listener Event를 받을 Listener
     */
    public void setDXEventListener(DXMediaPlayer.DXEventListener listener) {
    	mEventListener = listener;
    }
    
    /**
     * 미디어 플레이어의 API 비동기 처리에 대한 결과를 받기 위한 Listener를 등록한다.
     * @param listener 비동기 처리 결과를 처리 할 Listener
     */
    public void setAsyncResultListener(DXMediaPlayer.AsyncResultListener listener) {
    	mResultListener = listener;
    }
    
    /**
     * 미디어 플레이어의 제스처 이벤트를 받기 위한 Listener를 등록한다.
    */
    public void setGestureEventListener( DXGestureEventListener listener ) 
    { 
    	mGestureEventListener = listener; 
    }
	
	private void initLayout(Context context) {
		
		//player set
		mPlayer = new DXMediaPlayer(context);
		mPlayer.setDXEventListener(this);
		mPlayer.setAsyncResultListener(this);
		mPlayer.setGestureEventListener(this);
		
		mPlayerFrame = new FrameLayout(context);
		// The player sits in its own full-size frame. mImage is added after it and therefore draws
		// on top, and drawn text goes above both.
		mPlayerFrame.addView(mPlayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		addView(mPlayerFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		//image set
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.CENTER);
	    addView(mImage, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		
		// Field initializers run before the constructor body, so mSimpleGestureListener already
		// exists here. Its inherited mPlayer field shadows this class's player inside the
		// listener's methods, so without this assignment every gesture would report a null frame.
		mGesture = new GestureDetector(context, mSimpleGestureListener);
		mSimpleGestureListener.mPlayer = this;
		
		//set default color
		setBackgroundColor(0xFF000000);
		
		mContext = context;
	}
	
	public void setBackgroundImage(Drawable drawable) {
		
		// Applied to this frame at once. Other frames pick up the shared image on their next state
		// message.
		mBackgrndImage = drawable;
		mImage.setImageDrawable(mBackgrndImage);
	}
	
	public void setConnectingImages(Drawable[] drawables) {
		
		mConnectingImages = drawables;
	}
	
	/**
	 * SurfaceView을 지정된 비율로 Video를 출력하도록 설정한다.
	 * @param flag false 일경우 SurfaceView의 전체영역에 출력한다.(FullScreen)
	 * 				true일 경우 Resolution 비율로 출력한다.
	 */
    public void setAspectRatio(boolean flag) {
    	
        mPlayer.setAspectRatio(flag);
        
    }
    
    /**
     * FrameLayout의 layout이 변경될 경우 Video 비율을 자동 설정 여부를 설정한다.
     * true일 경우 Video 재생 중 Layout이 변경되면 Resolution 정보에 맞춰서 자동으로 비율을 조절한다.
     * @param enable true일 경우 Video 재생 중 Layout이 변경되면 Resolution 정보에 맞춰서 자동으로 비율을 조절한다.(default)
     */
    public void setOnLayoutChangedEvent(boolean enable) {
    	
    	mOnLayoutChangedEvent = enable;
    }
    
    /**
     * SurfaceView의 크기를 전체크기로 조정한다.
     */
    public void updatePlayerSize() {
    	
    	FrameLayout.LayoutParams lp_player = (FrameLayout.LayoutParams)mPlayer.getLayoutParams();
    	lp_player.width = FrameLayout.LayoutParams.MATCH_PARENT;
    	lp_player.height = FrameLayout.LayoutParams.MATCH_PARENT;
    	lp_player.gravity = Gravity.CENTER;
    	mPlayer.setLayoutParams(lp_player);
    	mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_UPDATE_SIZE));
    }
	
	private final int MESSAGE_PLAYER_STATE = 0;
	private final int MESSAGE_UPDATE_SIZE = 1;
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			switch(msg.what) {
			
				case MESSAGE_PLAYER_STATE:
					if(mPlayer.getState() == DXMediaPlayer.PLAYER_STATE.STATE_CONNECTING)
					{
						if(mConnectingImages != null)
						{
							// Cycles through the images every 600 ms while the state stays
							// CONNECTING. With 3 images the index runs 0, 1, 2, 0. The loop ends
							// on its own once the state changes, and the index is not reset, so
							// the next connection resumes where this one stopped.
							mImage.setImageDrawable(mConnectingImages[mConnectingIndex ++]);
							mConnectingIndex = mConnectingIndex % mConnectingImages.length;
							// Only one loop runs: a state message already pending is dropped.
							removeMessages(MESSAGE_PLAYER_STATE);
							sendEmptyMessageDelayed(MESSAGE_PLAYER_STATE, 600);
						}
					} else if(mPlayer.getState() == DXMediaPlayer.PLAYER_STATE.STATE_STOPPED) {
						mImage.setImageDrawable(mBackgrndImage);
						mImage.setVisibility(VISIBLE);
					} else {
						mImage.setImageDrawable(mBackgrndImage);
						mImage.setVisibility(INVISIBLE);
					}
					break;
					
				case MESSAGE_UPDATE_SIZE:
					mPlayer.updateVideoSize();
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	protected void onLayout(boolean change, int left, int top, int right, int bottom) {
		
		System.out.println("onLayout : " + change + "," + left + "," + top + "," + right + "," + bottom);
		super.onLayout(change, left, top, right, bottom);
		// Resizes the video only when the option is on and the bounds actually changed.
		if(mOnLayoutChangedEvent == true) {
			if(change == true) {
				mPlayer.updateVideoSize();
			}
		}
	}
	
	/**
	 * 화면에 지정한 위치에 문자를 출력한다.
	 * @param id 문자 id
	 * @param content 출력할 문자 내용
	 * @param x 출력할 x 위치
	 * @param y 출력할 y 위치
	 * @param fontSize 글자크기
	 * @param fontColor 글자색상
	 */
	public void drawText(int id, String content, int x, int y, float fontSize, String fontColor)
	{
		// 기존에 삭제할 TextView가 있다면 삭제한다.
		clearText(id);
		
		TextView textView = new TextView(mContext);
		textView.setText(content);
		textView.setTextSize(fontSize);
		textView.setTextColor(Color.parseColor(fontColor));
		textView.setX(x);
		textView.setY(y);
		
		addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		mTextList.add(new Text(id, textView));
	}
	
	/**
	 * 화면에서 지정한 ID를 가진 출력된 문자를 삭제한다.
	 * @param id 문자 id
	 */
	public void clearText(int id)
	{
		for(int i = 0; i < mTextList.size(); i ++)
		{
			Text text = mTextList.get(i);
			if(text.mId == id)
			{
				mTextList.remove(i);
				removeView(text.mText);
				break;
			}
		}
	}
	
	/**
	 * 화면에서 출력된 모든 문자를 삭제한다.
	 */
	public void clearTextAll()
	{
		// Walks backward so remove(i) never shifts an entry that has not been visited yet.
		for(int i = mTextList.size() -1; i >= 0; i --)
		{
			Text text = mTextList.get(i);
			mTextList.remove(i);
			removeView(text.mText);
		}
		
	}
	
	/**
	 * Host에 접속하며, 접속성공 후 처음 위치부터 재생을 시작한다.
	 * @param service_url 접속 URL
	 * @param mode 접속 mode
	 * @param connect_timeout 접속 제한시간
	 * @param buffer_timer 버퍼 설정 시간
	 * @return result code
	 */
    public int connectPlay( String service_url, int mode, int connect_timeout, int buffer_timer ) {
    	
    	int ret = mPlayer.connect( service_url, mode, connect_timeout, buffer_timer );
    	// The image is hidden only when both connect and play return 0. If play fails after a
    	// successful connect, play's code is returned and the image stays as it was.
    	if( ret == 0 ) 
    	{
    		ret = mPlayer.play(0);
			if( ret == 0 )
			{
				mImage.setVisibility(INVISIBLE);
			}
    	} 
    	
		return ret;
    }
    
    /**
     * 지정된 URL로 접속 및 재생을 비동기로 요청한다.(메인 UI Thread를 Blocking시키지 않는다.)
     * 접속 및 재생 결과는 DXMediaPlayer.AsyncResultListener을 통해 전달된다.
     * 지정된 Connecting Image가 있을 경우 접속 중 연결 Image를 표시한다.
     * onAsyncResultHandler()으로 결과가 전달된다.
     * @param service_url 접속 URL
     * @param mode 접속 mode
     * @param connect_timeout 접속 제한시간
     * @param buffer_timer 버퍼 설정 시간
     * @return 요청 성공여부
     */
    public int connectPlayAsync( String service_url, int mode, int connect_timeout, int buffer_timer ) {
    	
    	int ret = mPlayer.connectPlayAsync(service_url, mode, connect_timeout, buffer_timer);
    	
    	// The connecting animation starts only when the request was accepted and images were set.
    	// It stops by itself once the state leaves CONNECTING.
    	if(ret == 0 && mConnectingImages != null) {
    		
    		mHandler.sendEmptyMessage(MESSAGE_PLAYER_STATE); //Connecting image handler execute
    	}
    	return ret;
    }
    
    /**
     * 지정된 위치부터 재생을 시작한다.
     * @param start_time 플레이 시작 시각
     * @return result code
     */
    public int play(double start_time) {
    	
    	int ret = mPlayer.play(start_time);
    	if( ret == 0 ) 
    	{
    		mImage.setVisibility(INVISIBLE);
    	}
		return ret;
	}
    
    
    /**
     * Host와의 접속을 종료한다.
     */
    public void close() {
    	
    	mPlayer.close();
    	// Shows the current image immediately, without waiting for a state event.
    	mImage.setVisibility(VISIBLE);
    }
    
    /**
     * 지정된 파일을 연다.
     * @param filepath 파일명
     * @return result code
     */
    public int openFile(String filepath) {
    	
    	return mPlayer.openFile(filepath);
    }
    
    /**
     * 플레이어 Play를 지정된 seektime만큼 이동시킨다. 
     * @param seektime 이동 시간
     * @param direction seek flag
     * @return result code
     */
    public int seek(int seektime, int direction) {
    	
    	return mPlayer.seek(seektime, direction);
    }
    
    /**
     * 플레이어 Play를 일시정지한다. 
     */
    public void pause() {
    	
    	mPlayer.pause();
    }
 
    /**
     * 설정된 Play Speed로 재생 속도를 설정한다.
     * @param dSpeed 재생 속도
     */
    public void setPlaySpeed(float dSpeed) {
    	
    	mPlayer.setPlaySpeed(dSpeed);
    }
    
 
    /**
     * 플레이어 State 를 넘겨준다. 
     * @return player state
     */
    public DXMediaPlayer.PLAYER_STATE getState() {
    	
    	return mPlayer.getState();
    }
    
    /**
     * Play 재생 방향을 설정한다.
     * @param direction 재생 방향
     */
    public void setPlayDirection( DXMediaPlayer.PLAY_DIRECTION direction ) {
    	
    	mPlayer.setPlayDirection(direction);
    }
    
 
    /**
     * Play 재생 방향을 넘겨준다. 
     * @return 재생 방향
     */
    public DXMediaPlayer.PLAY_DIRECTION getPlayDirection() {
    	
    	return mPlayer.getPlayDirection();
    }
    
    /**
     * Play에서 한 프레임씩 움직인다. 
     * @return result code
     */
    public int playNextFrame() {
    	
    	return mPlayer.playNextFrame();
    }
    
    /**
     * 플레이어가 다시 Play 상태로 전환된다. 
     */
    public void playContinue() {
    	
    	mPlayer.playContinue();
    }
    
    
    /**
     * Media Buffering 시간을 설정한다.
     * @param milli_seconds buffering 시간
     */
    public void setTimer(int milli_seconds) {
    	
    	mPlayer.setTimer(milli_seconds);
    }
    
    /**
     * Media buffering 시간 사용 여부를 설정한다.
     * @param bEnable false 일경우 지정된 buffering 시간을 사용하지 않음
     */
    public void setTimerEnable(boolean bEnable) {
    	
    	mPlayer.setTimerEnable(bEnable);
    }
    
    /**
     * Vod Service session bit 설정한다.
     * @param bVod true 일경우 vod session 설정
     */
    public void setVodSession(boolean bVod) {
    	
    	mPlayer.setVodSession(bVod);
    }
    
    /**
     * Media information
     * 플레이어의 media info 문자열을 파싱하여 반환한다.
     * @return MediaInfo
     */
    public MediaInfo getMediaInfo() {
    	
    	// Expects "key:value" pairs separated by commas, e.g. "width:1920,height:1080" gives width
    	// 1920 and height 1080. Unknown keys are ignored and missing keys stay 0.
    	String strMediaInfo = mPlayer.getStringInfo("mediainfo");
    	System.out.println("media info : " + strMediaInfo);
    	
    	MediaInfo mediaInfo = new MediaInfo();
    	String[] strTokens = strMediaInfo.split(",");
    	
    	for(int i = 0; i < strTokens.length; i ++ ){
    		
    		// The limit of -1 keeps empty fields, so "width:" yields an empty value and parseInt
    		// throws NumberFormatException. With extra colons, only the text before the second
    		// colon is used as the value.
    		String[] key_value = strTokens[i].split(Pattern.quote(":"), -1);
    		if(key_value[0].equals("width")){
    			mediaInfo.width = Integer.parseInt(key_value[1]);
    		} else if(key_value[0].equals("height")){
    			mediaInfo.height = Integer.parseInt(key_value[1]);
    		} else if(key_value[0].equals("total_frames")){
    			mediaInfo.totalFrames = Integer.parseInt(key_value[1]);
    		} else if(key_value[0].equals("total_time")){
    			mediaInfo.totalTime = Double.parseDouble(key_value[1]);
    		} else if(key_value[0].equals("start_time")){
    			mediaInfo.startTime = Long.parseLong(key_value[1]);
    		} else if(key_value[0].equals("end_time")){
    			mediaInfo.endTime = Long.parseLong(key_value[1]);
    		}
    	}
    	
    	return mediaInfo;
    }
    
    /**
     * Non-static inner class, so code outside the frame needs an enclosing frame instance to
     * create one.
     */
    public class MediaInfo {
    	
    	public int width;
    	public int height;
    	public int totalFrames;
    	public double totalTime;
    	public long startTime;
    	public long endTime;
    	
    	public MediaInfo() {
    		
    		width = 0;
    		height = 0;
    		totalFrames = 0;
    		totalTime = 0;
    		startTime = 0;
    		endTime = 0;
    	}
    };
    
	

	@Override
	public void onDXEventHandler(int event_type, String strEvent) {
		
		// Only PLAYER_EVENT_STOPPED triggers a state update. It is posted so the image change runs
		// on the thread that constructed this view, not on the caller's thread.
		if( event_type == DXMediaPlayer.PLAYER_EVENT_STOPPED ) {
		//state Update
			mHandler.sendEmptyMessage(MESSAGE_PLAYER_STATE);
		}
		
		if( mEventListener != null ) {
			mEventListener.onDXEventHandler(event_type, strEvent);
		}
	}

	@Override
	public void onAsyncResultHandler(int cmd, int result) {
		
		if( mResultListener != null ) {
			mResultListener.onAsyncResultHandler(cmd, result);
		}
	}
	
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		mGesture.onTouchEvent( event );
		
		// Always consumes the event so this frame receives the rest of the gesture, even though
		// the listener methods return false.
		return true;
	}
	
	/**
	 * Reports the frame's own touches with the same event codes that the onMy* callbacks use for
	 * gestures detected by the player.
	 */
	MySimpleOnGestureListener mSimpleGestureListener = 
			new MySimpleOnGestureListener() {
		
		@Override
		public boolean onDoubleTap( MotionEvent e ) {
			
			if( mGestureEventListener != null )
			{
				mGestureEventListener.onGestureEventHandler(mPlayer,GESTURE_EVENT_DOUBLE_TAP,e,null);
			}
			
			return false;
		}
		
		@Override
		public boolean onDown( MotionEvent e ) {
			
			if( mGestureEventListener != null )
			{
				mGestureEventListener.onGestureEventHandler(mPlayer,GESTURE_EVENT_DOWN,e,null);
			}
			
			return false;
		}
		
		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {
			
			if( mGestureEventListener != null )
			{
				mGestureEventListener.onGestureEventHandler(mPlayer,GESTURE_EVENT_SCROLL,e1,e2);
			}
			
			return false;
		} 
	};
	
	
	public class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		public DXMediaPlayerFrame mPlayer;
	}
	
	private class Text {
		
		public int mId;
		public TextView mText;
		
		public Text(int id, TextView text){
			
			mId = id;
			mText = text;
		}
	}
	
	/**
	 * Forwards gestures detected inside the player, passing this frame as the source.
	 */
	@Override
	public boolean onMyDoubleTap(MotionEvent e) {
		if( mGestureEventListener != null )
		{
			mGestureEventListener.onGestureEventHandler(this,GESTURE_EVENT_DOUBLE_TAP,e,null);
		}
		
		return false;
	}
	
	@Override
	public boolean onMyDown(MotionEvent e) {
		if( mGestureEventListener != null )
		{
			mGestureEventListener.onGestureEventHandler(this,GESTURE_EVENT_DOWN,e,null);
		}
		
		return false;
	}
	
	@Override
	public boolean onMyScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if( mGestureEventListener != null )
		{
			mGestureEventListener.onGestureEventHandler(this,GESTURE_EVENT_SCROLL,e1,e2);
		}
		
		return false;
	}
	
    /**
     * 미디어 플레이어의 제스처 이벤트 interface
    */
	public interface DXGestureEventListener 
	{
    	public void onGestureEventHandler( DXMediaPlayerFrame player, int event_type, MotionEvent e1, MotionEvent e2 );
    }
}
