/*
 * Hands the widget host a fresh row factory for each distinct bind intent. It reads the theme from
 * the intent's extra and uses dark when the extra is absent.
 */
package com.lansato.travelmoodpro

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Remote collection service for the saved-trips widget list.
 */
class SavedTripsWidgetService : RemoteViewsService() {

    companion object {
        const val EXTRA_THEME = "saved_trips_widget_theme"
        const val THEME_LIGHT = "light"
        const val THEME_DARK = "dark"
    }

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        val theme = intent.getStringExtra(EXTRA_THEME) ?: THEME_DARK
        return SavedTripsWidgetFactory(applicationContext, theme)
    }
}
