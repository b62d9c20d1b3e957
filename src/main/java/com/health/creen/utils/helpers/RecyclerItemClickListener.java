/*
 * Every touch the RecyclerView sees is fed to a GestureDetector from onInterceptTouchEvent. A
 * single tap over a row reports onItemClick. For a long press, the row under the touch point is
 * looked up again when it fires, then onLongClick is reported. Because onInterceptTouchEvent
 * returns false every time, the RecyclerView never claims the gesture, and onTouchEvent stays
 * empty.
 */
package com.health.creen.utils.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the rows of a RecyclerView with the row's view and adapter
 * position. Touches still reach the rows themselves.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView,
                                     final OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector's onTouchEvent return true for the
                // finishing up event, which onInterceptTouchEvent reads as a tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press over empty space, between or below rows, reports nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector returns true only for the event that ends a single tap, so a down or a
        // scroll is not a click. The position can be RecyclerView.NO_POSITION for a row that is
        // not yet or no longer bound.
        if (child != null && gestureDetector.onTouchEvent(e))
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        // Returning false leaves every event to the rows and to the list's own scrolling.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
