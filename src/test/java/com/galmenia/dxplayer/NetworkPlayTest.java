/*
 * Robolectric tests of network playback against one camera process shared by the whole class. The
 * camera demands admin:1234 and ends each stream after 2 s, so opening its URL brings up the
 * credentials dialog, and a connected stream ends soon enough for a test to wait for it. open
 * builds the "network" intent, sets the activity up and idles. The tests cover supplying
 * credentials, cancelling, an unreachable port and a URL that is not rtsp.
 */
package com.galmenia.dxplayer;

import static com.galmenia.dxplayer.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.galmenia.dxmediaplayer.DXMediaPlayer;
import com.galmenia.dxmediaplayer.DXMediaPlayerFrame;

import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkPlayTest {
    static Camera camera;

    /**
     * Started once before all tests and destroyed after them, so the tests share one process and
     * its URL.
     */
    @BeforeClass
    public static void startCamera() throws Exception {
        // "2" makes the camera close each stream after 2 s; "admin:1234" is what it requires in
        // Authorization.
        camera = new Camera("2", "admin:1234");
    }

    @AfterClass
    public static void stopCamera() {
        camera.close();
    }

    static ActivityController<MediaPlayActivity> open(String url) {
        Intent intent = new Intent();
        intent.setClassName("com.galmenia.dxplayer", MediaPlayActivity.class.getName());
        intent.putExtra("mediaType", "network");
        intent.putExtra("displayName", "camera");
        intent.putExtra("url", url);
        ActivityController<MediaPlayActivity> controller = Robolectric.buildActivity(MediaPlayActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static DXMediaPlayer.PLAYER_STATE state(MediaPlayActivity activity) {
        return ((DXMediaPlayerFrame) activity.findViewById(R.id.dxPlayer)).getState();
    }

    @Test
    public void credentialsFromTheDialogConnectAndTheStreamsEndBringsTheListBack() throws Exception {
        ActivityController<MediaPlayActivity> controller = open(camera.url);
        MediaPlayActivity activity = controller.get();
        // Without credentials the camera answers 401, and the credentials dialog is expected as
        // the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText username = (EditText) dialog.findViewById(R.id.edit_username);
        EditText password = (EditText) dialog.findViewById(R.id.edit_password);
        Button ok = (Button) dialog.findViewById(R.id.button_auth_ok);
        // OK is enabled only once both the user name and the password hold text.
        assertFalse(ok.isEnabled());
        username.setText("admin");
        assertFalse(ok.isEnabled());
        password.setText("1234");
        assertTrue(ok.isEnabled());

        ok.performClick();
        // The state is checked right after the click, without idling the looper.
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_PLAYING, state(activity));
        assertFalse(activity.isFinishing());

        // The camera closes the stream after 2 s, and its end must bring MainActivity back within
        // 5 s.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.destroy();
    }

    @Test
    public void cancellingTheCredentialsClosesThePlayer() {
        ActivityController<MediaPlayActivity> controller = open(camera.url);
        // Cancelling the credentials finishes the player activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_auth_cancel).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void aFailedConnectionShowsTheToastAndCloses() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port on which nothing listens, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String url = "rtsp://127.0.0.1:" + port + "/stream";
        ActivityController<MediaPlayActivity> controller = open(url);
        // The toast is the URL followed by a fixed suffix.
        assertEquals(url + " 을(를) 열지 못했습니다", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void aUrlThatIsNotRtspConnectsNothing() {
        // Only the scheme changes, so the host and port still point at the camera; the player
        // neither connects, asks for credentials nor finishes.
        ActivityController<MediaPlayActivity> controller = open(camera.url.replace("rtsp://", "http://"));
        assertEquals(DXMediaPlayer.PLAYER_STATE.STATE_STOPPED, state(controller.get()));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(controller.get().isFinishing());
        controller.destroy();
    }
}
