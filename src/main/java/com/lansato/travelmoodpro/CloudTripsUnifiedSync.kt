/*
 * Builds a read-only preview of two-way trip sync between the local saved-trip folder and a cloud
 * API, then applies it in stages. `inspect` is the shared core: it reads the owner status, the
 * active and trashed cloud rows, the local inventory, the seen and rename-baseline preferences and
 * the pending tombstone files. It checks all of them for consistency and hashes them into a proof
 * digest. `preview` hands that digest out, and `apply` will only run if a fresh `inspect` yields
 * the same digest. `apply` then runs the pending flush, inbound tombstones, renames and additions
 * in that fixed order, re-inspecting between stages. Every rule violation is thrown as `Stop` with
 * a code and turned into a failed preview or a STOPPED report.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.webkit.CookieManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object CloudTripsUnifiedSync {
    private const val API = "https://travelmood.example/beta/auth/cloud-trips.php"
    private const val TRASH = "https://travelmood.example/beta/auth/cloud-trash.php?action=list"
    private const val INSTALL_PREFS = "tmp_cloud_owner_install_v1"
    private const val INSTALL_KEY = "random_install_id"
    private const val SEEN_PREFS = "tmp_cloud_synced_v1"
    private const val RENAME_PREFS = "tmp_cloud_rename_baseline_v1"
    /**
     * Cloud ids are exactly 32 lowercase hex characters; `HASH` below is the 64-character
     * lowercase hex form that `sha` produces.
     */
    private val ID = Regex("^[a-f0-9]{32}$")
    /**
     * Source keys are 3 to 180 characters long and must start with a lowercase letter or digit.
     */
    private val SOURCE = Regex("^[a-z0-9][a-z0-9._:-]{2,179}$")
    private val HASH = Regex("^[a-f0-9]{64}$")
    private val LOCAL_ID = Regex("^[a-zA-Z0-9_-]{3,100}$")
    private val CSRF = Regex("^[a-f0-9]{48}$")
    /**
     * Accepts codes such as `eligible_2_review_0_proof_` followed by 64 hex characters. Group 1 is
     * the eligible count, group 2 the review count and group 3 the proof passed back when
     * applying.
     */
    private val INBOUND = Regex("^eligible_(\\d+)_review_(\\d+)_proof_([a-f0-9]{64})$")
    /**
     * Process-wide guard shared by `preview` and `apply`: `compareAndSet(false, true)` takes it
     * and each `finally` releases it, so a second caller gets `operation_in_progress` instead of
     * waiting.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Result of one inspection. `safe` is true only when `inspect` finished, and `proof` is then
     * the SHA-256 hex digest that `apply` must be given back.
     */
    data class Preview(
        val safe: Boolean,
        val code: String,
        val proof: String,
        val local: Int,
        val active: Int,
        val pending: Int,
        val toUpload: Int,
        val toImport: Int,
        val inbound: Int,
        val renamePairs: Int,
        val review: Int,
        val renameChanges: Int,
        val missingRenameBaselines: Int
    ) {
        // Renders counts and the stop code only, so the text can be shown without exposing trip
        // data.
        fun report(): String {
            return buildString {
                appendLine("CS3C5 · UNIFIED CLOUD SYNC PREVIEW")
                appendLine("Mode: VERIFIED OWNER-ONLY")
                appendLine("No changes performed in preview.")
                appendLine()
                appendLine("Local active trips: $local")
                appendLine("Cloud active trips: $active")
                appendLine("Native-only additions to upload: $toUpload")
                appendLine("Cloud-only additions to import: $toImport")
                appendLine("Matching title pairs to evaluate: $renamePairs")
                appendLine("Pending verified title differences: $renameChanges")
                appendLine("Verified title baselines to initialize: $missingRenameBaselines")
                appendLine("Imported tombstones eligible for verified hide: $inbound")
                appendLine("Offline pending Cloud deletes: $pending")
                appendLine("Conflicts / items requiring review: $review")
                appendLine()
                appendLine(if (safe) "READY · Verified Owner snapshot" else "STOP · $code")
                appendLine("No destructive Cloud purge; conflicts require review.")
                appendLine("No private trip titles or identifiers are included.")
            }
        }
    }

    /**
     * Any non-`Stop` exception is reported by its class name, e.g. a malformed response becomes
     * `preview_JSONException`.
     */
    fun preview(context: Context, filesDir: File): Preview {
        if (!busy.compareAndSet(false, true)) return failure("operation_in_progress")
        return try { inspect(context, filesDir) }
        catch (e: Stop) { failure(e.code) }
        catch (e: Exception) { failure("preview_${e.javaClass.simpleName}") }
        finally { busy.set(false) }
    }

    /**
     * One cloud trip as returned by the list or trash endpoint.
     */
    private data class Row(
        val id: String,
        val source: String,
        val title: String,
        val hash: String,
        val savedAt: Long,
        val revision: Int,
        val deleted: Boolean
    ) {
        /**
         * Missing fields become empty strings or -1, which `valid()` then rejects.
         */
        constructor(json: JSONObject) : this(
            json.optString("cloud_id"),
            json.optString("source_key"),
            json.optString("title"),
            json.optString("snapshot_sha256"),
            json.optLong("saved_at_ms", -1L),
            json.optInt("revision", -1),
            json.optBoolean("deleted", false)
        )
        /**
         * The title limit counts UTF-8 bytes, not characters, so 150 two-byte characters already
         * reach the 300 limit.
         */
        fun valid() = ID.matches(id) && SOURCE.matches(source) && HASH.matches(hash) &&
            title.isNotBlank() && title.toByteArray(StandardCharsets.UTF_8).size <= 300 &&
            savedAt > 0 && revision > 0
        /**
         * Covers every field, including `deleted`, so any server-side change to a row alters the
         * proof.
         */
        fun fingerprint() = "$id/$source/$title/$hash/$savedAt/$revision/$deleted"
    }
    private class Stop(val code: String) : Exception()

    /**
     * Failed preview: all counts zero, `review` set to 1, and an empty proof that can never pass
     * the `HASH` check in `apply`.
     */
    private fun failure(code: String) = Preview(false, code, "", 0, 0, 0, 0, 0, 0, 0, 1, 0, 0)

    /**
     * Validates the whole local and cloud state and returns counts plus a proof digest. It throws
     * `Stop` on the first inconsistency rather than guessing.
     */
    private fun inspect(context: Context, base: File): Preview {
        val installId = context.getSharedPreferences(INSTALL_PREFS, Context.MODE_PRIVATE)
            .getString(INSTALL_KEY, null) ?: throw Stop("original_install_identity_missing")
        if (!ID.matches(installId)) throw Stop("install_identity_invalid")
        /**
         * Native trips map to the source key `android.v1.<installId>.<lowercased local id>`, which
         * is how cloud rows created from this install are recognised.
         */
        val sourcePrefix = "android.v1.$installId."
        /**
         * The session cookie is taken from the WebView cookie store for the API URL; without it
         * nothing is requested.
         */
        val cookie = CookieManager.getInstance().getCookie(API)
            ?.takeIf { it.isNotBlank() } ?: throw Stop("owner_cookie_missing")
        val status = get("$API?action=status", cookie)
        val csrf = status.optString("csrf")
        /**
         * The status response must report the expected mode and carry a 48-hex `csrf` token. The
         * token is only checked here, never sent.
         */
        if (status.optString("mode") != "owner_only_cs2" || !CSRF.matches(csrf)) {
            throw Stop("owner_authorization_required")
        }
        val active = rows(get("$API?action=list", cookie), "trips", false)
        val deleted = rows(get(TRASH, cookie), "deleted_trips", true)
        /**
         * An id or source key that appears both among active rows and in the trash stops the run,
         * because later lookups assume each one is in exactly one place.
         */
        val allCloudIds = active.map { it.id } + deleted.map { it.id }
        val allSources = active.map { it.source } + deleted.map { it.source }
        if (allCloudIds.toSet().size != allCloudIds.size || allSources.toSet().size != allSources.size) {
            throw Stop("active_tombstone_identity_overlap")
        }
        val activeBySource = active.associateBy { it.source }
        val activeById = active.associateBy { it.id }
        val deletedBySource = deleted.associateBy { it.source }
        val deletedById = deleted.associateBy { it.id }
        /**
         * Canonical form is needed because each trip file's `parentFile` is compared against it
         * below.
         */
        val saved = File(base, "saved_trips").canonicalFile
        if (!saved.isDirectory) throw Stop("saved_trips_directory_missing")
        val local = SavedTripsRepository.loadTrips(base)
        /**
         * Allows at most 250 local trips, and every trip id must be unique.
         */
        if (local.size > 250 || local.map { it.id }.toSet().size != local.size) {
            throw Stop("local_inventory_invalid")
        }
        val synced = context.getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE)
        val renameBaselines = context.getSharedPreferences(RENAME_PREFS, Context.MODE_PRIVATE)
        // The proof hashes every input apply depends on, so a changed state invalidates a stale preview.
        val fp = StringBuilder().append("cs3c5-v1|").append(installId)
        (active + deleted).sortedBy { it.id }.forEach { fp.append("|remote:").append(it.fingerprint()) }
        (active + deleted).sortedBy { it.id }.forEach {
            fp.append("|seen:").append(it.id).append(':')
                .append(synced.getBoolean(it.id, false))
            // The stored baseline text is hashed rather than appended, so the proof reflects
            // baseline changes without embedding titles.
            fp.append("|rename-ledger:").append(it.id).append(':')
                .append(sha(renameBaselines.getString(it.id, "")!!.toByteArray(StandardCharsets.UTF_8)))
        }
        var toUpload = 0
        var toImport = 0
        var renamePairs = 0
        var renameChanges = 0
        var missingRenameBaselines = 0
        /**
         * Sorting keeps the `local:` segments of the proof in a stable order.
         */
        for (trip in local.sortedBy { it.id }) {
            if (!LOCAL_ID.matches(trip.id)) throw Stop("local_id_unsupported")
            val html = File(saved, "trip_${trip.id}.html").canonicalFile
            val json = File(saved, "trip_${trip.id}.json").canonicalFile
            // Both files must sit directly in `saved_trips`, the HTML must be the file the record
            // points to, the HTML must be 1 byte to 3 MiB (3,145,728) and the JSON 1 byte to 64
            // KiB.
            if (html.parentFile != saved || json.parentFile != saved ||
                html.absolutePath != File(trip.htmlFilePath).canonicalPath ||
                !html.isFile || !json.isFile || html.length() !in 1..3_145_728L ||
                json.length() !in 1..65_536L
            ) throw Stop("local_pair_unreadable")
            val localHash = sha(html.readBytes())
            val metaBytes = json.readBytes()
            val meta = JSONObject(String(metaBytes, StandardCharsets.UTF_8))
            // The JSON sidecar must still agree with the loaded record; otherwise the files
            // changed after loading.
            if (meta.optString("id") != trip.id ||
                meta.optString("displayTitle") != trip.displayTitle ||
                meta.optLong("savedAt", -1) != trip.savedAt
            ) throw Stop("local_metadata_changed")
            fp.append("|local:").append(trip.id).append(':').append(localHash)
                .append(':').append(sha(metaBytes)).append(':').append(trip.savedAt)
            // Trips named `cloud_<32 hex>` are local copies of cloud rows and are checked against
            // the cloud side instead of being uploaded.
            if (trip.id.startsWith("cloud_")) {
                val cloudId = trip.id.removePrefix("cloud_")
                if (!ID.matches(cloudId)) throw Stop("import_identity_invalid")
                val remote = activeById[cloudId]
                // An imported copy whose cloud row is in the trash is skipped here; its hiding is
                // counted through the inbound reconcile further down.
                if (deletedById[cloudId] != null) continue
                // An imported copy must still be active in the cloud and already marked as synced
                // in the seen preferences.
                if (remote == null || !synced.getBoolean(cloudId, false)) {
                    throw Stop("import_mapping_requires_review")
                }
                // The local HTML hash and save time must equal the cloud snapshot, so content
                // edits on either side stop the run.
                if (localHash != remote.hash || trip.savedAt != remote.savedAt) {
                    throw Stop("import_snapshot_conflict")
                }
                val baseline = renameBaselines.getString(remote.id, null)
                validateRenameBaseline(baseline, trip, remote)
                // A pair without a baseline is only allowed when the titles already match (see
                // `validateRenameBaseline`), and it is counted for initialization.
                if (baseline == null) missingRenameBaselines++
                renamePairs++
                if (trip.displayTitle != remote.title) renameChanges++
                continue
            }
            // Ids are lowercased with `Locale.US` so the key does not vary with the device
            // language.
            val source = sourcePrefix + trip.id.lowercase(Locale.US)
            if (!SOURCE.matches(source)) throw Stop("native_source_invalid")
            val deletedRemote = deletedBySource[source]
            // A native trip whose key is in the trash is skipped only if it is identical to the
            // trashed snapshot (hash, save time and title); any difference needs review.
            if (deletedRemote != null) {
                if (deletedRemote.hash != localHash ||
                    deletedRemote.savedAt != trip.savedAt ||
                    deletedRemote.title != trip.displayTitle
                ) throw Stop("native_source_tombstoned_requires_review")
                continue
            }
            val remote = activeBySource[source]
            // No cloud row for this key means the trip is counted as a new upload.
            if (remote == null) { toUpload++; continue }
            if (localHash != remote.hash || trip.savedAt != remote.savedAt) {
                throw Stop("native_snapshot_conflict")
            }
            val baseline = renameBaselines.getString(remote.id, null)
            validateRenameBaseline(baseline, trip, remote)
            if (baseline == null) missingRenameBaselines++
            renamePairs++
            if (trip.displayTitle != remote.title) renameChanges++
        }
        /**
         * Counts active rows that came from another source, are not marked seen and have no local
         * `cloud_<id>` copy; these are the ones to import.
         */
        toImport = active.count { !it.source.startsWith(sourcePrefix) &&
            !synced.getBoolean(it.id, false) && local.none { trip -> trip.id == "cloud_${it.id}" } }
        val pending = CloudTripsRealDelete.pendingCount(base)
        /**
         * Each pending tombstone file's name and content hash is folded into the proof, so editing
         * the queue invalidates a preview.
         */
        base.resolve("cloud_pending_tombstones").listFiles { f ->
            f.isFile && f.name.startsWith("trip_") && f.name.endsWith(".json")
        }?.sortedBy { it.name }?.forEach { fp.append("|pending:").append(it.name).append(':').append(sha(it.readBytes())) }
        var inbound = 0
        var review = 0
        /**
         * Inbound tombstones are evaluated only once no deletes are pending. Otherwise `inbound`
         * and `review` stay zero and no inbound proof enters the digest.
         */
        if (pending == 0) {
            // Called with `false`, as `apply` does before its second call with `true` and the
            // proof from group 3.
            val reconcile = CloudTripsRealDelete.reconcileInbound(context, base, false)
            if (!reconcile.success) throw Stop("inbound_${reconcile.code}")
            val match = INBOUND.matchEntire(reconcile.code) ?: throw Stop("inbound_preview_format_invalid")
            inbound = match.groupValues[1].toInt()
            review = match.groupValues[2].toInt()
            if (review != 0) throw Stop("inbound_conflicts_$review")
            fp.append("|inboundproof:").append(match.groupValues[3])
        }
        /**
         * The final digest is 64 hex characters, which is the format `apply` requires of
         * `expectedProof`.
         */
        val digest = sha(fp.toString().toByteArray(StandardCharsets.UTF_8))
        return Preview(true, "ready", digest, local.size, active.size, pending,
            toUpload, toImport, inbound, renamePairs, review, renameChanges, missingRenameBaselines)
    }

    /**
     * Three-way title check between the stored baseline, the local title and the cloud title. With
     * baseline "A", local "B" and cloud "A" only one side changed, which is allowed. With baseline
     * "A", local "B" and cloud "C" both sides changed, which stops.
     */
    private fun validateRenameBaseline(
        raw: String?,
        trip: SavedTripRecord,
        remote: Row
    ) {
        // Without a baseline there is no way to tell which side renamed, so the titles must
        // already be equal.
        if (raw == null) {
            if (trip.displayTitle != remote.title) throw Stop("unseeded_rename_conflict")
            return
        }
        val value = try { JSONObject(raw) }
        catch (_: Exception) { throw Stop("rename_baseline_invalid") }
        // A baseline must belong to this exact pair and snapshot: same source, local id, hash and
        // save time, with a revision of at least 1.
        if (value.optString("source") != remote.source ||
            value.optString("local") != trip.id ||
            value.optString("sha") != remote.hash ||
            value.optLong("saved", -1) != remote.savedAt ||
            value.optInt("rev", -1) < 1
        ) throw Stop("rename_baseline_inconsistent")
        val baselineTitle = value.optString("title")
        if (baselineTitle != trip.displayTitle &&
            baselineTitle != remote.title &&
            trip.displayTitle != remote.title
        ) throw Stop("two_sided_rename_conflict")
    }

    /**
     * Runs the full sync only if the state still matches `expectedProof`. Each stage re-checks its
     * result and `cancel` is polled between stages, so a stop can leave earlier stages done.
     */
    fun apply(
        context: Context,
        filesDir: File,
        expectedProof: String,
        onProgress: (String) -> Unit,
        cancel: AtomicBoolean
    ): String {
        if (!busy.compareAndSet(false, true)) return "CS3C5 STOP · operation_in_progress"
        val out = StringBuilder("CS3C5 · UNIFIED CLOUD SYNC\nMode: VERIFIED OWNER-ONLY\nOrder: Pending → Inbound → Rename → Additive\n\n")
        try {
            if (!HASH.matches(expectedProof)) throw Stop("invalid_preview_proof")
            onProgress("CS3C5 · Verifying unchanged preview…")
            // Re-inspecting and comparing proofs means any change since the preview, on either
            // side, aborts before anything is written.
            val first = inspect(context, filesDir)
            if (!first.safe || first.proof != expectedProof) throw Stop("preview_stale_run_preview_again")
            if (cancel.get()) throw Stop("cancelled_before_apply")
            if (first.pending > 0) {
                onProgress("CS3C5 · Flushing ${first.pending} verified offline tombstones…")
                val flush = CloudTripsRealDelete.flushPending(context, filesDir)
                // A reported success is not trusted on its own; the pending queue is re-counted
                // and must be empty.
                if (!flush.success || CloudTripsRealDelete.pendingCount(filesDir) > 0) {
                    throw Stop("pending_flush_${flush.code}")
                }
                out.appendLine("Pending Cloud deletes: VERIFIED & FLUSHED")
            } else out.appendLine("Pending Cloud deletes: NONE")
            if (cancel.get()) throw Stop("cancelled_after_pending")
            onProgress("CS3C5 · Validating inbound tombstones…")
            // Re-inspecting after the flush confirms the state is still consistent before
            // tombstones are applied.
            val afterPending = inspect(context, filesDir)
            if (!afterPending.safe || afterPending.pending != 0) {
                throw Stop("post_flush_review_required")
            }
            // The inbound preview is recomputed here because the first inspection skipped it while
            // deletes were pending.
            val inboundPreview = CloudTripsRealDelete.reconcileInbound(context, filesDir, false)
            if (!inboundPreview.success) throw Stop("inbound_preview_${inboundPreview.code}")
            val inboundMatch = INBOUND.matchEntire(inboundPreview.code)
                ?: throw Stop("inbound_format_invalid")
            val inboundEligible = inboundMatch.groupValues[1].toInt()
            if (inboundMatch.groupValues[2].toInt() != 0) {
                throw Stop("inbound_review_required")
            }
            if (inboundEligible > 0) {
                onProgress("CS3C5 · Applying $inboundEligible verified inbound tombstones…")
                val inboundApply = CloudTripsRealDelete.reconcileInbound(
                    context, filesDir, true, inboundMatch.groupValues[3]
                )
                // The apply result must report exactly the number of trips counted as eligible,
                // with zero needing review.
                if (!inboundApply.success ||
                    inboundApply.code != "hidden_${inboundEligible}_review_0"
                ) throw Stop("inbound_apply_${inboundApply.code}")
            }
            out.appendLine("Inbound tombstones reconciled: $inboundEligible")
            if (cancel.get()) throw Stop("cancelled_after_inbound")
            onProgress("CS3C5 · Reconciling verified titles…")
            // Only the first line of each rename progress message is forwarded.
            val rename = CloudTripsRenameSync.run(context, filesDir,
                { onProgress("CS3C5 · Rename: ${it.substringBefore('\n')}") }, cancel)
            // Success is detected solely by this marker line in the returned report.
            if (!rename.contains("OVERALL: PASS · UNIFIED RENAME / BASELINE READY")) {
                out.appendLine("Rename: REVIEW REQUIRED")
                throw Stop("rename_review_or_interrupted")
            }
            out.appendLine("Renames: VERIFIED")
            if (cancel.get()) throw Stop("cancelled_after_rename")
            onProgress("CS3C5 · Reconciling new trips both ways…")
            val additive = CloudTripsAddSync.run(context, filesDir,
                { onProgress("CS3C5 · Additions: ${it.substringBefore('\n')}") }, cancel)
            if (!additive.contains("OVERALL: PASS · ADDITIVE TWO-WAY SYNC")) {
                out.appendLine("Additions: REVIEW REQUIRED")
                // Copies the stop code from the additions report, limited to 96 word characters,
                // so the detail stays a short identifier.
                Regex("(?m)^OVERALL: STOPPED · Diagnostic code: ([A-Za-z0-9_]{1,96})$")
                    .find(additive)?.groupValues?.get(1)?.let { out.appendLine("Detail: $it") }
                throw Stop("additive_review_or_interrupted")
            }
            out.appendLine("Additions: VERIFIED")
            if (cancel.get()) throw Stop("cancelled_after_additions")
            onProgress("CS3C5 · Final read-only integrity scan…")
            // After all stages a clean run must leave nothing pending, eligible, to upload, to
            // import or under review.
            val final = inspect(context, filesDir)
            if (!final.safe || final.pending != 0 || final.inbound != 0 ||
                final.toUpload != 0 || final.toImport != 0 || final.review != 0
            ) throw Stop("final_integrity_review_required")
            out.appendLine("Final local active: ${final.local}")
            out.appendLine("Final Cloud active: ${final.active}")
            out.appendLine("Pending: 0 · Inbound eligible: 0 · Review: 0")
            out.appendLine("OVERALL: PASS · CS3C5 UNIFIED SYNC")
        } catch (e: Exception) {
            out.append("OVERALL: STOPPED · ").appendLine(if (e is Stop) e.code else "exception_${e.javaClass.simpleName}")
            out.append("Previously verified stages may already have completed. Never blind-retry.\n")
        } finally { busy.set(false) }
        // Appended on both the success and the failure path.
        out.appendLine("No private titles, IDs, HTML, session tokens or credentials shown.")
        return out.toString()
    }

    /**
     * Parses one row array from a response. It caps the list at 251 entries and requires every row
     * to be valid, to carry the expected `deleted` flag and to have a unique id and source.
     */
    private fun rows(response: JSONObject, key: String, expectedDeleted: Boolean): List<Row> {
        val array = response.optJSONArray(key) ?: throw Stop("${key}_missing")
        if (array.length() > 251) throw Stop("${key}_limit")
        val list = List(array.length()) { Row(array.getJSONObject(it)) }
        if (list.any { !it.valid() || it.deleted != expectedDeleted } ||
            list.map { it.id }.toSet().size != list.size ||
            list.map { it.source }.toSet().size != list.size) {
            throw Stop("${key}_invalid")
        }
        return list
    }

    // Only the two known HTTPS endpoints may receive the session cookie.
    private fun get(endpoint: String, cookie: String): JSONObject {
        // The URL is re-parsed and checked for scheme, host and path before the cookie is
        // attached.
        val url = URL(endpoint)
        if (url.protocol != "https" || url.host != "travelmood.example" ||
            url.path !in setOf("/beta/auth/cloud-trips.php", "/beta/auth/cloud-trash.php")
        ) throw Stop("endpoint_invalid")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx answer falls outside 200..299 and stops
                // instead of being chased.
                instanceFollowRedirects = false
                connectTimeout = 12_000
                readTimeout = 35_000
                requestMethod = "GET"
                setRequestProperty("Cookie", cookie)
                setRequestProperty("Accept", "application/json")
                // Asking for an uncompressed body makes `bounded` count the actual JSON bytes.
                setRequestProperty("Accept-Encoding", "identity")
                setRequestProperty("Cache-Control", "no-store")
            }
            val code = connection.responseCode
            if (code !in 200..299) throw Stop("cloud_http_${connection.responseCode}")
            val type = connection.contentType.orEmpty().lowercase(Locale.US)
            if (!type.startsWith("application/json")) throw Stop("cloud_content_type_invalid")
            // The response body is capped at 2 MiB (2,097,152 bytes).
            val body = connection.inputStream.use { bounded(it, 2_097_152) }
            val json = JSONObject(String(body, StandardCharsets.UTF_8))
            // A body without `"ok": true` is rejected even when the HTTP status was a success.
            if (!json.optBoolean("ok", false)) throw Stop("cloud_api_not_ok")
            return json
        } finally { connection.disconnect() }
    }

    /**
     * Reads until end of stream and throws as soon as the running total would exceed `limit`. With
     * a limit of 2,097,152, a 2,097,153rd byte stops it before it is buffered.
     */
    private fun bounded(stream: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8_192)
        var read: Int
        while (stream.read(buffer).also { read = it } != -1) {
            if (read > 0) {
                if (out.size() + read > limit) throw Stop("cloud_response_limit")
                out.write(buffer, 0, read)
            }
        }
        return out.toByteArray()
    }

    /**
     * Produces 64 lowercase hex characters; `and 0xff` keeps negative bytes from printing as
     * sign-extended values.
     */
    private fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { String.format(Locale.US, "%02x", it.toInt() and 0xff) }
}
