/*
 * Routes method-channel calls to one of two channels, picked by kind when the handler is built.
 * The pending-atak channel returns a flag held on the activity and then clears it. The blocker
 * channel reads the "nobet_blocker" preferences and BlockerVpnService.isRunning, and starts or
 * stops the service by sending intents with the BLOCKER_START or BLOCKER_STOP action. Starting
 * needs VPN permission, which VpnService.prepare reports as granted by returning null; when
 * permission is missing, the result is parked on the activity and the system permission dialog is
 * launched. Every branch answers its result before returning, except that permission path, which
 * leaves the answer to the activity.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.provider.Settings;

import com.quatarex.nobet.BlockerVpnService;
import com.quatarex.nobet.MainActivity;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class BlockerMethodHandler implements MethodHandler {
    // 0 serves the pending-atak channel, any other value the blocker channel.
    public final int kind;
    public final MainActivity activity;

    public BlockerMethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCallInfo call, MethodResult result) {
        switch (kind) {
            case 0:
                if (call.method.equals("takePendingAtak")) {
                    result.success(activity.launchedFromAtak);
                    // Clearing the flag after replying makes it one-shot: a second call returns
                    // false until the activity sets it again.
                    activity.launchedFromAtak = false;
                } else {
                    result.notImplemented();
                }
                return;
            default:
                switch (call.method) {
                    case "ensureRunning": {
                        /**
                         * Unless 'force' is true, only report the state when the user never
                         * enabled blocking; otherwise start the service if the VPN permission
                         * is already granted.
                         */
                        if (!Intrinsics.areEqual(call.argument("force"), Boolean.TRUE)) {
                            // A missing "enabled" key reads as false.
                            if (!activity.getSharedPreferences("nobet_blocker", Context.MODE_PRIVATE)
                                    .getBoolean("enabled", false)) {
                                // When the call is not forced and blocking is not enabled, the
                                // service is left alone and only its current state is reported.
                                result.success(BlockerVpnService.isRunning);
                                return;
                            }
                        }
                        // The isRunning check stops a second start intent from being sent. Without
                        // permission, nothing is started and no dialog is shown here.
                        if (!BlockerVpnService.isRunning && VpnService.prepare(activity) == null) {
                            activity.startService(new Intent(activity, BlockerVpnService.class)
                                    .setAction("com.quatarex.nobet.BLOCKER_START"));
                        }
                        result.success(BlockerVpnService.isRunning);
                        return;
                    }
                    case "status": {
                        SharedPreferences statusPrefs = activity.getSharedPreferences("nobet_blocker", Context.MODE_PRIVATE);
                        // private_dns_mode is a Settings.Global key, and it reads as null when
                        // unset; null is reported as "off".
                        String dnsMode = Settings.Global.getString(activity.getContentResolver(), "private_dns_mode");
                        // Each missing preference falls back to its default, so a fresh install
                        // reports enabled false, blocked 0, and lastBlocked and revokedAt 0.
                        result.success(MapsKt.mapOf(
                                new Pair("enabled", statusPrefs.getBoolean("enabled", false)),
                                new Pair("running", BlockerVpnService.isRunning),
                                new Pair("blocked", statusPrefs.getInt("blocked", 0)),
                                new Pair("lastBlocked", statusPrefs.getLong("lastBlocked", 0L)),
                                new Pair("revokedAt", statusPrefs.getLong("revokedAt", 0L)),
                                new Pair("privateDns", dnsMode == null ? "off" : dnsMode)));
                        return;
                    }
                    case "stop": {
                        // The stop intent is sent whether or not the service is running, and true
                        // is returned without checking the outcome.
                        activity.startService(new Intent(activity, BlockerVpnService.class)
                                .setAction("com.quatarex.nobet.BLOCKER_STOP"));
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "start": {
                        /**
                         * Start the blocker service when the VPN permission is granted; otherwise
                         * keep the result and ask the user for the permission.
                         */
                        Intent intent = VpnService.prepare(activity);
                        if (intent == null) {
                            activity.startService(new Intent(activity, BlockerVpnService.class)
                                    .setAction("com.quatarex.nobet.BLOCKER_START"));
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // This method does not answer the stored result; VPN_PERMISSION_REQUEST
                        // identifies this request in the activity's result callback.
                        activity.pendingResult = result;
                        activity.startActivityForResult(intent, MainActivity.VPN_PERMISSION_REQUEST);
                        return;
                    }
                    case "openVpnSettings": {
                        // True means only that the settings screen was launched, not that the user
                        // changed anything there.
                        activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                        result.success(Boolean.TRUE);
                        return;
                    }
                    default:
                        break;
                }
                // Method names that match no case reach this line through the inner default's
                // break.
                result.notImplemented();
                return;
        }
    }
}
