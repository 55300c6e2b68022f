/*
 * Hosts the Flutter UI and bridges it to the DNS blocker. configureFlutterEngine registers plugins
 * and opens the nobet/launch and nobet/blocker method channels, each served by a
 * BlockerMethodHandler with a different mode number. An ATAK launch from the widget or a block
 * notification is stored in launchedFromAtak when it opens the activity, or sent to Dart through
 * the launch channel when the activity already exists. onActivityResult receives the VPN
 * permission result, starts the service and answers the waiting Dart call.
 */
package com.quatarex.nobet;

import android.app.Activity;
import android.content.Intent;

import unnamed.BlockerMethodHandler;
import unnamed.Channel;
import unnamed.Engine;
import unnamed.EngineFragment;
import unnamed.FlutterHostActivity;
import unnamed.Messenger;
import unnamed.MethodResult;
import unnamed.Plugins;

public final class MainActivity extends FlutterHostActivity {
    public static final int DEFAULT_VALUE = 0;
    public static final int VPN_PERMISSION_REQUEST = 4301;

    public Channel launchChannel;
    public boolean launchedFromAtak;
    public MethodResult pendingResult;

    @Override
    public void configureFlutterEngine(Engine flutterEngine) {
        // Falls back to the fragment tagged flutter_fragment when engineFragment is not set.
        EngineFragment fragment = engineFragment;
        if (fragment == null) {
            fragment = (EngineFragment) fragmentController.host
                    .fragmentManager.findFragmentByTag("flutter_fragment");
        }
        // Motor dışarıdan verilmediyse üretilmiş eklentiler kaydedilir.
        if (fragment == null || !fragment.delegate.engineFromHost) {
            Plugins.registerGenerated(flutterEngine);
        }

        // The OR keeps a flag set by onNewIntent before the engine was configured.
        launchedFromAtak = launchedFromAtak
                || (getIntent() != null && "com.quatarex.nobet.ATAK".equals(getIntent().getAction()));

        Messenger messenger = flutterEngine.executor.messenger;
        launchChannel = new Channel(messenger, "nobet/launch");
        launchChannel.setMethodCallHandler(new BlockerMethodHandler(this, 0));

        Channel blockerChannel = new Channel(messenger, "nobet/blocker");
        blockerChannel.setMethodCallHandler(new BlockerMethodHandler(this, 1));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VPN_PERMISSION_REQUEST) {
            boolean allowed = resultCode == Activity.RESULT_OK;
            if (allowed) {
                // BlockerVpnService treats any action other than BLOCKER_STOP as a start, so this
                // brings the tunnel up.
                startService(new Intent(this, BlockerVpnService.class)
                        .setAction("com.quatarex.nobet.BLOCKER_START"));
            }
            // The waiting Dart call is answered once with true or false and then cleared.
            if (pendingResult != null) {
                pendingResult.success(allowed);
            }
            pendingResult = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("com.quatarex.nobet.ATAK".equals(intent.getAction())) {
            // Before configureFlutterEngine has run there is no channel, so the flag is stored for
            // it to pick up.
            if (launchChannel != null) {
                launchChannel.invokeMethod("atak", null, null);
            } else {
                launchedFromAtak = true;
            }
        }
    }
}
