// Stand-in for the list popup's resize task: it lets the popup cover the input method and updates it.
package unnamed;

import android.widget.PopupWindow;

public final class PopupResizer implements Runnable {
    private final PopupList owner;

    public PopupResizer(PopupList owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        owner.popup.update();
    }
}
