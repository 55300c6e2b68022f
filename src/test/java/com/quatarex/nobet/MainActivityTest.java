/*
 * Drives MainActivity through the messenger of its launch channel as if Dart were calling. The
 * nobet/launch channel reports a pending ATAK launch once, and nobet/blocker starts and stops
 * BlockerVpnService, asks for VPN consent, reports status and opens VPN settings. Service starts
 * and consent requests are read back from Robolectric's shadows.
 */
package com.quatarex.nobet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ReplyResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ATAK = "com.quatarex.nobet.ATAK";

    private MainActivity activity;

    private MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /**
     * Both channel names are reached through this one messenger, so the blocker channel is
     * expected to share it.
     */
    private ReplyResult call(String channel, String method, Object arguments) {
        return activity.launchChannel.messenger.call(channel, method, arguments);
    }

    private String nextServiceAction() {
        // Removes the intent it returns, so each check sees only what the latest call started;
        // null when nothing was started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        return started == null ? null : started.getAction();
    }

    @Test
    public void plainStartBindsBothChannels() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Expects false, not null, so takePendingAtak also answers on a plain launch.
        assertEquals(false, call("nobet/launch", "takePendingAtak", null).value);
        assertTrue(call("nobet/blocker", "status", null).value instanceof Map);
    }

    @Test
    public void atakLaunchIsTakenOnce() {
        launch(new Intent(ATAK));
        assertEquals(true, call("nobet/launch", "takePendingAtak", null).value);
        assertEquals(false, call("nobet/launch", "takePendingAtak", null).value);
        // A method the launch channel does not know answers as not implemented.
        assertTrue(call("nobet/launch", "status", null).notImplemented);
    }

    @Test
    public void atakWhileOpenIsSentToDart() {
        // Built without an intent, so the first launch carries no pending ATAK request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        List<String> dartCalls = new ArrayList<>();
        activity.launchChannel.messenger.setDartHandler("nobet/launch", (call, result) -> dartCalls.add(call.method));
        // An intent with another action must not reach Dart; only the ATAK action is passed on, as
        // the method "atak".
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of(), dartCalls);
        controller.newIntent(new Intent(ATAK));
        assertEquals(List.of("atak"), dartCalls);
    }

    @Test
    public void startWithConsentStartsTheServiceAndWithoutAsksFirst() {
        launch(new Intent(Intent.ACTION_MAIN));
        // A null prepare result means consent is already given, so start runs the service at once.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, call("nobet/blocker", "start", null).value);
        assertEquals("com.quatarex.nobet.BLOCKER_START", nextServiceAction());

        // Now prepare returns an intent, so start must ask for consent with request code 4301 and
        // answer only after the result comes back.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ShadowActivity shadow = shadowOf(activity);
        for (int resultCode : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            ReplyResult answer = call("nobet/blocker", "start", null);
            // No answer yet, because the reply waits for the consent result.
            assertFalse(answer.answered);
            ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
            assertEquals(4301, consent.requestCode);
            shadow.receiveResult(consent.intent, resultCode, null);
            // Cancel answers false and starts nothing; OK answers true and starts the service.
            assertEquals(resultCode == Activity.RESULT_OK, answer.value);
            assertEquals(resultCode == Activity.RESULT_OK ? "com.quatarex.nobet.BLOCKER_START" : null,
                    nextServiceAction());
        }
    }

    @Test
    public void stopStatusSettingsAndUnknownMethods() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(true, call("nobet/blocker", "stop", null).value);
        assertEquals("com.quatarex.nobet.BLOCKER_STOP", nextServiceAction());

        // With empty preferences and no private_dns_mode setting, the status map reports "off".
        assertEquals(Map.of("enabled", false, "running", false, "blocked", 0, "lastBlocked", 0L,
                "revokedAt", 0L, "privateDns", "off"), call("nobet/blocker", "status", null).value);
        activity.getSharedPreferences("nobet_blocker", 0).edit()
                .putBoolean("enabled", true).putInt("blocked", 3).putLong("lastBlocked", 5L).putLong("revokedAt", 7L)
                .apply();
        // The raw value of this global setting is expected to come back as privateDns.
        Settings.Global.putString(activity.getContentResolver(), "private_dns_mode", "hostname");
        assertEquals(Map.of("enabled", true, "running", false, "blocked", 3, "lastBlocked", 5L,
                "revokedAt", 7L, "privateDns", "hostname"), call("nobet/blocker", "status", null).value);

        assertEquals(true, call("nobet/blocker", "openVpnSettings", null).value);
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // restart is not a blocker method, so it answers as not implemented.
        assertTrue(call("nobet/blocker", "restart", null).notImplemented);
    }

    @Test
    public void ensureRunningStartsOnlyWhenEnabledOrForced() {
        launch(new Intent(Intent.ACTION_MAIN));
        ShadowVpnService.setPrepareResult(null);
        // Neither enabled nor forced, so the call answers false and no service starts.
        assertEquals(false, call("nobet/blocker", "ensureRunning", null).value);
        assertNull(nextServiceAction());

        // force true starts the service even though enabled is still false.
        call("nobet/blocker", "ensureRunning", Map.of("force", true));
        assertEquals("com.quatarex.nobet.BLOCKER_START", nextServiceAction());

        // Once enabled is saved, a plain ensureRunning starts the service.
        activity.getSharedPreferences("nobet_blocker", 0).edit().putBoolean("enabled", true).apply();
        call("nobet/blocker", "ensureRunning", null);
        assertEquals("com.quatarex.nobet.BLOCKER_START", nextServiceAction());
    }
}
