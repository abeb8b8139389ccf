/*
 * Lets a row be moved by pressing it and lifting the finger over another row, while the static
 * FLAG is on. The press is intercepted so the list neither scrolls nor clicks. Its position is
 * kept until the finger lifts or the gesture is cancelled. A drop calls move on the adapter, which
 * must be a DragListAdapter. Since FLAG is static, every DragListView shares the same mode.
 */
package com.bratator.airConditioner.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * While FLAG is set, a row pressed and released over another row moves to that row's position.
 */
public class DragListView extends ListView {

    // drag mode, switched by MainActivity's drag text
    public static boolean FLAG = false;

    private int dragPosition = INVALID_POSITION;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (FLAG && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A press outside every row gives INVALID_POSITION and falls through to normal
            // handling.
            dragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (dragPosition != INVALID_POSITION) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!FLAG || dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            int dropPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            // A drop on the same row or outside every row changes nothing.
            if (dropPosition != INVALID_POSITION && dropPosition != dragPosition) {
                ((DragListAdapter) getAdapter()).move(dragPosition, dropPosition);
            }
        }
        // The position is cleared on both up and cancel, so the next gesture starts fresh.
        // Returning true keeps all of this drag's events here.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragPosition = INVALID_POSITION;
        }
        return true;
    }
}
