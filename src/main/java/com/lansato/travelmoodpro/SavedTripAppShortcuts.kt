/*
 * Publishes the dynamic "recent trip" app shortcut for the newest saved trip of an account that
 * may publish home surfaces, and removes it otherwise. Its label is the compact "<place> · N
 * ημέρες" form that the widgets also show.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

internal object SavedTripAppShortcuts {
    private const val RECENT_TRIP_ID = "recent_trip"

    fun refresh(context: Context) {
        val manager = context.getSystemService(ShortcutManager::class.java) ?: return
        val newest = if (TMPAccountGate.canPublishOwnerHomeSurfaces(context)) {
            SavedTripsRepository.loadTripsForHomeSurface(context).firstOrNull()
        } else null
        if (newest == null) {
            manager.removeAllDynamicShortcuts()
            return
        }
        val intent = Intent(context, MainActivity::class.java)
            .setAction("com.example.travelmoodpro.beta.action.OPEN_RECENT_TRIP")
            .putExtra("extra_saved_trip_id", newest.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        manager.dynamicShortcuts = listOf(
            ShortcutInfo.Builder(context, RECENT_TRIP_ID)
                .setShortLabel(buildShortcutLabel(newest.displayTitle))
                .setLongLabel(newest.displayTitle)
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_recent_trip_adaptive))
                .setIntent(intent)
                .build()
        )
    }

    /** "Αθήνα (Ελλάδα), πλάνο 3 ημερών" becomes "Αθήνα · 3 ημέρες"; a title without days keeps the place alone. */
    fun buildShortcutLabel(displayTitle: String): String {
        val place = displayTitle.substringBefore(',').substringBefore(" (").trim().ifBlank { displayTitle.trim() }
        val days = SavedTripCardMetadata.tripDays.find(displayTitle)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: return place
        return "$place · $days ${if (days == 1) "ημέρα" else "ημέρες"}"
    }
}
