/*
 * Builds a plain-text preflight report about the app-private saved_trips folder by scanning it
 * once and counting problems. HTML snapshots named trip_<id>.html are walked in name order. Each
 * is paired with trip_<id>.json by the shared id, checked against the size limit and fingerprinted
 * with SHA-256, while counters and an issues list accumulate. After the walk, orphan metadata, the
 * trip cap and stray files are checked. The counters, the five largest snapshots and up to twelve
 * issues are then appended in a fixed order, with formatBytes rendering every size.
 */
package com.lansato.travelmoodpro

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Read-only local saved-trips inventory and preflight.
 *
 * This utility never writes, moves, deletes or uploads anything. It intentionally avoids printing
 * private file paths, titles or file contents: results include only anonymous counts,
 * byte totals and truncated SHA-256 fingerprints.
 */
object CloudTripsInventory {
    /**
     * Compared with the number of HTML snapshots, not JSON files; going over it adds one issue but
     * does not stop the scan.
     */
    private const val CLOUD_MAX_TRIPS = 250
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes; a snapshot of exactly that size passes, and one byte more
     * counts as large.
     */
    private const val CLOUD_MAX_HTML_BYTES = 3L * 1024L * 1024L
    /**
     * Read chunk size for hashing, so a large snapshot is streamed rather than loaded whole.
     */
    private const val BUFFER_SIZE = 64 * 1024

    /**
     * Returns report text in every case; the early returns for a missing, non-directory or
     * unlistable folder still carry the header lines appended before them.
     */
    fun buildReport(filesDir: File): String {
        val dir = File(filesDir, "saved_trips")
        val report = StringBuilder()
        report.append("TRAVEL MOOD PRO · CS3A READ-ONLY INVENTORY\n")
        // Uses the device's default locale and time zone, so this line's format varies between
        // devices.
        report.append("Date: ").append(DateFormat.getDateTimeInstance().format(Date())).append("\n")
        report.append("Source: Android app-private Saved Trips\n")
        report.append("Cloud upload: NO\nFiles changed: NO\n\n")

        if (!dir.exists()) {
            report.append("Saved Trips directory: not present\n")
            report.append("Local saved trips: 0\n")
            report.append("Status: EMPTY, no local data to import.\n")
            return report.toString()
        }
        if (!dir.isDirectory) {
            report.append("Status: ERROR, saved_trips is not a directory.\n")
            return report.toString()
        }

        // listFiles returns null when the path cannot be listed, and that case is reported as an
        // error rather than as an empty folder.
        val files = dir.listFiles()
        if (files == null) {
            report.append("Status: ERROR, cannot read saved_trips directory.\n")
            return report.toString()
        }

        // The extension check ignores case but the trip_ prefix check does not. Sorting by name
        // fixes the Trip #n numbering, so the same folder gives the same labels on each run.
        val htmlFiles = files
            .filter { it.isFile && it.name.startsWith("trip_") && it.extension.lowercase(Locale.ROOT) == "html" }
            .sortedBy { it.name }
        val jsonFiles = files
            .filter { it.isFile && it.name.startsWith("trip_") && it.extension.lowercase(Locale.ROOT) == "json" }
        // The key drops the extension and the trip_ prefix, so trip_42.json maps to "42", the same
        // way the HTML id is derived below.
        val jsonById = jsonFiles.associateBy { it.nameWithoutExtension.removePrefix("trip_") }

        val matchedJson = mutableSetOf<String>()
        val issues = mutableListOf<String>()
        // Pairs of byte size and label line, kept so the largest snapshots can be chosen after the
        // walk.
        val hashPrefixes = mutableListOf<Pair<Long, String>>()
        var missingJson = 0
        var invalidJson = 0
        var inconsistentJson = 0
        var emptyHtml = 0
        var largeHtml = 0
        var hashedHtml = 0
        var unreadableHtml = 0
        var totalHtmlBytes = 0L
        var totalJsonBytes = 0L

        htmlFiles.forEachIndexed { index, html ->
            val id = html.nameWithoutExtension.removePrefix("trip_")
            // Labels use position rather than the id, so the report does not reveal file names.
            val label = "Trip #${index + 1}"
            val htmlBytes = html.length()
            totalHtmlBytes += htmlBytes
            if (htmlBytes > CLOUD_MAX_HTML_BYTES) {
                largeHtml++
                issues += "$label exceeds the 3 MiB Cloud API snapshot limit (${formatBytes(htmlBytes)})."
            }
            // An empty file is still hashed below, so it counts toward hashed files as well as
            // empty ones.
            if (htmlBytes == 0L) {
                emptyHtml++
                issues += "$label has an empty HTML snapshot."
            }

            val json = jsonById[id]
            if (json == null) {
                missingJson++
                issues += "$label has no JSON metadata (native fallback exists)."
            } else {
                // Recorded before parsing, so a JSON file that fails to parse still counts as
                // matched and is not also reported as an orphan.
                matchedJson += id
                totalJsonBytes += json.length()
                try {
                    val meta = JSONObject(json.readText(Charsets.UTF_8))
                    val metaId = meta.optString("id", "")
                    val title = meta.optString("displayTitle", "")
                    val savedAt = meta.optLong("savedAt", 0L)
                    // All three checks share one counter. The metadata id must equal the file-name
                    // id exactly, for example trip_42 with "id":"42".
                    if (metaId != id || title.trim().isEmpty() || savedAt <= 0L) {
                        inconsistentJson++
                        issues += "$label metadata has missing or inconsistent ID/title/date."
                    }
                } catch (_: Exception) {
                    // Any read or parse failure lands here, so the trip counts as invalid rather
                    // than inconsistent.
                    invalidJson++
                    issues += "$label has unreadable or invalid JSON metadata."
                }
            }

            // The prefix is the first 6 digest bytes as 12 lowercase hex characters, enough to
            // tell snapshots apart without exposing their contents.
            val prefix = try {
                val digest = MessageDigest.getInstance("SHA-256")
                FileInputStream(html).use { stream ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // A zero-byte read is skipped but does not end the loop; only a negative
                        // result ends it.
                        if (read > 0) digest.update(buffer, 0, read)
                    }
                }
                // Incremented only after the whole stream was read, so a failure part way through
                // counts as unreadable instead.
                hashedHtml++
                digest.digest().take(6).joinToString(separator = "") { byte ->
                    String.format(Locale.US, "%02x", byte.toInt() and 0xFF)
                }
            } catch (_: Exception) {
                unreadableHtml++
                issues += "$label HTML snapshot could not be fully read."
                "unreadable"
            }
            hashPrefixes += htmlBytes to "$label · ${formatBytes(htmlBytes)} · SHA256 prefix $prefix"
        }

        // Counts JSON files whose id matched no HTML snapshot during the walk.
        val orphanJson = jsonFiles.count { it.nameWithoutExtension.removePrefix("trip_") !in matchedJson }
        if (orphanJson > 0) issues += "$orphanJson metadata file(s) have no corresponding HTML snapshot."
        if (htmlFiles.size > CLOUD_MAX_TRIPS) {
            issues += "Local trip count exceeds the current Cloud API cap of $CLOUD_MAX_TRIPS."
        }
        val regularFiles = files.count { it.isFile }
        // Any regular file that is not a trip_ .html or .json file makes this true; subdirectories
        // are ignored because only isFile entries are counted.
        if (regularFiles > htmlFiles.size + jsonFiles.size) {
            issues += "Some unrelated files exist in saved_trips; they will not be imported."
        }

        report.append("Local HTML trips: ").append(htmlFiles.size).append("\n")
        report.append("JSON metadata files: ").append(jsonFiles.size).append("\n")
        report.append("Matched HTML + JSON pairs: ").append(matchedJson.size).append("\n")
        report.append("Missing JSON metadata: ").append(missingJson).append("\n")
        report.append("Orphan JSON metadata: ").append(orphanJson).append("\n")
        report.append("Invalid JSON metadata: ").append(invalidJson).append("\n")
        report.append("Inconsistent metadata: ").append(inconsistentJson).append("\n")
        report.append("Empty HTML: ").append(emptyHtml).append("\n")
        report.append("Unreadable HTML: ").append(unreadableHtml).append("\n")
        report.append("HTML files hashed: ").append(hashedHtml).append(" / ").append(htmlFiles.size).append("\n")
        report.append("Snapshots above 3 MiB: ").append(largeHtml).append("\n")
        report.append("Total HTML bytes: ").append(totalHtmlBytes)
            .append(" (").append(formatBytes(totalHtmlBytes)).append(")\n")
        report.append("Matched JSON bytes: ").append(totalJsonBytes)
            .append(" (").append(formatBytes(totalJsonBytes)).append(")\n")
        report.append("Cloud active-trip limit: ").append(CLOUD_MAX_TRIPS).append("\n")
        report.append("Cloud max HTML per trip: 3 MiB\n")

        report.append("\nLARGEST LOCAL SNAPSHOTS (anonymous)\n")
        if (hashPrefixes.isEmpty()) {
            report.append("None\n")
        } else {
            // Sorted by byte size, largest first; ties keep walk order because the sort is stable.
            hashPrefixes.sortedByDescending { it.first }.take(5).forEach { report.append(it.second).append("\n") }
        }

        report.append("\n")
        if (issues.isEmpty()) {
            report.append("PREFLIGHT: NO LOCAL FORMAT ISSUES FOUND\n")
        } else {
            report.append("PREFLIGHT: ").append(issues.size).append(" ITEM(S) NEED REVIEW\n")
            // Only the first twelve issues are listed, in the order they were found, while the
            // heading above still gives the full count.
            issues.take(12).forEach { report.append("- ").append(it).append("\n") }
            if (issues.size > 12) report.append("- ... and ").append(issues.size - 12).append(" more\n")
        }
        report.append("\nNo file content, filenames, trip titles or private account data are included.\n")
        report.append("No files were modified. No network request was made.\n")
        return report.toString()
    }

    /**
     * Uses binary units: 1536 bytes gives "1.5 KiB" and 3145728 gives "3.00 MiB". Locale.US keeps
     * a dot as the decimal separator.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KiB", bytes / 1024.0)
        else -> String.format(Locale.US, "%.2f MiB", bytes / (1024.0 * 1024.0))
    }
}
