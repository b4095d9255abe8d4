/*
 * Reconciles trip titles between locally saved trips and the remote owner-only trip list, using a
 * stored per-trip baseline to tell which side renamed. run reads the install id and the WebView
 * cookie, fetches status for a CSRF token, then fetches the list. For each remote row it matches a
 * local trip, checks files and hashes, and then records a first baseline, pushes a local rename,
 * pulls a remote rename or refreshes the baseline. Every network call goes through request, which
 * pins the endpoint and bounds response size. Any failure stops the loop and becomes a short code
 * in the returned report, which carries only counts.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.util.AtomicFile
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object CloudTripsRenameSync {
    private const val ENDPOINT = "https://travelmood.example/beta/auth/cloud-trips.php"
    private const val INSTALL_PREFS = "tmp_cloud_owner_install_v1"
    private const val LEDGER_PREFS = "tmp_cloud_rename_baseline_v1"
    private const val INSTALL_KEY = "random_install_id"
    /**
     * Shape checks: 32 lowercase hex for cloud and install ids, 64 for SHA-256 digests, 48 for the
     * CSRF token. LOCAL_ID admits only letters, digits, '_' and '-', so a derived local id cannot
     * hold path separators or dots.
     */
    private val CLOUD_ID = Regex("^[a-f0-9]{32}$")
    private val SHA = Regex("^[a-f0-9]{64}$")
    private val CSRF = Regex("^[a-f0-9]{48}$")
    private val LOCAL_ID = Regex("^[a-zA-Z0-9_-]{3,100}$")
    private val SOURCE = Regex("^[a-z0-9][a-z0-9._:-]{2,179}$")

    /**
     * Returns a report and never throws, because every exception becomes a status code. Counters
     * survive an early stop, so the report shows how far the pass got. cancel is polled only at
     * the start of each row, so an in-flight request or write finishes first.
     */
    fun run(context: Context, filesDir: File, onProgress: (String) -> Unit, cancel: AtomicBoolean): String {
        var pushed = 0
        var pulled = 0
        var matched = 0
        var reviewRequired = 0
        var initialized = 0
        var unmatched = 0
        var status = "none"
        var paused = false
        try {
            val installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
                .getString(INSTALL_KEY, null) ?: throw SyncError("install_id_missing")
            if (!CLOUD_ID.matches(installId)) throw SyncError("install_id_invalid")
            // Rows whose source key carries this prefix came from this install, and the remainder
            // is the local trip id; for example a source of the prefix followed by trip_abc maps
            // to local id trip_abc.
            val sourcePrefix = "android.v1.$installId."
            val cookie = CookieManager.getInstance().getCookie(ENDPOINT) ?: throw SyncError("owner_cookie_missing")
            if (cookie.isBlank()) throw SyncError("owner_cookie_missing")
            val statusResponse = get("?action=status", cookie)
            // The server must report the expected mode and supply a 48-hex token, which request
            // sends only on POST, that is, on renames.
            if (statusResponse.optString("mode") != "owner_only_cs2") throw SyncError("owner_only_required")
            val csrf = statusResponse.optString("csrf")
            if (!CSRF.matches(csrf)) throw SyncError("csrf_missing")
            val listed = get("?action=list", cookie).optJSONArray("trips") ?: throw SyncError("cloud_list_missing")
            // More than 250 rows aborts the whole run rather than syncing a partial list.
            if (listed.length() > 250) throw SyncError("cloud_limit_invalid")
            val remotes = (0 until listed.length()).map { Remote(listed.getJSONObject(it)) }
            // A malformed row or a duplicate cloud id aborts before any baseline or file is
            // touched.
            if (remotes.any { !it.valid() }) throw SyncError("invalid_remote_rows")
            if (remotes.map { it.id }.toSet().size != remotes.size) throw SyncError("invalid_remote_rows")
            val localTrips = SavedTripsRepository.loadTrips(filesDir).associateBy { it.id }
            // Canonical form, so the parent comparisons below see through symlinks and '..'
            // segments.
            val tripsDir = File(filesDir, "saved_trips").canonicalFile
            val prefs = context.getSharedPreferences(LEDGER_PREFS, Context.MODE_PRIVATE)
            // Local ids already bound to an earlier row; a second row mapping to the same id goes
            // to review, so one trip never gets two cloud partners.
            val claimed = HashSet<String>()

            listed@
            for ((index, remote) in remotes.withIndex()) {
                if (cancel.get()) { paused = true; break@listed }
                onProgress(
                    "CS3C2A · ${index + 1}/${remotes.size}\n" +
                        "Baseline: $initialized · Android → Cloud: $pushed · Cloud → Android: $pulled · Review: $reviewRequired"
                )
                // Rows from elsewhere look for a local trip named cloud_ followed by the 32-hex
                // cloud id.
                val local = if (remote.source.startsWith(sourcePrefix)) remote.source.substring(sourcePrefix.length) else "cloud_${remote.id}"
                if (!LOCAL_ID.matches(local) || !claimed.add(local)) { reviewRequired++; continue@listed }
                val trip = localTrips[local]
                if (trip == null) { unmatched++; continue@listed }
                val html = File(trip.htmlFilePath).canonicalFile
                val json = File(tripsDir, "trip_${trip.id}.json").canonicalFile
                // Both files must sit directly in saved_trips, be named after the trip id, be
                // non-empty, and stay within 3 MiB for HTML and 64 KiB for JSON. The parent check
                // stops an htmlFilePath that points outside the folder.
                if (html.parentFile != tripsDir || json.parentFile != tripsDir || !html.isFile || !json.isFile ||
                    html.name != "trip_${trip.id}.html" || json.name != "trip_${trip.id}.json" ||
                    html.length() <= 0L || html.length() > 3 * 1024 * 1024 || json.length() <= 0L || json.length() > 64 * 1024
                ) { reviewRequired++; continue@listed }
                // Only titles are synced, so the snapshot must already hash to the cloud digest;
                // differing content goes to review.
                if (sha(html.readBytes()) != remote.hash) { reviewRequired++; continue@listed }
                val localJson = JSONObject(json.readText(Charsets.UTF_8))
                // The JSON on disk must agree with what loadTrips returned, and both sides must
                // share savedAt, so a stale view or a newer save is never renamed.
                if (localJson.optString("id") != trip.id || localJson.optString("displayTitle") != trip.displayTitle ||
                    localJson.optLong("savedAt") != trip.savedAt || remote.savedAt != trip.savedAt || !validTitle(trip.displayTitle)
                ) { reviewRequired++; continue@listed }
                // Keyed by cloud id; holds the last title both sides agreed on, with the revision,
                // digest and save time it applied to.
                val raw = prefs.getString(remote.id, null)
                // First sight: a baseline is recorded only when the titles already match, because
                // differing titles with no baseline cannot be blamed on either side. commit() is
                // synchronous, so a failed write stops the run.
                if (raw == null) {
                    if (trip.displayTitle != remote.title) { reviewRequired++; continue@listed }
                    if (!prefs.edit().putString(remote.id, Baseline(local, remote.source, remote.title, remote.revision, remote.hash, remote.savedAt).json()).commit()) throw SyncError("baseline_commit_failed")
                    initialized++; continue@listed
                }
                val baseline = try { Baseline(JSONObject(raw)) } catch (_: Exception) { null }
                // An unreadable baseline, or one for another local id, source, snapshot or save
                // time, cannot tell which side renamed.
                if (baseline == null || baseline.localId != local || baseline.source != remote.source ||
                    baseline.hash != remote.hash || baseline.savedAt != remote.savedAt || !validTitle(baseline.title) || baseline.revision < 1
                ) { reviewRequired++; continue@listed }

                // Three-way compare. With baseline A: local B and cloud A pushes; local A and
                // cloud C pulls; local B and cloud C is a conflict left for review.
                val androidChanged = trip.displayTitle != baseline.title
                val cloudChanged = remote.title != baseline.title
                when {
                    androidChanged && cloudChanged && trip.displayTitle != remote.title -> reviewRequired++
                    androidChanged && !cloudChanged -> {
                        // expected_revision makes the server rename conditional on the revision
                        // just listed; the ack must echo the title and revision + 1, e.g. 4
                        // becomes 5.
                        val ack = post(JSONObject().put("action", "rename").put("cloud_id", remote.id)
                            .put("expected_revision", remote.revision).put("title", trip.displayTitle), cookie, csrf)
                            .optJSONObject("result") ?: throw SyncError("rename_ack_missing")
                        if (ack.optString("cloud_id") != remote.id || ack.optString("title") != trip.displayTitle || ack.optInt("revision") != remote.revision + 1) throw SyncError("rename_ack_invalid")
                        // A fresh read confirms the server state and an unchanged snapshot before
                        // local state is re-checked for edits made while the request ran.
                        val verified = read(remote.id, cookie)
                        if (verified.title != trip.displayTitle || verified.revision != remote.revision + 1 || verified.hash != remote.hash) throw SyncError("rename_readback_invalid")
                        val latest = SavedTripsRepository.findTripById(filesDir, trip.id) ?: throw SyncError("local_disappeared_during_push")
                        if (latest.displayTitle != trip.displayTitle || sha(html.readBytes()) != remote.hash) throw SyncError("local_changed_during_push")
                        // If this commit fails, the next run sees both titles equal to the new
                        // one, lands in the else branch and refreshes the baseline there.
                        if (!prefs.edit().putString(remote.id, Baseline(local, remote.source, verified.title, verified.revision, remote.hash, remote.savedAt).json()).commit()) throw SyncError("baseline_commit_failed")
                        pushed++
                    }
                    cloudChanged && !androidChanged -> {
                        // Before pulling, the row is re-read and the local title and JSON must
                        // still equal the baseline, so a local rename made since loading is never
                        // overwritten.
                        val verified = read(remote.id, cookie)
                        if (verified.title != remote.title || verified.revision != remote.revision || verified.hash != remote.hash) { reviewRequired++; continue@listed }
                        val current = SavedTripsRepository.findTripById(filesDir, trip.id)
                        val existing = JSONObject(json.readText(Charsets.UTF_8))
                        if (current == null || current.displayTitle != baseline.title || existing.optString("id") != trip.id ||
                            existing.optString("displayTitle") != baseline.title || existing.optLong("savedAt") != trip.savedAt ||
                            sha(html.readBytes()) != remote.hash
                        ) { reviewRequired++; continue@listed }
                        // Only displayTitle changes; the other fields are written back as read.
                        existing.put("displayTitle", remote.title)
                        // finishWrite commits the whole new content and failWrite discards the
                        // partial write, so the previous JSON stays readable if writing throws.
                        val atomic = AtomicFile(json)
                        val out = atomic.startWrite()
                        try {
                            out.write(existing.toString().toByteArray(Charsets.UTF_8))
                            atomic.finishWrite(out)
                        } catch (error: Exception) {
                            atomic.failWrite(out)
                            throw error
                        }
                        // A read-back confirms the new title landed and the snapshot is untouched
                        // before the baseline moves.
                        val afterWrite = JSONObject(json.readText(Charsets.UTF_8))
                        if (afterWrite.optString("displayTitle") != remote.title || sha(html.readBytes()) != remote.hash)
                            throw SyncError("local_rename_verify_failed")
                        if (!prefs.edit().putString(remote.id, Baseline(local, remote.source, remote.title, remote.revision, remote.hash, remote.savedAt).json()).commit()) throw SyncError("baseline_commit_failed")
                        pulled++
                    }
                    // No rename, or both sides renamed to the same title: refresh the baseline if needed.
                    else -> {
                        // Rewritten only on drift, e.g. both sides renamed to the same title, or
                        // the revision rose with no title change.
                        if (baseline.title != remote.title || baseline.revision != remote.revision) {
                            if (!prefs.edit().putString(remote.id, Baseline(local, remote.source, remote.title, remote.revision, remote.hash, remote.savedAt).json()).commit()) throw SyncError("baseline_commit_failed")
                        }
                        matched++
                    }
                }
            }
        } catch (error: Exception) {
            // A SyncError keeps its code; other exceptions report only their class name, e.g.
            // error_JSONException, so no message text reaches the report.
            status = if (error is SyncError) error.code else "error_${error.javaClass.simpleName}"
        }
        return buildString {
            appendLine("TRAVEL MOOD PRO · CS3C2A UNIFIED RENAME")
            appendLine("Mode: MANUAL · OWNER ONLY · TITLES ONLY")
            appendLine("HTML snapshots deleted or overwritten: NO")
            appendLine("Cloud delete / automatic sync: OFF")
            appendLine()
            appendLine("Rename baselines initialized: $initialized")
            appendLine("Android title changes pushed to Cloud: $pushed")
            appendLine("Browser title changes applied to Android: $pulled")
            appendLine("Already matched / reconciled: $matched")
            appendLine("Items requiring review: $reviewRequired")
            appendLine("Cloud items without matching local trip: $unmatched")
            // A stop outranks a pause, which outranks pending reviews.
            when {
                status != "none" -> appendLine("OVERALL: STOPPED · Diagnostic code: $status")
                paused -> appendLine("OVERALL: PAUSED · SAFE TO RETRY")
                reviewRequired > 0 -> appendLine("OVERALL: REVIEW REQUIRED · NO CONFLICT OVERWRITTEN")
                else -> appendLine("OVERALL: PASS · UNIFIED RENAME / BASELINE READY")
            }
            appendLine("No titles, filenames, account IDs, tokens, cookies or itinerary content are reported.")
        }
    }

    /**
     * Fetches one trip in full and accepts it only if the row is valid, the metadata title equals
     * the row title and the SHA-256 of the html_snapshot's UTF-8 bytes equals the row digest.
     */
    private fun read(id: String, cookie: String): Remote {
        val json = get("?action=read&id=$id", cookie)
        val remote = Remote(json.optJSONObject("trip") ?: throw SyncError("readback_missing"))
        val metadata = json.optJSONObject("trip")?.optJSONObject("metadata")
        if (!remote.valid() || metadata?.optString("displayTitle") != remote.title || sha(json.optJSONObject("trip")?.optString("html_snapshot")?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)) != remote.hash)
            throw SyncError("readback_invalid")
        return remote
    }

    /**
     * Non-blank, at most 300 UTF-8 bytes (100 three-byte characters fit), and no C0 control
     * characters or DEL.
     */
    internal fun validTitle(value: String) = value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= 300 && value.none { it < ' ' || it == '\u007F' }
    /**
     * Lowercase hex SHA-256; masking with 255 turns signed bytes into 0..255, so -1 prints as ff.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(Locale.US, it.toInt() and 255) }
    private fun get(query: String, cookie: String) = request("GET", query, cookie, null, null)
    private fun post(body: JSONObject, cookie: String, csrf: String) = request("POST", "", cookie, body, csrf)

    /**
     * Rebuilds the URL and rejects anything but the fixed https host and path. Redirects are off,
     * so a 3xx surfaces as an http_ code instead of being followed.
     */
    private fun request(method: String, query: String, cookie: String, body: JSONObject?, csrf: String?): JSONObject {
        val url = URL(ENDPOINT + query)
        if (url.protocol != "https" || url.host != "travelmood.example" || url.path != "/beta/auth/cloud-trips.php") throw SyncError("unexpected_endpoint")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 12_000
            connection.readTimeout = 35_000
            connection.requestMethod = method
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (method == "POST") {
                // Bodies over 16 KiB are refused before any output is written; fixed-length
                // streaming sends the exact byte count.
                val bytes = (body ?: throw SyncError("post_body_missing")).toString().toByteArray(Charsets.UTF_8)
                if (bytes.size > 16_384) throw SyncError("unexpected_post_size")
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("X-TMP-CSRF", csrf ?: "")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // The error body is read to at most 8 KiB. Its error field enters the code only as
                // a short lowercase token; otherwise the code says unknown, e.g. http_409_unknown.
                val error = try { connection.errorStream?.use { JSONObject(String(readBounded(it, 8192), Charsets.UTF_8)).optString("error") } } catch (_: Exception) { null }
                throw SyncError("http_${code}_${error?.takeIf { it.matches(Regex("^[a-z0-9_]{1,60}$")) } ?: "unknown"}")
            }
            val type = connection.contentType ?: ""
            if (!type.lowercase(Locale.US).startsWith("application/json")) throw SyncError("bad_content_type")
            // Full reads carry the HTML snapshot and get 8 MiB; all other responses get 256 KiB.
            val limit = if (query.startsWith("?action=read")) 8 * 1024 * 1024 else 256 * 1024
            val json = JSONObject(String(connection.inputStream.use { readBounded(it, limit) }, Charsets.UTF_8))
            // Even a 2xx response must carry ok=true.
            if (!json.optBoolean("ok")) throw SyncError("api_not_ok")
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Collects until end of stream and fails as soon as the total would pass limit, so an
     * oversized response is never fully buffered.
     */
    private fun readBounded(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) {
                if (out.size() + read > limit) throw SyncError("response_too_large")
                out.write(buffer, 0, read)
            }
        }
        return out.toByteArray()
    }

    private class SyncError(val code: String) : Exception()
    private class Remote(val id: String, val source: String, val title: String, val revision: Int, val hash: String, val savedAt: Long) {
        /**
         * Missing strings become empty and missing numbers -1, which valid() rejects.
         */
        constructor(json: JSONObject) : this(json.optString("cloud_id"), json.optString("source_key"), json.optString("title"), json.optInt("revision", -1), json.optString("snapshot_sha256"), json.optLong("saved_at_ms", -1L))
        fun valid() = CLOUD_ID.matches(id) && SOURCE.matches(source) && validTitle(title) && revision > 0 && SHA.matches(hash) && savedAt > 0L
    }
    private class Baseline(val localId: String, val source: String, val title: String, val revision: Int, val hash: String, val savedAt: Long) {
        /**
         * Short stored keys; missing values default to -1 or empty, which fail the baseline checks
         * in run.
         */
        constructor(json: JSONObject) : this(json.optString("local"), json.optString("source"), json.optString("title"), json.optInt("rev", -1), json.optString("sha"), json.optLong("saved", -1L))
        fun json() = JSONObject().put("local", localId).put("source", source).put("title", title).put("rev", revision).put("sha", hash).put("saved", savedAt).toString()
    }
}
