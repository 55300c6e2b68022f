// Stand-in for the Flutter embedding's fragment; its delegate tells whether the host injected the engine.
package unnamed;

import android.app.Fragment;

public class EngineFragment extends Fragment {
    public final Delegate delegate = new Delegate();

    public static final class Delegate {
        public boolean engineFromHost;
    }
}
