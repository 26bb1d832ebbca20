/*
 * Robolectric tests of MainActivity: the drawer switching the main fragment between media files
 * and streams, recreation with the add dialog open, and the setup screen. The static helpers
 * clickRow, waitFor and addItem are shared with the other test classes. Robolectric holds posted
 * work on the main looper until it is idled, so each helper idles it after acting.
 */
package com.galmenia.dxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void clickRow(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter rather than taken
        // from the laid-out list; the idle then runs work the click posted, such as the fragment
        // swap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: native threads post to it in real time. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Each round idles, checks, fails once the deadline has passed and sleeps 20 ms, so the
        // condition is checked at least once even with timeoutMs 0; with 2000 it gets about 100
        // rounds.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not reached in " + timeoutMs + " ms", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** MainActivity's own options menu: it does not call super, so the shadow doesn't keep it. */
    static MenuItem addItem(MainActivity activity) {
        return ((Menu) ReflectionHelpers.getField(activity, "mMenu")).findItem(R.id.item_add);
    }

    @Test
    public void startsWithMediaFilesAndDrawerSwitchesToStreams() {
        // setup() drives create, start, resume and makes the activity visible, so the first
        // fragment and the action bar title are already set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] menu = activity.getResources().getStringArray(R.array.menu_array);
        assertEquals(menu[0], activity.getActionBar().getTitle());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof MediaFileFragment);
        ListView drawer = (ListView) activity.findViewById(R.id.list_menu);
        // Two drawer entries: position 0 is the media-file list, position 1 the stream list.
        assertEquals(2, drawer.getCount());

        clickRow(drawer, 1);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof NetStreamFragment);
        assertEquals(menu[1], activity.getActionBar().getTitle());
        // The add item is shown on the stream list and hidden again on the media-file list, read
        // through addItem since the shadow keeps no menu.
        assertTrue(addItem(activity).isVisible());

        clickRow(drawer, 0);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_main) instanceof MediaFileFragment);
        assertFalse(addItem(activity).isVisible());
    }

    @Test
    public void aRecreatedScreenShowsOneListAndNoDialogLeftWithoutItsListener() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The add dialog is left open so recreation happens while it shows.
        NetStreamFragmentTest.openStreams(controller.get());
        shadowOf(controller.get()).clickMenuItem(R.id.item_add);
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // One child in the container: a second list view added over the restored one would make it
        // two.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fragment_main)).getChildCount());
        // The fragment list equals a one-element list, so no other fragment, such as a dialog
        // fragment or a second list, survives recreation.
        assertEquals(List.of(activity.getFragmentManager().findFragmentById(R.id.fragment_main)),
                activity.getFragmentManager().getFragments());
    }

    @Test
    public void setupShowsTheVersionName() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.item_setup);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        PreferenceActivity setup = Robolectric.buildActivity(SetupActivity.class, started).setup().get();
        // Expects the summary of the preference keyed "version" to read "1.0".
        assertEquals("1.0", setup.findPreference("version").getSummary());
    }
}
