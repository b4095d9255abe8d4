/*
 * Polls the owner's cloud trip list in the background and tells the caller when it should be
 * pulled in again. probe fetches the list on a new thread and reduces it to a SHA-256 signature
 * plus a flag for a local title mismatch. On the main thread it passes the result to a shared
 * CloudTripsLiveRefreshState, which decides whether to report it. start and stop bump a generation
 * counter so that results from earlier polls are dropped, and acknowledgeApplied must receive the
 * epoch that onRemoteChange was given.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object CloudTripsLivePoll {
    private const val URL_STRING = "https://travelmood.example/beta/auth/cloud-trips.php?action=list"
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set before a fetch thread starts and cleared on the main thread when it ends, so at most one
     * fetch runs at a time.
     */
    private val inflight = AtomicBoolean(false)
    private val state = CloudTripsLiveRefreshState()
    /**
     * Read and written only under synchronized(this); every start or stop increments it, which
     * voids any epoch handed out earlier.
     */
    private var generation = 0L

    fun start() {
        synchronized(this) { generation += 1L; state.reset() }
    }

    fun stop() {
        synchronized(this) { generation += 1L; state.reset() }
    }

    fun acknowledgeApplied(signature: String, epoch: Long) {
        synchronized(this) {
            // An epoch from an earlier generation is ignored, so a late acknowledgement cannot
            // mark a signature as applied after the state was reset.
            if (epoch == generation) state.acknowledgeApplied(signature)
        }
    }

    fun probe(context: Context, filesDir: File, onRemoteChange: (String, Long) -> Unit) {
        // Returns at once for non-owners and while another fetch is still running.
        if (!TMPAccountGate.isCloudOwner() || !inflight.compareAndSet(false, true)) return
        val activeGeneration = synchronized(this) { generation }
        Thread {
            // Any exception, including an oversized body or malformed JSON, becomes a null
            // snapshot, which is then dropped.
            val snapshot = try { ownerRemoteSnapshot(context, filesDir) } catch (_: Exception) { null }
            main.post {
                // Cleared before the checks, so a result that gets discarded still lets the next
                // probe run.
                inflight.set(false)
                if (snapshot != null && !CloudTripsAutoSync.requiresReview(context)) {
                    // Results from a poll started before the last start/stop are discarded.
                    val signature = synchronized(this) {
                        if (activeGeneration != generation) null else state.observe(
                            signature = snapshot.first,
                            localTitleMismatch = snapshot.second,
                            nowMs = SystemClock.elapsedRealtime(),
                        )
                    }
                    if (signature != null) {
                        // Runs on the main thread with the generation the poll began in.
                        onRemoteChange(signature, activeGeneration)
                    }
                }
            }
        }.start()
    }

    /**
     * Fetches the owner's cloud trip list and returns a SHA-256 fingerprint of it, plus whether
     * any matching local trip has a different title. Returns null on any rejected response.
     */
    private fun ownerRemoteSnapshot(context: Context, filesDir: File): Pair<String, Boolean>? {
        // No request is made without a non-blank cookie for this URL.
        val cookie = CookieManager.getInstance().getCookie(URL_STRING)?.takeIf { it.isNotBlank() } ?: return null
        val body = (URL(URL_STRING).openConnection() as HttpURLConnection).run {
            try {
                requestMethod = "GET"; instanceFollowRedirects = false; connectTimeout = 4500; readTimeout = 4500
                setRequestProperty("Cookie", cookie); setRequestProperty("Accept", "application/json"); setRequestProperty("Cache-Control", "no-store")
                // Redirects are not followed. Any status other than 200 or a non-JSON content type
                // yields null, and a body over 512 KiB throws.
                if (responseCode != 200 || !(contentType ?: "").startsWith("application/json")) return null; inputStream.use { it.bounded(512 * 1024) }
            } finally { disconnect() }
        }
        val json = JSONObject(body.toString(Charsets.UTF_8)); if (!json.optBoolean("ok")) return null
        // A list of more than 250 rows is rejected as a whole.
        val rows = json.optJSONArray("trips") ?: return null; if (rows.length() > 250) return null
        val trips = SavedTripsRepository.loadTrips(filesDir).associateBy { it.id }
        val installId = context.getSharedPreferences("tmp_cloud_owner_install_v1", Context.MODE_PRIVATE)
            .getString("random_install_id", "").orEmpty()
        val sourcePrefix = "android.v1.$installId."
        var titleMismatch = false
        val fingerprints = buildList {
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val cloudId = row.optString("cloud_id")
                val sourceKey = row.optString("source_key")
                val snapshotHash = row.optString("snapshot_sha256")
                // One malformed row rejects the whole list rather than being skipped.
                if (!Regex("[a-f0-9]{32}").matches(cloudId) || sourceKey.isBlank() ||
                    !Regex("[a-f0-9]{64}").matches(snapshotHash) || row.optInt("revision", 0) <= 0
                ) return null
                // A source key carrying this install's prefix maps to its suffix, so
                // "android.v1.<id>.abc" gives "abc". Other keys map to "cloud_" plus the cloud id,
                // and every row does when the install id is not 32 hex characters.
                val localId = if (!Regex("[a-f0-9]{32}").matches(installId) || !sourceKey.startsWith(sourcePrefix)) {
                    "cloud_$cloudId"
                } else sourceKey.removePrefix(sourcePrefix)
                // Only trips already present locally can set the mismatch.
                trips[localId]?.let { if (it.displayTitle != row.optString("title")) titleMismatch = true }
                add(listOf(cloudId, sourceKey, row.optInt("revision"), row.optString("title"), snapshotHash).joinToString("\u001F"))
            }
        }.sorted()
        val digest = MessageDigest.getInstance("SHA-256").digest(fingerprints.joinToString("\u001E").toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character signature.
        return digest.joinToString("") { "%02x".format(it) } to titleMismatch
    }

    private fun InputStream.bounded(max: Int): ByteArray {
        val out = ByteArrayOutputStream(); val buffer = ByteArray(4096)
        // Throws as soon as the running total would pass max; zero-length reads are skipped.
        while (true) { val count = read(buffer); if (count < 0) break; if (count > 0) {
            if (out.size() + count > max) error("cloud_metadata_too_large"); out.write(buffer, 0, count) } }
        return out.toByteArray()
    }
}
