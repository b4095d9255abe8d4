/*
 * Copies every local saved trip to the Cloud one at a time and returns a plain-text report of the
 * run. First a preflight inventory report must pass, then the trip list is loaded and checked, and
 * the trip files are fingerprinted. Each trip is then handed to CloudTripsPilotImport.run, and its
 * text result is read for pass and save markers. Finally the fingerprint is taken again and
 * compared. Any failure ends the loop, and the report then states the counts and a sanitized
 * diagnostic code.
 */
package com.lansato.travelmoodpro

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Owner-only controlled copy of all current local trips.
 *
 * The command never scans arbitrary files: it uses the local repository
 * inventory from preflight and copies every trip through the existing
 * pilot path one trip at a time. Existing Cloud snapshots are reverified
 * on re-run.
 */
object CloudTripsBulkImport {
    /**
     * Upper limit on the number of local trips; a larger list fails before any upload starts.
     */
    private const val MAX_TRIPS = 250
    private const val LOCAL_DIRECTORY = "saved_trips"
    /**
     * Text that a per-trip pilot result must contain for that trip to count as verified.
     */
    private const val PASS_MARKER = "OVERALL: PASS · ONE TRIP IMPORTED/VERIFIED"

    /**
     * Returns the report text in every case; failures end up in the report and are not thrown.
     * isStopRequested is checked only before each trip starts, so a trip already running always
     * finishes.
     */
    fun run(
        context: Context,
        filesDir: File,
        onProgress: (String) -> Unit,
        isStopRequested: () -> Boolean
    ): String {
        val out = StringBuilder()
        out.appendLine("TRAVEL MOOD PRO · CS3B2 CONTROLLED CLOUD IMPORT")
        out.appendLine("Mode: Owner-only · COPY / RESUMABLE")
        out.appendLine("Automatic sync: OFF")
        out.appendLine("Local Saved Trips modified: NO (read only)")
        out.appendLine("Cloud API: existing CS2 (unchanged)")
        out.appendLine()

        // These counters stay outside the try so the failure report can show how far the run got.
        var totalTrips = 0
        var attempted = 0
        var created = 0
        var existingVerified = 0
        var verified = 0
        var failure: Exception? = null
        var stoppedByUser = false

        // Any exception in this block, including BulkFailure, is stored in failure and handled
        // after the catch.
        try {
            onProgress("Έλεγχος όλων των τοπικών Saved Trips (χωρίς upload)...")
            val preflight = CloudTripsInventory.buildReport(filesDir)
            // Matches on exact report text, so the preflight must emit this phrase word for word.
            if (!preflight.contains("PREFLIGHT: NO LOCAL FORMAT ISSUES FOUND")) {
                throw BulkFailure("local_inventory_not_clean")
            }
            // Exactly the list used by Saved Trips, so no unrelated files are added to the set,
            // less the trips that came from the cloud, as the additive sync skips them.
            val trips = SavedTripsRepository.loadTrips(filesDir).filterNot { it.id.startsWith("cloud_") }
            totalTrips = trips.size
            if (trips.isEmpty()) throw BulkFailure("no_local_saved_trips")
            if (trips.size > MAX_TRIPS) throw BulkFailure("local_trip_count_exceeds_cloud_limit")
            // Example: ids [a, b, a] give a set of size 2, which is not 3, so the run fails before
            // any upload.
            if (trips.map { it.id }.toSet().size != trips.size) {
                throw BulkFailure("duplicate_local_trip_ids")
            }

            // Canonical form so that snapshotTreeHash can compare each file's canonical parent
            // with this directory.
            val localDirectory = File(filesDir, LOCAL_DIRECTORY).canonicalFile
            if (!localDirectory.isDirectory) throw BulkFailure("local_directory_missing")
            // Taken before the loop and compared after it, so a change to any trip file during the
            // run is detected.
            val fingerprintBefore = snapshotTreeHash(localDirectory)
            out.appendLine("Preflight local trips: ${trips.size}")
            out.appendLine("Local metadata / HTML / hashes: PASS")
            out.appendLine("Total local files fingerprinted before import: PASS")

            // Trips are processed in list order, and a failed trip stops all later ones.
            for ((index, trip) in trips.withIndex()) {
                // Stopping skips the remaining trips, but the after-fingerprint check below still
                // runs.
                if (isStopRequested()) {
                    stoppedByUser = true
                    break
                }
                val n = index + 1
                onProgress(
                    "CS3B2 · $n/${trips.size}\n" +
                        "Αντιγραφή → πλήρης ανάκτηση → SHA-256\n" +
                        "Επαληθευμένα: $verified · Νέα: $created · Υπάρχοντα: $existingVerified"
                )
                attempted += 1
                // Each trip goes through the existing pilot importer.
                val result = CloudTripsPilotImport.run(context, filesDir, trip)
                if (!result.contains(PASS_MARKER)) {
                    // Takes the diagnostic code from a whole line of the pilot result, or falls
                    // back to a generic code; the trip's 1-based number becomes part of the
                    // failure reason.
                    val code = Regex("(?m)^Diagnostic code: ([a-zA-Z0-9_]+)$")
                        .find(result)?.groupValues?.get(1) ?: "pilot_not_verified"
                    throw BulkFailure("trip_${n}_$code")
                }
                val isCreated = result.contains("Cloud save: CREATED")
                val isExisting = result.contains("Cloud save: IDEMPOTENT (already present)")
                // Exactly one of the two markers must be present; if both or neither appear, the
                // result is ambiguous and the run fails.
                if (isCreated == isExisting) throw BulkFailure("trip_${n}_unexpected_save_result")
                if (isCreated) created += 1 else existingVerified += 1
                verified += 1
            }

            onProgress("Τελικός τοπικός έλεγχος ακεραιότητας...")
            // Runs after both a completed loop and a user stop, so a paused report also confirms
            // the files are unchanged.
            val fingerprintAfter = snapshotTreeHash(localDirectory)
            if (fingerprintBefore != fingerprintAfter) {
                throw BulkFailure("local_files_changed_while_import_running")
            }
            out.appendLine("Local file integrity after import: PASS")
            out.appendLine("Cloud save operations attempted: $attempted")
            out.appendLine("New Cloud trips created: $created")
            out.appendLine("Existing Cloud trips reverified: $existingVerified")
            out.appendLine("Cloud snapshots verified byte-for-byte: $verified / ${trips.size}")
            // A pause returns without a diagnostic code, because the counts show where a re-run
            // will resume.
            if (stoppedByUser) {
                out.appendLine()
                out.appendLine("OVERALL: PAUSED BY USER · SAFE TO RESUME")
                out.appendLine("Re-run CS3B2 after login/network is available. Existing uploads will be verified as idempotent.")
                return out.appendPrivacyFooter().toString()
            }
            out.appendLine()
            out.appendLine("OVERALL: PASS · ALL ${trips.size} TRIPS VERIFIED IN CLOUD")
            out.appendLine("Next: CS3C native sync design and CS4 browser viewer, after acceptance.")
            return out.appendPrivacyFooter().toString()
        } catch (e: Exception) {
            failure = e
        }

        // A BulkFailure supplies its own reason; any other exception is reported only by its class
        // name.
        val code = when (val ex = failure) {
            is BulkFailure -> ex.reason
            else -> ex?.javaClass?.simpleName
        }
        out.appendLine("Cloud save operations attempted: $attempted")
        out.appendLine("New Cloud trips verified: $created")
        out.appendLine("Existing Cloud trips reverified: $existingVerified")
        out.appendLine("Cloud snapshots verified: $verified / $totalTrips")
        out.appendLine()
        out.appendLine("OVERALL: STOPPED · NOT FULLY VERIFIED")
        out.appendLine("Diagnostic code: ${safeCode(code)}")
        out.appendLine("Do not delete or reinstall anything.")
        out.appendLine("Some Cloud copies may already exist; re-run uses the same source keys.")
        return out.appendPrivacyFooter().toString()
    }

    private fun StringBuilder.appendPrivacyFooter(): StringBuilder {
        appendLine()
        appendLine("No trip titles, filenames, account identifiers, tokens, cookies or itinerary content are reported.")
        appendLine("Local Save/Open, shortcuts, widgets and offline functionality remain unchanged.")
        return this
    }

    /**
     * Null becomes "unknown"; every character other than a letter, digit or underscore is
     * replaced with an underscore and the result is cut to 95 characters. Example: "bad-code x"
     * becomes "bad_code_x".
     */
    private fun safeCode(value: String?): String =
        (value ?: "unknown").replace(Regex("[^a-zA-Z0-9_]"), "_").take(95)

    /**
     * Hashes only the trip_*.json and trip_*.html files, sorted by name, so the result does not
     * depend on listing order and other files are ignored.
     */
    private fun snapshotTreeHash(dir: File): String {
        // listFiles returns null when the directory cannot be listed; that is reported as
        // unreadable rather than hashed as empty.
        val files = dir.listFiles()?.filter {
            it.isFile &&
                it.name.startsWith("trip_") &&
                (it.name.endsWith(".json") || it.name.endsWith(".html"))
        }?.sortedBy { it.name }
            ?: throw BulkFailure("local_directory_unreadable")

        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        for (file in files) {
            val canonical = file.canonicalFile
            // A file whose canonical path resolves outside the directory, for example through a
            // link, stops the run instead of being hashed.
            if (canonical.parentFile != dir || !canonical.isFile) {
                throw BulkFailure("unexpected_local_file_path")
            }
            // A zero byte follows each name and each file's contents, so moving bytes between a
            // name and its contents still changes the hash.
            digest.update(canonical.name.toByteArray(Charsets.UTF_8))
            digest.update(0)
            canonical.inputStream().use { input ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            digest.update(0)
        }
        // Each byte is masked to 0–255 and written as two lowercase hex digits, giving a
        // 64-character string.
        return digest.digest().joinToString("") { byte ->
            String.format(Locale.US, "%02x", byte.toInt() and 0xFF)
        }
    }

    /**
     * Carries a fixed reason code and no message, so the report never includes file paths or trip
     * content.
     */
    private class BulkFailure(val reason: String) : Exception()
}
