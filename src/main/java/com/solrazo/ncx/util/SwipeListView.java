/*
 * Turns a sideways drag over a list row into a callback. exec asks the callback for its ListView
 * and installs a touch listener. The listener remembers where each press starts and, on release,
 * reports a swipe when the move is long and mostly horizontal. The constructor fixes the minimum
 * distance from the device's touch slop.
 */
package com.solrazo.ncx.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Reports horizontal swipes over the rows of a list. Taps and vertical scrolls are left to the
 * list itself.
 */
public class SwipeListView {

    public interface SwipeListViewCallback {
        ListView getListView();

        void onItemClickListener(ListAdapter adapter, int position);

        void onSwipeItem(boolean isRight, int position);
    }

    private final SwipeListViewCallback callback;
    private final int minSwipeDistance;

    public SwipeListView(Activity activity, SwipeListViewCallback callback) {
        this.callback = callback;
        // Four times the scaled touch slop: a slop of 8 px needs more than 32 px of horizontal
        // travel.
        this.minSwipeDistance = ViewConfiguration.get(activity).getScaledTouchSlop() * 4;
    }

    public void exec() {
        final ListView listView = callback.getListView();
        listView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // Returning false lets the list still handle the press for taps and
                        // scrolling.
                        return false;
                    case MotionEvent.ACTION_UP:
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        // Horizontal travel must beat both the threshold and the vertical travel,
                        // so diagonal scrolls stay scrolls.
                        if (Math.abs(dx) > minSwipeDistance && Math.abs(dx) > Math.abs(dy)) {
                            // The row is taken from where the press began, not from where it
                            // ended.
                            int position = listView.pointToPosition((int) downX, (int) downY);
                            if (position != ListView.INVALID_POSITION) {
                                // The list saw the down event: cancel it so the swipe is not taken as a tap.
                                MotionEvent cancel = MotionEvent.obtain(event);
                                cancel.setAction(MotionEvent.ACTION_CANCEL);
                                listView.onTouchEvent(cancel);
                                cancel.recycle();
                                // isRight is true when the finger moved toward larger x.
                                callback.onSwipeItem(dx > 0, position);
                                return true;
                            }
                        }
                        return false;
                    default:
                        return false;
                }
            }
        });
    }
}
