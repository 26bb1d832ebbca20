/*
 * Checks CheckableImageButton under Robolectric from both ways of building it, an inflated app
 * layout and a hand-built attribute set, comparing isChecked with the drawable state each time.
 */
package com.caltalin.vurexlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;

import com.galmenia.dxplayer.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckableImageButtonTest {

    static boolean checkedState(CheckableImageButton button) {
        // getDrawableState holds the last state built by onCreateDrawableState, which setChecked
        // refreshes only when the value changes.
        return Arrays.stream(button.getDrawableState()).anyMatch(state -> state == R.attr.is_checked);
    }

    @Test
    public void fromXmlCheckedAndTriggeringOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The test relies on button_playpause in that layout being declared checked without
        // personality, which the next asserts confirm.
        CheckableImageButton button = (CheckableImageButton) LayoutInflater.from(activity)
                .inflate(R.layout.activity_media_play, null).findViewById(R.id.button_playpause);
        assertTrue(button.isChecked());
        assertTrue(checkedState(button));
        // Without personality a click leaves the state as it was.
        button.performClick();
        assertTrue(button.isChecked());
        button.setChecked(false);
        assertFalse(checkedState(button));
    }

    @Test
    public void personalityTogglesOnClick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckableImageButton button = new CheckableImageButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.personality, "true").build());
        assertFalse(button.isChecked());
        button.performClick();
        assertTrue(button.isChecked());
        assertTrue(checkedState(button));
        button.performClick();
        assertFalse(button.isChecked());
    }
}
