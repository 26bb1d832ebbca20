/*
 * Robolectric tests of the stream list: adding through the add dialog, refusing duplicate names,
 * the long-press menu that opens, edits and deletes, and saving and loading across activities.
 * openStreams switches the drawer to row 1; add presses the add item and then submit fills the
 * dialog and presses OK; menu long-presses a row and picks an entry. Each idles the main looper so
 * dialogs and list updates land before the asserts.
 */
package com.galmenia.dxplayer;

import static com.galmenia.dxplayer.MainActivityTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetStreamFragmentTest {

    static ListView openStreams(MainActivity activity) {
        clickRow((ListView) activity.findViewById(R.id.list_menu), 1);
        // listview_netstream exists only once the stream fragment is in place, so it is looked up
        // after the click.
        return (ListView) activity.findViewById(R.id.listview_netstream);
    }

    static void submit(Dialog dialog, String name, String url) {
        ((EditText) dialog.findViewById(R.id.edit_netstream_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edit_netstream_url)).setText(url);
        // The idle lets the list update before callers count its rows.
        dialog.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void add(MainActivity activity, String name, String url) {
        shadowOf(activity).clickMenuItem(R.id.item_add);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog is the most recently shown dialog, which is the add dialog just opened.
        submit(ShadowDialog.getLatestDialog(), name, url);
    }

    static String name(ListView list, int position) {
        return ((NetStreamInfo) list.getItemAtPosition(position)).getNetStreamName();
    }

    /** Long-presses a row and picks an entry of the stream menu. */
    static void menu(ListView list, int position, int entry) {
        // The listener is called directly with a null view and id equal to position, so the
        // handler must work from the position alone.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_netstream_menu);
        // The third entry's text is checked because the delete steps below pick entry 2; entries 0
        // and 1 open and edit.
        assertEquals("삭제", menu.getItemAtPosition(2));
        clickRow(menu, entry);
    }

    @Test
    public void addingRequiresANameTrimsAndRefusesADuplicate() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openStreams(activity);
        shadowOf(activity).clickMenuItem(R.id.item_add);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK stays disabled until the name field holds text.
        assertFalse(dialog.findViewById(R.id.button_ok).isEnabled());
        ((EditText) dialog.findViewById(R.id.edit_netstream_name)).setText("x");
        assertTrue(dialog.findViewById(R.id.button_ok).isEnabled());
        // Both fields are trimmed before saving: "  camera 1 " is stored as "camera 1".
        submit(dialog, "  camera 1 ", " rtsp://127.0.0.1:8554/one ");
        assertEquals(1, list.getCount());
        assertEquals("camera 1", name(list, 0));
        assertEquals("rtsp://127.0.0.1:8554/one", ((NetStreamInfo) list.getItemAtPosition(0)).getNetStreamURL());

        // The same name again is refused with a toast and the list keeps one row.
        add(activity, "camera 1", "rtsp://127.0.0.1:8554/other");
        assertEquals("같은 이름이 존재합니다", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }

    @Test
    public void theStreamMenuOpensEditsAndDeletes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openStreams(activity);
        add(activity, "one", "rtsp://127.0.0.1:8554/one");
        add(activity, "two", "rtsp://127.0.0.1:8554/two");

        // Entry 0 starts the player with the "network" extras and the stream's URL.
        menu(list, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("network", started.getStringExtra("mediaType"));
        assertEquals("one", started.getStringExtra("displayName"));
        assertEquals("rtsp://127.0.0.1:8554/one", started.getStringExtra("url"));

        // Renaming row 1 to row 0's name is refused with the same toast and the row keeps its old
        // name.
        menu(list, 1, 1);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("two", ((EditText) edit.findViewById(R.id.edit_netstream_name)).getText().toString());
        submit(edit, "one", "rtsp://127.0.0.1:8554/two");
        assertEquals("같은 이름이 존재합니다", ShadowToast.getTextOfLatestToast());
        assertEquals("two", name(list, 1));
        menu(list, 1, 1);
        // A name not yet used is accepted, and the row keeps its position.
        submit(ShadowDialog.getLatestDialog(), "three", "rtsp://127.0.0.1:8554/three");
        assertEquals("three", name(list, 1));

        // Delete asks first; the negative button leaves both rows.
        menu(list, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        menu(list, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals("three", name(list, 0));
    }

    @Test
    public void streamsAreSavedWhenStoppedAndLoadedOnStart() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        openStreams(controller.get());
        // The name and URL hold commas and an encoded comma, and the reload must give them back
        // exactly.
        add(controller.get(), "lobby, door 50%2C", "rtsp://127.0.0.1:8554/one?a=1,2");
        add(controller.get(), "two", "rtsp://127.0.0.1:8554/two");
        // a process killed in the background is stopped but never destroyed
        controller.pause().stop();

        // A fresh activity in the same test reads what the stopped one saved.
        ListView list = openStreams(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(2, list.getCount());
        assertEquals("lobby, door 50%2C", name(list, 0));
        assertEquals("rtsp://127.0.0.1:8554/one?a=1,2", ((NetStreamInfo) list.getItemAtPosition(0)).getNetStreamURL());
        assertEquals("two", name(list, 1));
    }
}
