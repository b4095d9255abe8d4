/*
 * Feeds saved-trip rows to a widget's remote list, one factory per theme chosen by the service. It
 * reloads the trip list from the repository on creation and whenever the host reports a data
 * change. It then builds each row from a light or dark layout. Each row carries a fill-in intent
 * with the trip id, which the host merges into the pending intent template that the provider sets
 * on the list.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews
import android.widget.RemoteViewsService

/**
 * Supplies saved-trip rows to [RemoteViewsService] for the widget collection.
 */
internal class SavedTripsWidgetFactory(
    private val context: Context,
    private val theme: String,
) : RemoteViewsService.RemoteViewsFactory {

    private var trips: List<SavedTripRecord> = emptyList()

    override fun onCreate() {
        reloadTrips()
    }

    override fun onDataSetChanged() {
        reloadTrips()
    }

    override fun onDestroy() {
        trips = emptyList()
    }

    override fun getCount(): Int = trips.size

    override fun getViewAt(position: Int): RemoteViews? {
        // A position past the end of the current list yields null instead of throwing.
        val trip = trips.getOrNull(position) ?: return null
        val label = SavedTripAppShortcuts.buildShortcutLabel(trip.displayTitle)

        val layoutId = if (theme == SavedTripsWidgetService.THEME_LIGHT) {
            R.layout.widget_saved_trip_row_light
        } else {
            R.layout.widget_saved_trip_row_dark
        }

        return RemoteViews(context.packageName, layoutId).apply {
            if (theme == SavedTripsWidgetService.THEME_LIGHT) {
                setTextViewText(R.id.widget_trip_row_label, buildLightLabel(label))
            } else {
                setTextViewText(R.id.widget_trip_row_label, label)
            }

            setOnClickFillInIntent(
                R.id.widget_trip_row_click_target,
                Intent().apply {
                    putExtra("extra_saved_trip_id", trip.id)
                },
            )
        }
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 2

    override fun getItemId(position: Int): Long {
        // Ids come from the trip id's hashCode, falling back to the position only when no trip
        // exists there.
        return trips.getOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()
    }

    override fun hasStableIds(): Boolean = true

    private fun reloadTrips() {
        // Runs from onCreate and onDataSetChanged; the provider triggers the latter through
        // notifyAppWidgetViewDataChanged.
        trips = SavedTripsRepository.loadTripsForHomeSurface(context)
    }

    /** Colours the "location · duration" parts of the label separately. */
    private fun buildLightLabel(compactLabel: String): CharSequence {
        val displaySeparator = " \u00b7 "
        // With limit 2 only the first separator splits. "Paris · 5 days" gives location "Paris"
        // and duration "5 days", while "A · B · C" keeps "B · C" as the duration.
        val parts = compactLabel.split(displaySeparator, limit = 2)
        val location = parts.getOrElse(0) { compactLabel }
        val duration = parts.getOrNull(1).orEmpty()
        val separator = if (parts.size > 1) displaySeparator else ""
        val fullText = "$location$separator$duration"

        return SpannableString(fullText).apply {
            setSpan(
                ForegroundColorSpan(Color.parseColor("#4F46E5")),
                0,
                location.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            // For "Paris · 5 days" the spans cover 0–5, 5–8 and 8–14. Without a separator only the
            // location span is set, and it covers the whole text.
            if (separator.isNotEmpty()) {
                val separatorStart = location.length
                val separatorEnd = separatorStart + separator.length
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#0EA5E9")),
                    separatorStart,
                    separatorEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                setSpan(
                    ForegroundColorSpan(Color.parseColor("#96245F")),
                    separatorEnd,
                    fullText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
    }
}
