/*
 * The native Saved Trips library. It shows the active account's trips (the owner's saved_trips,
 * the active trips of a guest's or demo's mirror, nothing while locked) as SavedTripsAdapter cards
 * or compact rows, with the counts, search, five sort orders, a grid/list switch, a manual refresh
 * and each card's inline rename and delete menu. The header carries the account avatar, which
 * opens the web account overlay, and the title shine and brand gradient. The first list is built
 * in onCreate with its row actions ignored; the account check on resume, and again when the
 * screen regains focus after the overlay, reloads a live one. While a cloud owner's list shows,
 * CloudTripsLivePoll is probed every few seconds, and a change pulls the cloud in and reloads,
 * keeping the scroll. Sort order and display mode are kept in preferences. A tapped card opens
 * SavedTripViewerActivity once SavedTripOpenPath accepts its file. A verified cloud owner's long
 * press on the title opens the owner's cloud tools: each runs on a worker behind
 * its progress dialog, one at a time and never beside an automatic sync, and ends in its report.
 */
package com.lansato.travelmoodpro

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lansato.travelmoodpro.SavedTripsAdapter.DisplayMode
import com.lansato.travelmoodpro.SavedTripsAdapter.RowAction
import com.lansato.travelmoodpro.databinding.ActivitySavedTripsBinding
import java.util.concurrent.atomic.AtomicBoolean

class SavedTripsActivity : AppCompatActivity() {
    internal lateinit var binding: ActivitySavedTripsBinding
    /** Cancel flags of the owner tools' cloud runs: additive sync, bulk import and rename sync. */
    val cloudSyncCancel = AtomicBoolean(false)
    val cloudBulkCancel = AtomicBoolean(false)
    val cloudRenameCancel = AtomicBoolean(false)
    /** True only while the screen is resumed and shows a cloud owner's list; gates the live refresh. */
    var cloudListVisible = false
        private set
    /** False until the first loadTrips: the list built in onCreate ignores its row actions. */
    internal var tripsLoaded = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    /** Opened from the offline page: no account check runs, and opened trips count as offline opens. */
    private val fromOffline by lazy { intent.getBooleanExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, false) }
    private var trips: List<SavedTripRecord> = emptyList()
    private var sortOrder = SortOrder.NEWEST
    private var displayMode = DisplayMode.CARDS
    private var resumed = false
    /** True while an owner tool runs; the live refresh waits meanwhile, so no sync runs beside it. */
    private var toolRunning = false
    /** Set when the account overlay opens; the window focus that comes back after it checks the account. */
    private var accountCheckOnFocus = false
    private var openMenu: SavedTripsAdapter.RowViewHolder? = null
    private val metaRefresh = Runnable { renderVisibleTrips(scrollAnchor()) }
    private val livePoll = object : Runnable {
        override fun run() {
            if (cloudListVisible) {
                CloudTripsLivePoll.probe(applicationContext, filesDir, CloudRefreshRequestCallback(this@SavedTripsActivity))
            }
            handler.postDelayed(this, LIVE_POLL_MS)
        }
    }

    /** The picker's orders, in the picker's order; the label also names the sort button. */
    private enum class SortOrder(val label: String) {
        NEWEST("Πρόσφατα"),
        OLDEST("Παλαιότερα"),
        DESTINATION_AZ("Προορισμός Α-Ω"),
        DESTINATION_ZA("Προορισμός Ω-Α"),
        UPCOMING("Επερχόμενα"),
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySavedTripsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sortOrder = SortOrder.entries.firstOrNull { it.name == prefs.getString(KEY_SORT, null) } ?: SortOrder.NEWEST
        displayMode = DisplayMode.entries.firstOrNull { it.name == prefs.getString(KEY_MODE, null) } ?: DisplayMode.CARDS

        SavedTripsSearchLiquid.bind(binding.nativeSearchSurface, binding.searchTripsInput)
        SavedTripsTextGradients.bind(binding.nativeBrandPro, intArrayOf(SHINE_VIOLET, SHINE_ROSE))
        binding.btnBack.setOnClickListener { TMPHaptics.tap(it); finish() }
        binding.searchTripsInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                binding.clearSearchButton.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                renderVisibleTrips(null)
            }
        })
        binding.clearSearchButton.setOnClickListener { TMPHaptics.tap(it); binding.searchTripsInput.setText("") }
        binding.sortPickerTrigger.setOnClickListener { TMPHaptics.tap(it); showSortPicker() }
        binding.gridViewButton.setOnClickListener { TMPHaptics.tap(it); setDisplayMode(DisplayMode.CARDS) }
        binding.viewModeButton.setOnClickListener { TMPHaptics.tap(it); setDisplayMode(DisplayMode.COMPACT) }
        binding.refreshTripsButton.setOnClickListener { TMPHaptics.tap(it); refreshTrips() }
        binding.nativeAvatarImage.setOnClickListener {
            TMPHaptics.tap(it)
            accountCheckOnFocus = true
            NativeSavedTripsWebAccountOverlay.show(this, binding.nativeSavedTripsRoot)
        }
        binding.tvSavedTripsTitle.setOnLongClickListener { showOwnerTools(it) }

        trips = SavedTripsRepository.loadTrips(filesDir)
        renderVisibleTrips(null)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        cloudListVisible = ownerListShows()
        CloudTripsLivePoll.start()
        handler.removeCallbacks(livePoll)
        handler.postDelayed(livePoll, LIVE_POLL_MS)
        binding.tvSavedTripsTitle.post { SavedTripsTitleShine.play(binding.tvSavedTripsTitle) }
        checkAccount()
    }

    override fun onPause() {
        resumed = false
        cloudListVisible = false
        CloudTripsLivePoll.stop()
        handler.removeCallbacks(livePoll)
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && accountCheckOnFocus) {
            accountCheckOnFocus = false
            checkAccount()
        }
    }

    override fun onDestroy() {
        if (isFinishing) TMPNativeOnboarding.finishLibrary()
        cloudSyncCancel.set(true)
        cloudBulkCancel.set(true)
        cloudRenameCancel.set(true)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Reads the active account's trips again and shows them from the top. */
    internal fun loadTrips() = reload(null)

    /** Like loadTrips, but the trip at the top of the list stays where it was. */
    internal fun reloadTripsPreservingScroll() = reload(scrollAnchor())

    /** Re-renders the list, keeping the scroll, shortly after card metadata improved; calls within the delay collapse. */
    internal fun scheduleMetaRefresh() {
        handler.removeCallbacks(metaRefresh)
        handler.postDelayed(metaRefresh, META_REFRESH_MS)
    }

    private fun reload(anchor: Pair<String, Int>?) {
        trips = SavedTripsRepository.loadTrips(filesDir)
        tripsLoaded = true
        cloudListVisible = ownerListShows()
        renderVisibleTrips(anchor)
    }

    /** What cloudListVisible holds: the screen is resumed, shows a cloud owner's list and runs no owner tool. */
    private fun ownerListShows() = resumed && !toolRunning && TMPAccountGate.isCloudOwner()

    /** The avatar, then the account proof, whose answer binds the avatar again and reloads the list; an offline screen just loads. */
    private fun checkAccount() {
        SavedTripsAvatarLoader.bindOwner(this, binding.nativeAvatarImage)
        if (fromOffline) loadTrips() else TMPAccountGate.verify(this) { SavedTripsAvatarLoader.bindOwner(this, binding.nativeAvatarImage); ReloadTripsOnToggleCallback(this)(it) }
    }

    /**
     * Sorts and filters the trips into a new adapter: the row-ignoring one until the first
     * loadTrips, then the plain list, or the matched list while a search is typed. The featured
     * card ("your latest plan") leads only the newest-first list.
     */
    private fun renderVisibleTrips(anchor: Pair<String, Int>?) {
        openMenu = null
        val query = SavedTripCardMetadata.norm(binding.searchTripsInput.text.toString())
        val sorted = trips.sortedWith(comparator(sortOrder))
        val visible = if (query.isEmpty()) sorted else sorted.filter { matches(it, query) }
        val featured = query.isEmpty() && sortOrder == SortOrder.NEWEST
        val adapter = when {
            !tripsLoaded -> SavedTripsAdapter(this, visible, displayMode = displayMode, showFeatured = featured,
                onMetaUpdated = OnCreateMetaRefreshAction(this), onAction = OnCreateRowActionIgnored)
            query.isEmpty() -> SavedTripsAdapter(this, visible, displayMode = displayMode, showFeatured = featured,
                onMetaUpdated = RenderVisibleTripsMetaRefreshAction(this), onAction = ::onRowAction)
            else -> SavedTripsAdapter(this, visible, displayMode = displayMode, showFeatured = false,
                onMetaUpdated = MatchedMetaRefreshAction(this), onAction = ::onRowAction)
        }
        binding.listView.adapter = adapter
        anchor?.let { (id, top) ->
            val index = visible.indexOfFirst { it.id == id }
            if (index >= 0) binding.listView.setSelectionFromTop(adapter.rowIndexForTrip(index), top)
        }
        binding.tvLibraryCount.text = trips.size.toString()
        binding.tvResultsCount.text = if (query.isEmpty()) {
            "${visible.size} ${if (visible.size == 1) "ταξίδι" else "ταξίδια"}"
        } else {
            "${visible.size} ${if (visible.size == 1) "αποτέλεσμα" else "αποτελέσματα"}"
        }
        binding.emptyState.text = if (query.isEmpty() || trips.isEmpty()) EMPTY_LIBRARY else "Κανένα trip δεν ταιριάζει με την αναζήτηση."
        binding.emptyState.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
        binding.listView.visibility = if (visible.isEmpty()) View.GONE else View.VISIBLE
        binding.sortTripsButton.text = sortOrder.label
        binding.gridViewButton.setBackgroundResource(if (displayMode == DisplayMode.CARDS) R.drawable.bg_native_saved_selected else R.drawable.bg_native_saved_icon_outline)
        binding.viewModeButton.setBackgroundResource(if (displayMode == DisplayMode.COMPACT) R.drawable.bg_native_saved_selected else R.drawable.bg_native_saved_icon_outline)
    }

    /** A search matches the title, the destination, the badge, the dates or any alternate name, accents and case aside. */
    private fun matches(record: SavedTripRecord, query: String): Boolean {
        val meta = SavedTripCardMetadata.get(record)
        return (listOfNotNull(record.displayTitle, meta.destination, meta.badge, meta.dateLabel) + meta.alternates)
            .any { SavedTripCardMetadata.norm(it).contains(query) }
    }

    private fun comparator(order: SortOrder): Comparator<SavedTripRecord> = when (order) {
        SortOrder.NEWEST -> SavedAtDescendingComparator()
        SortOrder.OLDEST -> SavedAtAscendingComparator()
        SortOrder.DESTINATION_AZ -> DestinationOrderAscending
        SortOrder.DESTINATION_ZA -> DestinationOrderDescending
        SortOrder.UPCOMING -> upcomingOrder()
    }

    /**
     * Trips that start today or later first, soonest first, then past trips, latest first, then
     * trips with no known start, newest save first. Asking for the start keys with a callback
     * lets the trips' pages refine them, and the re-render that follows sorts again.
     */
    private fun upcomingOrder(): Comparator<SavedTripRecord> {
        val today = SavedTripCardMetadata.todayAthensKey()
        val refresh = RenderVisibleTripsMetaRefreshAction(this)
        val keys = trips.associate { it.id to SavedTripCardMetadata.get(it, refresh).tripStartKey }
        return compareBy<SavedTripRecord> { record ->
            val key = keys[record.id]
            if (key == null) 2 else if (key >= today) 0 else 1
        }.thenBy { record -> keys[record.id]?.let { if (it >= today) it else -it } }
            .then(SavedAtDescendingComparator())
    }

    /** The id and top offset of the first trip on screen, or null for an empty list. */
    private fun scrollAnchor(): Pair<String, Int>? {
        val list = binding.listView
        val adapter = list.adapter as? SavedTripsAdapter ?: return null
        if (adapter.count == 0) return null
        val record = adapter.getItem(list.firstVisiblePosition.coerceIn(0, adapter.count - 1)) as SavedTripRecord
        return record.id to (list.getChildAt(0)?.top ?: 0)
    }

    private fun onRowAction(record: SavedTripRecord, action: RowAction, holder: SavedTripsAdapter.RowViewHolder) {
        when (action) {
            RowAction.OPEN -> {
                closeInlineMenu()
                openTrip(record)
            }
            RowAction.MENU -> {
                if (openMenu !== holder) closeInlineMenu()
                holder.showInlineMenu(true)
                openMenu = holder
            }
            RowAction.EDIT -> {
                closeInlineMenu()
                showRenameDialog(record)
            }
            RowAction.DELETE -> {
                closeInlineMenu()
                confirmDelete(record)
            }
        }
    }

    private fun closeInlineMenu() {
        openMenu?.showInlineMenu(false)
        openMenu = null
    }

    /** Starts the viewer only on a file SavedTripOpenPath accepts as the repository's own. */
    private fun openTrip(record: SavedTripRecord) {
        val current = SavedTripsRepository.findTripById(filesDir, record.id)
        if (SavedTripOpenPath.resolve(filesDir, record.htmlFilePath, current?.htmlFilePath) == null) {
            TMPNativeToast.showError(this, SavedTripViewerActivity.TRIP_NOT_FOUND)
            return
        }
        startActivity(
            Intent(this, SavedTripViewerActivity::class.java)
                .putExtra(SavedTripViewerActivity.EXTRA_TRIP_ID, record.id)
                .putExtra(SavedTripViewerActivity.EXTRA_TRIP_PATH, record.htmlFilePath)
                .putExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, fromOffline)
        )
    }

    private fun showSortPicker() {
        val orders = SortOrder.entries
        AlertDialog.Builder(this)
            .setTitle("Ταξινόμηση")
            .setSingleChoiceItems(orders.map { it.label }.toTypedArray(), sortOrder.ordinal) { dialog, which ->
                dialog.dismiss()
                sortOrder = orders[which]
                prefs.edit().putString(KEY_SORT, sortOrder.name).apply()
                renderVisibleTrips(null)
            }
            .show()
    }

    private fun setDisplayMode(mode: DisplayMode) {
        if (mode == displayMode) return
        displayMode = mode
        prefs.edit().putString(KEY_MODE, mode.name).apply()
        renderVisibleTrips(null)
    }

    /** Owner: a priority cloud sync, then a reload keeping the scroll. Guest or demo: a fresh mirror read, then a reload. */
    private fun refreshTrips() {
        when {
            TMPAccountGate.isCloudOwner() -> CloudTripsAutoSync.request(applicationContext, filesDir, true, null) {
                if (!isFinishing && !isDestroyed) reloadTripsPreservingScroll()
            }
            TMPAccountGate.isGuestOrDemo() -> AccountScopedCloudReader.refresh(applicationContext, true) {
                if (!isFinishing && !isDestroyed) loadTrips()
            }
            else -> loadTrips()
        }
    }

    private fun showRenameDialog(record: SavedTripRecord) {
        val input = EditText(this).apply {
            setSingleLine()
            setText(record.displayTitle)
            setSelection(text.length)
        }
        AlertDialog.Builder(this)
            .setTitle("Μετονομασία ταξιδιού")
            .setView(input)
            .setNegativeButton("Ακύρωση", null)
            .setPositiveButton("Αποθήκευση") { _, _ -> renameTrip(record, input.text.toString()) }
            .show()
    }

    /**
     * An owner renames the local record, which the cloud sync then carries; a guest or demo
     * renames in the cloud, whose writer refuses a blank or over-long title. An owner's title must
     * pass the rename sync's own rule, so nothing it would refuse is written.
     */
    private fun renameTrip(record: SavedTripRecord, input: String) {
        val title = input.trim()
        if (TMPAccountGate.isOwner()) {
            if (!CloudTripsRenameSync.validTitle(title) || !SavedTripsRepository.renameTrip(filesDir, record, title)) {
                TMPNativeToast.showError(this, RENAME_FAILED)
                return
            }
            loadTrips()
            TMPNativeToast.showSuccess(this, "Το όνομα ενημερώθηκε.")
            TMPAccountGate.refreshHomeSurfaces(this)
            CloudTripsAutoSync.request(applicationContext, filesDir, true, null, RenameDialogReloadHandler(this))
        } else {
            val scope = TMPAccountGate.activeGuestScope() ?: return TMPNativeToast.showError(this, RENAME_FAILED)
            AccountScopedCloudWriter.rename(this, record, title, RenameResultHandler(this, scope))
        }
    }

    private fun confirmDelete(record: SavedTripRecord) {
        val name = SavedTripCardMetadata.displayName(record, SavedTripCardMetadata.get(record).destination)
        TMPNativeDialogs.confirmDelete(this, name) {
            if (TMPAccountGate.isOwner()) {
                deleteOwnerTrip(record)
            } else {
                val scope = TMPAccountGate.activeGuestScope() ?: return@confirmDelete TMPNativeToast.showError(this, DELETE_FAILED)
                AccountScopedCloudWriter.delete(this, record, ConfirmDeleteResultCallback(this, scope))
            }
        }
    }

    /** CloudTripsRealDelete blocks on the network, so it runs on a worker; the outcome comes back to the main thread. */
    private fun deleteOwnerTrip(record: SavedTripRecord) {
        val app = applicationContext
        val dir = filesDir
        Thread {
            val result = CloudTripsRealDelete.execute(app, dir, record.id)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (result.success) {
                    loadTrips()
                    TMPNativeToast.showSuccess(this, "Το ταξίδι αφαιρέθηκε από τα Saved Trips.")
                    TMPNativeAnalytics.record(this, "saved_trip_deleted")
                    TMPAccountGate.refreshHomeSurfaces(this)
                    CloudTripsAutoSync.request(app, dir, true, null, ConfirmDeleteReloadCallback(this))
                } else {
                    TMPNativeToast.showError(this, DELETE_FAILED)
                }
            }
        }.start()
    }

    /**
     * The owner's cloud tools, one entry each, offered to a verified cloud owner only; anyone
     * else's long press does nothing. A tool that may change local files reloads the list after.
     */
    private fun showOwnerTools(title: View): Boolean {
        if (!TMPAccountGate.isCloudOwner()) return false
        TMPHaptics.longPress(title)
        val app = applicationContext
        val dir = filesDir
        val tools = listOf<Pair<String, (String) -> Unit>>(
            "CS3A · Inventory" to { runTool(it, false) { _, _ -> CloudTripsInventory.buildReport(dir) } },
            "CS3B1 · Pilot import" to ::choosePilotTrip,
            "CS3B2 · Bulk import" to {
                runTool(it, false, cloudBulkCancel) { dialog, text ->
                    CloudTripsBulkImport.run(app, dir, ControlledBulkImportReport(this, dialog, text), ControlledBulkImportCancelCheck(this))
                }
            },
            "CS3C1 · Additive sync" to {
                runTool(it, true, cloudSyncCancel) { dialog, text ->
                    CloudTripsAddSync.run(app, dir, AdditiveCloudSyncReport(this, dialog, text), cloudSyncCancel)
                }
            },
            "CS3C2A · Rename sync" to {
                runTool(it, true, cloudRenameCancel) { dialog, text ->
                    CloudTripsRenameSync.run(app, dir, RenameCloudSyncReporter(this, dialog, text), cloudRenameCancel)
                }
            },
            "CS3C2B3 · Delete pilot" to {
                runTool(it, true) { dialog, text -> CloudTripsDeletePilot.run(app, dir, CloudDeletePilotReport(this, dialog, text), AtomicBoolean(false)) }
            },
            "CS3C3 · Disposable tombstone test" to { runTool(it, true) { _, _ -> outcome(CloudTripsRealDelete.prepareDisposableTest(app, dir)) } },
            "CS3C3 · Heart test" to { runTool(it, false) { _, _ -> CloudTripsAddSync.uploadSingleHeartTest(app, dir) } },
            "CS3C3 · Flush pending deletes" to {
                runTool(it, true) { _, _ ->
                    "Pending Cloud deletes: ${CloudTripsRealDelete.pendingCount(dir)}\n" + outcome(CloudTripsRealDelete.flushPending(app, dir))
                }
            },
            "CS3C4 · Prepare browser test" to { runTool(it, true) { _, _ -> outcome(CloudTripsRealDelete.prepareBrowserInboundTest(app, dir)) } },
            "CS3C4 · Inbound preview / apply" to ::previewInbound,
            UNIFIED_SYNC to ::previewUnifiedSync,
            "CS3C6 · Auto-sync status" to { name ->
                // An automatic sync that needs review is accepted only through a verified unified
                // sync pass.
                runTool(name, false, done = { status: String ->
                    if (!CloudTripsAutoSync.requiresReview(app)) return@runTool TMPNativeDialogs.showInfo(this, name, status)
                    offer(name, status, UNIFIED_SYNC) { previewUnifiedSync(UNIFIED_SYNC) }
                }) { _, _ -> CloudTripsAutoSync.status(app) }
            },
        )
        AlertDialog.Builder(this)
            .setTitle("Owner Cloud tools")
            .setItems(tools.map { it.first }.toTypedArray()) { _, which -> tools[which].let { (name, run) -> run(name) } }
            .show()
        return true
    }

    /** The pilot import copies one trip, chosen from the screen's trips that did not come from the cloud. */
    private fun choosePilotTrip(name: String) {
        val app = applicationContext
        val dir = filesDir
        val choices = trips.filterNot { it.id.startsWith("cloud_") }
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(choices.map { it.displayTitle }.toTypedArray()) { _, which ->
                runTool(name, false) { _, _ -> CloudTripsPilotImport.run(app, dir, choices[which]) }
            }
            .show()
    }

    /** The inbound preview shows its proof, and applying hands that proof back. */
    private fun previewInbound(name: String) {
        val app = applicationContext
        val dir = filesDir
        runTool(name, false, done = { preview: CloudTripsRealDelete.Result ->
            if (!preview.success) return@runTool TMPNativeDialogs.showInfo(this, name, outcome(preview))
            val proof = preview.code.substringAfterLast("_proof_")
            offer(name, outcome(preview), "Εφαρμογή") {
                runTool(name, true) { _, _ -> outcome(CloudTripsRealDelete.reconcileInbound(app, dir, true, proof)) }
            }
        }) { _, _ -> CloudTripsRealDelete.reconcileInbound(app, dir, false) }
    }

    /**
     * The unified sync: the preview's report, then, when it is safe, applying it with its proof.
     * Apply reports through the message of its own dialog, and a passing report also accepts a
     * pending review of the automatic sync.
     */
    private fun previewUnifiedSync(name: String) {
        val app = applicationContext
        val dir = filesDir
        runTool(name, false, done = { preview: CloudTripsUnifiedSync.Preview ->
            if (!preview.safe) return@runTool TMPNativeDialogs.showInfo(this, name, preview.report())
            offer(name, preview.report(), "Εφαρμογή") {
                if (!startTool()) return@offer
                val dialog = MaterialAlertDialogBuilder(this).setTitle(name).setMessage("CS3C5 · …").show()
                dialog.setCancelable(false)
                onWorker(dialog, true, { report: String -> TMPNativeDialogs.showInfo(this, name, report) }) {
                    CloudTripsUnifiedSync.apply(app, dir, preview.proof, ApplyUnifiedSyncReportCallback(this, dialog), AtomicBoolean(false))
                        .also { CloudTripsAutoSync.acceptVerifiedManualReview(app, it) }
                }
            }
        }) { _, _ -> CloudTripsUnifiedSync.preview(app, dir) }
    }

    /**
     * Runs one owner tool on a worker behind a progress dialog whose text [work] may report to.
     * With a [cancel] flag, the flag is reset and the dialog gets a stop button that sets it; the
     * dialog stays up until the run returns. Then [done] shows the result, the report by default,
     * after a reload when [reload] says the tool may have changed local files.
     */
    private fun <T> runTool(
        name: String,
        reload: Boolean,
        cancel: AtomicBoolean? = null,
        done: (T) -> Unit = { TMPNativeDialogs.showInfo(this, name, it.toString()) },
        work: (AlertDialog, TextView) -> T,
    ) {
        if (!startTool()) return
        cancel?.set(false)
        val progress = TextView(this).apply {
            val pad = (24 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad / 2, pad, 0)
            text = "…"
        }
        val dialog = AlertDialog.Builder(this).setTitle(name).setView(progress).setCancelable(false)
            .apply { if (cancel != null) setNegativeButton("Διακοπή", null) }
            .show()
        // Set after show, so the button stops the run without closing the dialog.
        cancel?.let { flag -> dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener { flag.set(true) } }
        onWorker(dialog, reload, done) { work(dialog, progress) }
    }

    /** Refuses with a toast while another tool or an automatic cloud sync runs; otherwise holds the live refresh. */
    private fun startTool(): Boolean {
        if (toolRunning || CloudTripsAutoSync.isRunning) {
            TMPNativeToast.makeText(this, "Ένας συγχρονισμός Cloud είναι σε εξέλιξη. Δοκίμασε ξανά σε λίγο.", Toast.LENGTH_SHORT).show()
            return false
        }
        toolRunning = true
        cloudListVisible = false
        return true
    }

    /** Runs [work] on a worker, then, on the main thread of a live screen, closes [dialog], reloads if asked and calls [done]. */
    private fun <T> onWorker(dialog: Dialog, reload: Boolean, done: (T) -> Unit, work: () -> T) {
        Thread {
            val result = work()
            runOnUiThread {
                toolRunning = false
                cloudListVisible = ownerListShows()
                if (isFinishing || isDestroyed) return@runOnUiThread
                dialog.dismiss()
                DiagnosticsReloadHandler(this)(reload)
                done(result)
            }
        }.start()
    }

    /** A report with a button that goes on to the next step. */
    private fun offer(name: String, report: String, action: String, next: () -> Unit) {
        MaterialAlertDialogBuilder(this).setTitle(name).setMessage(report)
            .setNegativeButton("Κλείσιμο", null)
            .setPositiveButton(action) { _, _ -> next() }
            .show()
    }

    /** A CloudTripsRealDelete result as its report line. */
    private fun outcome(result: CloudTripsRealDelete.Result) =
        "${if (result.success) "PASS" else "STOPPED"} · ${result.kind} · ${result.code}"

    internal companion object {
        const val PREFS = "tmp_native_saved_trips_view_v1"
        const val KEY_SORT = "sort_order"
        const val KEY_MODE = "display_mode"
        const val LIVE_POLL_MS = 6_000L
        const val META_REFRESH_MS = 250L
        const val SHINE_VIOLET = 0xFF711EAF.toInt()
        const val SHINE_ROSE = 0xFFC2235F.toInt()
        const val EMPTY_LIBRARY = "Δεν υπάρχουν αποθηκευμένα trips"
        const val RENAME_FAILED = "Η μετονομασία δεν ολοκληρώθηκε. Το προηγούμενο όνομα διατηρήθηκε."
        const val DELETE_FAILED = "Η αφαίρεση δεν ολοκληρώθηκε. Το ταξίδι διατηρήθηκε."
        const val UNIFIED_SYNC = "CS3C5 · Unified sync"
    }
}
