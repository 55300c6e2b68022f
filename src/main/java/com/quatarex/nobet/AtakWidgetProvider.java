/*
 * Binds each placed home-screen widget to a tap that opens MainActivity with the ATAK action. A
 * single PendingIntent is built for each update and reused for every widget id the system passes
 * in.
 */
package com.quatarex.nobet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.nobetsonel.app.R;

/**
 * ATAK widget'ı. Tek bir alan — dokununca uygulama ATAK eylemiyle açılır.
 */
public final class AtakWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager manager,
            int[] appWidgetIds
    ) {
        Intent launch = new Intent(context, MainActivity.class);
        launch.setAction("com.quatarex.nobet.ATAK");
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 keeps this separate from the service's launch intents.
        // FLAG_UPDATE_CURRENT refreshes an existing match instead of creating another.
        PendingIntent pending = PendingIntent.getActivity(
                context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        for (int id : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.atak_widget);
            views.setOnClickPendingIntent(R.id.atak_root, pending);
            manager.updateAppWidget(id, views);
        }
    }
}
