/*
 * Shows one saved trip: a header filled as the Saved Trips cards fill theirs (the trip's name, its
 * dates and length, the save time or the sample label) above the trip's stored page in a WebView.
 * The trip is looked up by id in the active account's repository, and its file opens only through
 * SavedTripOpenPath; a refused path shows an error toast and closes the screen. Each opened trip
 * is recorded for analytics, as an offline open when the screen came from the offline page.
 */
package com.lansato.travelmoodpro

import android.content.res.ColorStateList
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lansato.travelmoodpro.databinding.ActivitySavedTripViewerBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SavedTripViewerActivity : AppCompatActivity() {
    internal lateinit var binding: ActivitySavedTripViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySavedTripViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { TMPHaptics.tap(it); finish() }

        val record = SavedTripsRepository.findTripById(filesDir, intent.getStringExtra(EXTRA_TRIP_ID).orEmpty())
        // Without a path from the list, the record's own path is the one asked for.
        val requested = intent.getStringExtra(EXTRA_TRIP_PATH) ?: record?.htmlFilePath
        val file = SavedTripOpenPath.resolve(filesDir, requested, record?.htmlFilePath)
        if (record == null || file == null) {
            TMPNativeToast.showError(this, TRIP_NOT_FOUND)
            finish()
            return
        }
        val offline = intent.getBooleanExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, false)
        TMPNativeAnalytics.record(this, if (offline) "offline_saved_trip_opened" else "saved_trip_opened")
        bindHeader(record)
        binding.webView.loadDataWithBaseURL(null, file.readText(Charsets.UTF_8), "text/html", "UTF-8", null)
    }

    override fun onDestroy() {
        if (::binding.isInitialized) binding.webView.destroy()
        super.onDestroy()
    }

    /** The card's texts and source icon; once the trip's page refines the dates, binds again. */
    private fun bindHeader(record: SavedTripRecord) {
        val meta = SavedTripCardMetadata.get(record) { if (!isFinishing && !isDestroyed) bindHeader(record) }
        val sample = SavedTripSample.description(record.sampleSourceKey) != null
        val daysSuffix = meta.days?.takeIf { it > 0 }?.let { " ($it ${if (it == 1) "ημέρα" else "ημέρες"})" } ?: ""
        binding.previewTripInfo.text = SavedTripCardMetadata.displayName(record, meta.destination)
        binding.previewDatesInfo.text = (meta.dateLabel ?: "Ημερομηνίες μη διαθέσιμες") + daysSuffix
        binding.previewSavedInfo.text = if (sample) SavedTripSample.LABEL else {
            SimpleDateFormat("d MMM yyyy · HH:mm", Locale("el", "GR")).format(Date(record.savedAt))
        }
        binding.previewSavedIcon.setImageResource(if (sample) R.drawable.ic_native_cloud_sample_check else R.drawable.ic_native_cloud_bookmark)
        binding.previewSavedIcon.imageTintList = ColorStateList.valueOf(if (sample) SavedTripSample.color else -5463115)
    }

    internal companion object {
        /** The record id; the widgets and shortcuts use the same key. */
        const val EXTRA_TRIP_ID = "extra_saved_trip_id"
        const val EXTRA_TRIP_PATH = "extra_saved_trip_path"
        const val TRIP_NOT_FOUND = "Το ταξίδι δεν βρέθηκε."
    }
}
