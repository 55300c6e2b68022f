// Stand-in for the Flutter embedding's host activity (not served by Maven Central): onCreate creates
// the engine and hands it to configureFlutterEngine. Nothing is drawn.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class FlutterHostActivity extends Activity {
    public EngineFragment engineFragment;
    public FragmentController fragmentController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentController = new FragmentController(new ActivityHost(getFragmentManager()));
        engineFragment = new EngineFragment();
        configureFlutterEngine(new Engine());
    }

    public void configureFlutterEngine(Engine flutterEngine) {
    }

    public static final class FragmentController {
        public final ActivityHost host;

        public FragmentController(ActivityHost host) {
            this.host = host;
        }
    }
}
