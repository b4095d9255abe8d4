/*
 * Performs a manual, additive two-way sync between the app's saved trip files and a remote trip
 * library, plus a single-trip upload check. run reads the WebView session cookie and a CSRF token
 * from the status call, lists the remote rows and uploads local trips that have no row under this
 * install's source-key prefix. It then imports remote rows it has not seen before as new
 * "cloud_"-prefixed file pairs, and finally re-fingerprints every local trip it started with. All
 * network traffic goes through request, and every remote row is parsed into CloudRow, which
 * rejects malformed fields. A SharedPreferences ledger keyed by cloud id lets later runs count
 * finished imports as matched, and every stop is reported as a short SyncProblem reason code.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Holds no mutable fields of its own. Every run keeps its state in local variables, the two
 * SharedPreferences files and the saved_trips directory.
 */
object CloudTripsAddSync {
    private const val ENDPOINT =
        "https://travelmood.example/beta/auth/cloud-trips.php"
    /**
     * The install id is only read here, never created. It must match ID_RE because it becomes the
     * middle segment of every source key this install uploads.
     */
    private const val INSTALL_PREFS = "tmp_cloud_owner_install_v1"
    private const val INSTALL_KEY = "random_install_id"
    /**
     * Ledger of imported rows: one boolean per cloud id, set to true only after the imported pair
     * has been verified on disk.
     */
    private const val SEEN_PREFS = "tmp_cloud_synced_v1"
    /**
     * The same cap is applied to the remote list length, the local list length and the repository
     * count checked before each import.
     */
    private const val LIMIT_TRIPS = 250
    /**
     * Applies to HTML snapshots in both directions; checkedRead and safelyReadOriginal both reject
     * an empty snapshot or one over this size.
     */
    private const val MAX_HTML = 3 * 1024 * 1024
    private const val MAX_META = 64 * 1024
    /**
     * Whole-body cap enforced by readBounded on successful responses.
     */
    private const val MAX_RESPONSE = 8 * 1024 * 1024
    /**
     * Matches 32 lowercase hex characters; used for both install ids and cloud ids.
     */
    private val ID_RE = Regex("^[a-f0-9]{32}$")
    /**
     * Local ids allow upper case and underscores. Ids that fail this pattern are counted for
     * review and never uploaded.
     */
    private val LOCAL_RE = Regex("^[a-zA-Z0-9_-]{3,100}$")
    /**
     * Source keys must start with a lowercase letter or digit and be 3 to 180 characters long.
     * Underscores are allowed, as in LOCAL_RE, but upper case is not.
     */
    private val SOURCE_RE = Regex("^[a-z0-9][a-z0-9._:-]{2,179}$")
    /**
     * Matches the 64-character lowercase hex digest that sha produces.
     */
    private val HASH_RE = Regex("^[a-f0-9]{64}$")

    /**
     * Carries only a short reason code. The public methods turn it into report text, and
     * readCloudImport matches its http_ codes to decide whether to retry.
     */
    private class SyncProblem(val reason: String) : Exception()

    fun run(
        context: Context,
        filesDir: File,
        onProgress: (String) -> Unit,
        cancel: AtomicBoolean
    ): String {
        // The counters are reported even when the run stops, so they show the work done before the
        // stop point.
        var uploaded = 0
        var imported = 0
        var matched = 0
        var review = 0
        val diagnostics = mutableListOf<String>()
        var failure = "none"
        var paused = false
        // Made canonical so that safelyReadOriginal can compare each file's canonical parent
        // directly with this root.
        val root = File(filesDir, "saved_trips").canonicalFile
        try {
            if (!root.isDirectory) throw SyncProblem("local_saved_trips_missing")
            onProgress("CS3C1 · Owner authentication / ανάγνωση Cloud Library...")
            val installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
                .getString(INSTALL_KEY, null)
                ?: throw SyncProblem("original_install_identity_missing")
            if (!ID_RE.matches(installId)) throw SyncProblem("original_install_identity_missing")
            // Rows whose key starts with this prefix are treated as this install's own uploads.
            // For example, a local id "Trip-01" becomes prefix + "trip-01".
            val sourcePrefix = "android.v1.$installId."
            // The cookie header is sent unchanged on every request. A missing or blank value stops
            // the run before any network call.
            val cookie = CookieManager.getInstance().getCookie(ENDPOINT)
                ?: throw SyncProblem("owner_webview_cookie_missing")
            if (cookie.isBlank()) throw SyncProblem("owner_webview_cookie_missing")

            // The status response must report the exact owner mode string and a 48-hex-character
            // CSRF token, which is then sent with every POST.
            val status = get("?action=status", cookie)
            if (status.optString("mode") != "owner_only_cs2") {
                throw SyncProblem("not_owner_or_wrong_api")
            }
            val csrf = status.optString("csrf")
            if (!Regex("^[a-f0-9]{48}$").matches(csrf)) {
                throw SyncProblem("csrf_unavailable")
            }

            // The length is checked before any row is parsed. Each CloudRow constructor throws on
            // a malformed row, so a single bad row stops the whole run.
            val listed = get("?action=list", cookie).optJSONArray("trips")
                ?: throw SyncProblem("cloud_list_unavailable")
            if (listed.length() > LIMIT_TRIPS) throw SyncProblem("cloud_list_exceeds_limit")
            val cloudRows = (0 until listed.length()).map { CloudRow(listed.getJSONObject(it)) }
            // Duplicate ids and keys are rejected because associateBy would otherwise silently
            // keep only the last row for a repeated key.
            if (cloudRows.map { it.cloudId }.toSet().size != cloudRows.size) {
                throw SyncProblem("duplicate_cloud_identifiers")
            }
            if (cloudRows.map { it.sourceKey }.toSet().size != cloudRows.size) {
                throw SyncProblem("duplicate_cloud_identifiers")
            }
            val cloudBySource = cloudRows.associateBy { it.sourceKey }

            // All local trips are loaded once. The upload loop, the import loop and the final
            // check all work from this snapshot.
            val localTrips = SavedTripsRepository.loadTrips(filesDir)
            if (localTrips.size > LIMIT_TRIPS) throw SyncProblem("local_list_exceeds_limit")
            if (localTrips.map { it.id }.toSet().size != localTrips.size) {
                throw SyncProblem("duplicate_local_identifiers")
            }
            val seenPrefs = context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE)
            // Both files of every local trip are hashed before any write. safelyReadOriginal
            // throws on the first invalid pair, so one broken local trip stops the run before
            // anything is uploaded.
            val originalFingerprints = localTrips.associate { record ->
                val files = safelyReadOriginal(root, record)
                record.id to Pair(sha(files.first), sha(files.second))
            }

            // Android → Cloud: upload local trips that have no Cloud row yet.
            for ((index, record) in localTrips.withIndex()) {
                // Cancellation is checked before each trip. Breaking here also skips the whole
                // import phase, because that phase runs only when not paused.
                if (cancel.get()) { paused = true; break }
                onProgress(
                    "CS3C1 · Android → Cloud  ${index + 1}/${localTrips.size}\n" +
                    "Νέα: $uploaded · Υπάρχοντα: $matched · Προς έλεγχο: $review"
                )
                if (!LOCAL_RE.matches(record.id)) { review += 1; continue }
                // Trips that were themselves imported are skipped without counting, so they are
                // never sent back to the library.
                if (record.id.startsWith("cloud_")) continue
                // Locale.US keeps the lower-casing independent of the device locale. Ids that
                // differ only in case produce the same key.
                val sourceKey = sourcePrefix + record.id.lowercase(Locale.US)
                // An id such as "my_trip" passes here too, because SOURCE_RE also admits
                // underscores; a key that fails is counted for review.
                if (sourceKey.length > 180 || !SOURCE_RE.matches(sourceKey)) {
                    review += 1
                    continue
                }
                // The files are read again here instead of reusing the fingerprints, because the
                // bytes themselves are needed for comparison and upload.
                val files = safelyReadOriginal(root, record)
                val existing = cloudBySource[sourceKey]
                // An existing row is never overwritten. It counts as matched only when hash, title
                // and savedAt all agree; any difference is counted for review.
                if (existing != null) {
                    if (existing.sha256 == sha(files.first) &&
                        existing.title == record.displayTitle &&
                        existing.savedAt == record.savedAt
                    ) {
                        matched += 1
                    } else {
                        review += 1
                    }
                    continue
                }

                // The strict decode throws on invalid UTF-8. The generic catch then ends the run
                // with an error_ code instead of uploading altered text.
                val html = decodeUtf8Strict(files.first)
                val metadata = JSONObject(String(files.second, Charsets.UTF_8))
                val payload = JSONObject()
                    .put("action", "save")
                    .put("source_key", sourceKey)
                    .put("title", record.displayTitle)
                    .put("saved_at_ms", record.savedAt)
                    .put("html_snapshot", html)
                    .put("metadata", metadata)
                // The server must acknowledge the save with result.trip. A missing acknowledgement
                // stops the run, although the row may already exist remotely.
                val result = post(payload, cookie, csrf).optJSONObject("result")
                    ?: throw SyncProblem("push_missing_ack")
                val savedCloud = result.optJSONObject("trip")
                    ?: throw SyncProblem("push_missing_trip")
                val acknowledged = CloudRow(savedCloud)
                // The acknowledged row becomes the reference for checkedRead, so its savedAt and
                // revision are what the read-back must reproduce.
                if (acknowledged.sourceKey != sourceKey ||
                    acknowledged.sha256 != sha(files.first) ||
                    acknowledged.title != record.displayTitle
                ) {
                    throw SyncProblem("push_ack_mismatch")
                }
                val readBack = checkedRead(acknowledged, cookie)
                // The metadata is compared as serialized JSON: the returned object against the
                // local bytes parsed again.
                if (!readBack.bytes.contentEquals(files.first) ||
                    readBack.metadata.toString() != JSONObject(String(files.second, Charsets.UTF_8)).toString()
                ) {
                    throw SyncProblem("push_readback_mismatch")
                }
                // A third local read detects edits made while the upload was in flight. The
                // uploaded row stays on the server even when this check throws.
                val afterWriteCheck = safelyReadOriginal(root, record)
                if (!afterWriteCheck.first.contentEquals(files.first) ||
                    !afterWriteCheck.second.contentEquals(files.second)
                ) {
                    throw SyncProblem("local_changed_while_uploading")
                }
                uploaded += 1
            }

            // Imports run only when the upload phase finished without a cancel.
            if (!paused) {
                for ((index, row) in cloudRows.withIndex()) {
                    if (cancel.get()) { paused = true; break }
                    onProgress(
                        "CS3C1 · Cloud → Android ${index + 1}/${cloudRows.size}\n" +
                        "Νέα στο κινητό: $imported · Προς έλεγχο: $review"
                    )
                    val source = row.sourceKey
                    // This install's own rows are never imported back. One whose id no longer
                    // exists locally, compared case-insensitively, is counted for review.
                    if (source.startsWith(sourcePrefix)) {
                        val suffix = source.substring(sourcePrefix.length)
                        if (localTrips.none { it.id.lowercase(Locale.US) == suffix }) review += 1
                        continue
                    }
                    if (source.startsWith("android.v1.")) {
                        // Rows of another Android installation count as matched only when an
                        // identical local trip with the same id exists; otherwise they are
                        // handled like any other Cloud row below.
                        val sourceLocalId = source.substringAfterLast('.')
                        val sameIdLocal = localTrips.firstOrNull { it.id.lowercase(Locale.US) == sourceLocalId }
                        if (sameIdLocal != null) {
                            val files = safelyReadOriginal(root, sameIdLocal)
                            if (sha(files.first) == row.sha256 &&
                                sameIdLocal.displayTitle == row.title
                            ) {
                                matched += 1
                                continue
                            }
                        }
                    }
                    // The local id is derived from the cloud id, for example "cloud_" plus 32 hex
                    // characters, giving the file names trip_cloud_<id>.html and .json.
                    val localId = "cloud_" + row.cloudId
                    // For a row already in the ledger, only the hash and title of the existing
                    // local copy are compared. A missing or differing copy is counted for review
                    // and never re-imported.
                    if (seenPrefs.getBoolean(row.cloudId, false)) {
                        val seenImport = SavedTripsRepository.findTripById(filesDir, localId)
                        if (seenImport != null &&
                            sha(safelyReadOriginal(root, seenImport).first) == row.sha256 &&
                            seenImport.displayTitle == row.title
                        ) {
                            matched += 1
                        } else {
                            review += 1
                        }
                        continue
                    }
                    // Because the names are deterministic, an earlier import of the same row
                    // always lands on these paths.
                    val htmlFile = File(root, "trip_$localId.html")
                    val metaFile = File(root, "trip_$localId.json")
                    if (htmlFile.exists() || metaFile.exists()) {
                        // If only one file of the pair exists, or either path is not a regular
                        // file, nothing is written and the row is counted for review.
                        if (!htmlFile.isFile || !metaFile.isFile) {
                            review += 1
                            continue
                        }
                        val sameImported = SavedTripsRepository.findTripById(filesDir, localId)
                        if (sameImported != null) {
                            val files = safelyReadOriginal(root, sameImported)
                            // This branch covers a pair that was written without its ledger entry
                            // being saved, for example after a crash between writeNewPair and the
                            // commit below.
                            if (sha(files.first) == row.sha256 &&
                                sameImported.displayTitle == row.title &&
                                sameImported.savedAt == row.savedAt
                            ) {
                                // The pair was imported earlier but not recorded as seen; record it now.
                                if (!seenPrefs.edit().putBoolean(row.cloudId, true).commit()) {
                                    throw SyncProblem("recovered_ledger_commit_failed")
                                }
                                matched += 1
                                continue
                            }
                        }
                        review += 1
                        continue
                    }
                    // The count is taken before every import, so imports made earlier in this loop
                    // count toward the limit. Hitting it ends the phase, not the run.
                    if (SavedTripsRepository.count(filesDir) >= LIMIT_TRIPS) {
                        review += 1
                        diagnostics += "local_limit"
                        break
                    }
                    // This call may sleep between retries, and it throws if the owner session
                    // changes or the sync is cancelled.
                    val content = readCloudImport(row, cookie, cancel)
                    val remoteMetadata = content.metadata
                    // A disagreement between the row and its own metadata stops the whole run, not
                    // just this row.
                    if (remoteMetadata.optString("displayTitle") != row.title ||
                        remoteMetadata.optLong("savedAt") != row.savedAt
                    ) {
                        throw SyncProblem("remote_metadata_mismatch")
                    }
                    // Only three fields are written locally, not the remote metadata. This keeps
                    // the id equal to the file name, which safelyReadOriginal requires.
                    val metadata = JSONObject()
                        .put("id", localId)
                        .put("displayTitle", row.title)
                        .put("savedAt", row.savedAt)
                    writeNewPair(
                        root, htmlFile, metaFile, content.bytes,
                        metadata.toString().toByteArray(Charsets.UTF_8)
                    )
                    // The files are re-read from disk after the rename, so the check covers what
                    // was actually stored.
                    if (sha(htmlFile.readBytes()) != row.sha256 ||
                        JSONObject(metaFile.readText(Charsets.UTF_8)).optString("id") != localId
                    ) {
                        throw SyncProblem("local_import_verification_failed")
                    }
                    // commit is synchronous and returns false on failure, so a pair that is
                    // written but unrecorded stops the run. The next run then finds it through the
                    // recovery branch.
                    if (!seenPrefs.edit().putBoolean(row.cloudId, true).commit()) {
                        throw SyncProblem("sync_ledger_not_persisted")
                    }
                    imported += 1
                }
            }
            // Final guard: every trip that existed before the sync must still exist with identical
            // HTML and metadata hashes. A mismatch changes the outcome to stopped but undoes
            // nothing.
            for (record in localTrips) {
                val current = SavedTripsRepository.findTripById(filesDir, record.id)
                    ?: throw SyncProblem("original_trip_missing_after_sync")
                val files = safelyReadOriginal(root, current)
                val expected = originalFingerprints[record.id]
                    ?: throw SyncProblem("original_fingerprint_missing")
                if (sha(files.first) != expected.first || sha(files.second) != expected.second) {
                    throw SyncProblem("original_file_modified_during_sync")
                }
            }
            // Rows counted for review do not fail the run; they only add a note and change the
            // overall line in the report.
            if (review > 0) diagnostics += "review_needed"
        } catch (exception: SyncProblem) {
            // The reason code alone becomes the report's diagnostic code.
            failure = exception.reason
        } catch (exception: Exception) {
            // Only the exception class is reported, never its message.
            failure = "error_${exception.javaClass.simpleName}"
        }
        // run never throws for failures inside the try: every path ends in a report string.
        return report(uploaded, imported, matched, review, failure, paused, diagnostics)
    }

    // Uploads the single native trip titled "CS3C3 Heart Unsave Test" to the Cloud
    // and verifies it there. The local files are only read, never modified or deleted.
    fun uploadSingleHeartTest(context: Context, filesDir: File): String {
        // The test refuses to run while CloudTripsRealDelete reports pending deletes.
        return try {
            if (CloudTripsRealDelete.pendingCount(filesDir) > 0) {
                throw SyncProblem("pending_cloud_deletes_require_manual_flush")
            }
            val root = File(filesDir, "saved_trips").canonicalFile
            if (!root.isDirectory) throw SyncProblem("saved_trips_missing")
            // Exactly one local trip must carry the test title; zero or several stop the test.
            val record = SavedTripsRepository.loadTrips(filesDir)
                .filter { it.displayTitle == "CS3C3 Heart Unsave Test" }
                .let { if (it.size != 1) throw SyncProblem("require_exactly_one_named_test_trip") else it.single() }
            // Imported copies are rejected, so only a trip created on this device can be the test
            // subject.
            if (!LOCAL_RE.matches(record.id) || record.id.startsWith("cloud_")) {
                throw SyncProblem("test_must_be_heart_saved_native_trip")
            }
            val original = safelyReadOriginal(root, record)
            val originalSha = sha(original.first)
            val installId = context.getSharedPreferences(
                INSTALL_PREFS,
                Context.MODE_PRIVATE
            ).getString(INSTALL_KEY, null) ?: throw SyncProblem("original_install_identity_missing")
            if (!ID_RE.matches(installId)) throw SyncProblem("install_identity_invalid")
            // The key is built the same way as in run, so a later full sync treats this row as
            // this install's own upload.
            val expectedKey = "android.v1.$installId.${record.id.lowercase(Locale.US)}"
            if (!SOURCE_RE.matches(expectedKey)) throw SyncProblem("source_key_invalid")
            val cookie = CookieManager.getInstance().getCookie(ENDPOINT)
                ?.takeUnless { it.isBlank() }
                ?: throw SyncProblem("owner_cookie_missing")
            val status = get("?action=status", cookie)
            if (status.optString("mode") != "owner_only_cs2") {
                throw SyncProblem("owner_required")
            }
            val csrf = status.optString("csrf")
            if (!Regex("^[a-f0-9]{48}$").matches(csrf)) {
                throw SyncProblem("csrf_missing")
            }
            val listed = get("?action=list", cookie).optJSONArray("trips")
                ?: throw SyncProblem("cloud_list_missing")
            if (listed.length() > LIMIT_TRIPS) throw SyncProblem("cloud_quota_invalid")
            val rows = (0 until listed.length()).map { CloudRow(listed.getJSONObject(it)) }
            if (rows.map { it.cloudId }.toSet().size != rows.size ||
                rows.map { it.sourceKey }.toSet().size != rows.size
            ) {
                throw SyncProblem("cloud_duplicate_identifiers")
            }
            // The title must be unique remotely unless it belongs to this exact key.
            if (rows.any { it.title == "CS3C3 Heart Unsave Test" && it.sourceKey != expectedKey }) {
                throw SyncProblem("another_cloud_test_with_same_title")
            }
            // When the row already exists, it is verified and the return leaves the function from
            // inside let without uploading again.
            rows.singleOrNull { it.sourceKey == expectedKey }?.let { existing ->
                if (existing.sha256 != originalSha ||
                    existing.title != "CS3C3 Heart Unsave Test" ||
                    existing.savedAt != record.savedAt
                ) {
                    throw SyncProblem("existing_test_snapshot_conflict")
                }
                val read = checkedRead(existing, cookie)
                if (!read.bytes.contentEquals(original.first)) {
                    throw SyncProblem("existing_cloud_readback_mismatch")
                }
                val after = safelyReadOriginal(root, record)
                if (!after.first.contentEquals(original.first) || !after.second.contentEquals(original.second)) {
                    throw SyncProblem("local_changed_during_verification")
                }
                return buildString {
                    appendLine("CS3C3 HEART SYNC TEST: PASS")
                    appendLine("Cloud: ALREADY SYNCED")
                    appendLine("Other trips: NOT UPLOADED")
                    appendLine("Local files: UNCHANGED")
                    appendLine("Next: return to the SAME itinerary and test its native Heart Unsave.")
                }.trim()
            }
            // The quota check applies only to a new upload, since the existing-row path has
            // already returned.
            if (rows.size >= LIMIT_TRIPS) throw SyncProblem("cloud_quota_full")
            val payload = JSONObject()
                .put("action", "save")
                .put("source_key", expectedKey)
                .put("title", "CS3C3 Heart Unsave Test")
                .put("saved_at_ms", record.savedAt)
                .put("html_snapshot", decodeUtf8Strict(original.first))
                .put("metadata", JSONObject(decodeUtf8Strict(original.second)))
            val result = post(payload, cookie, csrf)
                .optJSONObject("result")
                ?: throw SyncProblem("upload_receipt_missing")
            val acknowledged = result.optJSONObject("trip")
                ?: throw SyncProblem("upload_trip_missing")
            // Unlike run, the acknowledgement must also echo savedAt.
            val confirmed = CloudRow(acknowledged)
            if (confirmed.sourceKey != expectedKey ||
                confirmed.sha256 != originalSha ||
                confirmed.savedAt != record.savedAt ||
                confirmed.title != "CS3C3 Heart Unsave Test"
            ) {
                throw SyncProblem("upload_ack_mismatch")
            }
            // List again to check the acknowledged row as the server reports it.
            val relisted = get("?action=list", cookie).optJSONArray("trips")
                ?: throw SyncProblem("cloud_readback_list_missing")
            // The row is looked up by cloud id in a fresh list; exactly one copy must appear.
            val matches = (0 until relisted.length()).map { CloudRow(relisted.getJSONObject(it)) }
                .filter { it.cloudId == confirmed.cloudId }
            if (matches.size != 1) {
                throw SyncProblem("cloud_readback_missing")
            }
            // The revision must equal the acknowledged one, so a later write by another client
            // fails the check.
            if (matches.single().sourceKey != expectedKey ||
                matches.single().sha256 != originalSha ||
                matches.single().savedAt != record.savedAt ||
                matches.single().revision != confirmed.revision
            ) {
                throw SyncProblem("cloud_readback_mismatch")
            }
            val read = checkedRead(matches.single(), cookie)
            if (!read.bytes.contentEquals(original.first)) {
                throw SyncProblem("cloud_html_mismatch")
            }
            // The local pair is compared byte for byte with the copy read before the upload.
            val after = safelyReadOriginal(root, record)
            if (!after.first.contentEquals(original.first) || !after.second.contentEquals(original.second)) {
                throw SyncProblem("local_changed_during_upload")
            }
            buildString {
                appendLine("CS3C3 HEART SYNC TEST: PASS")
                appendLine("Cloud: UPLOADED & VERIFIED")
                appendLine("Other trips: NOT UPLOADED")
                appendLine("Local files: UNCHANGED")
                appendLine("Next: return to the SAME itinerary and test its native Heart Unsave.")
            }.trim()
        } catch (exception: SyncProblem) {
            // Both catch branches produce the same three-line shape; the generic one reports only
            // the exception class name.
            buildString {
                appendLine("CS3C3 HEART SYNC TEST: STOPPED")
                appendLine("Reason: ${exception.reason}")
                appendLine("No native trip was intentionally changed or deleted. If upload acknowledgement was lost, retry this SAME test only after review.")
            }.trim()
        } catch (exception: Exception) {
            "CS3C3 HEART SYNC TEST: STOPPED\nReason: exception_${exception.javaClass.simpleName}\nNo native trip was intentionally changed or deleted. If upload acknowledgement was lost, retry this SAME test only after review."
        }
    }

    /**
     * Pairs the snapshot bytes from the server with its metadata object.
     */
    private class CloudContent(val bytes: ByteArray, val metadata: JSONObject)

    /**
     * Makes up to three attempts, sleeping 2 s after the first transient failure and 5 s after the
     * second. A third failure, a non-transient error or a cancel is rethrown as is.
     */
    private fun readCloudImport(
        row: CloudRow,
        cookie: String,
        cancelled: AtomicBoolean
    ): CloudContent {
        /**
         * The session value is captured once, and every attempt must still see that same value.
         */
        val session = sessionCookieValue(cookie)
            ?: throw SyncProblem("owner_session_missing")
        val delays = longArrayOf(2000L, 5000L)
        for (attempt in 0..2) {
            if (cancelled.get()) throw SyncProblem("cancelled_before_cloud_read")
            requireImportSession(session)
            try {
                val content = checkedRead(row, cookie)
                requireImportSession(session)
                return content
            } catch (error: Exception) {
                // Socket errors and the server statuses 408, 429, 502, 503 and 504 count as
                // transient, as request formats them, for example "http_503_unknown".
                val transient = error is SocketTimeoutException ||
                    error is SocketException ||
                    (error is SyncProblem && error.reason.matches(
                        Regex("^http_(408|429|502|503|504)_[a-z0-9_]{1,60}$")
                    ))
                if (!transient || attempt == 2 || cancelled.get()) throw error
                // Thread.sleep blocks the caller, and the method also does network I/O, so it must
                // run off the main thread.
                Thread.sleep(delays[attempt])
            }
        }
        throw SyncProblem("cloud_import_retry_exhausted")
    }

    private fun requireImportSession(expectedSession: String) {
        // A re-login or logout changes or removes the cookie value, which stops the import instead
        // of continuing under another session.
        if (sessionCookieValue(CookieManager.getInstance().getCookie(ENDPOINT)) != expectedSession) {
            throw SyncProblem("owner_session_changed")
        }
        // Checked before each read attempt and again before the downloaded snapshot is used.
        if (!TMPAccountGate.isCloudOwner()) throw SyncProblem("owner_verification_lost")
    }

    /**
     * Extracts the named session value from a cookie header: "a=1; TMPLOGIN_PROD_SID=xyz" gives
     * "xyz". It returns null when the header is null, the value is blank, or the name appears more
     * than once.
     */
    private fun sessionCookieValue(header: String?): String? =
        header?.split(';')
            ?.map { it.trim() }
            ?.singleOrNull { it.substringBefore('=') == "TMPLOGIN_PROD_SID" }
            ?.substringAfter('=', "")
            ?.takeIf { it.isNotBlank() }

    /**
     * Fetches one row by id. All six listed fields must match the expected row, so any server-side
     * change between listing and reading is detected.
     */
    private fun checkedRead(row: CloudRow, cookie: String): CloudContent {
        val trip = get("?action=read&id=${row.cloudId}", cookie)
            .optJSONObject("trip") ?: throw SyncProblem("remote_read_missing")
        val actual = CloudRow(trip)
        if (actual.cloudId != row.cloudId ||
            actual.sourceKey != row.sourceKey ||
            actual.sha256 != row.sha256 ||
            actual.title != row.title ||
            actual.savedAt != row.savedAt ||
            actual.revision != row.revision
        ) {
            throw SyncProblem("remote_changed_during_sync")
        }
        // The hash is recomputed over the UTF-8 encoding of the returned string and must equal the
        // listed digest.
        val bytes = trip.getString("html_snapshot").toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > MAX_HTML || sha(bytes) != row.sha256) {
            throw SyncProblem("remote_snapshot_hash_mismatch")
        }
        return CloudContent(
            bytes = bytes,
            metadata = trip.optJSONObject("metadata")
                ?: throw SyncProblem("remote_metadata_missing")
        )
    }

    /**
     * Reads one local trip pair. Both files must resolve directly inside root under the names
     * derived from the id, so a path that resolves elsewhere is rejected.
     */
    private fun safelyReadOriginal(root: File, record: SavedTripRecord): Pair<ByteArray, ByteArray> {
        val expectedHtml = File(record.htmlFilePath).canonicalFile
        val expectedMeta = File(root, "trip_${record.id}.json").canonicalFile
        if (expectedHtml.parentFile != root || expectedMeta.parentFile != root ||
            expectedHtml.name != "trip_${record.id}.html" ||
            expectedMeta.name != "trip_${record.id}.json" ||
            !expectedHtml.isFile || !expectedMeta.isFile ||
            expectedHtml.length() <= 0L || expectedHtml.length() > MAX_HTML ||
            expectedMeta.length() <= 0L || expectedMeta.length() > MAX_META
        ) {
            throw SyncProblem("invalid_local_trip_pair")
        }
        val html = expectedHtml.readBytes()
        val metaBytes = expectedMeta.readBytes()
        // The metadata must parse as strict UTF-8 JSON and agree with the record on id, title and
        // savedAt.
        val metadata = JSONObject(decodeUtf8Strict(metaBytes))
        if (metadata.optString("id") != record.id ||
            metadata.optString("displayTitle") != record.displayTitle ||
            metadata.optLong("savedAt") != record.savedAt
        ) {
            throw SyncProblem("local_metadata_mismatch")
        }
        // The HTML is decoded only to prove it is valid UTF-8; the resulting string is discarded.
        decodeUtf8Strict(html)
        return Pair(html, metaBytes)
    }

    /**
     * Writes both files to temporary files in root, forcing each to storage, then renames them
     * into place, metadata first. A rename within the same directory keeps the files on one
     * filesystem.
     */
    private fun writeNewPair(
        root: File,
        html: File,
        meta: File,
        htmlBytes: ByteArray,
        metaBytes: ByteArray
    ) {
        val htmlTemp = File.createTempFile(".cs3c_html_", ".tmp", root)
        val metaTemp = File.createTempFile(".cs3c_meta_", ".tmp", root)
        var metadataCommitted = false
        try {
            syncWrite(htmlTemp, htmlBytes)
            syncWrite(metaTemp, metaBytes)
            // The collision check comes after the temporary writes, right before the renames, to
            // narrow the gap in which another writer could create the targets.
            if (html.exists() || meta.exists()) {
                throw SyncProblem("local_import_collision")
            }
            // Metadata is committed first; if the HTML rename then fails,
            // the committed metadata is removed again.
            if (!metaTemp.renameTo(meta)) {
                throw SyncProblem("local_meta_commit_failed")
            }
            metadataCommitted = true
            if (!htmlTemp.renameTo(html)) {
                throw SyncProblem("local_html_commit_failed")
            }
        } catch (exception: Exception) {
            // The committed metadata is removed only when the HTML file is absent, so no half pair
            // remains after a failure.
            if (metadataCommitted && !html.exists()) meta.delete()
            throw exception
        } finally {
            // After a successful rename the temporary name no longer exists, so these deletes only
            // clean up after failures.
            htmlTemp.delete()
            metaTemp.delete()
        }
    }

    private fun syncWrite(target: File, bytes: ByteArray) {
        FileOutputStream(target).use { output ->
            output.write(bytes)
            output.flush()
            // Forces the bytes to storage before the caller renames the file into place.
            output.fd.sync()
        }
    }

    /**
     * With REPORT, malformed or unmappable bytes throw a CharacterCodingException instead of being
     * replaced.
     */
    private fun decodeUtf8Strict(bytes: ByteArray): String =
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()

    /**
     * Gives 64 lowercase hex characters. A negative byte formats as two unsigned digits, so -1
     * becomes "ff".
     */
    private fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun get(query: String, cookie: String): JSONObject =
        request("GET", query, cookie, null, null)

    private fun post(payload: JSONObject, cookie: String, csrf: String): JSONObject =
        request("POST", "", cookie, payload, csrf)

    /**
     * Sends one JSON request and returns the parsed body only for a 2xx JSON response whose "ok"
     * flag is true.
     */
    private fun request(
        method: String,
        query: String,
        cookie: String,
        payload: JSONObject?,
        csrf: String?
    ): JSONObject {
        val url = URL(ENDPOINT + query)
        // The composed URL must keep the fixed scheme, host and path, so a query string cannot
        // redirect the request.
        if (url.protocol != "https" || url.host != "travelmood.example" || url.path != "/beta/auth/cloud-trips.php") {
            throw SyncProblem("invalid_endpoint")
        }
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Because redirects are not followed, a 3xx response fails the 2xx check and becomes
            // an http_3xx_ code.
            connection.instanceFollowRedirects = false
            // The timeouts are in milliseconds: 12 s to connect and 35 s per read.
            connection.connectTimeout = 12_000
            connection.readTimeout = 35_000
            connection.requestMethod = method
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (method == "POST") {
                val body = payload?.toString()?.toByteArray(Charsets.UTF_8)
                    ?: throw SyncProblem("missing_payload")
                // The body limit is 3,670,016 bytes, which leaves 512 KiB above the 3 MiB snapshot
                // cap for the JSON envelope and escaping.
                if (body.size > MAX_HTML + 512 * 1024) {
                    throw SyncProblem("post_exceeds_limit")
                }
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("X-TMP-CSRF", csrf.orEmpty())
                // A fixed length is set to match the byte count written on the next line.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            // Reading responseCode completes the exchange; any error status is then turned into a
            // reason code.
            val code = connection.responseCode
            if (code !in 200..299) {
                // An unreadable or unparsable error body is reported as "unknown".
                val error = try {
                    connection.errorStream?.use { JSONObject(String(readBounded(it, 8192), Charsets.UTF_8)) }
                } catch (exception: Exception) {
                    null
                }
                // Only a short lowercase error token is kept. For example, a 403 with
                // {"error":"forbidden"} becomes "http_403_forbidden", and anything else becomes
                // "http_403_unknown".
                val reason = error?.optString("error")?.takeIf { it.matches(Regex("^[a-z0-9_]{1,60}$")) }
                    ?: "unknown"
                throw SyncProblem("http_${code}_$reason")
            }
            // The content type is checked before the body is read, so a non-JSON page is never
            // parsed.
            val contentType = connection.contentType.orEmpty().lowercase(Locale.US)
            if (!contentType.startsWith("application/json")) {
                throw SyncProblem("unexpected_response_format")
            }
            val responseBytes = connection.inputStream.use { readBounded(it, MAX_RESPONSE) }
            val response = JSONObject(String(responseBytes, Charsets.UTF_8))
            if (!response.optBoolean("ok")) throw SyncProblem("not_ok")
            return response
        } finally {
            // The connection is disconnected even when a check above throws.
            connection.disconnect()
        }
    }

    /**
     * Reads the whole stream, throwing once the total would exceed the limit. With a limit of
     * 8192, exactly 8192 bytes are accepted and 8193 throw.
     */
    private fun readBounded(input: InputStream, limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) {
                if (output.size() + read > limit) throw SyncProblem("response_exceeds_limit")
                output.write(buffer, 0, read)
            }
        }
        return output.toByteArray()
    }

    /**
     * Parses one remote row and validates it on construction. Missing strings become "" and fail
     * their patterns, while a missing savedAt or revision defaults to -1 and fails the positive
     * checks.
     */
    private class CloudRow(json: JSONObject) {
        val cloudId = json.optString("cloud_id")
        val sourceKey = json.optString("source_key")
        val title = json.optString("title")
        val sha256 = json.optString("snapshot_sha256")
        val savedAt = json.optLong("saved_at_ms", -1L)
        val revision = json.optInt("revision", -1)

        init {
            // The title must be non-blank and at most 300 bytes in UTF-8, not 300 characters.
            if (!ID_RE.matches(cloudId) || !SOURCE_RE.matches(sourceKey) ||
                title.isBlank() || title.toByteArray(Charsets.UTF_8).size > 300 ||
                !HASH_RE.matches(sha256) || savedAt <= 0L || revision < 1
            ) {
                throw SyncProblem("invalid_cloud_metadata")
            }
        }
    }

    /**
     * Builds the summary text. A failure code takes precedence over a pause, and a pause over rows
     * counted for review.
     */
    private fun report(
        uploaded: Int,
        imported: Int,
        matched: Int,
        review: Int,
        failure: String,
        paused: Boolean,
        diagnostics: List<String>
    ): String = buildString {
        appendLine("TRAVEL MOOD PRO · CS3C1 ADDITIVE TWO-WAY SYNC")
        appendLine("Mode: MANUAL · OWNER ONLY · ADDITIONS ONLY")
        appendLine("Cloud deletes / renames: NOT PROPAGATED")
        appendLine("Automatic background sync: OFF")
        appendLine()
        appendLine("New Android trips uploaded: $uploaded")
        appendLine("New Cloud trips imported to Android: $imported")
        appendLine("Existing entries confirmed/matched: $matched")
        appendLine("Items requiring future reconciliation: $review")
        appendLine("No existing HTML/JSON overwritten or deleted.")
        if (failure != "none") {
            appendLine("OVERALL: STOPPED · Diagnostic code: $failure")
        } else if (paused) {
            appendLine("OVERALL: PAUSED · SAFE TO RESUME")
        } else if (review > 0) {
            appendLine("OVERALL: COMPLETE WITH ITEMS TO REVIEW · NO DESTRUCTIVE ACTIONS")
        } else {
            if (!paused) appendLine("OVERALL: PASS · ADDITIVE TWO-WAY SYNC")
            if (paused) appendLine("OVERALL: NOT VERIFIED")
        }
        appendLine("No itinerary text, credentials, titles, IDs or cookies are included.")
        if (diagnostics.isNotEmpty()) {
            // Notes are deduplicated, for example "local_limit,review_needed".
            appendLine("Diagnostic notes: ${diagnostics.distinct().joinToString(",")}")
        }
    }
}
