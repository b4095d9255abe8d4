/*
 * Keeps a per-widget list of up to five chosen saved-trip IDs in SharedPreferences and draws them
 * as tappable tiles on a home-screen widget. The stored list is read by loadSelection and written
 * by saveSelection (for the configure screen), under a key that depends on the current account
 * namespace. updateWidget joins those IDs with the saved trips, picks a compact or full layout
 * from the widget's height, and binds a PendingIntent to each tile. The host's update, resize and
 * delete callbacks, plus refreshAll, all lead to updateWidget or clearSelection.
 */
package com.lansato.travelmoodpro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

class SelectedTripsWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each instance keeps its own selection, so each is redrawn separately with its own ID.
        appWidgetIds.forEach { appWidgetId ->
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Stored IDs are removed before super runs, so a deleted widget leaves no preference keys
        // behind under any namespace.
        appWidgetIds.forEach { appWidgetId ->
            clearSelection(context, appWidgetId)
        }
        super.onDeleted(context, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A resize can cross the compact-height threshold, so the layout is chosen again rather
        // than only the text being refreshed.
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    companion object {
        private const val PREFS_NAME = "selected_trips_widget_prefs"
        private const val KEY_PREFIX = "selected_ids_"
        private const val ID_SEPARATOR = "|"
        private const val MAX_SELECTED_TRIPS = 5

        private val tileIds = intArrayOf(
            R.id.selected_tile_1,
            R.id.selected_tile_2,
            R.id.selected_tile_3,
            R.id.selected_tile_4,
            R.id.selected_tile_5
        )

        private val dayIds = intArrayOf(
            R.id.selected_days_1,
            R.id.selected_days_2,
            R.id.selected_days_3,
            R.id.selected_days_4,
            R.id.selected_days_5
        )

        private val titleIds = intArrayOf(
            R.id.selected_title_1,
            R.id.selected_title_2,
            R.id.selected_title_3,
            R.id.selected_title_4,
            R.id.selected_title_5
        )

        /**
         * Re-renders every placed instance of this provider; the application context is used for
         * the manager, the layouts and the stored PendingIntents.
         */
        fun refreshAll(context: Context) {
            val appContext = context.applicationContext
            val appWidgetManager = AppWidgetManager.getInstance(appContext)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, SelectedTripsWidgetProvider::class.java)
            )
            appWidgetIds.forEach { appWidgetId ->
                updateWidget(appContext, appWidgetManager, appWidgetId)
            }
        }

        /**
         * Returns an empty list when no namespace is available, so the widget then shows only
         * empty tiles; otherwise it cleans the stored string, so "a| b||a" loads as ["a", "b"].
         */
        internal fun loadSelection(context: Context, appWidgetId: Int): List<String> {
            val storageKey = selectionKey(context, appWidgetId) ?: return emptyList()
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getString(storageKey, "")
                .orEmpty()
                .split(ID_SEPARATOR)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(MAX_SELECTED_TRIPS)
        }

        internal fun saveSelection(
            context: Context,
            appWidgetId: Int,
            selectedIds: List<String>
        ): Boolean {
            // The false return lets the caller tell a missing namespace from a save; otherwise the
            // result is that of commit(), which writes synchronously.
            val storageKey = selectionKey(context, appWidgetId) ?: return false
            // Uses the same cleaning as loadSelection, so a list of seven IDs with duplicates is
            // saved as at most five distinct, trimmed IDs.
            val cleanedIds = selectedIds
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(MAX_SELECTED_TRIPS)
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(
                    storageKey,
                    cleanedIds.joinToString(ID_SEPARATOR)
                )
                .commit()
        }

        private fun clearSelection(context: Context, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val ownerKey = "$KEY_PREFIX$appWidgetId"
            // The "__" suffix keeps widget 7's prefix "selected_ids_7__" from matching widget 70's
            // keys such as "selected_ids_70__x".
            val accountKeyPrefix = "${ownerKey}__"
            val editor = prefs.edit()
            // Every stored key is scanned because each account namespace has its own key for the
            // same widget, and all of them must go.
            prefs.all.keys.forEach { key ->
                if (key == ownerKey || key.startsWith(accountKeyPrefix)) {
                    editor.remove(key)
                }
            }
            // apply() writes in the background, unlike the synchronous commit() in saveSelection.
            editor.apply()
        }

        internal fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val useCompactWidget = isCompactHeight(appWidgetManager, appWidgetId)
            val layoutId = if (useCompactWidget) {
                R.layout.widget_selected_trips_compact
            } else {
                R.layout.widget_selected_trips
            }
            val views = RemoteViews(context.packageName, layoutId)

            // IDs with no matching saved trip are dropped by mapNotNull, so the remaining trips
            // move up into earlier tiles instead of leaving gaps.
            val savedTrips = SavedTripsRepository.loadTripsForHomeSurface(context)
            val savedTripsById = savedTrips.associateBy { it.id }
            val selectedTrips = loadSelection(context, appWidgetId)
                .mapNotNull { savedTripsById[it] }
                .take(MAX_SELECTED_TRIPS)

            val editPendingIntent = buildEditPendingIntent(context, appWidgetId)

            // The edit button and the header are wired only in the full layout; in compact mode
            // editing is reached only through empty tiles.
            if (!useCompactWidget) {
                views.setOnClickPendingIntent(R.id.selected_widget_edit, editPendingIntent)
                views.setOnClickPendingIntent(
                    R.id.selected_widget_header,
                    buildSavedTripsPendingIntent(context, appWidgetId)
                )
            }
            // All five tiles are always written, so a tile that once held a trip is reset to the
            // "+" placeholder once that trip leaves the selection.
            tileIds.indices.forEach { index ->
                val trip = selectedTrips.getOrNull(index)
                if (trip == null) {
                    views.setTextViewText(dayIds[index], "+")
                    views.setTextViewText(
                        titleIds[index],
                        context.getString(R.string.widget_selected_trips_choose)
                    )
                    // Tapping an empty tile opens the same configure screen as the edit button.
                    views.setOnClickPendingIntent(tileIds[index], editPendingIntent)
                } else {
                    val labels = tileLabel(trip)
                    views.setTextViewText(dayIds[index], labels.second)
                    views.setTextViewText(titleIds[index], labels.first)
                    views.setOnClickPendingIntent(
                        tileIds[index],
                        buildTripPendingIntent(context, appWidgetId, index, trip.id)
                    )
                }
            }

            // The whole RemoteViews replaces what the host was showing for this widget.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // The owner uses the plain key; other namespaces get a "__" suffix.
        private fun selectionKey(context: Context, appWidgetId: Int): String? {
            // With no namespace the selection can be neither loaded nor saved.
            val namespace = TMPAccountGate.widgetSelectionNamespace(context) ?: return null
            return if (namespace == "owner") {
                "$KEY_PREFIX$appWidgetId"
            } else {
                "$KEY_PREFIX${appWidgetId}__$namespace"
            }
        }

        /**
         * A missing height option falls back to 120, which counts as full size; a reported minimum
         * height of 100 is below 110 and picks the compact layout.
         */
        private fun isCompactHeight(appWidgetManager: AppWidgetManager, appWidgetId: Int): Boolean {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minHeight = options.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                120
            )
            return minHeight < 110
        }

        /**
         * Splits the shortcut label at the first " · " into a title and a day part, and shortens
         * the day word; a missing half falls back to "Trip".
         */
        private fun tileLabel(record: SavedTripRecord): Pair<String, String> {
            val parts = SavedTripAppShortcuts.buildShortcutLabel(record.displayTitle)
                .split(" · ", limit = 2)
            val title = parts.firstOrNull().orEmpty().trim().ifBlank { "Trip" }
            val days = parts.getOrNull(1)
                .orEmpty()
                .replace("ημέρες", "ημ.")
                .replace("ημέρα", "ημ.")
                .trim()
                .ifBlank { "Trip" }
            return title to days
        }

        private fun buildSavedTripsPendingIntent(
            context: Context,
            appWidgetId: Int
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                action = "com.example.travelmoodpro.beta.action.OPEN_SAVED_TRIPS"
            }
            // The request code is hashed from the widget ID so each widget gets its own
            // PendingIntent rather than sharing one that FLAG_UPDATE_CURRENT would overwrite.
            return PendingIntent.getActivity(
                context,
                "widget_selected_header_$appWidgetId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Passes the widget ID so the configure screen edits this widget's selection.
         */
        private fun buildEditPendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, SelectedTripsWidgetConfigureActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            return PendingIntent.getActivity(
                context,
                "widget_selected_edit_$appWidgetId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun buildTripPendingIntent(
            context: Context,
            appWidgetId: Int,
            slot: Int,
            savedTripId: String
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                action = "com.example.travelmoodpro.beta.action.OPEN_RECENT_TRIP"
                putExtra("extra_saved_trip_id", savedTripId)
            }
            // Widget ID, slot and trip ID all go into the request code, so tiles showing different
            // trips keep separate PendingIntents, each carrying its own trip-ID extra.
            return PendingIntent.getActivity(
                context,
                "widget_selected_trip_${appWidgetId}_${slot}_$savedTripId".hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
