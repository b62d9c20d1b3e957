/*
 * The constructor builds PIN_LENGTH PinView boxes in a horizontal row and watches each box's text.
 * After any edit, a box that now holds exactly one character passes focus to the next box. The
 * listener, if set, then learns whether every box is non-empty. Only the two-argument constructor
 * exists, so the group is made through layout inflation or with explicit attrs.
 */
package com.health.creen.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of PinView boxes, one digit each. A typed digit moves the focus to the next box, and the
 * listener hears of every change with whether all boxes now hold a digit.
 */
public class PinGroup extends LinearLayout {
    /**
     * The number of boxes, which fixes the size of pinViews and the focus chain.
     */
    private static final int PIN_LENGTH = 4;

    private final PinView[] pinViews = new PinView[PIN_LENGTH];
    private OnStateChangedListener onStateChangedListener;

    public interface OnStateChangedListener {
        void onStateChanged(PinGroup pinGroup, boolean isFull);
    }

    public PinGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < PIN_LENGTH; i++) {
            // Copied into a final local so each watcher keeps its own box's position.
            final int index = i;
            pinViews[i] = new PinView(context);
            pinViews[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a box left holding one character moves the focus on. Deleting keeps the
                    // focus in place, and the last box (index 3) has no next box.
                    if (s.length() == 1 && index < PIN_LENGTH - 1)
                        pinViews[index + 1].requestFocus();
                    // The listener is told on every change, deletions included, so it also hears
                    // when the group stops being full. It may be null until it is set.
                    if (onStateChangedListener != null)
                        onStateChangedListener.onStateChanged(PinGroup.this, isFull());
                }
            });
            addView(pinViews[i]);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }

    /**
     * The digits of all boxes in order.
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        // Empty boxes add nothing, so a half-filled group yields a shorter string: boxes "1", "",
        // "3", "" give "13".
        for (PinView pinView : pinViews)
            text.append(pinView.getText());
        return text.toString();
    }

    public boolean isFull() {
        for (PinView pinView : pinViews) {
            // A single empty box is enough to make the group not full.
            if (pinView.length() == 0)
                return false;
        }
        return true;
    }
}
