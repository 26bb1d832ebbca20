/*
 * Tests DXMediaPlayerFrame under Robolectric at a fixed 400x300 size. Setup reaches into its
 * children for the player and the background image and records every DX event and async result as
 * text in events. Tests play a sample file, draw text overlays, feed touch and pinch events, and
 * connect to RTSP endpoints: a silent socket, the Camera test server and a closed port. Events
 * arrive on other threads, so the list is copy-on-write and checks wait with timeouts through
 * waitFor.
 */
package com.galmenia.dxmediaplayer;

import static com.galmenia.dxplayer.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmenia.dxplayer.Camera;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DXMediaPlayerFrameTest {
    /**
     * The path is relative to the working directory, so the tests expect to run from the directory
     * that holds src.
     */
    static final String SAMPLE = new File("src/test/resources/sample.mp4").getAbsolutePath();

    DXMediaPlayerFrame frame;
    DXMediaPlayer player;
    ImageView image;
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        frame = new DXMediaPlayerFrame(activity);
        // Exact measure and layout give the frame a fixed size for the video fitting checked
        // later.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 300);
        // These casts depend on the frame's child order: the player inside the first child, the
        // background image second.
        player = (DXMediaPlayer) ((FrameLayout) frame.getChildAt(0)).getChildAt(0);
        image = (ImageView) frame.getChildAt(1);
        // Events are stored as type:text, such as "2:1100" after a frame step; async results as
        // "async cmd:result".
        frame.setDXEventListener((type, text) -> events.add(type + ":" + text));
        frame.setAsyncResultListener((cmd, result) -> events.add("async " + cmd + ":" + result));
    }

    @After
    public void tearDown() {
        frame.close();
    }

    @Test
    public void playsAFileFitsTheVideoStepsAndStopsBackwardAtTheStart() throws Exception {
        assertEquals(0, frame.openFile(SAMPLE));
        DXMediaPlayerFrame.MediaInfo info = frame.getMediaInfo();
        assertEquals(160, info.width);
        assertEquals(90, info.height);
        assertEquals(30, info.totalFrames);
        assertEquals(3.0, info.totalTime, 0.05);

        Drawable background = new ColorDrawable(0xFF202020);
        frame.setBackgroundImage(background);
        assertEquals(0, frame.play(0));
        // Playing hides the background image; the sample's audio comes out at a rate of 8000.
        assertEquals(View.INVISIBLE, image.getVisibility());
        assertEquals(8000, player.getAudioOutSampleRate());
        // VIDEOSIZE fits 160x90 into 400x300: full width, 400 / (16/9) high
        waitFor(() -> player.getLayoutParams().height == 225, 2000);
        assertEquals(400, player.getLayoutParams().width);

        frame.pause();
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_PAUSED, frame.getState());
        assertEquals(0, frame.seek(1, 0));
        // Seeking to 5 is past the 3-second end and returns a negative result.
        assertTrue(frame.seek(5, 0) < 0);
        events.clear();
        assertEquals(0, frame.playNextFrame());
        // 30 frames over 3 seconds is 10 frames a second, so one step from 1 s lands at 1000 + 100
        // = 1100 ms, reported as event type 2.
        assertEquals("2:1100", events.get(0));

        assertEquals(0, frame.seek(1, 1));
        frame.setPlayDirection(DXMediaPlayer.PLAY_DIRECTION.PLAY_BACKWARD);
        assertEquals(DXMediaPlayer.PLAY_DIRECTION.PLAY_BACKWARD, frame.getPlayDirection());
        frame.setPlaySpeed(8.0f);
        long resumed = System.currentTimeMillis();
        // pause on a paused player resumes it, now backward at speed 8.
        frame.pause();
        // 2.1 s back to the start takes about 0.26 s at speed 8
        waitFor(() -> events.contains("1:"), 1500);
        assertTrue(System.currentTimeMillis() - resumed < 1500);

        // STOPPED closes the player and shows the background image
        waitFor(() -> frame.getState() == DXMediaPlayer.PLAYER_STATE.STATE_STOPPED, 1000);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertSame(background, image.getDrawable());
        // The closed player reports a sample rate of 0 and its direction is back to forward.
        assertEquals(0, player.getAudioOutSampleRate());
        assertEquals(DXMediaPlayer.PLAY_DIRECTION.PLAY_FORWARD, frame.getPlayDirection());
    }

    @Test
    public void drawTextReplacesByIdAndClearsOneOrAll() {
        // base counts the frame's own children, so overlays are counted on top of them.
        int base = frame.getChildCount();
        frame.drawText(1, "one", 10, 10, 12, "#FFFFFF");
        frame.drawText(2, "two", 10, 40, 12, "#FFFF00");
        frame.drawText(1, "uno", 10, 10, 12, "#FFFFFF");
        assertEquals(base + 2, frame.getChildCount());
        // Redrawing id 1 moves it to the end rather than updating it in place: "uno" sits after
        // "two".
        assertEquals("uno", ((TextView) frame.getChildAt(base + 1)).getText().toString());
        frame.clearText(1);
        assertEquals(base + 1, frame.getChildCount());
        assertEquals("two", ((TextView) frame.getChildAt(base)).getText().toString());
        frame.clearTextAll();
        assertEquals(base, frame.getChildCount());
    }

    static MotionEvent event(long down, long at, int action, float x, float y) {
        return MotionEvent.obtain(down, at, action, x, y, 0);
    }

    @Test
    public void touchesReachTheGestureListener() {
        List<Integer> gestures = new CopyOnWriteArrayList<>();
        frame.setGestureEventListener((source, type, e1, e2) -> {
            assertSame(frame, source);
            gestures.add(type);
        });
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        // A 150 px move within 50 ms counts as one scroll, and the list must hold exactly down
        // then scroll, with no tap or fling.
        frame.dispatchTouchEvent(event(t, t + 50, MotionEvent.ACTION_MOVE, 250, 100));
        frame.dispatchTouchEvent(event(t, t + 60, MotionEvent.ACTION_UP, 250, 100));
        assertEquals(List.of(DXMediaPlayerFrame.GESTURE_EVENT_DOWN, DXMediaPlayerFrame.GESTURE_EVENT_SCROLL), gestures);

        gestures.clear();
        t += 1000;
        frame.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, 200, 150));
        frame.dispatchTouchEvent(event(t, t + 30, MotionEvent.ACTION_UP, 200, 150));
        // The second down comes 100 ms after the first at the same point; the double tap is
        // reported on this down, without a second up.
        frame.dispatchTouchEvent(event(t + 100, t + 100, MotionEvent.ACTION_DOWN, 200, 150));
        assertTrue(gestures.toString(), gestures.contains(DXMediaPlayerFrame.GESTURE_EVENT_DOUBLE_TAP));
    }

    /** Fingers at 200 ± span / 2; a second finger makes it a pinch. */
    static MotionEvent pinch(long down, long at, int action, int fingers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits at 200 - span / 2 and finger 1 at 200 + span / 2, so their distance is
            // span: 250 puts them at 75 and 325.
            coords[i].x = 200 + (i == 0 ? -span : span) / 2;
            coords[i].y = 150;
        }
        return MotionEvent.obtain(down, at, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void aPinchZoomsByHowFarTheFingersSpread() {
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(pinch(t, t, MotionEvent.ACTION_DOWN, 1, 200));
        // Pointer index 1 is shifted into the action bits to mark the second finger going down.
        frame.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
        // the pinch begins at 250; spreading to 350 zooms 350 / 250
        for (int span = 250; span <= 350; span += 50) {
            // The event time reuses span as its offset, spacing the moves 50 ms apart.
            frame.dispatchTouchEvent(pinch(t, t + span, MotionEvent.ACTION_MOVE, 2, span));
        }
        assertEquals(1.4f, (float) ReflectionHelpers.getField(player, "mZoomScale"), 0.01f);
    }

    @Test
    public void connectPlayAsyncCyclesTheConnectingImagesAndReportsItsResult() throws Exception {
        Drawable first = new ColorDrawable(0xFF00FF00), second = new ColorDrawable(0xFF0000FF);
        frame.setConnectingImages(new Drawable[] { first, second });

        // a camera that doesn't answer keeps the player connecting
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals(0, frame.connectPlayAsync("rtsp://127.0.0.1:" + silent.getLocalPort() + "/stream", 1, 4, 1));
            // accept returns once the player has opened its connection, so the state check after
            // it sees CONNECTING.
            Socket accepted = silent.accept();
            assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_CONNECTING, frame.getState());
            // Running pending main-thread work shows the first image; advancing the clock 600 ms
            // shows the next.
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(first, image.getDrawable());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertSame(second, image.getDrawable());
            // Closing the accepted socket ends the attempt with result -1 and state STOPPED.
            accepted.close();
            waitFor(() -> events.contains("async 0:-1"), 3000);
            assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_STOPPED, frame.getState());
        }

        try (Camera camera = new Camera()) {
            assertEquals(0, frame.connectPlayAsync(camera.url, 1, 4, 1));
            waitFor(() -> events.contains("async 0:0"), 3000);
            assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_PLAYING, frame.getState());
            // The Camera server's stream is 640x480, seen in both mediainfo and the type 0 event.
            assertEquals("width:640,height:480", player.getStringInfo("mediainfo"));
            waitFor(() -> events.contains("0:640,480"), 2000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.INVISIBLE, image.getVisibility());
            // Closing inside the try stops the player before the camera closes; tearDown then
            // closes the frame a second time.
            frame.close();
        }
    }

    @Test
    public void aRefusedConnectPlayAsyncAlwaysEndsStopped() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // A hundred rounds check that every refusal, not just one, ends in STOPPED; clearing
        // events first makes each wait see only its own round.
        for (int i = 0; i < 100; i++) {
            events.clear();
            assertEquals(0, frame.connectPlayAsync("rtsp://127.0.0.1:" + port + "/stream", 1, 4, 1));
            waitFor(() -> events.contains("async 0:-1"), 3000);
            assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_STOPPED, frame.getState());
        }
    }
}
