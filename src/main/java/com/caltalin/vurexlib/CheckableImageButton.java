package com.caltalin.vurexlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageButton;

/**
 * ImageButton with a checked state. While checked, R.attr.is_checked is in its drawable state, so
 * a selector can show it. With personality true a click toggles the state; with false a click
 * only triggers, and the code sets the state.
 */
public class CheckableImageButton extends ImageButton implements Checkable {

    private static final int[] CHECKED_STATE_SET = { R.attr.is_checked };

    private boolean mChecked = false;
    private boolean mPersonality = false;

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super( context, attrs );

        TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.CheckableImageButton );
        mPersonality = a.getBoolean( R.styleable.CheckableImageButton_personality, false );
        setChecked( a.getBoolean( R.styleable.CheckableImageButton_is_checked, false ) );
        a.recycle();
    }

    @Override
    public boolean performClick() {
        if( mPersonality ) {
            toggle();
        }

        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        if( mChecked != checked ) {
            mChecked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked( !mChecked );
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState( extraSpace + 1 );
        if( mChecked ) {
            mergeDrawableStates( drawableState, CHECKED_STATE_SET );
        }

        return drawableState;
    }
}
