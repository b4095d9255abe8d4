/*
 * Part of the stand-in for the app's beta web backend, which can't be had here; the Robolectric
 * tests and the start command use it. This file holds the per-account state: trips, trash, the
 * change feed and the demo samples, with the save, rename and delete rules the clients rely on.
 * Every member runs under BetaServer.lock.
 */
package com.lansato.travelmoodpro.betaserver

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

data class Trip(
    val cloudId: String,
    val sourceKey: String,
    val title: String,
    val html: String,
    val sha256: String,
    val savedAtMs: Long,
    val revision: Int,
    val deleted: Boolean,
    val titleCustomized: Boolean,
    val sampleTrip: Boolean,
    val metadata: JSONObject,
)

/** A refused request: the HTTP status and the error token of the reply. */
class ApiError(val status: Int, val code: String) : RuntimeException(code)

class Account internal constructor(val role: String, val scope: String, val sessionId: String) {
    /** Active rows by cloud id, oldest first; a rename keeps a row's place. */
    internal val active = LinkedHashMap<String, Trip>()
    internal val trashed = LinkedHashMap<String, Trip>()
    /** The change feed: one entry per delete; a cursor is an index into it. */
    internal val changes = mutableListOf<Trip>()
    internal var demoSeeded = false

    fun addTrip(
        title: String,
        html: String,
        sourceKey: String = "web.v1." + randomHex(16),
        savedAtMs: Long = System.currentTimeMillis(),
        metadata: JSONObject = JSONObject(),
    ): Trip = synchronized(BetaServer.lock) { save(title, html, sourceKey, savedAtMs, metadata).first.copyOut() }

    fun rename(cloudId: String, title: String): Trip = synchronized(BetaServer.lock) {
        rename(cloudId, activeTrip(cloudId).revision, title).copyOut()
    }

    fun delete(cloudId: String): Trip = synchronized(BetaServer.lock) {
        delete(cloudId, activeTrip(cloudId).revision).copyOut()
    }

    fun trips(): List<Trip> = synchronized(BetaServer.lock) { active.values.map { it.copyOut() } }

    fun trash(): List<Trip> = synchronized(BetaServer.lock) { trashed.values.map { it.copyOut() } }

    /** The server's demo seeding job finishes: the six sample trips are saved. */
    fun completeDemoSeed(): Unit = synchronized(BetaServer.lock) {
        check(role == "demo") { "only a demo account is seeded" }
        if (demoSeeded) return
        for (sample in SAMPLES) {
            val savedAt = System.currentTimeMillis()
            val key = "tmp.demo.sample.v1." + sample.key
            val metadata = JSONObject().put("id", key).put("displayTitle", sample.title).put("savedAt", savedAt)
                .put("destination", sample.destination).put("badge", sample.badge).put("dates", sample.dates)
                .put("days", sample.days).put("article", sample.article).put("alternates", JSONArray(sample.alternates))
            save(sample.title, sample.html(), key, savedAt, metadata, sampleTrip = true)
        }
        demoSeeded = true
    }

    fun enrolledDevices(): Set<String> = BetaServer.devicesOf(this)

    /** The web logout: every session of this account ends. */
    fun endSessions() = BetaServer.endSessions(this)

    /** Stores a new row, or returns the row already saved with this source key and content. */
    internal fun save(
        title: String,
        html: String,
        sourceKey: String,
        savedAtMs: Long,
        metadata: JSONObject,
        sampleTrip: Boolean = false,
    ): Pair<Trip, Boolean> {
        if (!SOURCE_KEY.matches(sourceKey)) throw ApiError(400, "invalid_source_key")
        checkTitle(title)
        val htmlBytes = html.toByteArray(Charsets.UTF_8)
        if (htmlBytes.isEmpty() || htmlBytes.size > MAX_HTML) throw ApiError(400, "invalid_html_snapshot")
        if (savedAtMs <= 0) throw ApiError(400, "invalid_saved_at_ms")
        val sha = sha256Hex(htmlBytes)
        val existing = active.values.firstOrNull { it.sourceKey == sourceKey }
        if (existing != null) {
            if (existing.sha256 == sha) return existing to true
            throw ApiError(409, "source_conflict")
        }
        // A key of a trashed row stays taken: the clients require keys unique across list and trash.
        if (trashed.values.any { it.sourceKey == sourceKey }) throw ApiError(409, "source_conflict")
        if (active.size >= MAX_ACTIVE) throw ApiError(409, "quota_exceeded")
        val trip = Trip(randomHex(16), sourceKey, title, html, sha, savedAtMs, 1, false, false, sampleTrip,
            JSONObject(metadata.toString()))
        active[trip.cloudId] = trip
        return trip to false
    }

    internal fun rename(cloudId: String, expectedRevision: Int, title: String): Trip {
        val trip = activeTrip(cloudId)
        if (expectedRevision != trip.revision) throw ApiError(409, "revision_conflict")
        checkTitle(title)
        val metadata = JSONObject(trip.metadata.toString()).put("displayTitle", title)
        val renamed = trip.copy(title = title, revision = trip.revision + 1, titleCustomized = true, metadata = metadata)
        active[cloudId] = renamed
        return renamed
    }

    internal fun delete(cloudId: String, expectedRevision: Int): Trip {
        val trip = activeTrip(cloudId)
        if (expectedRevision != trip.revision) throw ApiError(409, "revision_conflict")
        val deleted = trip.copy(revision = trip.revision + 1, deleted = true)
        active.remove(cloudId)
        trashed[cloudId] = deleted
        changes += deleted
        return deleted
    }

    internal fun activeTrip(cloudId: String): Trip = active[cloudId] ?: throw ApiError(404, "trip_not_found")

    private fun checkTitle(title: String) {
        if (title.isBlank() || title.toByteArray(Charsets.UTF_8).size > 300) throw ApiError(400, "invalid_title")
    }

    private fun Trip.copyOut() = copy(metadata = JSONObject(metadata.toString()))

    internal companion object {
        const val MAX_ACTIVE = 250
        const val MAX_HTML = 3_145_728
        val SOURCE_KEY = Regex("^[a-z0-9][a-z0-9._:-]{2,179}$")
        val SAMPLE_KEYS get() = SAMPLES.map { "tmp.demo.sample.v1." + it.key }

        private val SAMPLES = listOf(
            Sample("new_york", "Νέα Υόρκη (ΗΠΑ), πλάνο 7 ημερών", "Νέα Υόρκη", "ΗΠΑ", "3 Οκτ – 9 Οκτ 2027", 7, "Η",
                listOf("New York", "NYC", "Μανχάταν")),
            Sample("florence", "Φλωρεντία (Ιταλία), πλάνο 4 ημερών", "Φλωρεντία", "Ιταλία", "14 Απρ – 17 Απρ 2027", 4,
                "Η", listOf("Florence", "Firenze", "Τοσκάνη")),
            Sample("paris", "Παρίσι (Γαλλία), πλάνο 5 ημερών", "Παρίσι", "Γαλλία", "12 Μαΐ – 16 Μαΐ 2027", 5, "Το",
                listOf("Paris")),
            Sample("santorini", "Σαντορίνη (Ελλάδα), πλάνο 3 ημερών", "Σαντορίνη", "Ελλάδα", "20 Ιουν – 22 Ιουν 2027", 3,
                "Η", listOf("Santorini", "Θήρα", "Καλντέρα")),
            Sample("uae", "Ντουμπάι και Άμπου Ντάμπι (ΗΑΕ), πλάνο 6 ημερών", "Ηνωμένα Αραβικά Εμιράτα", "ΗΑΕ",
                "8 Νοε – 13 Νοε 2027", 6, "Τα", listOf("UAE", "Dubai", "Abu Dhabi")),
            Sample("italy", "Ρώμη και Νάπολη (Ιταλία), πλάνο 8 ημερών", "Ιταλία", "Ιταλία", "1 Σεπ – 8 Σεπ 2027", 8, "Η",
                listOf("Italy", "Ρώμη", "Νάπολη")),
        )
    }

    private class Sample(
        val key: String, val title: String, val destination: String, val badge: String, val dates: String,
        val days: Int, val article: String, val alternates: List<String>,
    ) {
        fun html(): String {
            val plan = (1..days).joinToString("") { "<li>Ημέρα $it: βόλτα, φαγητό και αξιοθέατα.</li>" }
            return "<!doctype html><html lang=\"el\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
                "<body><h1>$title</h1><p>$dates</p><ol>$plan</ol></body></html>"
        }
    }
}

internal fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
