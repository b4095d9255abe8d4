/*
 * Lets the user pick and order up to five saved trips for one home-screen widget instance, then
 * stores that choice per widget id and refreshes the widget. onCreate checks the widget id and
 * sends users who are neither owner nor guest/demo to MainActivity with the id attached. Otherwise
 * it builds the list from SavedTripsRepository. The selectedIds list is shared by reference with
 * SelectedTripsWidgetConfigureAdapter, which changes it as boxes are ticked and rows moved, so the
 * save handler reads exactly what the list shows. Saving re-checks the account namespace and the
 * trip collection before writing, and only then returns RESULT_OK.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * Configuration Activity για το `SelectedTripsWidgetProvider`, ώστε ο χρήστης
 * να διαλέξει ΤΙ ακριβώς θα εμφανίζεται σε αυτό το Home Screen instance.
 *
 * Ο χρήστης επιλέγει έως 5 trips και τα αποθηκεύει. Η επιλογή αποθηκεύεται
 * ανά appWidgetId μέσω του provider.
 */
class SelectedTripsWidgetConfigureActivity : AppCompatActivity() {

    /**
     * Stays INVALID_APPWIDGET_ID until read from the launching intent; every save and refresh is
     * keyed by it.
     */
    private var appWidgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Selection order matters: it is the order handed to saveSelection and the order the adapter
     * numbers rows in.
     */
    private val selectedIds: MutableList<String> = mutableListOf()
    private lateinit var trips: List<SavedTripRecord>
    private lateinit var adapter: SelectedTripsWidgetConfigureAdapter
    private lateinit var listView: ListView
    private lateinit var counterView: TextView
    private lateinit var emptyView: TextView
    private lateinit var saveButton: Button
    /**
     * Namespace captured when the screen opens; the save handler compares it with the current one
     * to catch an account switch while the screen was open.
     */
    private var editingPrincipal: String? = null

    companion object {
        private const val MAX_SELECTED_TRIPS = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Αν ο χρήστης πατήσει back, ακυρώνουμε το placement για να μην μείνει
        // ορφανό widget χωρίς configuration.
        setResult(Activity.RESULT_CANCELED)

        // A missing intent or extra falls back to the invalid id, which the next check turns into
        // an immediate finish with RESULT_CANCELED.
        appWidgetId = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val appWidgetManager = AppWidgetManager.getInstance(this)
        // Only ids currently placed for this provider are accepted, so a stale or foreign id
        // cannot create a saved selection.
        val installedIds = appWidgetManager.getAppWidgetIds(
            ComponentName(this, SelectedTripsWidgetProvider::class.java)
        )
        if (!installedIds.contains(appWidgetId)) {
            finish()
            return
        }

        // For a fresh placement by someone neither owner nor guest/demo, the widget is refreshed
        // and RESULT_OK is set here. The redirect below returns without resetting it, so the
        // placed widget is kept while login happens elsewhere.
        if (intent?.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE &&
            !TMPAccountGate.isOwner() &&
            !TMPAccountGate.isGuestOrDemo()
        ) {
            SelectedTripsWidgetProvider.updateWidget(this, appWidgetManager, appWidgetId)
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            )
        }

        if (!TMPAccountGate.isOwner() && !TMPAccountGate.isGuestOrDemo()) {
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity instead of stacking a new
            // one, and the widget id travels along so configuration can resume after login.
            val authIntent = Intent(this, MainActivity::class.java).apply {
                action = "com.example.travelmoodpro.beta.action.CONFIGURE_SELECTED_TRIPS_AFTER_LOGIN"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }
            startActivity(authIntent)
            finish()
            return
        }

        setContentView(R.layout.activity_selected_trips_widget_configure)

        listView = findViewById(R.id.selected_widget_trip_list)
        counterView = findViewById(R.id.selected_widget_counter)
        emptyView = findViewById(R.id.selected_widget_config_empty)
        saveButton = findViewById(R.id.selected_widget_save)

        editingPrincipal = TMPAccountGate.widgetSelectionNamespace(this)
        trips = SavedTripsRepository.loadTripsForHomeSurface(this)

        // Φόρτωσε τυχόν ήδη-αποθηκευμένη επιλογή για αυτό ακριβώς το instance,
        // ώστε αν ο χρήστης ξαναπεράσει στην configure σε ένα existing widget
        // η λίστα να αντανακλά τι είχε ήδη επιλέξει.
        val existing = SelectedTripsWidgetProvider.loadSelection(this, appWidgetId)
        // Keeps the stored order but drops ids whose trips no longer load, e.g. stored [a, x, b]
        // with only a and b present gives [a, b].
        existing.forEach { id ->
            if (trips.any { it.id == id }) selectedIds.add(id)
        }

        // Passes the same selectedIds instance, not a copy; the callbacks keep the counter in step
        // with every change the adapter makes.
        adapter = SelectedTripsWidgetConfigureAdapter(
            context = this,
            trips = trips,
            selectedIds = selectedIds,
            maxSelectedTrips = MAX_SELECTED_TRIPS,
            onSelectionChanged = { updateCounter() },
            onLimitReached = {
                TMPNativeToast.makeText(
                    this,
                    "Μπορείς να επιλέξεις έως 5 trips.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        listView.adapter = adapter

        // With no trips the save button is disabled, so cancel is the only way out and the result
        // stays RESULT_CANCELED.
        if (trips.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            listView.visibility = View.GONE
            saveButton.isEnabled = false
        }

        updateCounter()

        findViewById<Button>(R.id.selected_widget_cancel).setOnClickListener {
            finish()
        }

        saveButton.setOnClickListener {
            // A null namespace or one that differs from the current account aborts without saving;
            // finishing here leaves RESULT_CANCELED.
            val editedPrincipal = editingPrincipal
            if (editedPrincipal == null ||
                editedPrincipal != TMPAccountGate.widgetSelectionNamespace(this)
            ) {
                TMPNativeToast.makeText(
                    this,
                    "Συνδέσου ξανά για να επιλέξεις τα προσωπικά σου trips.",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return@setOnClickListener
            }
            if (selectedIds.isEmpty()) {
                TMPNativeToast.makeText(
                    this,
                    "Επίλεξε τουλάχιστον ένα trip.",
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // Trips are reloaded because the collection may have changed since onCreate. For
            // example, selected [a, c] with a fresh set {a, b} fails on c and closes the screen
            // without saving.
            val freshTripIds = SavedTripsRepository.loadTripsForHomeSurface(this)
                .map { it.id }
                .toSet()
            if (selectedIds.any { it !in freshTripIds }) {
                TMPNativeToast.makeText(
                    this,
                    "Η συλλογή άλλαξε. Άνοιξε ξανά την επιλογή ταξιδιών.",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return@setOnClickListener
            }

            val savedSuccessfully = SelectedTripsWidgetProvider.saveSelection(
                this,
                appWidgetId,
                selectedIds
            )
            // A false return from saveSelection gets the same message and exit as a stale
            // collection, so nothing partial is reported as success.
            if (!savedSuccessfully) {
                TMPNativeToast.makeText(
                    this,
                    "Η συλλογή άλλαξε. Άνοιξε ξανά την επιλογή ταξιδιών.",
                    Toast.LENGTH_SHORT
                ).show()
                finish()
                return@setOnClickListener
            }

            // Ρητή ανανέωση ώστε το widget να εμφανίσει αμέσως τη νέα επιλογή.
            val manager = AppWidgetManager.getInstance(this)
            // The refresh runs before RESULT_OK so the widget already shows the new trips when the
            // host finishes placement.
            SelectedTripsWidgetProvider.updateWidget(this, manager, appWidgetId)

            val resultIntent = Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                appWidgetId
            )
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    /**
     * Formats the shared list's size into the counter string; it is called once at setup and after
     * every adapter change.
     */
    private fun updateCounter() {
        counterView.text = getString(
            R.string.widget_selected_trips_config_counter,
            selectedIds.size
        )
    }
}
