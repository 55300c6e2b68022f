/*
 * Shows a 100x100 popup wrapped in PopupList and sends touches to the popup's root view. A
 * touch-down inside the popup must post resizeRunnable on list.handler, a touch-up must remove it,
 * and a touch-down outside the popup's bounds must post nothing.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutsideTouchListenerTest {
    @Test
    public void touchDownInsideTheShowingPopupSchedulesTheResizeAndTouchUpCancelsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopupWindow popup = new PopupWindow(new View(activity), 100, 100);
        PopupList list = new PopupList(popup);
        // The popup is shown before any touch, so the listener sees a showing popup.
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
        View popupRoot = popup.getContentView().getRootView();

        popupRoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(list.handler.hasCallbacks(list.resizeRunnable));
        popupRoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(list.handler.hasCallbacks(list.resizeRunnable));
        // x = 150 lies beyond the popup's 100-pixel width, so this touch counts as outside.
        popupRoot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0));
        assertFalse(list.handler.hasCallbacks(list.resizeRunnable));
    }
}
