/*
 * Shows every loaded trip as a checkbox row, listing selected trips first in selection order, and
 * lets the user tick up to maxSelectedTrips and reorder ticked rows with up/down controls. All
 * changes go straight into the selectedIds list owned by the configure screen. Each change calls
 * notifyDataSetChanged, so orderedTrips recomputes row positions, and onSelectionChanged lets the
 * screen update its counter.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView

/**
 * Adapter για τη λίστα επιλογής trips στο configure screen.
 *
 * Εμφανίζει όλα τα αποθηκευμένα trips με checkboxes. Επιτρέπει έως
 * maxSelectedTrips επιλογές ανά widget instance.
 */
class SelectedTripsWidgetConfigureAdapter(
    private val context: Context,
    private val trips: List<SavedTripRecord>,
    private val selectedIds: MutableList<String>,
    private val maxSelectedTrips: Int,
    private val onSelectionChanged: () -> Unit,
    private val onLimitReached: () -> Unit
) : BaseAdapter() {

    /**
     * Row positions come from orderedTrips on every call, so a position can map to a different trip
     * after any selection or move.
     */
    override fun getCount(): Int = orderedTrips().size

    override fun getItem(position: Int): SavedTripRecord = orderedTrips()[position]

    /**
     * Derived from the trip id's hash rather than the position, so a trip keeps its item id when
     * rows reorder.
     */
    override fun getItemId(position: Int): Long = getItem(position).id.hashCode().toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.widget_selected_trip_config_row, parent, false)

        val trip = getItem(position)
        val checkbox = view.findViewById<CheckBox>(R.id.selected_config_checkbox)
        val orderText = view.findViewById<TextView>(R.id.selected_config_order_number)
        val moveUp = view.findViewById<TextView>(R.id.selected_config_move_up)
        val moveDown = view.findViewById<TextView>(R.id.selected_config_move_down)
        val selectedIndex = selectedIds.indexOf(trip.id)
        val selected = selectedIndex >= 0

        // Recycled rows still carry the previous trip's listener; clearing it first stops the
        // isChecked assignment below from firing a change for the wrong trip.
        checkbox.setOnCheckedChangeListener(null)
        checkbox.text = SavedTripAppShortcuts.buildShortcutLabel(trip.displayTitle)
        checkbox.isChecked = selected
        orderText.visibility = if (selected) View.VISIBLE else View.GONE
        // Numbers are 1-based: the second selected trip shows "2".
        orderText.text = if (selected) (selectedIndex + 1).toString() else ""
        moveUp.visibility = if (selected) View.VISIBLE else View.GONE
        moveDown.visibility = if (selected) View.VISIBLE else View.GONE
        // With three selected, the first row can only move down, the last only up, and the middle
        // both; disabled arrows are dimmed rather than hidden.
        moveUp.isEnabled = selected && selectedIndex > 0
        moveDown.isEnabled = selected && selectedIndex < selectedIds.lastIndex
        moveUp.alpha = if (moveUp.isEnabled) 1f else 0.28f
        moveDown.alpha = if (moveDown.isEnabled) 1f else 0.28f

        fun applyChange(checked: Boolean) {
            if (checked) {
                if (!selectedIds.contains(trip.id)) {
                    // At the limit the tick is undone with the listener detached, so the revert
                    // does not trigger another change. The listener is then reattached through
                    // handleCheckedChange until the next rebind sets applyChange again.
                    if (selectedIds.size >= maxSelectedTrips) {
                        checkbox.setOnCheckedChangeListener(null)
                        checkbox.isChecked = false
                        onLimitReached()
                        checkbox.setOnCheckedChangeListener { _, isChecked ->
                            handleCheckedChange(trip.id, isChecked)
                        }
                        return
                    }
                    selectedIds.add(trip.id)
                }
            } else {
                selectedIds.remove(trip.id)
            }
            notifyDataSetChanged()
            onSelectionChanged()
        }

        checkbox.setOnCheckedChangeListener { _, isChecked -> applyChange(isChecked) }
        // Swaps with the neighbour above, e.g. [a, b, c] moving c gives [a, c, b]; the rebuilt
        // ordering then moves the row itself.
        moveUp.setOnClickListener {
            val index = selectedIds.indexOf(trip.id)
            if (index > 0) {
                val previous = selectedIds[index - 1]
                selectedIds[index - 1] = trip.id
                selectedIds[index] = previous
                notifyDataSetChanged()
                onSelectionChanged()
            }
        }
        moveDown.setOnClickListener {
            val index = selectedIds.indexOf(trip.id)
            // Excludes both a missing id (index −1) and the last entry, which has nothing below to
            // swap with.
            if (index in 0 until selectedIds.lastIndex) {
                val next = selectedIds[index + 1]
                selectedIds[index + 1] = trip.id
                selectedIds[index] = next
                notifyDataSetChanged()
                onSelectionChanged()
            }
        }

        return view
    }

    private fun handleCheckedChange(recordId: String, checked: Boolean) {
        if (checked) {
            // Refusing at the limit still calls notifyDataSetChanged so the rebound row shows the
            // box unchecked; the counter callback is skipped because nothing changed.
            if (!selectedIds.contains(recordId) && selectedIds.size >= maxSelectedTrips) {
                onLimitReached()
                notifyDataSetChanged()
                return
            }
            if (!selectedIds.contains(recordId)) {
                selectedIds.add(recordId)
            }
        } else {
            selectedIds.remove(recordId)
        }
        notifyDataSetChanged()
        onSelectionChanged()
    }

    // Τα επιλεγμένα trips πρώτα, με τη σειρά επιλογής, και μετά τα υπόλοιπα.
    private fun orderedTrips(): List<SavedTripRecord> {
        // Selected ids with no loaded trip are dropped by mapNotNull. For example, trips [a, b, c,
        // d] with selection [c, a] give rows [c, a, b, d].
        val byId = trips.associateBy { it.id }
        val selected = selectedIds.mapNotNull { byId[it] }
        val unselected = trips.filterNot { it.id in selectedIds }
        return selected + unselected
    }
}
