/*
 * Sends create, rename and delete writes for saved trips to a cloud endpoint, one at a time,
 * scoped to the active guest account, and reports each outcome through a callback. Each public
 * method checks its input, then passes a write closure to run, which checks the active scope,
 * claims the shared busy flag and runs the closure on a new thread with the WebView session
 * cookie. The closure calls mutate, which fetches a CSRF token through getJson and then POSTs
 * JSON; both read replies through bounded. A successful write refreshes the local mirror before
 * the final code is reported, and create keeps a per-content source key in preferences until that
 * full success.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

internal object AccountScopedCloudWriter {
    /**
     * code is a short status string such as "invalid_trip", "operation_pending" or "ok", and
     * tripId is set only on success.
     */
    data class Result(val success: Boolean, val code: String, val tripId: String? = null)
    private const val ENDPOINT = "https://travelmood.example/beta/auth/cloud-trips.php"
    /**
     * Early rejections and failed results are posted through this main-looper handler, so done
     * never runs synchronously inside the calling method.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * busy is read and written only while holding serial, so at most one write runs across create,
     * rename and delete.
     */
    private val serial = Any(); private var busy = false
    /**
     * Cloud ids must be exactly 32 lowercase hex characters; both created and local records are
     * checked against this.
     */
    private val idPattern = Regex("^[a-f0-9]{32}$")

    /**
     * The trip id delivered on success is "cloud_" plus the server's cloud_id.
     */
    fun create(context: Context, title: String, html: String, done: (Result) -> Unit) {
        if (!validTrip(title, html)) {
            main.post { done(Result(false, "invalid_trip")) }; return
        }
        val scope = TMPAccountGate.activeGuestScope() ?: run {
            main.post { done(Result(false, "not_authenticated")) }; return
        }
        val gate = context.applicationContext.getSharedPreferences("tmp_guest_cloud_create_v2", Context.MODE_PRIVATE)
        // Hashing scope, title and HTML together means identical content saved under another
        // account gets a separate pending entry.
        val fingerprint = hash("$scope\n$title\n$html".toByteArray(Charsets.UTF_8))
        val pendingKey = "pending_$fingerprint"; val timeKey = "time_$fingerprint"
        // Reuse the pending source key for the same content so a retried save stays idempotent
        val (sourceKey, savedAt) = synchronized(gate) {
            val existing = gate.getString(pendingKey, null)
            // When a key is already pending, its original timestamp is reused too, so a retry
            // sends the same source_key and saved_at_ms as the first attempt.
            if (existing != null) existing to gate.getLong(timeKey, System.currentTimeMillis()) else {
                val created = "android.v2.${UUID.randomUUID().toString().replace("-", "")}"
                val now = System.currentTimeMillis()
                // commit writes synchronously, so the key is stored before any network request can
                // use it.
                gate.edit().putString(pendingKey, created).putLong(timeKey, now).commit()
                created to now
            }
        }
        run(context, { result ->
            if (result.success && result.code == "ok") synchronized(gate) {
                if (gate.getString(pendingKey, null) == sourceKey) gate.edit().remove(pendingKey).remove(timeKey).commit()
            }
            done(result)
        }) { cookie, activeScope ->
            if (activeScope != scope) throw SecurityException("account_changed")
            val payload = JSONObject().put("action", "save").put("title", title.trim())
                .put("html_snapshot", html).put("source_key", sourceKey).put("saved_at_ms", savedAt)
                .put("metadata", JSONObject())
            val trip = mutate(cookie, activeScope, payload).optJSONObject("result")
                ?.optJSONObject("trip") ?: throw IllegalStateException("missing_trip")
            val cloudId = trip.optString("cloud_id")
            // A reply without a well-formed cloud_id throws, and run turns that into
            // "cloud_unavailable".
            if (!idPattern.matches(cloudId)) throw IllegalStateException("bad_cloud_id")
            Result(true, "cloud_saved", "cloud_$cloudId")
        }
    }

    /**
     * Limits are counted in UTF-8 bytes: the title may be at most 300 bytes and the HTML between
     * 1 byte and 3 MiB.
     */
    fun validTrip(title: String, html: String): Boolean {
        val htmlBytes = html.toByteArray(Charsets.UTF_8)
        return !(title.isBlank() || title.toByteArray(Charsets.UTF_8).size > 300 || htmlBytes.isEmpty() || htmlBytes.size > 3_145_728)
    }

    /**
     * The title uses the same 300-byte limit as create and is trimmed before sending.
     */
    fun rename(context: Context, record: SavedTripRecord, title: String, done: (Result) -> Unit) {
        if (title.isBlank() || title.toByteArray(Charsets.UTF_8).size > 300) { main.post { done(Result(false, "invalid_title")) }; return }
        run(context, done) { cookie, scope ->
            val (cloudId, revision) = ownedRecord(context, record, scope)
            mutate(cookie, scope, JSONObject().put("action", "rename").put("cloud_id", cloudId)
                .put("expected_revision", revision).put("title", title.trim()))
            Result(true, "cloud_renamed", record.id)
        }
    }

    fun delete(context: Context, record: SavedTripRecord, done: (Result) -> Unit) {
        run(context, done) { cookie, scope ->
            val (cloudId, revision) = ownedRecord(context, record, scope)
            mutate(cookie, scope, JSONObject().put("action", "delete").put("cloud_id", cloudId)
                .put("expected_revision", revision))
            Result(true, "cloud_deleted", record.id)
        }
    }

    /**
     * An exception from the cookie lookup, the account checks or operation yields
     * "cloud_unavailable"; the busy flag is released in finally before any result is delivered.
     */
    private fun run(context: Context, done: (Result) -> Unit, operation: (String, String) -> Result) {
        val app = context.applicationContext
        val scope = TMPAccountGate.activeGuestScope() ?: run { main.post { done(Result(false, "not_authenticated")) }; return }
        // A second call made while a write is running is answered with "operation_pending" and not
        // queued.
        synchronized(serial) { if (busy) { main.post { done(Result(false, "operation_pending")) }; return }; busy = true }
        Thread {
            var result = Result(false, "cloud_unavailable"); var failure: Throwable? = null
            try {
                val cookie = CookieManager.getInstance().getCookie(ENDPOINT) ?: throw SecurityException("no_cookie")
                if (cookie.isBlank()) throw SecurityException("no_cookie")
                // The account is confirmed both before and after the operation, so a scope or
                // cookie change during the request fails the whole write.
                confirmAccount(scope, cookie)
                result = operation(cookie, scope)
                confirmAccount(scope, cookie)
            } catch (e: Exception) { result = Result(false, "cloud_unavailable")
            } catch (error: Throwable) { failure = error } finally { synchronized(serial) { busy = false } }
            // Checked after busy is released: a scope change overrides even a successful result
            // with "account_changed".
            if (TMPAccountGate.activeGuestScope() != scope) result = Result(false, "account_changed")
            val delivered = result
            // Failures are posted to the main looper; successes are delivered only from the mirror
            // refresh callback.
            if (!delivered.success) { main.post { done(delivered) } } else {
                // The server write succeeded; report "ok" only once the local mirror has been refreshed
                AccountScopedCloudReader.refresh(app, delivered.code == "cloud_renamed") { mirrored ->
                    if (mirrored && TMPAccountGate.activeGuestScope() == scope)
                        TMPAccountGate.refreshHomeSurfaces(app)
                    // If the mirror refresh fails, the server write already stands, so success is
                    // kept with the code "cloud_committed_mirror_pending".
                    done(delivered.copy(code = if (mirrored) "ok" else "cloud_committed_mirror_pending"))
                }
            }
            // A non-Exception Throwable is rethrown on the worker thread after the result is
            // handed off, while the delivered code stays "cloud_unavailable".
            failure?.let { throw it }
        }.start()
    }

    /**
     * Returns the cloud id and revision only if the record's files sit directly in the active
     * scope's folder and the metadata marks it active.
     */
    private fun ownedRecord(context: Context, record: SavedTripRecord, scope: String): Pair<String, Int> {
        val cloudId = record.id.removePrefix("cloud_")
        // For example, "cloud_" followed by 32 hex characters passes, while an id without the
        // prefix fails because removePrefix leaves it unchanged.
        if (!idPattern.matches(cloudId) || record.id != "cloud_$cloudId") throw SecurityException("invalid_id")
        val root = File(context.filesDir, "scoped_saved_trips")
        // Canonical paths resolve ".." and links, so the parentFile checks compare real
        // directories.
        val scoped = File(root, scope).canonicalFile
        val metadata = File(scoped, "trip_cloud_$cloudId.json").canonicalFile
        val html = File(scoped, "trip_cloud_$cloudId.html").canonicalFile
        // The record's own htmlFilePath must resolve to the expected file, so a record pointing
        // into another scope's folder is rejected.
        val htmlOk = metadata.parentFile == scoped && html.parentFile == scoped && html.isFile
            && metadata.isFile &&
            File(record.htmlFilePath).canonicalFile == html
        if (!htmlOk) throw SecurityException("not_in_active_account")
        val value = JSONObject(metadata.readText(Charsets.UTF_8))
        val revision = value.optInt("revision", 0)
        // A missing or zero revision defaults below 1 and counts as stale.
        if (value.optString("cloud_id") != cloudId || !value.optBoolean("active") || revision < 1) throw SecurityException("stale_record")
        return cloudId to revision
    }

    private fun confirmAccount(scope: String, cookie: String) {
        if (TMPAccountGate.activeGuestScope() != scope ||
            CookieManager.getInstance().getCookie(ENDPOINT) != cookie) {
            throw SecurityException("session_changed")
        }
    }

    /**
     * Each write fetches a fresh CSRF token from the status action first; a blank token aborts
     * before the POST.
     */
    private fun mutate(cookie: String, scope: String, payload: JSONObject): JSONObject {
        val token = getJson("$ENDPOINT?action=status", cookie, scope).optString("csrf")
            .takeIf { it.isNotBlank() } ?: throw SecurityException("csrf_unavailable")
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5500; connection.readTimeout = 6500
            // Redirects are not followed, so the cookie and token headers go only to the endpoint
            // itself.
            connection.instanceFollowRedirects = false; connection.requestMethod = "POST"
            connection.doOutput = true; connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("X-TMP-Cloud-API", "account-v2")
            connection.setRequestProperty("X-TMP-Account-Scope", scope)
            connection.setRequestProperty("X-TMP-CSRF", token)
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            // The cap of 3.5 MiB is checked against the serialized JSON, which includes the HTML
            // plus the other fields.
            if (bytes.size > 3_670_016) throw IllegalArgumentException("too_large")
            connection.outputStream.use { it.write(bytes) }
            // Only 200 or 201 with a JSON content type is accepted; anything else throws before
            // the body is read.
            if (connection.responseCode !in 200..201 || !(connection.contentType ?: "")
                    .startsWith("application/json")) throw SecurityException("write_denied")
            val response = connection.inputStream.use { bounded(it, 512 * 1024) }
                .toString(Charsets.UTF_8)
            // The server's JSON must carry "ok": true, otherwise the write is treated as failed.
            return JSONObject(response).takeIf { it.optBoolean("ok") }
                ?: throw SecurityException("write_failed")
        } finally { connection.disconnect() }
    }

    private fun getJson(url: String, cookie: String, scope: String): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5500; connection.readTimeout = 6500
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("X-TMP-Cloud-API", "account-v2")
            connection.setRequestProperty("X-TMP-Account-Scope", scope)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            // The status call accepts only 200, stricter than the 200 or 201 allowed for writes.
            if (connection.responseCode != 200 ||
                !(connection.contentType ?: "").startsWith("application/json"))
                throw SecurityException("status_denied")
            val response = connection.inputStream.use { bounded(it, 256 * 1024) }
                .toString(Charsets.UTF_8)
            return JSONObject(response).takeIf { it.optBoolean("ok") }
                ?: throw SecurityException("status_failed")
        } finally { connection.disconnect() }
    }

    /**
     * Reads until end of stream and throws once the total would exceed maxBytes, so with 256 KiB
     * and 8 KiB reads the 33rd full chunk fails.
     */
    private fun bounded(input: InputStream, maxBytes: Int): ByteArray {
        val output = ByteArrayOutputStream(); val buffer = ByteArray(8 * 1024)
        while (true) { val read = input.read(buffer); if (read < 0) break
            if (output.size() + read > maxBytes) throw IllegalStateException("response_too_large")
            output.write(buffer, 0, read) }
        return output.toByteArray()
    }

    /**
     * Each byte is masked to 0 to 255 and printed as two hex digits, so byte -1 becomes "ff" and
     * the digest is 64 characters.
     */
    private fun hash(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
