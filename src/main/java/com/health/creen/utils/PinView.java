/*
 * Provides a one-digit numeric entry box, made to fill an equal share of a horizontal LinearLayout
 * row. A length filter limits it to one character. Whenever it gains focus or gets a confirmed
 * single tap while holding a digit, the cursor moves to after that digit.
 */
package com.health.creen.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.GestureDetectorCompat;

import com.health.creen.R;

public class PinView extends AppCompatEditText {
    private final GestureDetectorCompat gestureDetector;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PinView(Context context) {
        super(context);
        // With MATCH_PARENT and weight 1 on each box, several boxes in one row split its width
        // equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        setBackgroundTintList(context.getResources().getColorStateList(R.color.gray_btn_bg_pressed_color));
        setLayoutParams(params);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        // With at most one character allowed, setSelection(1) below is always in range once the
        // text is not empty.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        setGravity(Gravity.CENTER_HORIZONTAL);
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(final MotionEvent event) {
                if (!TextUtils.isEmpty(getText())) {
                    setSelection(1);
                    return true;
                }

                // An empty box leaves the tap unconsumed, so normal cursor placement applies.
                return false;
            }
        };
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event only to catch confirmed taps. Its return value is ignored
        // and super still handles the event, so ordinary editing keeps working.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && !TextUtils.isEmpty(getText())) {
            setSelection(1);
        }
    }

}
