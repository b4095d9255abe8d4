/*
 * Checks under Robolectric that each generated view binding can inflate its layout. Each binding
 * class is loaded by name through reflection and its static inflate(LayoutInflater) is called with
 * the application's inflater, so an exception from any of them fails the test. It also checks the
 * text of one formatted string resource.
 */
package com.lansato.travelmoodpro

import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutBindingsTest {
    /** Each binding finds every view it casts in the app's own layout, under R.java's ids. */
    @Test
    fun everyBindingInflatesItsLayout() {
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val bindings = listOf(
            "ActivityMain", "ActivitySavedTripViewer", "ActivitySavedTrips", "ActivitySelectedTripsWidgetConfigure",
            "WidgetSavedTripRowDark", "WidgetSavedTripRowLight", "WidgetSavedTrips", "WidgetSavedTripsLight",
            "WidgetSavedTripsPreviewDark", "WidgetSavedTripsPreviewLight", "WidgetSelectedTripConfigRow",
            "WidgetSelectedTrips", "WidgetSelectedTripsCompact", "WidgetSelectedTripsPreview"
        )
        for (name in bindings) {
            // The class name is built from the list entry, so a binding that does not exist fails
            // here with ClassNotFoundException. invoke gets null as its receiver because inflate
            // is static.
            Class.forName("com.lansato.travelmoodpro.databinding.${name}Binding")
                .getMethod("inflate", LayoutInflater::class.java)
                .invoke(null, inflater)
        }
        // Formats the counter resource with the argument 1, which pins both the resource text and
        // its single placeholder.
        assertEquals("1/5 επιλεγμένα", RuntimeEnvironment.getApplication().getString(R.string.widget_selected_trips_config_counter, 1))
    }
}
