/*
 * Drives the light-theme home-screen widget, which shows the saved-trip count and a list of trips.
 * System updates, option changes and refreshAll all go through updateWidget, which rebuilds the
 * whole RemoteViews each time. The list rows come from SavedTripsWidgetService through a remote
 * adapter. Taps open MainActivity, either through a fixed open-saved-trips intent or through a
 * per-row template that each row fills in.
 */
package com.lansato.travelmoodpro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews

class SavedTripsLightWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) updateWidget(context, appWidgetManager, appWidgetId)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // An option change, such as a resize, rebuilds the widget with the same views as a regular
        // update.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        fun refreshAll(context: Context) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            // Looks up every placed instance of this provider and updates each one. If no widget
            // is placed, the array is empty and nothing happens.
            val ids = manager.getAppWidgetIds(ComponentName(appContext, SavedTripsLightWidgetProvider::class.java))
            for (id in ids) updateWidget(appContext, manager, id)
        }

        private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_saved_trips_light)
            val count = SavedTripsRepository.countForHomeSurface(context)
            // Only exactly 1 is singular: 0 gives "0 Trips" and 3 gives "3 Trips".
            views.setTextViewText(R.id.widget_count, if (count == 1) "1 Trip" else "$count Trips")
            // The root and the header get equal PendingIntents with the same request code, so a
            // tap on either opens the saved trips.
            views.setOnClickPendingIntent(R.id.widget_root, buildSavedTripsPendingIntent(context, appWidgetId))
            views.setOnClickPendingIntent(R.id.widget_header, buildSavedTripsPendingIntent(context, appWidgetId))
            val serviceIntent = Intent(context, SavedTripsWidgetService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(SavedTripsWidgetService.EXTRA_THEME, SavedTripsWidgetService.THEME_LIGHT)
                // Encoding the intent, extras included, into its data URI makes each widget id's
                // intent distinct. Intent matching ignores extras, so without this, several
                // instances could end up sharing one adapter.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            views.setRemoteAdapter(R.id.widget_trip_list, serviceIntent)
            // widget_empty is shown while the adapter returns no rows.
            views.setEmptyView(R.id.widget_trip_list, R.id.widget_empty)
            // Rows supply fill-in intents that are merged into this template when tapped.
            views.setPendingIntentTemplate(R.id.widget_trip_list, buildTripTemplatePendingIntent(context, appWidgetId))
            appWidgetManager.updateAppWidget(appWidgetId, views)
            // Tells the list's factory to reload its data, so the rows stay in step with the new
            // count.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_trip_list)
        }

        private fun buildSavedTripsPendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                action = "com.example.travelmoodpro.beta.action.OPEN_SAVED_TRIPS"
            }
            return PendingIntent.getActivity(
                context,
                "widget_light_saved_trips_$appWidgetId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Builds the template for list-row taps. It differs from the saved-trips intent only in
         * its action, its request code and its mutability.
         */
        private fun buildTripTemplatePendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
                action = "com.example.travelmoodpro.beta.action.OPEN_RECENT_TRIP"
            }
            // Mutable so the list items can fill in the clicked trip.
            return PendingIntent.getActivity(
                context,
                "widget_light_trip_template_$appWidgetId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }
    }
}
