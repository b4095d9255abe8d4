/*
 * Mirrors the active account's cloud-saved trips into a private per-account directory, downloading
 * an HTML snapshot only when its SHA-256 differs from the stored record and rewriting the JSON
 * record when any listed field changed. Refresh calls for the scope already being read share that
 * read's result. Calls for another scope, or calls asking for a read after the current one, are
 * queued and replayed when drain finishes. The worker thread aborts with a false result whenever
 * the active scope or session cookie stops matching the ones it started with. Records for trips no
 * longer listed are kept but marked inactive.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONObject

internal object AccountScopedCloudReader {
  private const val ENDPOINT = "https://travelmood.example/beta/auth/cloud-trips.php"
  private const val DEMO_STATUS = "https://travelmood.example/beta/auth/demo-samples.php"
  /**
   * Every callback result is posted here, so callers always receive it on the main thread, never
   * inline.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Guards runningScope, waitingCallbacks and deferredRequests together.
   */
  private val lock = Any()
  /**
   * Non-null exactly while a worker thread runs, holding the scope it reads.
   */
  private var runningScope: String? = null
  /**
   * Set once a scope's demo seed was reported initialized, so later refreshes skip the status
   * request for it.
   */
  @Volatile private var completedDemoSeedScope: String? = null
  private val waitingCallbacks = mutableListOf<(Boolean) -> Unit>()
  /**
   * Requests that could not join the running read; drain replays them after it clears
   * runningScope.
   */
  private val deferredRequests = mutableListOf<Deferred>()

  /**
   * Ids are 32 lowercase hex characters and hashes 64, the same form digest produces.
   */
  private val cloudId = Regex("^[a-f0-9]{32}$")
  private val shaHash = Regex("^[a-f0-9]{64}$")

  fun refresh(context: Context, done: (Boolean) -> Unit) = refresh(context, false, done)

  fun refresh(context: Context, afterCurrentRead: Boolean, done: (Boolean) -> Unit) {
    val app = context.applicationContext
    // With no active scope the failure is still posted rather than called inline.
    val scope = TMPAccountGate.activeGuestScope() ?: run {
      main.post { done(false) }
      return
    }
    synchronized(lock) {
      // Joining is only allowed for the same scope when the caller accepts the result of a read
      // already in progress.
      if (runningScope == scope && !afterCurrentRead) {
        waitingCallbacks += done
        return
      }
      // When replayed through the two-argument refresh, the first of two queued same-scope
      // requests starts a read and the second joins it.
      if (runningScope != null) {
        deferredRequests += Deferred(app, done)
        return
      }
      runningScope = scope
      waitingCallbacks += done
    }

    Thread {
    try {
      // A missing or blank cookie ends in drain(false) through the catch below.
      val cookie = CookieManager.getInstance().getCookie(ENDPOINT)?.takeIf { it.isNotBlank() }
        ?: throw SecurityException("no_cookie")
      // The demo check runs only when the home surface pair equals ("demo", scope) and this scope
      // is not yet known as seeded.
      if (completedDemoSeedScope != scope &&
        TMPAccountGate.homeSurfaceAccount(app) == "demo" to scope) {
        val status = readDemoSeedStatus(scope, cookie)
        // While the six initial samples are still being seeded, listing is skipped and the result
        // only says whether the scope is still active.
        if (status != null && !status.getBoolean("initialized") && hasInitialSix(status)) {
          drain(TMPAccountGate.activeGuestScope() == scope)
          return@Thread
        }
        if (status?.getBoolean("initialized") == true) completedDemoSeedScope = scope
      }
      // The list response is capped at 512 KiB, and more than 250 rows aborts the sync.
      val listed = jsonGet("$ENDPOINT?action=list", cookie, scope, 512 * 1024)
      if (!listed.optBoolean("ok")) throw SecurityException("account_denied")
      val rows = listed.optJSONArray("trips") ?: throw IllegalStateException("list_absent")
      if (rows.length() > 250) throw IllegalStateException("trip_limit_invalid")

      val directory = File(File(app.filesDir, "scoped_saved_trips"), scope)
      if (!directory.isDirectory && !directory.mkdirs()) throw IllegalStateException("private_dir_error")
      val active = mutableSetOf<String>()
      for (i in 0 until rows.length()) {
        // Rechecked per row so that an account switch stops further downloads and writes.
        verifyScope(scope, cookie)
        val row = rows.getJSONObject(i)
        val id = row.optString("cloud_id")
        val sha = row.optString("snapshot_sha256")
        val title = row.optString("title")
        val titleCustomized = row.optBoolean("title_customized", false)
        val sampleKey = if (row.optBoolean("sample_trip", false)) {
          SavedTripSample.keyOrNull(row.optString("source_key"))
        } else {
          null
        }
        val revision = row.optInt("revision", 0)
        val savedAt = row.optLong("saved_at_ms", -1L)
        // Any malformed row aborts the whole sync. Titles are limited to 300 UTF-8 bytes, not
        // characters.
        if (!cloudId.matches(id) || !shaHash.matches(sha) || title.isBlank() ||
          title.toByteArray(Charsets.UTF_8).size > 300 || revision < 1 || savedAt < 0) {
          throw IllegalStateException("invalid_cloud_row")
        }
        if (!active.add(id)) throw IllegalStateException("duplicate_cloud_id")
        val html = File(directory, "trip_cloud_$id.html")
        val record = File(directory, "trip_cloud_$id.json")
        // An unreadable or corrupt record counts as absent, which forces both a download and a
        // rewrite.
        val existing = try {
          if (record.isFile) JSONObject(record.readText(Charsets.UTF_8)) else null
        } catch (e: Exception) {
          null
        }
        // The stored HTML is trusted when the record's hash matches the listed hash; the file's
        // bytes are not re-hashed here.
        val htmlValid = html.isFile && existing?.optString("snapshot_sha256") == sha
        // optString returns "" for a missing key, so a null sampleKey is compared as "". A missing
        // titleCustomized reads as false, matching how the record is written.
        val complete = htmlValid && existing != null &&
          existing.optInt("revision") == revision &&
          existing.optString("displayTitle") == title &&
          existing.optBoolean("titleCustomized", false) == titleCustomized &&
          existing.optLong("savedAt") == savedAt &&
          existing.optString("sampleSourceKey") == (sampleKey ?: "") &&
          existing.optBoolean("active", false)
        if (!htmlValid) {
          // The 3500 KiB cap covers the JSON envelope; the snapshot inside must itself be at most
          // 3 MiB.
          val payload = jsonGet("$ENDPOINT?action=read&id=$id", cookie, scope, 3500 * 1024)
          if (!payload.optBoolean("ok")) throw IllegalStateException("read_failed")
          val trip = payload.optJSONObject("trip") ?: throw IllegalStateException("trip_absent")
          // If the trip changed between listing and reading, the sync aborts instead of storing
          // mismatched data.
          if (trip.optString("cloud_id") != id || trip.optString("snapshot_sha256") != sha ||
            trip.optInt("revision") != revision) throw IllegalStateException("revision_changed")
          val bytes = trip.optString("html_snapshot").toByteArray(Charsets.UTF_8)
          if (bytes.isEmpty() || bytes.size > 3 * 1024 * 1024 || digest(bytes) != sha) {
            throw IllegalStateException("snapshot_hash_mismatch")
          }
          verifyScope(scope, cookie)
          // HTML is replaced before its record. After an interrupted run, the old record's hash no
          // longer matches, so the next run downloads again.
          atomicReplace(html, bytes)
          // The card fields the cloud holds for this snapshot, read by SavedTripsCloudMetadata.
          atomicReplace(File(directory, "trip_cloud_$id.card.json"),
            (trip.optJSONObject("metadata") ?: JSONObject()).toString().toByteArray(Charsets.UTF_8))
        }
        if (!complete) {
          // Optional fields are written only when set, matching the defaults used in the complete
          // check.
          val metadata = JSONObject()
            .put("id", "cloud_$id")
            .put("cloud_id", id)
            .put("revision", revision)
            .put("snapshot_sha256", sha)
            .put("displayTitle", title)
            .put("savedAt", savedAt)
            .put("active", true)
          if (sampleKey != null) metadata.put("sampleSourceKey", sampleKey)
          if (titleCustomized) metadata.put("titleCustomized", true)
          atomicReplace(record, metadata.toString().toByteArray(Charsets.UTF_8))
        }
      }
      verifyScope(scope, cookie)
      // The sweep only flips active to false on unlisted records; their HTML files stay, and
      // unparseable records are left untouched.
      directory.listFiles { file -> file.isFile && file.name.matches(Regex("^trip_cloud_[a-f0-9]{32}\\.json$")) }
        ?.forEach { metadata ->
          val id = metadata.name.removePrefix("trip_cloud_").removeSuffix(".json")
          if (id in active) return@forEach
          val old = try {
            JSONObject(metadata.readText(Charsets.UTF_8))
          } catch (e: Exception) {
            null
          }
          if (old?.optBoolean("active", false) == true) {
            old.put("active", false)
            atomicReplace(metadata, old.toString().toByteArray(Charsets.UTF_8))
          }
        }
      // True only if the scope the sync ran for is still the active one.
      drain(TMPAccountGate.activeGuestScope() == scope)
    } catch (e: Exception) {
      drain(false)
    } catch (e: Throwable) {
      drain(false)
      throw e
    }
    }.start()
  }

  /** Hands the result to every waiting callback and replays requests queued during this read. */
  private fun drain(result: Boolean) {
    val callbacks: List<(Boolean) -> Unit>
    val pending: List<Deferred>
    synchronized(lock) {
      callbacks = waitingCallbacks.toList()
      waitingCallbacks.clear()
      // Cleared before replaying, so deferred requests start or join a fresh read instead of
      // queueing again.
      runningScope = null
      pending = deferredRequests.toList()
      deferredRequests.clear()
    }
    // The callbacks were copied under the lock, so they run outside it on the main thread.
    main.post { callbacks.forEach { it(result) } }
    pending.forEach { refresh(it.app, it.done) }
  }

  private data class Deferred(val app: Context, val done: (Boolean) -> Unit)

  /**
   * Reports whether the account's demo seed is still pending, whether the
   * account is demo-eligible, and whether the six initial samples are planned.
   */
  fun checkDemoSeed(scope: String, done: (Boolean?, Boolean, Boolean) -> Unit) {
    /**
     * Any failure leaves pending null, eligible false and planned false. An opted-out account
     * yields pending false and eligible false.
     */
    Thread {
      var eligible = false
      var pending: Boolean? = null
      var planned = false
      try {
        val cookie = CookieManager.getInstance().getCookie(ENDPOINT)?.takeIf(String::isNotBlank)
          ?: throw SecurityException("no_cookie")
        val status = readDemoSeedStatus(scope, cookie)
        eligible = status != null
        pending = status?.getBoolean("initialized")?.not() ?: false
        planned = status != null && hasInitialSix(status)
        if (pending == false && eligible) completedDemoSeedScope = scope
      } catch (e: Exception) {
      }
      main.post { done(pending, eligible, planned) }
    }.start()
  }

  /**
   * Returns the demo seed status, or null when the backend reports with a
   * `demo_not_opted_in` error that the account has not opted in to demo samples.
   */
  private fun readDemoSeedStatus(scope: String, cookie: String): JSONObject? {
    verifyScope(scope, cookie)
    // Lets a 403 opt-out reply through as a normal response instead of an error.
    val response = jsonGet(DEMO_STATUS, cookie, scope, 64 * 1024, allowDomainDenial = true)
    verifyScope(scope, cookie)
    if (response.optString("error") == "demo_not_opted_in") return null
    // initialized must be a real JSON boolean; a string or number is rejected.
    if (!response.optBoolean("ok") || response.optString("protocol") != "demo_samples_v1" ||
      response.opt("initialized") !is Boolean) {
      throw IllegalStateException("demo_status_unavailable")
    }
    return response
  }

  private fun hasInitialSix(status: JSONObject): Boolean {
    val samples = status.optJSONArray("samples") ?: return false
    // Requires exactly six entries, each pending or saved. Five entries, or one marked failed,
    // gives false.
    return samples.length() == 6 && (0 until samples.length()).all {
      val state = samples.optJSONObject(it)?.optString("status")
      state == "pending" || state == "saved"
    }
  }

  /** Throws when the active account or its session cookie changed since the read started. */
  private fun verifyScope(expected: String, expectedCookie: String) {
    // The cookie must match exactly, so a refreshed session cookie also counts as a switch.
    if (TMPAccountGate.activeGuestScope() != expected ||
      CookieManager.getInstance().getCookie(ENDPOINT) != expectedCookie) {
      throw SecurityException("account_switched")
    }
  }

  private fun jsonGet(
    uri: String,
    cookie: String,
    expectedScope: String,
    maximumBytes: Int,
    allowDomainDenial: Boolean = false,
  ): JSONObject {
    val url = URL(uri)
    // Only the two known endpoints over https are accepted; the demo status URL is compared as a
    // whole string.
    if (url.protocol != "https" || url.host != "travelmood.example" ||
      (url.path != "/beta/auth/cloud-trips.php" && uri != DEMO_STATUS)) {
      throw SecurityException("invalid_endpoint")
    }
    return (url.openConnection() as HttpURLConnection).run {
      try {
        connectTimeout = 5500
        readTimeout = 6500
        // A redirect is not followed; its 3xx code fails the 200 check below.
        instanceFollowRedirects = false
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Cache-Control", "no-store")
        setRequestProperty("Cookie", cookie)
        setRequestProperty("X-TMP-Cloud-API", "account-v2")
        setRequestProperty("X-TMP-Account-Scope", expectedScope)
        val statusCode = responseCode
        // Only a 403 whose body carries the opt-out error is returned. Any other 403 falls through
        // to cloud_denied.
        if (allowDomainDenial && uri == DEMO_STATUS && statusCode == 403) {
          errorStream?.use {
            val refusal = JSONObject(String(bounded(it, maximumBytes), Charsets.UTF_8))
            if (refusal.optString("error") == "demo_not_opted_in") return@run refusal
          }
        }
        // The content type is checked by prefix, so a charset suffix is allowed.
        if (statusCode != 200 || !(contentType ?: "").startsWith("application/json"))
          throw SecurityException("cloud_denied")
        inputStream.use { JSONObject(String(bounded(it, maximumBytes), Charsets.UTF_8)) }
      } finally { disconnect() }
    }
  }

  /**
   * Reads until end of stream and throws as soon as the total would pass the cap. With a 64 KiB
   * cap, 65,536 bytes pass and 65,537 throw.
   */
  private fun bounded(input: InputStream, maximum: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
      val read = input.read(buffer)
      if (read < 0) return output.toByteArray()
      if (read == 0) continue
      if (output.size() + read > maximum) throw IllegalStateException("payload_too_large")
      output.write(buffer, 0, read)
    }
  }

  /**
   * Produces two lowercase hex digits per byte, 64 in all, the form the shaHash pattern expects.
   */
  private fun digest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

  /**
   * Writes and fsyncs a .part sibling, then renames it over the target, so readers see either the
   * old or the new contents. If an atomic move is unsupported, a plain replacing move is used.
   */
  private fun atomicReplace(target: File, contents: ByteArray) {
    val staging = File(target.parentFile, "${target.name}.part")
    FileOutputStream(staging).use { output ->
      output.write(contents)
      output.fd.sync()
    }
    try {
      Files.move(staging.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING)
    } catch (e: AtomicMoveNotSupportedException) {
      Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
