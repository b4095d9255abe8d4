/*
 * Renders every dark saved-trips widget instance: a trip count header, a scrollable list backed by
 * the remote views service, and click targets that open the main activity. The system calls
 * onUpdate and onAppWidgetOptionsChanged. refreshAll lets app code redraw all dark instances and
 * then the light and selected-trip providers. Each render pushes new RemoteViews and then tells
 * the host the list data changed, which makes the factory reload trips.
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

/**
 * Dark-theme widget showing a vertical list of saved trips.
 */
class SavedTripsWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // Redraws after a resize or other option change so the layout and list binding are sent
        // again.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        fun refreshAll(context: Context) {
            val appContext = context.applicationContext
            val manager = AppWidgetManager.getInstance(appContext)
            val darkIds = manager.getAppWidgetIds(
                ComponentName(appContext, SavedTripsWidgetProvider::class.java),
            )
            darkIds.forEach { appWidgetId ->
                updateWidget(appContext, manager, appWidgetId)
            }
            SavedTripsLightWidgetProvider.refreshAll(appContext)
            SelectedTripsWidgetProvider.refreshAll(appContext)
        }

        private fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int,
        ) {
            // A count of 1 reads "1 Trip"; 0 and every other value use the plural, such as "0
            // Trips" or "3 Trips".
            val countLabel = SavedTripsRepository.countForHomeSurface(context).let { count ->
                if (count == 1) "1 Trip" else "$count Trips"
            }

            val views = RemoteViews(context.packageName, R.layout.widget_saved_trips).apply {
                setTextViewText(
                    R.id.widget_count,
                    countLabel,
                )

                setOnClickPendingIntent(
                    R.id.widget_root,
                    buildSavedTripsPendingIntent(context, appWidgetId),
                )
                setOnClickPendingIntent(
                    R.id.widget_header,
                    buildSavedTripsPendingIntent(context, appWidgetId),
                )

                // Extras are added before toUri runs, so the encoded data URI includes the widget
                // id and theme. Intent equality ignores extras, so without distinct data two
                // widgets would share one factory.
                val serviceIntent = Intent(context, SavedTripsWidgetService::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra(
                        SavedTripsWidgetService.EXTRA_THEME,
                        SavedTripsWidgetService.THEME_DARK,
                    )
                    // Unique data URI so each widget instance gets its own factory.
                    data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
                }
                setRemoteAdapter(R.id.widget_trip_list, serviceIntent)
                // The empty view replaces the list whenever the factory reports zero rows.
                setEmptyView(R.id.widget_trip_list, R.id.widget_empty)
                setPendingIntentTemplate(
                    R.id.widget_trip_list,
                    buildTripTemplatePendingIntent(context, appWidgetId),
                )
            }

            appWidgetManager.updateAppWidget(appWidgetId, views)
            // This makes the factory's onDataSetChanged run and reload the trips, so an already
            // bound list picks up changes.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_trip_list)
        }

        private fun buildSavedTripsPendingIntent(
            context: Context,
            appWidgetId: Int,
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                action = "com.example.travelmoodpro.beta.action.OPEN_SAVED_TRIPS"
            }
            // The request code is derived from the widget id, so each instance gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT keeps that PendingIntent in step with the latest
            // intent.
            return PendingIntent.getActivity(
                context,
                "widget_saved_trips_$appWidgetId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Serves as the template for list rows; when a row is tapped, the host merges that row's
         * fill-in intent, which holds the trip id, into it.
         */
        private fun buildTripTemplatePendingIntent(
            context: Context,
            appWidgetId: Int,
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                action = "com.example.travelmoodpro.beta.action.OPEN_RECENT_TRIP"
            }
            // Mutable so each row's fill-in intent can add the trip id.
            return PendingIntent.getActivity(
                context,
                "widget_dark_trip_template_$appWidgetId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
        }
    }
}
