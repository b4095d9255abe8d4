/*
 * Deletes saved trips from the device only after writing a hash-checked archive copy and, when the
 * trip maps to a cloud row, only after the server confirms that row now sits in its trash. Without
 * a validated network, the delete is recorded as a pending marker file, and flushPending replays
 * it later. Every public entry point takes the shared inFlight flag, so operations never overlap,
 * and each one turns any failure into a Result with a short code instead of throwing. Local trips
 * are read once into a Local snapshot with SHA-256 hashes, and those hashes are rechecked around
 * every step, so a file edited mid-run aborts it. Remote rows come from the list and trash calls,
 * and every server-side change is followed by a fresh read-back that must show the expected
 * revision.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Holds no state except the inFlight flag, so all callers in the process share one lock.
 */
object CloudTripsRealDelete {
    /**
     * request accepts only this path and the trash path, so every call goes to one of these two
     * endpoints.
     */
    private const val API = "https://travelmood.example/beta/auth/cloud-trips.php"
    private const val TRASH = "https://travelmood.example/beta/auth/cloud-trash.php?action=list"
    /**
     * The stored install id must be 32 lowercase hex characters (CLOUD_ID) and is embedded in
     * every source key this device creates.
     */
    private const val INSTALL_PREFS = "tmp_cloud_owner_install_v1"
    private const val INSTALL_KEY = "random_install_id"
    /**
     * Ledger keyed by cloud id; a true value means the local copy of that cloud row was imported
     * here, and delete paths refuse imported trips without it.
     */
    private const val SEEN_PREFS = "tmp_cloud_synced_v1"
    /**
     * Each file here is a pending delete named trip_<localId>.json and records the hashes of the
     * archived copy.
     */
    private const val PENDING_ROOT = "cloud_pending_tombstones"
    /**
     * Size bounds in bytes: 3 MiB for a local HTML file, 64 KiB for its metadata and 2 MiB for one
     * server reply.
     */
    private const val MAX_HTML = 3 * 1024 * 1024
    private const val MAX_META = 64 * 1024
    private const val MAX_REPLY = 2 * 1024 * 1024
    /**
     * CLOUD_ID takes 32 lowercase hex chars, LOCAL_ID 3 to 100 chars with no dots, SOURCE 3 to 180
     * lowercase chars starting with a letter or digit, SHA the 64-char form produced by sha, and
     * CSRF 48 hex chars.
     */
    private val CLOUD_ID = Regex("^[a-f0-9]{32}$"); private val LOCAL_ID = Regex("^[A-Za-z0-9_-]{3,100}$"); private val SOURCE = Regex("^[a-z0-9][a-z0-9._:-]{2,179}$"); private val SHA = Regex("^[a-f0-9]{64}$"); private val CSRF = Regex("^[a-f0-9]{48}$")
    /**
     * Set by compareAndSet at each entry point and cleared in its finally block; a second caller
     * gets operation_in_progress rather than waiting.
     */
    private val inFlight = AtomicBoolean(false)
    /**
     * Bytes are read once, so the hashes describe exactly what gets archived; verifyUnchanged and
     * archiveMatches compare later reads against them.
     */
    private data class Local(val record: SavedTripRecord, val html: File, val meta: File, val htmlBytes: ByteArray, val metaBytes: ByteArray, val hash: String, val metaHash: String)
    /**
     * One server row. Missing JSON fields become empty strings or -1, and valid() rejects both.
     */
    internal data class Remote(val id: String, val source: String, val hash: String, val savedAt: Long, val revision: Int, val deleted: Boolean, val title: String) {
        constructor(item: JSONObject) : this(item.optString("cloud_id"), item.optString("source_key"), item.optString("snapshot_sha256"), item.optLong("saved_at_ms", -1L), item.optInt("revision", -1), item.optBoolean("deleted", false), item.optString("title"))
        // The title is limited by its UTF-8 byte count, not its characters; for example, 100 Greek
        // letters take 200 bytes and pass, while 160 take 320 and fail.
        fun valid() = CLOUD_ID.matches(id) && SOURCE.matches(source) && SHA.matches(hash) && savedAt > 0L && revision > 0 && title.isNotBlank() && title.toByteArray(Charsets.UTF_8).size <= 300
    }
    /**
     * Carries the code that the catch blocks copy into Result; any other exception becomes
     * exception_ plus its simple class name, for example exception_JSONException.
     */
    private class Stop(val code: String) : Exception()
    /**
     * kind says which path was taken (such as cloud_tombstone or pending_cloud), and code gives
     * the verification outcome or the failure reason.
     */
    data class Result(val success: Boolean, val kind: String, val code: String)

    /**
     * Creates a fixed-title local test trip, uploads it under this install's source key, and
     * checks both the upload ack and a list read-back. It refuses if that title already exists
     * locally or in the cloud, so it can run only once until the trip is removed.
     */
    fun prepareDisposableTest(context: Context, filesDir: File): Result {
        if (!inFlight.compareAndSet(false, true)) return Result(false, "none", "operation_in_progress")
        return try {
            if (SavedTripsRepository.loadTrips(filesDir).any { it.displayTitle == "CS3C3 Disposable Tombstone Test" }) throw Stop("test_trip_already_exists")
            // Without an install id, no source key can be built, so the run stops before any
            // network call.
            val installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE).getString(INSTALL_KEY, null) ?: throw Stop("original_install_identity_missing")
            if (!CLOUD_ID.matches(installId)) throw Stop("install_identity_invalid")
            val cookie = CookieManager.getInstance().getCookie(API)?.takeIf(String::isNotBlank) ?: throw Stop("owner_session_missing")
            val status = get("$API?action=status", cookie)
            // The status call must report owner mode and supplies the CSRF token that every POST
            // sends.
            if (status.optString("mode") != "owner_only_cs2") throw Stop("owner_required")
            val csrf = status.optString("csrf").takeIf { CSRF.matches(it) } ?: throw Stop("csrf_missing")
            val existing = get("$API?action=list", cookie).optJSONArray("trips") ?: throw Stop("cloud_list_missing")
            // Leaves room for one more row; a list of 250 or more stops the upload.
            if (existing.length() >= 250) throw Stop("cloud_quota_full")
            for (i in 0 until existing.length()) if (existing.getJSONObject(i).optString("title") == "CS3C3 Disposable Tombstone Test") throw Stop("cloud_test_trip_already_exists")
            // The trip is saved locally before the upload, so a failure after this line leaves the
            // local test trip in place, and a rerun then stops at the title check.
            val record = SavedTripsRepository.saveTrip(filesDir, "CS3C3 Disposable Tombstone Test", "<!doctype html><html lang=\"el\"><head><meta charset=\"utf-8\"></head><body><h1>CS3C3 Disposable Tombstone Test</h1><p>Safe to delete.</p></body></html>")
            // The source key is android.v1.<installId>.<lowercased local id>, the same mapping
            // execute uses to find this row later.
            val local = readLocal(filesDir, record.id); val source = "android.v1.$installId.${record.id.lowercase(Locale.US)}"
            if (!SOURCE.matches(source)) throw Stop("test_source_invalid")
            // The metadata is parsed from the stored file bytes, so the server receives exactly
            // what is on disk.
            val metadata = JSONObject(local.metaBytes.toString(Charsets.UTF_8))
            val payload = JSONObject().put("action", "save").put("source_key", source).put("title", "CS3C3 Disposable Tombstone Test").put("saved_at_ms", record.savedAt).put("html_snapshot", "<!doctype html><html lang=\"el\"><head><meta charset=\"utf-8\"></head><body><h1>CS3C3 Disposable Tombstone Test</h1><p>Safe to delete.</p></body></html>").put("metadata", metadata)
            val ack = (post(API, cookie, csrf, payload).optJSONObject("result") ?: throw Stop("test_upload_ack_missing")).let { it.optJSONObject("trip") ?: throw Stop("test_upload_trip_missing") }.let(::Remote)
            // The server's snapshot hash must equal the hash of the local HTML file, which works
            // only because the uploaded string and the saved file hold the same bytes.
            if (!ack.valid() || ack.source != source || ack.hash != local.hash || ack.savedAt != record.savedAt) throw Stop("test_upload_ack_invalid")
            // singleOrNull yields null both when the row is absent and when the id appears twice;
            // either case fails.
            val back = rows(get("$API?action=list", cookie), "trips").singleOrNull { it.id == ack.id } ?: throw Stop("test_cloud_readback_failed")
            if (back.source != source || back.hash != local.hash || back.revision != ack.revision) throw Stop("test_cloud_readback_failed")
            // Confirms the local files were not changed during the upload.
            verifyUnchanged(local)
            Result(true, "test_ready", "verified")
        } catch (e: Exception) { Result(false, "none", if (e is Stop) e.code else "exception_${e.javaClass.simpleName}") } finally { inFlight.set(false) }
    }

    /**
     * Deletes one local trip. Phase one reads and validates the local pair and the install id; its
     * errors fail at once and are never queued. Phase two talks to the server, and network
     * exceptions there fall back to an offline queue.
     */
    fun execute(context: Context, filesDir: File, localId: String): Result {
        if (!inFlight.compareAndSet(false, true)) return Result(false, "none", "operation_in_progress")
        try {
            // Declared outside the first try so that the second catch can hand them to
            // offlineOrFail.
            val local: Local; val installId: String
            try {
                local = readLocal(filesDir, localId)
                installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE).getString(INSTALL_KEY, null) ?: throw Stop("original_install_identity_missing")
                if (!CLOUD_ID.matches(installId)) throw Stop("install_identity_invalid")
                // Without a validated network, the trip goes straight to the pending queue, and no
                // request is attempted.
                if (!networkValidated(context)) return queueOffline(context, filesDir, local, installId)
            } catch (e: Exception) { return Result(false, "none", if (e is Stop) e.code else "exception_${e.javaClass.simpleName}") }
            try {
                val cookie = CookieManager.getInstance().getCookie(API)?.takeIf(String::isNotBlank) ?: throw Stop("owner_session_missing")
                val status = get("$API?action=status", cookie)
                if (status.optString("mode") != "owner_only_cs2") throw Stop("owner_required")
                val csrf = status.optString("csrf").takeIf { CSRF.matches(it) } ?: throw Stop("csrf_missing")
                // Both active and trashed rows are loaded before any decision, so a trip already
                // trashed elsewhere is recognised rather than treated as local-only.
                val active = rows(get("$API?action=list", cookie), "trips")
                val trash = rows(get(TRASH, cookie), "deleted_trips")
                // Imported ids have the form cloud_ plus 32 hex characters; for example, cloud_abc
                // gives null here and is rejected on the next line.
                val importedCloudId = localId.takeIf { it.startsWith("cloud_") }?.removePrefix("cloud_")?.takeIf { CLOUD_ID.matches(it) }
                if (localId.startsWith("cloud_") && importedCloudId == null) throw Stop("imported_local_id_invalid")
                // An imported trip must be recorded in the seen ledger before its cloud row may be
                // trashed.
                if (importedCloudId != null && !context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE).getBoolean(importedCloudId, false)) throw Stop("import_ledger_missing")
                val source = "android.v1.$installId.${localId.lowercase(Locale.US)}"
                // Only this install's own trips are matched by source key; imported ones are
                // matched by cloud id, so their source string is not validated.
                if (importedCloudId == null && !SOURCE.matches(source)) throw Stop("source_mapping_invalid")
                val activeMatches = active.filter { if (importedCloudId != null) it.id == importedCloudId else it.source == source }
                val trashMatches = trash.filter { if (importedCloudId != null) it.id == importedCloudId else it.source == source }
                // More than one match, or a match in both lists, stops the run rather than picking
                // one.
                if (activeMatches.size > 1 || trashMatches.size > 1 || (activeMatches.isNotEmpty() && trashMatches.isNotEmpty())) throw Stop("ambiguous_cloud_mapping")
                val mapped = activeMatches.singleOrNull() ?: trashMatches.singleOrNull()
                // An imported trip always came from the cloud, so a missing row is an error, not a
                // local-only delete.
                if (mapped == null && importedCloudId != null) throw Stop("imported_cloud_missing")
                // Since local ids contain no dots, the last dot segment of an android.v1 source is
                // its local id; a row from another install ending in this id stops the run rather
                // than deleting locally alone.
                if (mapped == null && (active + trash).any { it.source.startsWith("android.v1.") && it.source.substringAfterLast('.') == localId.lowercase(Locale.US) }) throw Stop("foreign_install_mapping_requires_review")
                // The cloud row must hold the same snapshot and timestamp as the local files, or
                // the cloud delete could remove different content.
                if (mapped != null && (mapped.hash != local.hash || mapped.savedAt != local.record.savedAt)) throw Stop("snapshot_or_timestamp_conflict")
                if (mapped != null && importedCloudId == null && mapped.source != source) throw Stop("source_mapping_conflict")
                // The archive is written before any cloud change, so every later failure leaves a
                // recoverable copy.
                archive(filesDir, local); verifyUnchanged(local)
                var kind = "local_only"
                mapped?.let { current ->
                    kind = if (activeMatches.isNotEmpty()) "cloud_tombstone" else "already_trashed"
                    // For an active row, a delete is sent with expected_revision; a row already in
                    // trash keeps its revision, and no request is made.
                    val tombstoneRevision = if (activeMatches.isNotEmpty()) {
                        val ack = post(API, cookie, csrf, JSONObject().put("action", "delete").put("cloud_id", current.id).put("expected_revision", current.revision)).optJSONObject("result") ?: throw Stop("delete_ack_missing")
                        // The tombstone must advance the revision by exactly one; for example, a
                        // row at revision 3 must be acknowledged as deleted at revision 4.
                        val revision = current.revision + 1
                        if (ack.optString("cloud_id") != current.id || !ack.optBoolean("deleted") || ack.optInt("revision", -1) != revision) throw Stop("delete_ack_mismatch")
                        revision
                    } else current.revision
                    // The lists are re-read so the result rests on server state rather than on the
                    // ack alone.
                    val activeAfter = rows(get("$API?action=list", cookie), "trips"); val trashAfter = rows(get(TRASH, cookie), "deleted_trips")
                    val match = trashAfter.singleOrNull { it.id == current.id }
                    // The row must be gone from active and present exactly once in trash with its
                    // original source, hash, savedAt and the expected revision.
                    if (activeAfter.any { it.id == current.id } || match == null || match.source != current.source || match.hash != current.hash || match.savedAt != current.savedAt || match.revision != tombstoneRevision) throw Stop("cloud_tombstone_unverified")
                    // commit writes synchronously and returns false on failure, which stops the
                    // run before the local files are removed.
                    importedCloudId?.let { if (!context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE).edit().putBoolean(it, true).commit()) throw Stop("import_ledger_commit_failed") }
                }
                // The archive and the local files are rechecked right before deletion, because the
                // network steps took time.
                verifyUnchanged(local)
                if (!archiveMatches(filesDir, local)) throw Stop("archive_recheck_failed")
                // A false return from delete counts as success when the file is already gone.
                if (!local.html.delete() && local.html.exists()) throw Stop("html_hide_failed")
                if (!local.meta.delete() && local.meta.exists()) throw Stop("metadata_hide_failed")
                // The repository lookup must no longer find the id, confirming the trip is hidden
                // from the app.
                if (SavedTripsRepository.findTripById(filesDir, localId) != null) throw Stop("local_still_visible")
                return Result(true, kind, "verified")
            } catch (e: Exception) {
                // Network failures queue the delete offline; any other error fails it.
                return offlineOrFail(context, filesDir, local, installId, e)
            }
        } finally { inFlight.set(false) }
    }

    /**
     * Sets up the inbound test case: it creates a cloud-only row under a web.v1.cs3c4 source, then
     * writes a local copy as the imported trip cloud_<id> and marks it in the seen ledger, as if
     * it had been imported from the cloud.
     */
    fun prepareBrowserInboundTest(context: Context, filesDir: File): Result {
        if (!inFlight.compareAndSet(false, true)) return Result(false, "none", "operation_in_progress")
        return try {
            // Stops while pending deletes exist, so queued work is flushed first.
            if (pendingCount(filesDir) > 0) throw Stop("pending_deletes_require_manual_flush")
            if (SavedTripsRepository.loadTrips(filesDir).any { it.displayTitle == "CS3C4 Browser Tombstone Test" }) throw Stop("browser_test_already_local")
            val cookie = ownerCookie(); val csrf = ownerCsrf(cookie)
            val active = rows(get("$API?action=list", cookie), "trips"); val trash = rows(get(TRASH, cookie), "deleted_trips")
            // Any earlier test row, active or trashed, stops the run so that two test rows never
            // coexist.
            active.plus(trash).forEach { if (it.source.startsWith("web.v1.cs3c4.")) throw Stop("prior_cs3c4_test_requires_review") }
            if (active.size >= 250) throw Stop("cloud_quota_full")
            // A UUID without dashes is 32 hex characters, so the source is 13 + 32 = 45 characters
            // and fits SOURCE.
            val source = "web.v1.cs3c4.${UUID.randomUUID().toString().replace("-", "")}"; if (!SOURCE.matches(source)) throw Stop("source_invalid")
            val html = "<!doctype html><html lang=\"el\"><head><meta charset=\"utf-8\"></head><body><h1>CS3C4 Browser Tombstone Test</h1><p>Disposable Cloud test only.</p></body></html>"
            // The hash is computed from the same bytes that are uploaded and later written
            // locally, so all three comparisons can match.
            val hash = sha(html.toByteArray(Charsets.UTF_8)); val savedAt = System.currentTimeMillis()
            val meta = JSONObject().put("id", source).put("displayTitle", "CS3C4 Browser Tombstone Test").put("savedAt", savedAt)
            val ack = (post(API, cookie, csrf, JSONObject().put("action", "save").put("source_key", source).put("title", "CS3C4 Browser Tombstone Test").put("saved_at_ms", savedAt).put("html_snapshot", html).put("metadata", meta)).optJSONObject("result") ?: throw Stop("test_cloud_ack_missing")).let { it.optJSONObject("trip") ?: throw Stop("test_cloud_ack_missing") }.let(::Remote)
            // A new row must come back at revision 1 and not deleted.
            if (!ack.valid() || ack.source != source || ack.hash != hash || ack.savedAt != savedAt || ack.revision != 1 || ack.deleted) throw Stop("test_cloud_ack_invalid")
            val back = rows(get("$API?action=list", cookie), "trips").singleOrNull { it.id == ack.id } ?: throw Stop("test_cloud_readback_missing")
            if (back.source != source || back.hash != hash || back.savedAt != savedAt || back.revision != ack.revision) throw Stop("test_cloud_readback_invalid")
            // The read action returns the full snapshot, which is compared as text together with
            // the stored metadata's savedAt.
            val snapshot = get("$API?action=read&id=${ack.id}", cookie).optJSONObject("trip") ?: throw Stop("test_snapshot_read_missing")
            if (snapshot.optString("source_key") != source || snapshot.optString("snapshot_sha256") != hash || snapshot.optString("html_snapshot") != html || snapshot.optJSONObject("metadata")?.optLong("savedAt") != savedAt) throw Stop("test_snapshot_read_mismatch")
            val localId = "cloud_${ack.id}"; val root = File(filesDir, "saved_trips").canonicalFile; if (!root.isDirectory) throw Stop("saved_trips_directory_missing")
            val htmlFile = File(root, "trip_$localId.html").canonicalFile; val metaFile = File(root, "trip_$localId.json").canonicalFile
            // Canonical paths must stay directly under saved_trips, and neither the files nor a
            // repository record may exist yet.
            if (htmlFile.parentFile != root || metaFile.parentFile != root || htmlFile.exists() || metaFile.exists() || SavedTripsRepository.findTripById(filesDir, localId) != null) throw Stop("test_local_collision")
            val localMeta = JSONObject().put("id", localId).put("displayTitle", "CS3C4 Browser Tombstone Test").put("savedAt", savedAt)
            // Metadata is written first; if the HTML write fails, the metadata is removed whenever
            // no HTML file exists, so no half pair is left.
            atomicCopy(root, metaFile, localMeta.toString().toByteArray(Charsets.UTF_8))
            try { atomicCopy(root, htmlFile, html.toByteArray(Charsets.UTF_8)) } catch (e: Exception) { if (!htmlFile.exists()) metaFile.delete(); throw e }
            // readLocal checks the pair the same way every delete path does, so the test trip is
            // known to be usable by them.
            val local = readLocal(filesDir, localId); if (local.hash != hash || local.record.savedAt != savedAt || local.record.displayTitle != "CS3C4 Browser Tombstone Test") throw Stop("test_local_verification_failed")
            if (!context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE).edit().putBoolean(ack.id, true).commit()) throw Stop("test_seen_ledger_failed")
            Result(true, "browser_test_ready", "web_test_imported")
        } catch (e: Exception) { Result(false, "none", if (e is Stop) e.code else "exception_${e.javaClass.simpleName}") } finally { inFlight.set(false) }
    }

    /**
     * imported is true when localId has the cloud_ form, meaning the local copy was imported from
     * the cloud rather than created on this install.
     */
    internal data class InboundCandidate(val row: Remote, val localId: String, val imported: Boolean)

    /**
     * Hides local copies of trips the server already holds in trash. With apply false, it only
     * counts eligible and review cases and returns a proof; with apply true, it needs that same
     * proof and zero review cases, then rechecks every candidate before hiding it.
     */
    fun reconcileInbound(context: Context, filesDir: File, apply: Boolean, expectedProof: String? = null): Result {
        if (!inFlight.compareAndSet(false, true)) return Result(false, "none", "operation_in_progress")
        return try {
            if (pendingCount(filesDir) > 0) throw Stop("pending_deletes_require_manual_flush")
            val installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE).getString(INSTALL_KEY, null) ?: throw Stop("original_install_identity_missing")
            if (!CLOUD_ID.matches(installId)) throw Stop("install_identity_invalid")
            // Sources with this prefix were uploaded by this install, and their suffix is the
            // original local id.
            val ownMarker = "android.v1.$installId."
            // Called for its owner-mode and CSRF checks only; apply makes no POST, so the token is
            // not kept.
            val cookie = ownerCookie(); ownerCsrf(cookie)
            val active = rows(get("$API?action=list", cookie), "trips"); val trash = rows(get(TRASH, cookie), "deleted_trips")
            // A row that appears active and trashed under the same id or source makes the lists
            // inconsistent, so nothing is decided.
            active.forEach { a -> trash.forEach { t -> if (t.id == a.id || t.source == a.source) throw Stop("active_and_deleted_overlap") } }
            val prefs = context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE); val candidates = mutableListOf<InboundCandidate>(); var review = 0
            val root = File(filesDir, "saved_trips").canonicalFile
            for (remote in trash) {
                // Own rows map back to their original local id; for example,
                // android.v1.<installId>.trip1 gives trip1, while other rows map to cloud_<id>.
                val own = remote.source.startsWith(ownMarker); val localId = if (own) remote.source.removePrefix(ownMarker) else "cloud_${remote.id}"
                // A mapped id that LOCAL_ID rejects counts for review only for own rows; other
                // rows are skipped silently.
                if (!LOCAL_ID.matches(localId)) { if (own) review++; continue }
                val localHtml = File(root, "trip_$localId.html").canonicalFile; val localMeta = File(root, "trip_$localId.json").canonicalFile
                if (localHtml.parentFile != root || localMeta.parentFile != root) throw Stop("local_path_invalid")
                if (own) {
                    // If an own trip also has a cloud_ copy on disk, two local files point at one
                    // row, so the row goes to review.
                    if (File(root, "trip_cloud_${remote.id}.html").exists() || File(root, "trip_cloud_${remote.id}.json").exists()) { review++; continue }
                } else if (!prefs.getBoolean(remote.id, false)) { if (localHtml.exists() || localMeta.exists()) review++; continue }
                // With no local files, there is nothing to hide.
                if (!localHtml.exists() && !localMeta.exists()) continue
                // A lone HTML or metadata file is a damaged pair and goes to review.
                if (!localHtml.exists() || !localMeta.exists()) { review++; continue }
                val local = try { readLocal(filesDir, localId) } catch (e: Exception) { null }
                // Local content, timestamp and title must all match the trashed row; any
                // difference goes to review rather than being hidden.
                if (local == null || local.hash != remote.hash || local.record.savedAt != remote.savedAt || local.record.displayTitle != remote.title) { review++; continue }
                // A row whose id or source is still active could be restored content, so it goes
                // to review.
                if (active.any { it.id == remote.id || it.source == remote.source }) review++ else candidates.add(InboundCandidate(remote, localId, !own))
            }
            // The proof binds an apply run to the exact candidate set shown in the preview.
            val sorted = candidates.sortedBy { it.row.id }
            // Each candidate adds id:source:hash:savedAt:revision:title:localId, joined with a bar
            // and hashed; sorting by id makes the proof independent of trash order, and an empty
            // set still yields a proof.
            val proof = sha(sorted.joinToString("|") { "${it.row.id}:${it.row.source}:${it.row.hash}:${it.row.savedAt}:${it.row.revision}:${it.row.title}:${it.localId}" }.toByteArray(Charsets.UTF_8))
            // Preview returns the counts and the proof, for example eligible_2_review_0_proof_<64
            // hex>, which the caller passes back to apply.
            if (!apply) return Result(true, "inbound_preview", "eligible_${sorted.size}_review_${review}_proof_${proof}")
            if (review > 0) throw Stop("inbound_conflicts_$review")
            // Any change to the candidate set between preview and apply changes the proof, so
            // apply stops.
            if (expectedProof == null || !SHA.matches(expectedProof) || proof != expectedProof) throw Stop("inbound_preview_stale")
            var applied = 0
            // Candidates are hidden one at a time; a failure partway leaves the earlier ones
            // archived and hidden.
            for (candidate in candidates) {
                val remote = candidate.row; val localId = candidate.localId; val local = readLocal(filesDir, localId)
                if (local.hash != remote.hash || local.record.savedAt != remote.savedAt || local.record.displayTitle != remote.title) throw Stop("inbound_local_changed")
                if (candidate.imported && !prefs.getBoolean(remote.id, false)) throw Stop("inbound_local_changed")
                // The lists are fetched again for each candidate, so a row restored during the
                // loop is caught.
                val activeNow = rows(get("$API?action=list", cookie), "trips"); val trashNow = rows(get(TRASH, cookie), "deleted_trips")
                if (activeNow.any { it.id == remote.id || it.source == remote.source }) throw Stop("inbound_remote_changed")
                val now = trashNow.singleOrNull { it.id == remote.id } ?: throw Stop("inbound_remote_changed")
                if (!now.deleted || now.source != remote.source || now.hash != remote.hash || now.savedAt != remote.savedAt || now.revision != remote.revision || now.title != remote.title) throw Stop("inbound_remote_changed")
                // Each trip is archived and checked before its files are removed, as in execute.
                archive(filesDir, local); verifyUnchanged(local); if (!archiveMatches(filesDir, local)) throw Stop("inbound_archive_invalid")
                if (!local.html.delete() && local.html.exists()) throw Stop("inbound_html_hide_failed"); if (!local.meta.delete() && local.meta.exists()) throw Stop("inbound_meta_hide_failed")
                if (SavedTripsRepository.findTripById(filesDir, localId) != null) throw Stop("inbound_still_visible"); applied++
            }
            // Reaching this point means no review case existed, which is why the code reports
            // review_0.
            Result(true, "inbound_applied", "hidden_${applied}_review_0")
        } catch (e: Exception) { Result(false, "none", if (e is Stop) e.code else "exception_${e.javaClass.simpleName}") } finally { inFlight.set(false) }
    }

    /**
     * Reads the session cookie for the API host; a missing or blank cookie stops the run.
     */
    private fun ownerCookie(): String = CookieManager.getInstance().getCookie(API)?.takeIf(String::isNotBlank) ?: throw Stop("owner_session_missing")
    /**
     * Same status check as execute: owner mode is required, and the CSRF token must match CSRF.
     */
    private fun ownerCsrf(cookie: String): String { val status = get("$API?action=status", cookie); if (status.optString("mode") != "owner_only_cs2") throw Stop("owner_required"); return status.optString("csrf").takeIf { CSRF.matches(it) } ?: throw Stop("csrf_missing") }

    /**
     * Does not create the directory; when it is missing, listFiles returns null and the count is
     * 0.
     */
    fun pendingCount(filesDir: File): Int = File(filesDir, PENDING_ROOT).listFiles { f -> f.isFile && f.name.startsWith("trip_") && f.name.endsWith(".json") }?.size ?: 0

    /**
     * Replays queued deletes in file-name order. Each marker is validated against its archive, its
     * cloud row is trashed if still active, the tombstone is verified, and only then is the marker
     * removed.
     */
    fun flushPending(context: Context, filesDir: File): Result {
        if (!inFlight.compareAndSet(false, true)) return Result(false, "none", "operation_in_progress")
        return try {
            // Unlike execute, this never queues; without a network, it fails outright.
            if (!networkValidated(context)) throw Stop("network_unavailable")
            val installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE).getString(INSTALL_KEY, null) ?: throw Stop("original_install_identity_missing")
            if (!CLOUD_ID.matches(installId)) throw Stop("install_identity_invalid")
            // Sorting by name gives a stable order, so a run that stops partway resumes with the
            // same next file.
            val files = pendingRoot(filesDir).listFiles { f -> f.isFile && f.name.startsWith("trip_") && f.name.endsWith(".json") }?.sortedBy { it.name } ?: throw Stop("pending_list_unavailable")
            // Returns success before needing a cookie when nothing is queued.
            if (files.isEmpty()) return Result(true, "pending_empty", "verified")
            val cookie = CookieManager.getInstance().getCookie(API)?.takeIf(String::isNotBlank) ?: throw Stop("owner_session_missing")
            val status = get("$API?action=status", cookie); if (status.optString("mode") != "owner_only_cs2") throw Stop("owner_required")
            val csrf = status.optString("csrf").takeIf { CSRF.matches(it) } ?: throw Stop("csrf_missing")
            var flushed = 0
            for (file in files) {
                val item = JSONObject(file.readText(Charsets.UTF_8)); val localId = item.optString("local_id"); val source = item.optString("source_key")
                val sha = item.optString("sha"); val metaSha = item.optString("meta_sha"); val savedAt = item.optLong("saved_at_ms", -1L); val cloudId = item.optString("cloud_id")
                // Two marker shapes are accepted: own trips with an empty cloud_id and a
                // SOURCE-valid key, and imported trips with source cloud:<id> and a 32-hex
                // cloud_id; the file name must equal trip_<local_id>.json.
                val valid = LOCAL_ID.matches(localId) && file.name == "trip_$localId.json" && ((cloudId.isEmpty() && SOURCE.matches(source)) || (cloudId.isNotEmpty() && source == "cloud:$cloudId")) && SHA.matches(sha) && SHA.matches(metaSha) && savedAt > 0L && (cloudId.isEmpty() || CLOUD_ID.matches(cloudId))
                if (!valid) throw Stop("pending_entry_invalid")
                val ownSource = "android.v1.$installId.${localId.lowercase(Locale.US)}"
                // An own marker must carry exactly the source key this install would derive, so
                // markers from another install id are rejected.
                if (cloudId.isEmpty() && source != ownSource) throw Stop("pending_identity_mismatch")
                if (cloudId.isNotEmpty() && localId != "cloud_$cloudId") throw Stop("pending_import_identity_invalid")
                // The local trip must already be hidden, as queueOffline left it.
                if (SavedTripsRepository.findTripById(filesDir, localId) != null) throw Stop("pending_local_still_visible")
                val archive = archiveDir(filesDir, localId); val html = File(archive, "snapshot.html"); val meta = File(archive, "metadata.json")
                // The archived files must still hash to the values recorded when the delete was
                // queued.
                if (!html.isFile || !meta.isFile || sha(html.readBytes()) != sha || sha(meta.readBytes()) != metaSha) throw Stop("pending_archive_invalid")
                val archivedMeta = JSONObject(meta.readText(Charsets.UTF_8)); if (archivedMeta.optString("id") != localId || archivedMeta.optLong("savedAt") != savedAt) throw Stop("pending_archive_identity_mismatch")
                val activeBefore = rows(get("$API?action=list", cookie), "trips"); val trashBefore = rows(get(TRASH, cookie), "deleted_trips")
                val activeMatches = activeBefore.filter { if (cloudId.isNotEmpty()) it.id == cloudId else it.source == source }
                val trashMatches = trashBefore.filter { if (cloudId.isNotEmpty()) it.id == cloudId else it.source == source }
                if (activeMatches.size > 1 || trashMatches.size > 1 || (activeMatches.isNotEmpty() && trashMatches.isNotEmpty())) throw Stop("pending_ambiguous_mapping")
                val mapped = activeMatches.singleOrNull() ?: trashMatches.singleOrNull()
                // A matching cloud row with different content or timestamp stops the flush rather
                // than trashing it.
                if (mapped != null && (mapped.hash != sha || mapped.savedAt != savedAt || (cloudId.isEmpty() && mapped.source != source))) throw Stop("pending_cloud_conflict")
                // An active row is deleted and must move from revision r to r + 1; a row already
                // in trash keeps its revision.
                val tombstoneRevision = if (mapped != null) {
                    if (activeMatches.isNotEmpty()) {
                        val ack = post(API, cookie, csrf, JSONObject().put("action", "delete").put("cloud_id", mapped.id).put("expected_revision", mapped.revision)).optJSONObject("result") ?: throw Stop("pending_delete_ack_missing")
                        if (ack.optString("cloud_id") != mapped.id || !ack.optBoolean("deleted") || ack.optInt("revision", -1) != mapped.revision + 1) throw Stop("pending_delete_ack_invalid")
                        mapped.revision + 1
                    } else mapped.revision
                } else {
                    // An own trip with no cloud row was local-only, so null means nothing remote
                    // to verify; an imported trip without its row stops.
                    if (cloudId.isNotEmpty()) throw Stop("pending_imported_cloud_missing")
                    null
                }
                // The same trash read-back check as execute, limited to id, hash, source and
                // revision.
                if (mapped != null) {
                    val active = rows(get("$API?action=list", cookie), "trips")
                    val trash = rows(get(TRASH, cookie), "deleted_trips")
                    if (active.any { it.id == mapped.id }) throw Stop("pending_tombstone_unverified")
                    if (trash.none { it.id == mapped.id && it.hash == sha && it.source == mapped.source && it.revision == tombstoneRevision }) throw Stop("pending_tombstone_unverified")
                }
                // The marker is removed only after verification, so a failed run keeps it for
                // retry.
                if (!file.delete()) throw Stop("pending_cleanup_failed")
                flushed++
            }
            Result(true, "pending_flushed", "verified_$flushed")
        } catch (e: Exception) { Result(false, "none", if (e is Stop) e.code else "exception_${e.javaClass.simpleName}") } finally { inFlight.set(false) }
    }

    /**
     * When no ConnectivityManager is available, the device is treated as online; no active network
     * or no capabilities counts as offline.
     */
    private fun networkValidated(context: Context): Boolean {
        val system = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val active = system.activeNetwork ?: return false
        val capabilities = system.getNetworkCapabilities(active) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Unlike pendingCount, this creates the directory, so its caller lists an empty directory
     * instead of getting null.
     */
    private fun pendingRoot(filesDir: File): File {
        val root = File(filesDir, PENDING_ROOT).canonicalFile; if (!root.isDirectory && !root.mkdirs()) throw Stop("pending_directory_unavailable"); return root
    }

    /**
     * Only connection-level exceptions queue the delete (ConnectException and
     * NoRouteToHostException are SocketException subclasses); anything else is rethrown into the
     * local catch and becomes a failure Result.
     */
    private fun offlineOrFail(context: Context, filesDir: File, local: Local, installId: String, error: Exception): Result = try {
        if (error is UnknownHostException || error is ConnectException || error is NoRouteToHostException || error is SocketTimeoutException || error is SocketException) queueOffline(context, filesDir, local, installId) else throw error
    } catch (queueError: Exception) { Result(false, "none", if (queueError is Stop) queueError.code else "exception_${queueError.javaClass.simpleName}") }

    /**
     * Order matters: validate identity, archive, write the marker, recheck the archive and the
     * local files, and only then remove the local pair.
     */
    private fun queueOffline(context: Context, filesDir: File, local: Local, installId: String): Result {
        // Empty for the device's own trips; an imported trip yields the 32-hex id after cloud_.
        val importedCloudId = local.record.id.takeIf { it.startsWith("cloud_") }?.removePrefix("cloud_").orEmpty()
        if (local.record.id.startsWith("cloud_") && !CLOUD_ID.matches(importedCloudId)) throw Stop("imported_local_id_invalid")
        if (importedCloudId.isNotEmpty() && !context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE).getBoolean(importedCloudId, false)) throw Stop("import_ledger_missing")
        val ownSource = "android.v1.$installId.${local.record.id.lowercase(Locale.US)}"
        if (importedCloudId.isEmpty() && !SOURCE.matches(ownSource)) throw Stop("source_mapping_invalid")
        archive(filesDir, local); verifyUnchanged(local)
        // The canonical marker must sit directly in the pending directory.
        val root = pendingRoot(filesDir); val marker = File(root, "trip_${local.record.id}.json").canonicalFile
        if (marker.parentFile != root) throw Stop("pending_path_invalid")
        // The marker stores the hashes and timestamp that flushPending later checks against the
        // archive.
        val entry = JSONObject().put("local_id", local.record.id).put("source_key", if (importedCloudId.isNotEmpty()) "cloud:$importedCloudId" else ownSource).put("cloud_id", importedCloudId).put("sha", local.hash).put("meta_sha", local.metaHash).put("saved_at_ms", local.record.savedAt).toString().toByteArray(Charsets.UTF_8)
        // An existing marker with identical bytes is accepted, so queueing the same trip twice is
        // harmless; different bytes stop the run.
        if (marker.exists()) { if (!marker.isFile || !marker.readBytes().contentEquals(entry)) throw Stop("pending_collision") } else atomicCopy(root, marker, entry)
        if (!archiveMatches(filesDir, local)) throw Stop("offline_archive_recheck_failed"); verifyUnchanged(local)
        if (!local.html.delete() && local.html.exists()) throw Stop("offline_html_hide_failed"); if (!local.meta.delete() && local.meta.exists()) throw Stop("offline_metadata_hide_failed")
        if (SavedTripsRepository.findTripById(filesDir, local.record.id) != null) throw Stop("offline_trip_still_visible")
        return Result(true, "pending_cloud", "pending_manual_flush")
    }

    /**
     * Loads and cross-checks one local trip, so every caller works from a consistent snapshot.
     */
    private fun readLocal(filesDir: File, id: String): Local {
        if (!LOCAL_ID.matches(id)) throw Stop("invalid_local_id")
        val root = File(filesDir, "saved_trips").canonicalFile; if (!root.isDirectory) throw Stop("saved_trips_directory_missing")
        val html = File(root, "trip_$id.html").canonicalFile; val meta = File(root, "trip_$id.json").canonicalFile
        // Canonical paths must sit directly in saved_trips, and both files must be non-empty and
        // within MAX_HTML and MAX_META.
        if (html.parentFile != root || meta.parentFile != root || !html.isFile || !meta.isFile || html.length() <= 0L || html.length() > MAX_HTML || meta.length() <= 0L || meta.length() > MAX_META) throw Stop("local_pair_missing_or_invalid")
        val record = SavedTripsRepository.findTripById(filesDir, id) ?: throw Stop("local_record_missing")
        val htmlBytes = html.readBytes(); val metaBytes = meta.readBytes(); val parsed = JSONObject(metaBytes.toString(Charsets.UTF_8))
        // The metadata file, the repository record and the record's HTML path must agree on the
        // id, title and savedAt.
        if (parsed.optString("id") != id || parsed.optString("displayTitle") != record.displayTitle || parsed.optLong("savedAt") != record.savedAt || record.savedAt <= 0L || File(record.htmlFilePath).canonicalFile != html) throw Stop("local_identity_mismatch")
        return Local(record, html, meta, htmlBytes, metaBytes, sha(htmlBytes), sha(metaBytes))
    }

    /**
     * Creates the archive root if needed, then trip_<id> directly beneath it.
     */
    private fun archiveDir(filesDir: File, id: String): File {
        val root = File(filesDir, "cloud_safe_delete_archives").canonicalFile; if (!root.isDirectory && !root.mkdirs()) throw Stop("archive_root_unavailable")
        val dir = File(root, "trip_$id").canonicalFile; if (dir.parentFile != root || (!dir.isDirectory && !dir.mkdir())) throw Stop("archive_directory_unavailable"); return dir
    }

    /**
     * Writes the snapshot and metadata into the trip's archive directory and checks them by hash.
     */
    private fun archive(filesDir: File, local: Local) {
        val dir = archiveDir(filesDir, local.record.id); val html = File(dir, "snapshot.html"); val meta = File(dir, "metadata.json")
        // An existing archive is reused only when its hashes match, so a rerun after a failure
        // continues; a differing archive stops the run.
        if (html.exists() || meta.exists()) { if (archiveMatches(filesDir, local)) return; throw Stop("archive_collision") }
        atomicCopy(dir, html, local.htmlBytes); atomicCopy(dir, meta, local.metaBytes); if (!archiveMatches(filesDir, local)) throw Stop("archive_verify_failed")
    }

    /**
     * Compares the archived files against the Local hashes and never writes.
     */
    private fun archiveMatches(filesDir: File, local: Local): Boolean {
        val dir = archiveDir(filesDir, local.record.id); val html = File(dir, "snapshot.html"); val meta = File(dir, "metadata.json")
        return html.isFile && meta.isFile && sha(html.readBytes()) == local.hash && sha(meta.readBytes()) == local.metaHash
    }

    /**
     * The data is written to a temporary file in the target directory, synced to disk, then
     * renamed into place, so the destination is either absent or complete. It never overwrites.
     */
    private fun atomicCopy(dir: File, destination: File, bytes: ByteArray) {
        val temporary = File.createTempFile(".cs3c3_", ".tmp", dir)
        // After a successful rename, the temporary path no longer exists, so the delete in finally
        // matters only when the write fails.
        try { temporary.outputStream().use { it.write(bytes); it.flush(); it.fd.sync() }; if (destination.exists() || !temporary.renameTo(destination)) throw Stop("archive_commit_failed") } finally { temporary.delete() }
    }

    /**
     * Rereads both local files and compares them with the hashes taken by readLocal.
     */
    private fun verifyUnchanged(local: Local) { if (!local.html.isFile || !local.meta.isFile || sha(local.html.readBytes()) != local.hash || sha(local.meta.readBytes()) != local.metaHash) throw Stop("local_modified_during_delete") }

    /**
     * Parses one server list and rejects the whole list if it holds more than 251 rows, an invalid
     * row, the wrong deleted flag for its list, or a repeated id or source.
     */
    private fun rows(json: JSONObject, key: String): List<Remote> {
        val array = json.optJSONArray(key) ?: throw Stop("cloud_${key}_missing")
        if (array.length() > 251) throw Stop("cloud_list_limit_invalid")
        val rows = (0 until array.length()).map { Remote(array.getJSONObject(it)) }
        if (!rows.all { it.valid() && (key != "trips" || !it.deleted) && (key != "deleted_trips" || it.deleted) } || rows.map { it.id }.toSet().size != rows.size || rows.map { it.source }.toSet().size != rows.size) throw Stop("cloud_${key}_invalid")
        return rows
    }

    /**
     * Returns 64 lowercase hex characters; each byte becomes two digits, for example 0x0a becomes
     * "0a".
     */
    private fun sha(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
    private fun get(url: String, cookie: String) = request("GET", url, cookie, null, null)
    private fun post(url: String, cookie: String, csrf: String, body: JSONObject) = request("POST", url, cookie, csrf, body)
    /**
     * The host and path are checked against the allowed endpoints; the query string is not.
     */
    private fun request(method: String, path: String, cookie: String, csrf: String?, body: JSONObject?): JSONObject {
        val target = URL(path); if (target.protocol != "https" || target.host != "travelmood.example" || target.path !in listOf("/beta/auth/cloud-trips.php", "/beta/auth/cloud-trash.php")) throw Stop("endpoint_invalid")
        val connection = target.openConnection() as HttpURLConnection
        // Redirects are disabled so a reply can only come from the checked URL; identity encoding
        // keeps readBounded's limit on raw bytes.
        try { connection.instanceFollowRedirects = false; connection.connectTimeout = 12000; connection.readTimeout = 35000; connection.requestMethod = method; connection.setRequestProperty("Cookie", cookie); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cache-Control", "no-store")
            // POST bodies are capped at 8192 bytes and sent with a fixed length along with the
            // CSRF header.
            if (method == "POST") { val bytes = body?.toString()?.toByteArray(Charsets.UTF_8) ?: throw Stop("missing_post_body"); if (bytes.size > 8192) throw Stop("delete_payload_too_large"); connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setRequestProperty("X-TMP-CSRF", csrf.orEmpty()); connection.setFixedLengthStreamingMode(bytes.size); connection.outputStream.use { it.write(bytes) } }
            val status = connection.responseCode
            // For a non-2xx status, the error field is used only if it is short snake case; for
            // example, 409 with revision_conflict gives http_409_revision_conflict, and an
            // unreadable body gives http_409_unknown.
            if (status !in 200..299) { val reply = try { connection.errorStream?.use { JSONObject(it.readBounded(8192).toString(Charsets.UTF_8)).optString("error") } } catch (e: Exception) { null }; throw Stop("http_${status}_${reply?.takeIf { Regex("^[a-z0-9_]{1,60}$").matches(it) } ?: "unknown"}") }
            if (!(connection.contentType ?: "").lowercase(Locale.US).startsWith("application/json")) throw Stop("unexpected_content_type")
            // Even a 2xx reply must be JSON with ok true, or the call fails.
            val response = connection.inputStream.use { it.readBounded(MAX_REPLY) }; return JSONObject(response.toString(Charsets.UTF_8)).takeIf { it.optBoolean("ok") } ?: throw Stop("api_not_ok")
        } finally { connection.disconnect() }
    }
    /**
     * A body of exactly max bytes is accepted; the first read that would exceed max throws.
     */
    private fun InputStream.readBounded(max: Int): ByteArray { val out = ByteArrayOutputStream(); val buffer = ByteArray(16384); while (true) { val n = read(buffer); if (n < 0) break; if (n > 0) { if (out.size() + n > max) throw Stop("response_too_large"); out.write(buffer, 0, n) } }; return out.toByteArray() }
}
