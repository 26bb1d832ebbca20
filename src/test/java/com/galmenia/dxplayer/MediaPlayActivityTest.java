/*
 * Robolectric tests of the media-file list and the player activity. MediaStoreStub rows feed the
 * list, and a tap on a row starts MediaPlayActivity with file extras. fileIntent builds those same
 * extras to open the player straight on the sample file. Playback runs on native threads that post
 * to the main looper in real time, so timing checks go through waitFor, while timed UI steps use
 * the looper's fake clock.
 */
package com.galmenia.dxplayer;

import static com.galmenia.dxplayer.MainActivityTest.clickRow;
import static com.galmenia.dxplayer.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caltalin.vurexlib.CheckableImageButton;
import com.galmenia.dxmediaplayer.DXMediaPlayer;
import com.galmenia.dxmediaplayer.DXMediaPlayerFrame;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayActivityTest {
    /**
     * The path resolves against the working directory, so the tests run from the project root;
     * later checks expect the file to last about 3 s.
     */
    static final String SAMPLE = new File("src/test/resources/sample.mp4").getAbsolutePath();

    /**
     * The same three extras the list puts in its intent, as the first test asserts, so the player
     * opens exactly as it would from a tap.
     */
    static Intent fileIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName("com.galmenia.dxplayer", MediaPlayActivity.class.getName());
        intent.putExtra("mediaType", "file");
        intent.putExtra("displayName", "sample.mp4");
        intent.putExtra("filepath", path);
        return intent;
    }

    /**
     * Down and up at the view's centre 10 ms apart, dispatched straight to the view, so the player
     * sees a short tap rather than a long press.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    @Test
    public void mediaListSkipsABadRowAndATapOpensThePlayer() {
        // Rows follow MediaStoreStub's column order. The middle row has a null duration, and the
        // assertions below expect it dropped: two rows, with other.mp4 at position 1.
        MediaStoreStub.register(Arrays.asList(
                new Object[] { "sample", "sample.mp4", 160, 90, SAMPLE, "160x90", "3000" },
                new Object[] { "broken", "broken.mp4", 160, 90, "/none/broken.mp4", "160x90", null },
                new Object[] { "other", "other.mp4", 160, 90, "/none/other.mp4", "160x90", "1000" }));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview_mediafile);
        assertEquals(2, list.getCount());
        assertEquals("other.mp4", ((MediaFileInfo) list.getItemAtPosition(1)).getDisplayName());
        // The list must close the cursor it read.
        assertTrue(MediaStoreStub.lastCursor.isClosed());

        clickRow(list, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("file", started.getStringExtra("mediaType"));
        assertEquals("sample.mp4", started.getStringExtra("displayName"));
        assertEquals(SAMPLE, started.getStringExtra("filepath"));
    }

    @Test
    public void playsTheFilePausesSeeksAndReturnsToTheListAtTheEnd() throws Exception {
        // setup() runs the activity to resume, where the file is opened and playback starts.
        ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, fileIntent(SAMPLE)).setup();
        MediaPlayActivity activity = controller.get();
        DXMediaPlayerFrame player = (DXMediaPlayerFrame) activity.findViewById(R.id.dxPlayer);
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seek_timeline);
        TextView playTime = (TextView) activity.findViewById(R.id.text_playtime);
        CheckableImageButton button = (CheckableImageButton) activity.findViewById(R.id.button_playpause);
        View controls = activity.findViewById(R.id.layout_ctrl);

        // Total time is shown as HH:MM:SS and the bar's max counts whole seconds: a 3 s file gives
        // "00:00:03" and max 3.
        assertEquals("00:00:03", ((TextView) activity.findViewById(R.id.text_totaltime)).getText().toString());
        assertTrue(seek.isEnabled());
        assertEquals(3, seek.getMax());
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_PLAYING, player.getState());
        assertTrue(button.isChecked());

        // PLAYTIME events move the bar and the play time
        waitFor(() -> seek.getProgress() >= 1, 2000);
        // Progress is in whole seconds and at most 3 here, so one digit suffices: progress 1 gives
        // "00:00:01".
        assertEquals("00:00:0" + seek.getProgress(), playTime.getText().toString());

        // the button pauses and resumes and swaps its icon
        button.performClick();
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_PAUSED, player.getState());
        assertFalse(button.isChecked());
        // getCreatedFromResId names the drawable resource the background was built from, which is
        // how the icon swap is seen.
        assertEquals(R.drawable.checkable_image_selector_play_forward, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_PLAYING, player.getState());
        assertEquals(R.drawable.checkable_image_selector_pause, shadowOf(button.getBackground()).getCreatedFromResId());

        // the controls hide after 4 s, and a tap toggles them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, controls.getVisibility());
        tap(player);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // In portrait the controls show without the full-screen flag.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // landscape is full screen, whether the controls show or not
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange hands the activity the landscape configuration.
        controller.configurationChange(landscape);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The controls were visible, so this tap hides them.
        tap(player);
        assertEquals(View.INVISIBLE, controls.getVisibility());

        // dragging the bar back to 0 seeks: only then does the play time fall below a second again
        activity.onStartTrackingTouch(seek);
        seek.setProgress(0);
        activity.onStopTrackingTouch(seek);
        waitFor(() -> playTime.getText().toString().equals("00:00:00"), 1000);

        // the end of the file brings the list back
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_STOPPED, player.getState());
        // destroy runs the teardown that releases the player.
        controller.destroy();
    }

    @Test
    public void aFileThatCantBeOpenedIsNotPlayed() {
        // A missing path: setup still completes, but the player stays stopped and total time stays
        // zero.
        ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, fileIntent("/none/missing.mp4")).setup();
        MediaPlayActivity activity = controller.get();
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_STOPPED, ((DXMediaPlayerFrame) activity.findViewById(R.id.dxPlayer)).getState());
        assertEquals("00:00:00", ((TextView) activity.findViewById(R.id.text_totaltime)).getText().toString());
        controller.destroy();
    }
}
