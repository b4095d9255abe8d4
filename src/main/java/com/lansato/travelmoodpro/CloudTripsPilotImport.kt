/*
 * Copies one locally saved trip, an HTML snapshot plus its JSON metadata file, to a remote JSON
 * API and proves the copy by reading it back, returning a plain-text report whether it passes or
 * fails. run re-resolves the selected record through SavedTripsRepository and checks the paths,
 * id, sizes, strict UTF-8 and metadata. It then uses the WebView session cookie for a status call
 * that yields a CSRF token, posts a save keyed by a per-install id, and reads the stored record
 * back for byte-level comparison. The order is fixed: the save needs the status call's token, and
 * the readback needs the save's cloud id. Every HTTP call goes through requestJson, and every
 * failure becomes a short code in the report.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * One-trip Cloud pilot.
 *
 * Local HTML/JSON is only read, never modified. It validates one Saved Trip, sends it to the
 * Cloud API with a stable random install identifier, and then verifies the Cloud record by
 * reading it back.
 */
object CloudTripsPilotImport {
    /**
     * requestJson rejects any URL whose protocol or host differs from this one, so getJson only
     * appends query strings to this base.
     */
    private const val API_URL = "https://travelmood.example/beta/auth/cloud-trips.php"
    private const val PREF_FILE = "tmp_cloud_owner_install_v1"
    private const val PREF_KEY = "random_install_id"
    /**
     * Byte cap for the HTML snapshot (3,145,728 bytes = 3 MiB), used both for the size precheck
     * and for the final bounded reread.
     */
    private const val SNAPSHOT_CAP = 3_145_728
    private const val RESPONSE_CAP = 8_388_608

    /**
     * Pilot failures never escape: every exception from the try block is caught and turned into a
     * diagnostic code, and the returned report is the only result.
     */
    fun run(context: Context, filesDir: File, selected: SavedTripRecord): String {
        val report = StringBuilder()
        report.append("TRAVEL MOOD PRO · CS3B1 ONE-TRIP CLOUD PILOT\n")
        report.append("Action: COPY ONE local Saved Trip\n")
        report.append("Local HTML/JSON modified: NO (read-only)\n")
        report.append("Automatic sync: OFF\n\n")
        var diagnosticCode = "unknown"
        var cloudAttempted = false
        try {
            // The record is looked up again by id instead of trusting the passed selection, so a
            // trip deleted or retitled since it was chosen is caught here.
            val currentSelection = SavedTripsRepository.findTripById(filesDir, selected.id)
                ?: throw PilotFailure("local_trip_missing")
            if (currentSelection.htmlFilePath != selected.htmlFilePath || currentSelection.displayTitle != selected.displayTitle) {
                throw PilotFailure("local_trip_changed_since_selection")
            }
            // Both paths are canonicalized before parentFile is compared, so the HTML must sit
            // directly inside saved_trips even if the stored path held ".." segments.
            val savedDir = File(filesDir, "saved_trips").canonicalFile
            val htmlFile = File(currentSelection.htmlFilePath).canonicalFile
            if (htmlFile.parentFile != savedDir || !htmlFile.name.startsWith("trip_") || !htmlFile.name.endsWith(".html") || !htmlFile.isFile) {
                throw PilotFailure("invalid_local_snapshot_path")
            }
            val localId = currentSelection.id
            // The id must be 3 to 100 letters, digits, underscores or hyphens, and the file name
            // must match it exactly. For example, id "a1b" requires trip_a1b.html.
            if (!localId.matches(Regex("^[a-zA-Z0-9_-]{3,100}$")) || htmlFile.name != "trip_$localId.html") {
                throw PilotFailure("invalid_local_trip_id")
            }
            val metadataFile = File(savedDir, "trip_$localId.json").canonicalFile
            if (metadataFile.parentFile != savedDir || !metadataFile.isFile) {
                throw PilotFailure("local_metadata_missing")
            }
            // Lengths are checked before reading, so empty or oversized files are rejected without
            // being loaded into memory.
            if (htmlFile.length() <= 0L || htmlFile.length() > SNAPSHOT_CAP) throw PilotFailure("snapshot_size_out_of_range")
            if (metadataFile.length() <= 0L || metadataFile.length() > 64 * 1024) throw PilotFailure("metadata_size_out_of_range")

            val snapshotBytes = htmlFile.readBytes()
            val metadataBytes = metadataFile.readBytes()
            // The actual byte count is checked again because the file can change between length()
            // and readBytes().
            if (snapshotBytes.size > SNAPSHOT_CAP || snapshotBytes.isEmpty()) throw PilotFailure("snapshot_changed_during_read")
            val html = strictUtf8Decode(snapshotBytes)
            // Re-encoding must give back the exact file bytes, because the server's hash of the
            // sent string is compared against the local file hash.
            if (!html.toByteArray(Charsets.UTF_8).contentEquals(snapshotBytes)) throw PilotFailure("snapshot_utf8_roundtrip_failed")
            // A missing id, displayTitle or savedAt makes getString or getLong throw
            // JSONException, which the catch block reports by class name.
            val metadata = JSONObject(String(metadataBytes, Charsets.UTF_8))
            val title = metadata.getString("displayTitle")
            val savedAt = metadata.getLong("savedAt")
            if (metadata.getString("id") != localId || title != currentSelection.displayTitle || savedAt != currentSelection.savedAt || savedAt <= 0L) {
                throw PilotFailure("local_metadata_mismatch_or_title_too_long")
            }
            // A blank title, or one over 300 UTF-8 bytes, is reported with the same code as a
            // mismatch.
            if (title.trim().isEmpty() || title.toByteArray(Charsets.UTF_8).size > 300) throw PilotFailure("local_metadata_mismatch_or_title_too_long")

            val snapshotHash = sha256(snapshotBytes)
            report.append("Local format and metadata: PASS\n")
            report.append("Snapshot bytes: ${snapshotBytes.size}\n")
            report.append("Local SHA-256 prefix: ${snapshotHash.take(16)}\n")

            // No login happens here; the run depends on a cookie the WebView already holds for
            // this URL, and a blank cookie counts as missing.
            val cookie = CookieManager.getInstance().getCookie(API_URL)?.takeIf { it.isNotBlank() }
                ?: throw PilotFailure("owner_webview_session_cookie_missing")
            val bootstrap = getJson("?action=status", cookie)
            if (bootstrap.optString("mode") != "owner_only_cs2") throw PilotFailure("unexpected_cloud_api_mode")
            val csrf = bootstrap.optString("csrf")
            // The token must have at least 16 characters. postJson later sends it as the
            // X-TMP-CSRF header.
            if (csrf.length < 16) throw PilotFailure("missing_server_csrf")
            report.append("Owner Cloud API authentication: PASS\n")
            // Prints -1 when the server omits the count.
            report.append("Active Cloud trips before: ${bootstrap.optInt("active_trip_count", -1)}\n")

            val installId = stableInstallId(context)
            // The key stays the same across runs for the same install and trip, e.g. id "Trip-01"
            // gives "android.v1.<install id>.trip-01". Lowercasing is needed because the pattern
            // below allows no uppercase.
            val sourceKey = "android.v1.$installId.${localId.lowercase(Locale.US)}"
            if (sourceKey.length > 180 || !sourceKey.matches(Regex("^[a-z0-9][a-z0-9._:-]{2,179}$"))) throw PilotFailure("invalid_source_key")

            // Set just before the POST, so any later failure, including one after the server
            // stored the trip, gets the "MAY have been created" message.
            cloudAttempted = true
            val save = postJson(
                JSONObject()
                    .put("action", "save")
                    .put("source_key", sourceKey)
                    .put("title", title)
                    .put("saved_at_ms", savedAt)
                    .put("html_snapshot", html)
                    .put("metadata", JSONObject().put("id", localId).put("displayTitle", title).put("savedAt", savedAt)),
                cookie,
                csrf
            )
            val saveTrip = save.optJSONObject("result")?.optJSONObject("trip") ?: throw PilotFailure("cloud_save_response_missing_trip")
            val cloudId = saveTrip.optString("cloud_id")
            // Only 32 lowercase hex characters pass, which is what lets cloudId go into the
            // readback query without escaping.
            if (!cloudId.matches(Regex("^[a-f0-9]{32}$"))) throw PilotFailure("cloud_id_invalid")
            // The hashes are compared case-insensitively, so an uppercase hex acknowledgement
            // still matches the lowercase local hash.
            if (saveTrip.optString("source_key") != sourceKey || !saveTrip.optString("snapshot_sha256").equals(snapshotHash, true)) {
                throw PilotFailure("server_acknowledgement_mismatch")
            }
            // The idempotent flag only changes the report wording.
            report.append(if (save.optJSONObject("result")?.optBoolean("idempotent") == true) "Cloud save: IDEMPOTENT (already present)\n" else "Cloud save: CREATED\n")

            val read = getJson("?action=read&id=$cloudId", cookie).optJSONObject("trip") ?: throw PilotFailure("cloud_readback_missing_trip")
            val readbackHtml = read.getString("html_snapshot")
            val readbackBytes = readbackHtml.toByteArray(Charsets.UTF_8)
            val readbackHash = sha256(readbackBytes)
            // Four checks must all pass: same byte count, recomputed hash, the hash the server
            // reports, and a byte-by-byte comparison.
            if (readbackBytes.size != snapshotBytes.size || !readbackHash.equals(snapshotHash, true) || !read.optString("snapshot_sha256").equals(snapshotHash, true) || !readbackBytes.contentEquals(snapshotBytes)) {
                throw PilotFailure("cloud_snapshot_integrity_mismatch")
            }
            val readMetadata = read.optJSONObject("metadata") ?: throw PilotFailure("cloud_metadata_missing")
            if (readMetadata.optString("id") != localId || readMetadata.optString("displayTitle") != title || readMetadata.optLong("savedAt") != savedAt) {
                throw PilotFailure("cloud_metadata_integrity_mismatch")
            }
            report.append("Cloud readback (complete HTML): PASS\n")
            report.append("SHA-256 / byte-for-byte verification: PASS\n")
            report.append("Cloud metadata readback: PASS\n")

            // The final reread catches edits made while the network calls ran. The HTML is
            // compared by hash through a bounded read, and the JSON byte for byte.
            if (sha256(readFileBounded(htmlFile, SNAPSHOT_CAP)) != snapshotHash || !metadataFile.readBytes().contentEquals(metadataBytes)) {
                throw PilotFailure("local_files_changed_during_pilot")
            }
            report.append("Local HTML + JSON still intact: PASS\n")
            report.append("\nOVERALL: PASS · ONE TRIP IMPORTED/VERIFIED\n")
            report.append("Next: evaluate CS3B bulk import only after this acceptance.\n")
        } catch (error: Exception) {
            // Other exceptions, such as JSONException or IOException, are reported by simple class
            // name only, so their messages never reach the report.
            diagnosticCode = when (error) {
                is PilotFailure -> error.code
                else -> error.javaClass.simpleName ?: "unknown"
            }
            report.append("\nOVERALL: NOT VERIFIED\n")
            report.append("Diagnostic code: $diagnosticCode\n")
            if (cloudAttempted) report.append("A Cloud copy MAY have been created; do not delete anything. Repeating the same pilot request is designed to be idempotent.\n") else report.append("No Cloud save request was attempted.\n")
        }
        // Appended on both the pass path and the failure path.
        report.append("\nNo titles, filenames, cookies, account IDs, tokens or itinerary content are reported.\n")
        return report.toString()
    }

    /**
     * Reuses a stored id only if it is 32 lowercase hex characters; otherwise it creates one from
     * a random UUID with hyphens removed. commit() is synchronous, so a failed write aborts the
     * run instead of producing a key that would change next time.
     */
    private fun stableInstallId(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        prefs.getString(PREF_KEY, null)?.takeIf { it.matches(Regex("^[a-f0-9]{32}$")) }?.let { return it }
        val created = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.US)
        if (!prefs.edit().putString(PREF_KEY, created).commit()) throw PilotFailure("cannot_persist_stable_install_id")
        return created
    }

    private fun getJson(query: String, cookie: String): JSONObject = requestJson("GET", "$API_URL$query", cookie, null, null)
    private fun postJson(body: JSONObject, cookie: String, csrf: String): JSONObject = requestJson("POST", API_URL, cookie, body, csrf)

    /**
     * Checks the endpoint, sends the headers and optional body, then requires a 2xx status, a JSON
     * content type, a capped body and ok=true. disconnect runs in every case.
     */
    private fun requestJson(method: String, endpoint: String, cookie: String, body: JSONObject?, csrf: String?): JSONObject {
        val url = URL(endpoint)
        if (url.protocol != "https" || url.host != "travelmood.example") throw PilotFailure("unexpected_endpoint")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                // A 3xx response is not followed and ends in the non-2xx branch as a
                // cloud_http_3xx code.
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 30_000
                requestMethod = method
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-store")
                // Asks for an uncompressed body, so the readLimited cap applies to the bytes as
                // they arrive.
                setRequestProperty("Accept-Encoding", "identity")
                if (method == "POST") {
                    val encoded = body?.toString()?.toByteArray(Charsets.UTF_8) ?: throw PilotFailure("missing_request_body")
                    // The request size is checked before any output is opened, so an oversized
                    // save sends nothing.
                    if (encoded.size > 3_670_016) throw PilotFailure("request_exceeds_api_cap")
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("X-TMP-CSRF", csrf.orEmpty())
                    setFixedLengthStreamingMode(encoded.size)
                    outputStream.use { stream -> stream.write(encoded) }
                }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // The error body is parsed on a best-effort basis. A body over 8192 bytes or one
                // that is not JSON gives null, because readLimited's PilotFailure is caught here
                // too.
                val errorBody = try { connection.errorStream?.let { stream -> JSONObject(String(readLimited(stream, 8192), Charsets.UTF_8)) } } catch (_: Exception) { null }
                // For example, a 403 with {"error":"csrf_failed"} becomes
                // cloud_http_403_csrf_failed, while any other error text becomes "unavailable".
                val safeDetail = errorBody?.optString("error")?.takeIf { it.matches(Regex("^[a-z0-9_]{1,60}$")) } ?: "unavailable"
                throw PilotFailure("cloud_http_${code}_${safeDetail}")
            }
            val contentType = connection.contentType.orEmpty().lowercase(Locale.US)
            if (!contentType.startsWith("application/json")) throw PilotFailure("cloud_response_not_json")
            val bytes = connection.inputStream.use { readLimited(it, RESPONSE_CAP) }
            val parsed = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing ok field counts as false.
            if (!parsed.optBoolean("ok")) throw PilotFailure("cloud_response_not_ok")
            return parsed
        } finally {
            connection.disconnect()
        }
    }

    private fun readFileBounded(file: File, maxBytes: Int): ByteArray {
        // readLimited below enforces the cap again in case the file grows after this check.
        if (!file.isFile || file.length() > maxBytes) throw PilotFailure("local_file_changed")
        return FileInputStream(file).use { readLimited(it, maxBytes) }
    }

    /**
     * Reads 64 KiB chunks until end of stream and throws once the total would exceed maxBytes, so
     * exactly maxBytes is allowed. With maxBytes 8192, a first read of 9000 bytes throws.
     */
    private fun readLimited(input: InputStream, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            if (read == 0) continue
            if (output.size() + read > maxBytes) throw PilotFailure("response_or_file_too_large")
            output.write(chunk, 0, read)
        }
        return output.toByteArray()
    }

    /**
     * Each byte is masked to 0–255 and printed as two lowercase hex digits, giving a 64-character
     * string.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(Locale.US, it.toInt() and 0xff) }

    /**
     * REPORT makes a malformed sequence throw instead of being silently replaced with U+FFFD.
     */
    private fun strictUtf8Decode(bytes: ByteArray): String {
        return Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }

    /**
     * The exception carries only a code with no message, so nothing else from it can reach the
     * report.
     */
    private class PilotFailure(val code: String) : Exception()
}
