/*
 * Delays a popup resize until a press has been held. A press inside the showing popup posts the
 * owner's resizeRunnable on the owner's handler to run after 250 ms, and a release removes it, so
 * the resize runs only when the press lasts past 250 ms. Every path returns false, so the event is
 * never consumed.
 */
package unnamed;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class OutsideTouchListener implements View.OnTouchListener {
    public final PopupList owner;

    public OutsideTouchListener(PopupList owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        PopupResizer resizeRunnable = owner.resizeRunnable;
        Handler handler = owner.handler;
        PopupWindow popupWindow = owner.popup;
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        // A touch down inside the shown popup schedules the resize; a touch up cancels it.
        if (action == MotionEvent.ACTION_DOWN && popupWindow != null && popupWindow.isShowing()
                && x >= 0 && x < popupWindow.getWidth() && y >= 0 && y < popupWindow.getHeight()) {
            handler.postDelayed(resizeRunnable, 250L);
            return false;
        } else if (action != MotionEvent.ACTION_UP) {
            return false;
        } else {
            handler.removeCallbacks(resizeRunnable);
            return false;
        }
    }
}
