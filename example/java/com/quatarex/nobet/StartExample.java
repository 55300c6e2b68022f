// Start example, not a test: run only by the README's start command. Robolectric, the Android host,
// launches MainActivity once plainly and once with the ATAK action; the Flutter stand-in's Messenger
// plays the Dart side and the app's answers are printed.
package com.quatarex.nobet;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.Messenger;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        launch(new Intent(Intent.ACTION_MAIN), "plain launch");
        launch(new Intent("com.quatarex.nobet.ATAK"), "ATAK launch");
    }

    private static void launch(Intent intent, String label) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Messenger dart = activity.launchChannel.messenger;
        System.out.println(label + ": takePendingAtak -> " + dart.call("nobet/launch", "takePendingAtak", null).value);
        System.out.println(label + ": status -> " + dart.call("nobet/blocker", "status", null).value);
    }
}
