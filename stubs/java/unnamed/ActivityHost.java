// Stand-in for the fragment host of the Flutter embedding's activity: it holds the activity's fragment manager.
package unnamed;

import android.app.FragmentManager;

public final class ActivityHost {
    public final FragmentManager fragmentManager;

    public ActivityHost(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
