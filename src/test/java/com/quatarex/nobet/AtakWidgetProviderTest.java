/*
 * Checks that the manifest registers AtakWidgetProvider for widget updates with the
 * atak_widget_info provider file, and that each created widget shows ATAK and, when tapped, starts
 * MainActivity with the ATAK action.
 */
package com.quatarex.nobet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.nobetsonel.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AtakWidgetProviderTest {
    @Test
    public void eachWidgetOpensMainActivityWithTheAtakAction() {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA is needed, or metaData is null and the provider-file check cannot run.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(AtakWidgetProvider.class.getName(), receiver.name);
        assertEquals(R.xml.atak_widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets check that the tap intent is set on every instance, not only the first.
        for (int id : widgets.createWidgets(AtakWidgetProvider.class, R.layout.atak_widget, 2)) {
            TextView root = widgets.getViewFor(id).findViewById(R.id.atak_root);
            assertEquals("ATAK", root.getText().toString());
            root.performClick();
            // getNextStartedActivity removes the intent it returns, so the second pass reads only
            // the second widget's start.
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals("com.quatarex.nobet.ATAK", opened.getAction());
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }
}
