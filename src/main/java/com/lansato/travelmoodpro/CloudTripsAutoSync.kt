/*
 * Schedules and runs automatic owner cloud sync passes: requests are debounced on the main looper,
 * and only one pass runs at a time. request() stores the caller's callbacks and a priority flag
 * under callbacksLock, then posts a delayed runnable that hands them to runSync. runSync checks
 * the review, interruption and cooldown state in SharedPreferences and marks the attempt RUNNING.
 * A worker thread then previews and, when there are changes and nothing needs review, applies
 * them. The outcome is written back to the same preferences, callbacks fire on the main thread,
 * and a queued rerun or follow-up request may follow.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

object CloudTripsAutoSync {
    private const val PREFS = "tmp_cs3c6_automatic_v2"
    private const val PREF_TIMING = "tmp_cloud_timing_v1"
    private const val LAST_RESULT = "last_result"
    private const val LAST_DETAIL = "last_detail"
    private const val LAST_ATTEMPT = "last_attempt_ms"
    private const val NEEDS_REVIEW = "needs_review"
    private const val RUN_PHASE = "running_phase"
    private const val OWNER_SESSION_PAUSED = "PAUSED_OWNER_SESSION"
    private const val KEY_PREVIEW = "preview_duration_ms"
    private const val KEY_APPLY = "apply_duration_ms"
    /**
     * Cooldown after any result other than NO_CHANGES or PASS; e.g. after an ERROR attempt at
     * 100_000 ms, a non-priority run at 120_000 ms is deferred because 20_000 < 35_000.
     */
    private const val RETRY_MS = 35_000L
    private const val NO_CHANGES_MS = 40_000L
    /**
     * All callbacks and scheduled runnables go through the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by compareAndSet in runSync and cleared on every early return and in the worker's
     * finally block.
     */
    private val running = AtomicBoolean(false)
    private val callbacksLock = Any()
    /**
     * Any number of requests that arrive during a pass collapse into a single rerun after it
     * finishes.
     */
    private var pendingRerun = false
    /**
     * ORed across requests, so one priority request makes the next run a priority run; cleared
     * when a run takes it.
     */
    private var pendingPriority = false
    private var scheduled: Runnable? = null
    /**
     * Only the latest non-null callback is kept; an earlier one that is replaced before the run
     * starts is never invoked.
     */
    private var listener: ((Boolean) -> Unit)? = null
    private var outcomeListener: ((String) -> Unit)? = null
    /**
     * Keyed by Activity, so each activity registers at most one callback; the stored manager and
     * callback pair is what unwatchConnectivity needs to unregister.
     */
    private val connectivityWatchers =
        WeakHashMap<Activity, Pair<ConnectivityManager, ConnectivityManager.NetworkCallback>>()

    val isRunning: Boolean get() = running.get()

    fun requiresReview(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(NEEDS_REVIEW, false)

    /**
     * Clears the review flag only when the report contains the pass marker. Removing LAST_ATTEMPT
     * makes lastAttempt 0, so the next run skips the cooldown check.
     */
    fun acceptVerifiedManualReview(context: Context, report: String) {
        if (!report.contains("OVERALL: PASS · CS3C5 UNIFIED SYNC")) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(NEEDS_REVIEW, false)
            .putString(LAST_RESULT, "MANUAL_VERIFIED")
            .remove(LAST_DETAIL)
            .remove(LAST_ATTEMPT)
            .commit()
    }

    /**
     * Last attempt is raw epoch milliseconds, 0 if never run; the timings show -1 until a preview
     * or apply has been timed.
     */
    fun status(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val timing = context.getSharedPreferences(PREF_TIMING, Context.MODE_PRIVATE)
        return "Automatic Owner Cloud Sync: ${if (prefs.getBoolean(NEEDS_REVIEW, false)) "REVIEW REQUIRED" else "READY"}\n" +
            "Last result: ${prefs.getString(LAST_RESULT, "NOT_RUN") ?: "NOT_RUN"}\n" +
            "Last stage: ${prefs.getString(LAST_DETAIL, null) ?: "—"}\n" +
            "Last attempt: ${prefs.getLong(LAST_ATTEMPT, 0L)}\n" +
            "Last preview: ${timing.getLong(KEY_PREVIEW, -1L)} ms\n" +
            "Last apply: ${timing.getLong(KEY_APPLY, -1L)} ms\n" +
            "Sync happens automatically while the app is active, after save/delete/rename, when returning to the app, " +
            "and on validated network reconnection. Conflicts stop safely. No silent conflict override or permanent purge."
    }

    fun request(
        context: Context,
        filesDir: File,
        priority: Boolean = false,
        onOutcome: ((String) -> Unit)? = null,
        onFinished: ((Boolean) -> Unit)? = null
    ) {
        val app = context.applicationContext
        // Even for a non-owner, callbacks are posted so callers always hear back on the main
        // thread; nothing is stored or scheduled.
        if (!TMPAccountGate.isCloudOwner()) {
            main.post {
                onFinished?.invoke(false)
                onOutcome?.invoke("ACCOUNT_NOT_OWNER")
            }
            return
        }
        synchronized(callbacksLock) {
            // Callbacks are replaced only by non-null ones, so follow-up requests from runSync,
            // which pass none, keep callbacks set by another caller.
            if (onFinished != null) listener = onFinished
            if (onOutcome != null) outcomeListener = onOutcome
            pendingPriority = pendingPriority || priority
            // While a pass runs nothing is scheduled; the finishing pass reads pendingRerun and
            // requests again.
            if (running.get()) {
                pendingRerun = true
                return
            }
            // Debounce: each call cancels the pending runnable and restarts the delay, so several
            // saves within 1.4 s produce one run.
            scheduled?.let { main.removeCallbacks(it) }
            val runnable = Runnable {
                val runPriority: Boolean
                val callback: ((Boolean) -> Unit)?
                val outcome: ((String) -> Unit)?
                synchronized(callbacksLock) {
                    scheduled = null
                    runPriority = pendingPriority
                    pendingPriority = false
                    callback = listener
                    listener = null
                    outcome = outcomeListener
                    outcomeListener = null
                }
                runSync(app, filesDir, runPriority, callback, outcome)
            }
            scheduled = runnable
            // The delay follows this call's flag, even if pendingPriority was already true from an
            // earlier call.
            main.postDelayed(runnable, if (priority) 900L else 1_400L)
        }
    }

    /**
     * Creates saved_trips and a random install id only for the beta package owner, when no
     * install, synced or rename-baseline prefs exist and the three residue directories are absent
     * or empty. Any failed check returns silently; only a failed commit throws.
     */
    @Throws(IOException::class)
    private fun prepareEmptyBetaOwnerStore(app: Context, filesDir: File) {
        if (app.packageName != "com.lansato.travelmoodpro.beta" || !TMPAccountGate.isCloudOwner()) return
        val installPrefs = app.getSharedPreferences("tmp_cloud_owner_install_v1", Context.MODE_PRIVATE)
        // Only mint an install id when no local account state or interrupted-operation residue exists.
        if (installPrefs.all.isNotEmpty()) return
        if (app.getSharedPreferences("tmp_cloud_synced_v1", Context.MODE_PRIVATE).all.isNotEmpty()) return
        if (app.getSharedPreferences("tmp_cloud_rename_baseline_v1", Context.MODE_PRIVATE).all.isNotEmpty()) return
        val root = filesDir.canonicalFile
        if (root != app.filesDir.canonicalFile) return
        val residues = listOf(
            File(root, "saved_trips"),
            File(root, "cloud_pending_tombstones"),
            File(root, "cloud_safe_delete_archives")
        )
        for (residue in residues) {
            // The path is built from the canonical root, so a differing canonical form means it
            // resolves elsewhere; setup stops.
            if (residue.canonicalFile != residue) return
            // A null list(), for an unreadable path or a non-directory, counts as non-empty
            // through != false.
            if (residue.exists() && residue.list()?.isNotEmpty() != false) return
        }
        val store = residues[0]
        if (!store.isDirectory && !store.mkdir()) return
        // Rechecked after mkdir so no id is minted if owner status or install prefs changed in
        // between.
        if (!TMPAccountGate.isCloudOwner() || installPrefs.all.isNotEmpty()) return
        if (store.list()?.isNotEmpty() != false) return
        val installId = UUID.randomUUID().toString().replace("-", "")
        if (!installPrefs.edit().putString("random_install_id", installId).commit()) {
            throw IllegalStateException("beta_owner_install_id_not_persisted")
        }
    }

    /**
     * Matches exactly the "stopped / detail" strings that the apply-report parsing below produces.
     */
    private fun interruptedOwnerRead(detail: String?): Boolean =
        detail == "additive_review_or_interrupted / owner_session_changed" ||
        detail == "additive_review_or_interrupted / owner_verification_lost"

    /**
     * These preview codes keep a beta recovery paused instead of escalating it to review.
     */
    private fun canRetryOwnerPreview(code: String): Boolean = when (code) {
        "owner_cookie_missing", "operation_in_progress",
        "owner_authorization_required",
        "cloud_http_401", "cloud_http_408", "cloud_http_429", "cloud_http_502", "cloud_http_503", "cloud_http_504",
        "preview_SocketTimeoutException", "preview_SocketException" -> true
        else -> false
    }

    /**
     * toImport and missingRenameBaselines are not checked, so a preview with only imports still
     * lets recovery proceed.
     */
    private fun canResumeOwnerDownloads(preview: CloudTripsUnifiedSync.Preview): Boolean =
        preview.safe && preview.review == 0 && preview.pending == 0 && preview.inbound == 0 &&
            preview.toUpload == 0 && preview.renameChanges == 0

    /**
     * Called on the main thread from the scheduled runnable; only the preview and apply work moves
     * to a worker thread.
     */
    private fun runSync(
        app: Context,
        filesDir: File,
        priority: Boolean,
        onFinished: ((Boolean) -> Unit)?,
        onOutcome: ((String) -> Unit)?
    ) {
        if (!TMPAccountGate.isCloudOwner()) {
            onFinished?.invoke(false)
            onOutcome?.invoke("ACCOUNT_NOT_OWNER")
            return
        }
        // A second guard for runs that bypass request(); the losing run queues a rerun instead.
        if (!running.compareAndSet(false, true)) {
            synchronized(callbacksLock) { pendingRerun = true; pendingPriority = pendingPriority || priority }
            return
        }
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastAttempt = prefs.getLong(LAST_ATTEMPT, 0L)
        val previousResult = prefs.getString(LAST_RESULT, "").orEmpty()
        // Only a pass that died in the preview phase, before any mutation, may be retried without
        // review, and it also skips the cooldown.
        val interruptedPreview = previousResult == "RUNNING" &&
            prefs.getString(RUN_PHASE, null) == "PREVIEW_ONLY"
        val now = System.currentTimeMillis()
        val cooldown = if (previousResult == "NO_CHANGES" || previousResult == "PASS") NO_CHANGES_MS else RETRY_MS
        val previousDetail = prefs.getString(LAST_DETAIL, null)
        // A beta pass that previously paused or stopped on a lost owner session, with the phase
        // already cleared, may run despite NEEDS_REVIEW.
        val betaOwnerRecovery = app.packageName == "com.lansato.travelmoodpro.beta" &&
            prefs.getString(RUN_PHASE, null) == null &&
            interruptedOwnerRead(previousDetail) &&
            (previousResult == OWNER_SESSION_PAUSED ||
                previousResult == "PARTIAL_OR_CONFLICT_REVIEW_REQUIRED")
        if (prefs.getBoolean(NEEDS_REVIEW, false) && !betaOwnerRecovery) {
            running.set(false); onFinished?.invoke(false); onOutcome?.invoke("DEFERRED"); return
        }
        // RUNNING with any other phase means a pass ended mid-apply or without a phase, so review
        // is flagged until a manual verification clears it.
        if (previousResult == "RUNNING" && !interruptedPreview) {
            prefs.edit().putBoolean(NEEDS_REVIEW, true).putString(LAST_RESULT, "INTERRUPTED_NEEDS_REVIEW").commit()
            running.set(false); onFinished?.invoke(false); onOutcome?.invoke("DEFERRED"); return
        }
        // The now >= lastAttempt check means a clock set earlier than the stored attempt imposes
        // no cooldown; e.g. after a PASS at 1_000_000, a run at 1_030_000 is deferred (30_000 <
        // 40_000).
        if (!priority && !interruptedPreview && lastAttempt > 0L && now >= lastAttempt && now - lastAttempt < cooldown) {
            running.set(false); onFinished?.invoke(false); onOutcome?.invoke("DEFERRED"); return
        }
        // The RUNNING marker must be durable before any work starts; if the commit fails, the pass
        // does not run.
        if (!prefs.edit().putLong(LAST_ATTEMPT, now).putString(LAST_RESULT, "RUNNING")
                .putString(RUN_PHASE, "PREVIEW_ONLY").commit()) {
            running.set(false); onFinished?.invoke(false); onOutcome?.invoke("DEFERRED"); return
        }
        Thread {
            var finalResult = "ERROR"
            var finalDetail: String? = null
            var finalReview = prefs.getBoolean(NEEDS_REVIEW, false)
            var completionError: Throwable? = null
            var changed = false
            var followUp = false
            // Keeps an existing review flag, which is only set here on the recovery path, through
            // outcomes that mutate nothing.
            val safeguardingAlreadyRequired = prefs.getBoolean(NEEDS_REVIEW, false)
            var mutationMayHaveStarted = false
            // The inner catch maps exceptions to REVIEW_EXCEPTION. The outer catch stores an
            // Error, leaving the result ERROR, so the bookkeeping in finally still runs before it
            // is rethrown.
            try { try {
                prepareEmptyBetaOwnerStore(app, filesDir)
                val previewStarted = SystemClock.elapsedRealtime()
                val preview = CloudTripsUnifiedSync.preview(app, filesDir)
                app.getSharedPreferences(PREF_TIMING, Context.MODE_PRIVATE).edit()
                    .putLong(KEY_PREVIEW, SystemClock.elapsedRealtime() - previewStarted).apply()
                when {
                    // A transient preview failure during recovery stays paused with the previous
                    // detail, so a later pass retries.
                    betaOwnerRecovery && !preview.safe && canRetryOwnerPreview(preview.code) -> {
                        finalResult = OWNER_SESSION_PAUSED
                        finalDetail = previousDetail
                        finalReview = safeguardingAlreadyRequired
                    }
                    // Recovery is allowed only when nothing is pending locally or remotely;
                    // otherwise it escalates to review.
                    betaOwnerRecovery && !canResumeOwnerDownloads(preview) -> {
                        finalResult = "CONFLICT_REQUIRES_REVIEW"
                        finalDetail = if (preview.safe) {
                            "owner_resume_requires_reconciliation"
                        } else {
                            preview.code
                        }
                        finalReview = true
                    }
                    !preview.safe -> {
                        finalResult = "REVIEW_${preview.code}"
                        finalReview = safeguardingAlreadyRequired
                    }
                    preview.review != 0 -> {
                        finalResult = "CONFLICT_REQUIRES_REVIEW"
                        finalReview = safeguardingAlreadyRequired
                    }
                    // Only an entirely empty preview clears the review flag without applying.
                    preview.pending == 0 && preview.inbound == 0 && preview.toUpload == 0 &&
                        preview.toImport == 0 && preview.renameChanges == 0 &&
                        preview.missingRenameBaselines == 0 -> {
                        finalResult = "NO_CHANGES"; finalReview = false
                    }
                    else -> {
                        // Computed before apply, from the preview counts, to decide whether a
                        // follow-up pass is worth requesting.
                        followUp = preview.toUpload > 0 || preview.toImport > 0
                        if (!TMPAccountGate.isCloudOwner()) throw IllegalStateException("account_changed")
                        // Committed before apply, so a crash mid-apply shows up at the next start
                        // as RUNNING without PREVIEW_ONLY.
                        if (!prefs.edit().putString(RUN_PHASE, "APPLY_MAY_HAVE_STARTED").commit()) {
                            throw IllegalStateException("apply_phase_not_durable")
                        }
                        mutationMayHaveStarted = true
                        val applyStarted = SystemClock.elapsedRealtime()
                        val applyReport = CloudTripsUnifiedSync.apply(
                            app,
                            filesDir,
                            preview.proof,
                            {},
                            AtomicBoolean(false)
                        )
                        app.getSharedPreferences(PREF_TIMING, Context.MODE_PRIVATE).edit()
                            .putLong(KEY_APPLY, SystemClock.elapsedRealtime() - applyStarted).apply()
                        // An applied run stays flagged for review unless the report passes.
                        finalReview = true
                        if (applyReport.contains("OVERALL: PASS · CS3C5 UNIFIED SYNC")) {
                            finalResult = "PASS"; changed = true; finalReview = false
                        } else {
                            finalResult = "PARTIAL_OR_CONFLICT_REVIEW_REQUIRED"
                            // Pulls the STOPPED code and Detail value, each up to 96 word
                            // characters. For example "additive_review_or_interrupted" and
                            // "owner_session_changed" join into a string that interruptedOwnerRead
                            // accepts, and on beta this pauses without review.
                            val stopped = Regex("(?m)^OVERALL: STOPPED · ([A-Za-z0-9_]{1,96})$")
                                .find(applyReport)?.groupValues?.get(1)
                            val detail = Regex("(?m)^Detail: ([A-Za-z0-9_]{1,96})$")
                                .find(applyReport)?.groupValues?.get(1)
                            // Becomes null when neither line is found.
                            finalDetail = listOfNotNull(stopped, detail).joinToString(" / ").ifEmpty { null }
                            if (app.packageName == "com.lansato.travelmoodpro.beta" &&
                                interruptedOwnerRead(finalDetail)) {
                                finalResult = OWNER_SESSION_PAUSED
                                finalReview = false
                            }
                        }
                    }
                }
            } catch (error: Exception) { finalReview = if (mutationMayHaveStarted) true else safeguardingAlreadyRequired; finalResult = "REVIEW_EXCEPTION" }
            } catch (error: Throwable) { completionError = error; finalReview = if (mutationMayHaveStarted) true else safeguardingAlreadyRequired } finally {
                // Always records the outcome and drops RUN_PHASE, so the next start never sees
                // this pass as interrupted.
                prefs.edit().putString(LAST_RESULT, finalResult).putString(LAST_DETAIL, finalDetail)
                    .putBoolean(NEEDS_REVIEW, finalReview).remove(RUN_PHASE).commit()
                running.set(false)
                main.post {
                    onFinished?.invoke(changed)
                    onOutcome?.invoke(finalResult)
                    val queuedPriority: Boolean
                    // Reads and clears queued reruns atomically with request()'s writes.
                    val rerun = synchronized(callbacksLock) {
                        val queued = pendingRerun
                        pendingRerun = false
                        queuedPriority = pendingPriority
                        pendingPriority = false
                        queued
                    }
                    // A follow-up is forced to priority because the PASS just recorded would
                    // otherwise defer it for 40_000 ms.
                    if (finalResult != OWNER_SESSION_PAUSED && (rerun || (changed && followUp)) &&
                            !prefs.getBoolean(NEEDS_REVIEW, false)) {
                        request(app, filesDir, queuedPriority || followUp)
                    }
                }
            }
            // Rethrown on the worker thread only after the preferences are saved and the callbacks
            // are posted.
            completionError?.let { throw it }
        }.start()
    }

    /**
     * Every validated capability change triggers a priority request; repeated callbacks collapse
     * through request()'s debounce. A failed registration is not stored, so a later call retries.
     */
    fun watchConnectivity(activity: Activity) {
        synchronized(connectivityWatchers) {
            if (connectivityWatchers.containsKey(activity)) return
            val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        request(activity.applicationContext, activity.filesDir, true)
                    }
                }
            }
            try {
                manager.registerDefaultNetworkCallback(callback)
                connectivityWatchers[activity] = manager to callback
            } catch (_: Exception) {}
        }
    }

    /**
     * Removes the entry first, so an unregister failure still leaves the activity free to register
     * again.
     */
    fun unwatchConnectivity(activity: Activity) {
        synchronized(connectivityWatchers) {
            val entry = connectivityWatchers.remove(activity) ?: return
            try { entry.first.unregisterNetworkCallback(entry.second) } catch (_: Exception) {}
        }
    }
}
