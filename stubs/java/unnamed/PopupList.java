// Stand-in for the list popup that OutsideTouchListener serves: it sets that listener as its popup's
// touch interceptor and keeps the handler and the resize task that the listener schedules.
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

public class PopupList {
    public final PopupWindow popup;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PopupResizer resizeRunnable = new PopupResizer(this);

    public PopupList(PopupWindow popup) {
        this.popup = popup;
        popup.setTouchInterceptor(new OutsideTouchListener(this));
    }
}
