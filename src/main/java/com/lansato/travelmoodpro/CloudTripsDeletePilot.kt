/*
 * Runs a manual, two-pass check of trip deletion against a cloud service, using synthetic trips
 * only. Each pass saves a synthetic trip locally, uploads it, reads it back and compares SHA-256
 * hashes, then archives a recoverable copy. It then deletes the trip in the cloud at an expected
 * revision, confirms the deletion in the change feed, and removes the local files. The session
 * cookie and CSRF token fetched at the start go into every request, and any failed check throws a
 * Failure whose short code stops the run. A cleanup loop then deletes or hides whatever synthetic
 * trip is still active, and a plain-text report is returned.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Holds only constants and regexes; all state of a run lives in locals of run, so nothing carries
 * over between calls.
 */
object CloudTripsDeletePilot {
    private const val ENDPOINT = "https://travelmood.example/beta/auth/cloud-trips.php"
    private const val INSTALL_PREF = "tmp_cloud_owner_install_v1"
    private const val INSTALL_KEY = "random_install_id"
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes is the cap for a successful response body in readBounded;
     * error bodies are capped separately at 8 KiB.
     */
    private const val MAX_RESPONSE = 2 * 1024 * 1024
    /**
     * The server must echo exactly this title, and valid() and the cleanup loop reject any other,
     * so only trips carrying this title are ever deleted.
     */
    private const val SYNTHETIC_TITLE = "CS3C2B3 synthetic - temporary"
    /**
     * The same fixed bytes are saved locally and uploaded, so the hash of the local file must
     * equal the hash the server reports.
     */
    private const val HTML = "<!doctype html><html lang=\"el\"><head><meta charset=\"utf-8\"></head><body><p>CS3C2B3 synthetic tombstone test</p></body></html>"

    /**
     * Missing JSON fields become empty strings or -1, which valid() then rejects.
     */
    private data class Remote(val id: String, val source: String, val revision: Int, val hash: String, val title: String, val savedAt: Long) {
        constructor(json: JSONObject) : this(
            json.optString("cloud_id"), json.optString("source_key"), json.optInt("revision", -1),
            json.optString("snapshot_sha256"), json.optString("title"), json.optLong("saved_at_ms", -1L)
        )
        /**
         * For example, a reply without "revision" yields -1 and fails here, as does a hash with
         * uppercase hex.
         */
        fun valid() = id.matches(CLOUD_ID) && revision >= 1 && hash.matches(SHA) && source.length in 3..180 &&
            title == SYNTHETIC_TITLE && savedAt > 0
    }

    /**
     * remote is set only after the save acknowledgement passes validation, and archived only after
     * the local files are hidden; cleanup reads both to decide what is left to undo.
     */
    private class TestTrip(
        val local: SavedTripRecord,
        val source: String,
        val localHash: String,
        val localMetaHash: String,
        var remote: Remote? = null,
        var archived: Boolean = false
    )

    /**
     * safeCode is the only text from an error that reaches the report; other exceptions are
     * reduced to their class name.
     */
    private class Failure(val safeCode: String) : Exception()
    private val CLOUD_ID = Regex("^[a-f0-9]{32}$")
    private val LOCAL_ID = Regex("^[a-zA-Z0-9_-]{3,100}$")
    private val SHA = Regex("^[a-f0-9]{64}$")

    /**
     * Blocks on HTTP and file IO, so it has to run off the Android main thread. Cancellation is
     * checked only before the session checks and at the start of each pass, never in the middle of
     * one.
     */
    fun run(context: Context, filesDir: File, progress: (String) -> Unit, cancel: AtomicBoolean): String {
        val testTrips = mutableListOf<TestTrip>()
        /**
         * Stays "none" unless a step throws; the report prints it as the reason for stopping.
         */
        var code = "none"
        var cookie: String? = null
        var csrf: String? = null
        /**
         * -1 means never counted; the report treats a negative count as not verified.
         */
        var activeBefore = -1
        var activeAfter = -1
        var androidToCloud = false
        var cloudToAndroid = false
        var archived = 0
        var cloudDeleted = 0
        var hidden = 0
        var cleanupOk = false
        /**
         * Holds Errors that are not Exceptions, so cleanup still runs before they are rethrown.
         */
        var fatal: Throwable? = null

        try {
            if (cancel.get()) throw Failure("cancelled")
            val prefs = context.getSharedPreferences(INSTALL_PREF, Context.MODE_PRIVATE)
            // The install id must already be stored; it is never created here.
            val installId = prefs.getString(INSTALL_KEY, null) ?: throw Failure("install_identity_missing")
            if (!installId.matches(CLOUD_ID)) throw Failure("install_identity_invalid")
            // Reuses the WebView cookie for the endpoint as the owner session; no login happens
            // here.
            val ownerCookie = CookieManager.getInstance().getCookie(ENDPOINT) ?: throw Failure("owner_session_missing")
            if (ownerCookie.isBlank()) throw Failure("owner_session_missing")
            cookie = ownerCookie
            val status = get("?action=status", cookie)
            if (status.optString("mode") != "owner_only_cs2") throw Failure("owner_required")
            val token = status.optString("csrf")
            // The token must be 48 lowercase hex characters before any POST is attempted.
            if (!token.matches(Regex("^[a-f0-9]{48}$"))) throw Failure("csrf_missing")
            csrf = token
            // Each pass adds one cloud trip and deletes it again, so this count must match the
            // count taken after both passes.
            activeBefore = listCount(cookie)

            // Pass 0 and pass 1 run the same steps, except that pass 1 rechecks the local files
            // against the original hash after the cloud delete and before hiding them.
            for (direction in 0 until 2) {
                if (cancel.get()) throw Failure("cancelled")
                progress(
                    if (direction == 0) "CS3C2B3 · Synthetic Android → Cloud tombstone..."
                    else "CS3C2B3 · Synthetic Cloud → Android tombstone..."
                )
                // Every pass creates a fresh local trip, so the two passes use distinct ids.
                val local = SavedTripsRepository.saveTrip(filesDir, SYNTHETIC_TITLE, HTML)
                // For example, a 20-character id gives 11 + 32 + 1 + 20 = 64 characters.
                val source = "android.v1.$installId.${local.id.lowercase(Locale.US)}"
                if (!local.id.matches(LOCAL_ID) || source.length > 180) throw Failure("bad_synthetic_id")
                // Both hashes are taken from the files as written: the HTML hash must match the
                // server, and the metadata hash later identifies the archived copy.
                val localHash = sha(File(local.htmlFilePath).readBytes())
                val localMetaHash = sha(File(filesDir, "saved_trips/trip_${local.id}.json").readBytes())
                val trip = TestTrip(local, source, localHash, localMetaHash)
                // Recorded before any network call, so cleanup sees the local trip even if the
                // upload fails.
                testTrips += trip

                val ack = post(JSONObject()
                    .put("action", "save")
                    .put("source_key", source)
                    .put("title", SYNTHETIC_TITLE)
                    .put("saved_at_ms", local.savedAt)
                    .put("html_snapshot", HTML)
                    .put("metadata", JSONObject()
                        .put("id", local.id)
                        .put("displayTitle", SYNTHETIC_TITLE)
                        .put("savedAt", local.savedAt)), cookie, csrf
                ).optJSONObject("result") ?: throw Failure("save_ack_missing")
                val saved = ack.optJSONObject("trip") ?: throw Failure("save_trip_missing")
                val remote = Remote(saved)
                // A server hash equal to localHash shows that the stored upload and the local file
                // have identical bytes.
                if (!remote.valid() || remote.source != source || remote.hash != localHash || remote.savedAt != local.savedAt) {
                    throw Failure("save_ack_invalid")
                }
                // From here on, cleanup may delete this trip in the cloud.
                trip.remote = remote

                // A separate read by id confirms what the server stored, not just what the save
                // reply claimed.
                val read = get("?action=read&id=${remote.id}", cookie).optJSONObject("trip") ?: throw Failure("cloud_readback_missing")
                val readRemote = Remote(read)
                if (readRemote.id != remote.id || readRemote.hash != remote.hash) throw Failure("cloud_readback_mismatch")
                // The returned snapshot text is re-encoded as UTF-8 before hashing, so it must
                // round-trip to the exact local bytes.
                val readHtml = read.optString("html_snapshot").toByteArray(Charsets.UTF_8)
                if (sha(readHtml) != localHash) throw Failure("cloud_readback_mismatch")

                // The archive is made before any deletion, so a recoverable copy exists whichever
                // later step fails.
                val (html, meta) = checkedLocal(filesDir, local, localHash)
                archiveCopy(filesDir, local, html, meta, localHash)
                archived++
                if (direction == 0) {
                    val revision = cloudDelete(remote, cookie, csrf)
                    // For example, a trip saved at revision 1 must come back as revision 2.
                    if (revision != remote.revision + 1) throw Failure("delete_revision_mismatch")
                    cloudDeleted++
                    if (!hasDeletionChange(cookie, remote.id, revision)) throw Failure("delete_change_missing")
                    // hideLocal deletes only after confirming that the archive matches the current
                    // files.
                    if (!hideLocal(filesDir, local)) throw Failure("local_hide_failed")
                    trip.archived = true
                    hidden++
                    androidToCloud = true
                } else {
                    val revision = cloudDelete(remote, cookie, csrf)
                    if (revision != remote.revision + 1) throw Failure("delete_revision_mismatch")
                    cloudDeleted++
                    if (!hasDeletionChange(cookie, remote.id, revision)) throw Failure("delete_change_missing")
                    // The result is discarded; this call only throws if the local files changed
                    // after the cloud deletion.
                    checkedLocal(filesDir, local, localHash)
                    if (!hideLocal(filesDir, local)) throw Failure("local_hide_failed")
                    trip.archived = true
                    hidden++
                    cloudToAndroid = true
                }
                // Checks after each pass: the repository no longer finds the id, the archive still
                // matches both original hashes, and the cloud list no longer contains the trip.
                if (SavedTripsRepository.findTripById(filesDir, local.id) != null) throw Failure("synthetic_still_visible")
                if (!verifyArchive(filesDir, local, localHash, trip.localMetaHash)) throw Failure("archive_recheck_failed")
                if (cloudIsActive(cookie, remote.id)) throw Failure("tombstone_not_active")
            }
            activeAfter = listCount(cookie)
            if (activeBefore != activeAfter) throw Failure("active_count_not_restored")
        } catch (error: Exception) {
            // For example, malformed JSON yields "exception_JSONException".
            code = (error as? Failure)?.safeCode ?: "exception_${error.javaClass.simpleName}"
        } catch (error: Throwable) {
            // Kept and rethrown only after cleanup, so a fatal error still removes the synthetic
            // trips.
            fatal = error
        }

        // Remove any synthetic trip still active in the cloud or still visible locally.
        var manual = false
        /**
         * Each trip gets its own try block; any failure sets manual and moves on to the next trip.
         */
        for (trip in testTrips) {
            try {
                val remote = trip.remote
                // Cloud cleanup needs a trip that reached the cloud, a session and a token, and
                // runs only while the trip is still listed.
                if (remote != null && cookie != null && csrf != null && cloudIsActive(cookie, remote.id)) {
                    val current = get("?action=read&id=${remote.id}", cookie).optJSONObject("trip") ?: throw Failure("cleanup_read_missing")
                    val currentRemote = Remote(current)
                    // Deletion uses the revision just read, but only when source, content hash and
                    // title still match this trip.
                    if (currentRemote.source != trip.source || currentRemote.hash != trip.localHash || currentRemote.title != SYNTHETIC_TITLE) throw Failure("cleanup_identity_mismatch")
                    cloudDelete(currentRemote, cookie, csrf)
                }
                // archived is false when hiding never finished, so the local trip may still be
                // visible.
                if (!trip.archived) {
                    val local = SavedTripsRepository.findTripById(filesDir, trip.local.id)
                    if (local != null) {
                        // The found trip is archived and deleted only if its title and content
                        // hash still match.
                        if (local.displayTitle != SYNTHETIC_TITLE || sha(File(local.htmlFilePath).readBytes()) != trip.localHash) {
                            throw Failure("cleanup_local_identity_mismatch")
                        }
                        val (html, meta) = checkedLocal(filesDir, local, trip.localHash)
                        archiveCopy(filesDir, local, html, meta, trip.localHash)
                        if (!hideLocal(filesDir, local)) throw Failure("cleanup_local_hide_failed")
                    }
                    if (SavedTripsRepository.findTripById(filesDir, trip.local.id) != null) throw Failure("cleanup_synthetic_visible")
                }
            } catch (ignored: Exception) {
                manual = true
            }
        }
        // Cleanup only counts as verified when the cloud list can be read again afterwards.
        if (cookie != null) {
            try {
                activeAfter = listCount(cookie)
                cleanupOk = !manual
            } catch (ignored: Exception) {}
        } else {
            // Without a cookie no cloud trip was created, so only local cleanup decides the
            // result.
            cleanupOk = !manual
        }
        /**
         * Rethrown after cleanup, so no report is produced.
         */
        if (fatal != null) throw fatal
        val passed = code == "none" && androidToCloud && cloudToAndroid && archived == 2 &&
            cloudDeleted == 2 && hidden == 2 && activeBefore == activeAfter && cleanupOk
        return report(code, androidToCloud, cloudToAndroid, archived, cloudDeleted, hidden, activeBefore, activeAfter, cleanupOk, passed)
    }

    /**
     * Requires both files to sit directly in saved_trips, named trip_<id>.html and trip_<id>.json,
     * with canonical paths so links or ".." cannot point elsewhere. It then returns their bytes
     * for archiveCopy.
     */
    private fun checkedLocal(filesDir: File, record: SavedTripRecord, expectedHash: String): Pair<ByteArray, ByteArray> {
        val base = File(filesDir, "saved_trips").canonicalFile
        val html = File(record.htmlFilePath).canonicalFile
        val meta = File(base, "trip_${record.id}.json").canonicalFile
        if (!record.id.matches(LOCAL_ID) || html.parentFile != base || meta.parentFile != base ||
            !html.isFile || !meta.isFile || html.name != "trip_${record.id}.html" || meta.name != "trip_${record.id}.json") {
            throw Failure("local_path_invalid")
        }
        val htmlBytes = html.readBytes()
        val metaBytes = meta.readBytes()
        // HTML must be 1 to 3,145,728 bytes and metadata 1 to 65,536 bytes.
        if (htmlBytes.isEmpty() || htmlBytes.size > 3 * 1024 * 1024 || metaBytes.isEmpty() ||
            metaBytes.size > 64 * 1024 || sha(htmlBytes) != expectedHash) {
            throw Failure("local_hash_invalid")
        }
        // Malformed metadata makes this constructor throw, which run reports as an exception code.
        val json = JSONObject(String(metaBytes, Charsets.UTF_8))
        if (json.optString("id") != record.id || json.optString("displayTitle") != record.displayTitle ||
            json.optLong("savedAt") != record.savedAt) {
            throw Failure("local_meta_invalid")
        }
        return htmlBytes to metaBytes
    }

    /**
     * Creates or reuses filesDir/cloud_safe_delete_archives/trip_<id>, and rejects any folder
     * whose canonical parent is not that root.
     */
    private fun archiveFolder(filesDir: File, localId: String): File {
        if (!localId.matches(LOCAL_ID)) throw Failure("invalid_archive_id")
        val root = File(filesDir, "cloud_safe_delete_archives").canonicalFile
        if (!root.exists() && !root.mkdirs()) throw Failure("archive_unavailable")
        val folder = File(root, "trip_$localId").canonicalFile
        if (folder.parentFile != root || (!folder.exists() && !folder.mkdir())) throw Failure("archive_folder_failed")
        return folder
    }

    /**
     * Never overwrites: if either file already exists, the call succeeds only when that existing
     * copy already verifies against this record.
     */
    private fun archiveCopy(filesDir: File, record: SavedTripRecord, html: ByteArray, meta: ByteArray, hash: String) {
        val folder = archiveFolder(filesDir, record.id)
        val htmlFile = File(folder, "snapshot.html")
        val metaFile = File(folder, "metadata.json")
        if (htmlFile.exists() || metaFile.exists()) {
            if (!verifyArchive(filesDir, record, hash, sha(meta))) throw Failure("archive_collision")
            return
        }
        // The HTML is written before the metadata, and verifyArchive rechecks both afterwards.
        writeProtectedFile(folder, htmlFile, html)
        writeProtectedFile(folder, metaFile, meta)
        if (!verifyArchive(filesDir, record, hash, sha(meta))) throw Failure("archive_bad_copy")
    }

    /**
     * Writes to a temporary file in the same folder, syncs it to disk, then renames it, so the
     * target only appears with its full contents.
     */
    private fun writeProtectedFile(folder: File, target: File, bytes: ByteArray) {
        val temp = File.createTempFile(".archive_", ".tmp", folder)
        try {
            FileOutputStream(temp).use {
                it.write(bytes)
                it.flush()
                it.fd.sync()
            }
            if (!temp.renameTo(target)) throw Failure("archive_commit_failed")
        } finally {
            // Removes the temporary file if the rename failed; after a successful rename nothing
            // remains under the temporary name.
            temp.delete()
        }
    }

    /**
     * The metadata hash is compared only when one is given; the JSON id, savedAt and displayTitle
     * must always match the record.
     */
    private fun verifyArchive(filesDir: File, record: SavedTripRecord, expectedHash: String, expectedMetaHash: String? = null): Boolean {
        val folder = archiveFolder(filesDir, record.id)
        val html = File(folder, "snapshot.html")
        val meta = File(folder, "metadata.json")
        if (!html.isFile || !meta.isFile || sha(html.readBytes()) != expectedHash) return false
        if (expectedMetaHash != null && sha(meta.readBytes()) != expectedMetaHash) return false
        val json = JSONObject(meta.readText(Charsets.UTF_8))
        return json.optString("id") == record.id && json.optLong("savedAt") == record.savedAt &&
            json.optString("displayTitle") == record.displayTitle
    }

    /**
     * Returns false on any mismatch, but a missing file makes readBytes throw instead.
     */
    private fun hideLocal(filesDir: File, record: SavedTripRecord): Boolean {
        val html = File(record.htmlFilePath)
        val meta = File(filesDir, "saved_trips/trip_${record.id}.json")
        if (!verifyArchive(filesDir, record, sha(html.readBytes()), sha(meta.readBytes()))) return false
        val base = File(filesDir, "saved_trips").canonicalFile
        val htmlFile = html.canonicalFile
        val metaFile = meta.canonicalFile
        // A file counts as removed if delete succeeded or it no longer exists.
        if (htmlFile.parentFile != base || metaFile.parentFile != base || (!htmlFile.delete() && htmlFile.exists()) || (!metaFile.delete() && metaFile.exists())) {
            return false
        }
        return true
    }

    /**
     * Returns the server's new revision, or -1 if it is absent; only the main flow compares it
     * with the expected value.
     */
    private fun cloudDelete(remote: Remote, cookie: String, csrf: String): Int {
        val ack = post(JSONObject()
            .put("action", "delete")
            .put("cloud_id", remote.id)
            .put("expected_revision", remote.revision), cookie, csrf)
            .optJSONObject("result") ?: throw Failure("delete_ack_missing")
        if (ack.optString("cloud_id") != remote.id || !ack.optBoolean("deleted")) throw Failure("delete_ack_invalid")
        return ack.optInt("revision", -1)
    }

    /**
     * Counts every entry in the returned trips array.
     */
    private fun listCount(cookie: String): Int = get("?action=list", cookie).optJSONArray("trips")?.length() ?: throw Failure("list_missing")

    private fun cloudIsActive(cookie: String, id: String): Boolean {
        val array = get("?action=list", cookie).optJSONArray("trips") ?: throw Failure("list_missing")
        // Looks for the id in the full list returned by a single request.
        return (0 until array.length()).any { array.getJSONObject(it).optString("cloud_id") == id }
    }

    // Pages through the change feed looking for the deletion entry at the given revision.
    private fun hasDeletionChange(cookie: String, cloudId: String, revision: Int): Boolean {
        // Starts from cursor 0 and reads at most 40 pages.
        var cursor = 0L
        repeat(40) {
            val sync = get("?action=changes&since=${cursor}", cookie).optJSONObject("sync") ?: throw Failure("changes_missing")
            val changes = sync.optJSONArray("changes") ?: throw Failure("changes_empty")
            for (i in 0 until changes.length()) {
                val change = changes.getJSONObject(i)
                if (change.optString("cloud_id") == cloudId && change.optString("type") == "deleted" && change.optInt("revision") == revision) return true
            }
            val next = sync.optLong("next_cursor", -1L)
            // Entries are checked before the cursor, so a match on the last page wins even if the
            // cursor is invalid.
            if (next < cursor) throw Failure("invalid_change_cursor")
            if (!sync.optBoolean("more")) return false
            // "more" with an unchanged cursor would loop forever, so it throws instead.
            if (next == cursor) throw Failure("stalled_change_cursor")
            cursor = next
        }
        throw Failure("change_history_too_large")
    }

    /**
     * Produces 64 lowercase hex characters; "and 255" turns byte -1 into 255, which prints as
     * "ff".
     */
    private fun sha(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
        String.format(Locale.US, "%02x", it.toInt() and 255)
    }

    private fun get(query: String, cookie: String) = request("GET", query, cookie, null, null)
    private fun post(payload: JSONObject, cookie: String, csrf: String) = request("POST", "", cookie, payload, csrf)

    private fun request(method: String, query: String, cookie: String, payload: JSONObject?, csrf: String?): JSONObject {
        val url = URL(ENDPOINT + query)
        // The URL is rebuilt from ENDPOINT plus the query, so a query that changed the scheme,
        // host or path is refused.
        if (url.protocol != "https" || url.host != "travelmood.example" || url.path != "/beta/auth/cloud-trips.php") throw Failure("endpoint_invalid")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx reply falls into the non-2xx branch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 35_000
            connection.requestMethod = method
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Accept", "application/json")
            // Requesting identity encoding means the bytes read are the plain JSON body.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (method == "POST") {
                val body = (payload ?: throw Failure("payload_missing")).toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("X-TMP-CSRF", csrf ?: "")
                // Streams exactly body.size bytes without buffering the whole request.
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // An unreadable or missing error body is reported as "unknown".
                val serverError = try {
                    connection.errorStream?.use { JSONObject(String(readBounded(it, 8 * 1024), Charsets.UTF_8)).optString("error") }
                } catch (ignored: Exception) {
                    null
                }
                // For example, a 403 with {"error":"csrf_invalid"} becomes
                // "http_403_csrf_invalid"; a longer or odd error becomes "http_403_unknown".
                val error = serverError?.takeIf { it.matches(Regex("^[a-z0-9_]{1,50}$")) } ?: "unknown"
                throw Failure("http_${code}_$error")
            }
            val type = connection.contentType.orEmpty().lowercase(Locale.US)
            // A charset suffix such as "; charset=utf-8" is allowed.
            if (!type.startsWith("application/json")) throw Failure("unexpected_content_type")
            val body = JSONObject(String(connection.inputStream.use { readBounded(it, MAX_RESPONSE) }, Charsets.UTF_8))
            // Every successful reply must also carry ok true.
            if (!body.optBoolean("ok")) throw Failure("not_ok")
            return body
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Throws as soon as the total would exceed max; a body of exactly max bytes is accepted.
     */
    private fun readBounded(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) {
                if (out.size() + read > max) throw Failure("response_too_large")
                out.write(buffer, 0, read)
            }
        }
        return out.toByteArray()
    }

    /**
     * Contains only counters and flags; if the run did not pass and no code was set, the overall
     * line reads "cleanup_or_verification".
     */
    private fun report(code: String, a2c: Boolean, c2a: Boolean, archived: Int, deleted: Int, hidden: Int, before: Int, after: Int, cleanupOk: Boolean, passed: Boolean): String = buildString {
        appendLine("TRAVEL MOOD PRO · CS3C2B3 ANDROID SAFE DELETE PILOT")
        appendLine("Mode: SYNTHETIC ONLY · OWNER ONLY · MANUAL")
        appendLine("Existing Saved Trips touched: NO")
        appendLine("Native Delete / Heart changed: NO")
        appendLine("Automatic sync: OFF")
        appendLine()
        appendLine("Synthetic Android → Cloud tombstone: ${if (a2c) "PASS" else "NOT VERIFIED"}")
        appendLine("Synthetic Cloud → Android tombstone: ${if (c2a) "PASS" else "NOT VERIFIED"}")
        appendLine("Recoverable local snapshots verified: $archived / 2")
        appendLine("Server deletion tombstones verified: $deleted / 2")
        appendLine("Synthetic local trips hidden: $hidden / 2")
        // The check needs a count of at least 0, so two uncounted -1 values never show as
        // unchanged.
        appendLine("Active Cloud count unchanged: ${if (before >= 0 && before == after) "YES" else "NOT VERIFIED"}")
        appendLine("Synthetic cleanup: ${if (cleanupOk) "verified" else "manual_review_required"}")
        appendLine("OVERALL: ${if (passed) "PASS · BOTH DIRECTIONS" else "STOPPED · ${if (code == "none") "cleanup_or_verification" else code}"}")
        appendLine("No titles, trip IDs, account identifiers, cookies or content disclosed.")
    }
}
