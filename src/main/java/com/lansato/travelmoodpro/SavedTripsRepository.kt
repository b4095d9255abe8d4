/*
 * Stores saved trips as pairs of files, trip_<id>.html holding the page and trip_<id>.json holding
 * title, time and flags, in a folder chosen from the account state that TMPAccountGate reports.
 * Owners use the shared saved_trips folder, while guest or demo sessions use a subfolder of
 * scoped_saved_trips named by their scope. Saving, renaming and deleting first require an owner.
 * Reads pick a folder and scan it through readDiskTrips, which pairs each HTML file with its JSON
 * sidecar and sorts the results newest first. Home-surface and offline counts resolve the account
 * from a Context instead of from the active session.
 */
package com.lansato.travelmoodpro

import android.content.Context
import java.io.File
import kotlin.random.Random
import org.json.JSONObject

object SavedTripsRepository {

    private fun ownerDir(filesDir: File) = File(filesDir, "saved_trips")

    /**
     * Resolves the folder from the guest scope alone, so a non-null scope always wins over the
     * owner folder, whatever the owner check says.
     */
    private fun tripsDir(filesDir: File): File {
        val guestScope =
            TMPAccountGate.activeLocalGuestScope()
        return if (guestScope != null) {
            File(File(filesDir, "scoped_saved_trips"), guestScope)
        } else {
            ownerDir(filesDir)
        }
    }

    /**
     * Unlike tripsDir, this returns null when the session is neither guest/demo nor owner, so
     * loadTrips yields nothing instead of reading the owner folder; a guest with no scope also
     * gets null.
     */
    internal fun verifiedActiveDir(filesDir: File): File? = when {
        TMPAccountGate.isGuestOrDemo() || TMPAccountGate.isOfflineGuestOrDemo() -> TMPAccountGate.activeLocalGuestScope()?.let { File(File(filesDir, "scoped_saved_trips"), it) }
        TMPAccountGate.isOwner() -> ownerDir(filesDir)
        else -> null
    }

    private fun htmlFile(filesDir: File, id: String): File {
        return File(tripsDir(filesDir), "trip_${id}.html")
    }

    private fun metaFile(filesDir: File, id: String): File {
        return File(tripsDir(filesDir), "trip_${id}.json")
    }

    fun saveTrip(
        filesDir: File,
        displayTitle: String,
        html: String
    ): SavedTripRecord {
        // Guard runs before touching disk, so a non-owner call throws and leaves no files behind.
        if (!TMPAccountGate.isOwner()) throw IllegalStateException("native_account_not_verified")
        val dir = tripsDir(filesDir)
        // mkdirs also creates scoped_saved_trips when a scope subfolder is needed.
        if (!dir.exists()) dir.mkdirs()

        val id = createUniqueId()
        val savedAt = System.currentTimeMillis()
        val file = htmlFile(filesDir, id)

        // The HTML is written before the metadata; if writeMeta throws, the HTML remains and
        // readDiskTrips still lists it using the file name and modification time as fallbacks.
        file.writeText(html, Charsets.UTF_8)
        writeMeta(
            filesDir,
            SavedTripRecord(
                id = id,
                htmlFilePath = file.absolutePath,
                displayTitle = displayTitle,
                savedAt = savedAt
            )
        )

        return SavedTripRecord(
            id = id,
            htmlFilePath = file.absolutePath,
            displayTitle = displayTitle,
            savedAt = savedAt
        )
    }

    fun loadTrips(filesDir: File): List<SavedTripRecord> {
        val dir = verifiedActiveDir(filesDir) ?: return emptyList()
        // Guest and demo sessions are read in guest-cache mode, which hides entries not marked
        // active.
        return readDiskTrips(dir, TMPAccountGate.isGuestOrDemo() || TMPAccountGate.isOfflineGuestOrDemo())
    }

    fun loadTripsForHomeSurface(context: Context): List<SavedTripRecord> {
        // Any type other than "owner" is read as a guest scope folder named by the returned scope.
        val (type, scope) = TMPAccountGate.homeSurfaceAccount(context) ?: return emptyList()
        return if (type == "owner") {
            readDiskTrips(ownerDir(context.filesDir), guestCache = false)
        } else {
            readDiskTrips(File(File(context.filesDir, "scoped_saved_trips"), scope), guestCache = true)
        }
    }

    fun countForHomeSurface(context: Context): Int = loadTripsForHomeSurface(context).size

    private fun readDiskTrips(dir: File, guestCache: Boolean): List<SavedTripRecord> {
        if (!dir.exists()) return emptyList()
        // Only regular files named trip_*.html count as trips, with the extension compared
        // case-insensitively; a null listing from an unreadable folder yields an empty list.
        val files = dir.listFiles { file ->
            file.isFile && file.extension.lowercase() == "html" &&
                file.name.startsWith("trip_")
        } ?: return emptyList()

        val result = mutableListOf<SavedTripRecord>()
        for (file in files) {
            // For trip_123_4567.html the id becomes 123_4567.
            val id = file.nameWithoutExtension.removePrefix("trip_")
            // Missing or malformed JSON gives null metadata rather than failing the whole scan.
            val meta = try {
                File(dir, "trip_$id.json").takeIf { it.isFile }?.readText(Charsets.UTF_8)?.let(::JSONObject)
            } catch (e: Exception) { null }
            // In guest-cache mode a trip needs a sidecar with "active": true; missing metadata
            // skips it too.
            if (guestCache && meta?.optBoolean("active", false) != true) continue
            result.add(
                SavedTripRecord(
                    id = id,
                    htmlFilePath = file.absolutePath,
                    displayTitle = meta?.optString("displayTitle")?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension,
                    savedAt = meta?.optLong("savedAt")?.takeIf { it > 0L } ?: file.lastModified(),
                    sampleSourceKey = if (guestCache) SavedTripSample.keyOrNull(meta?.optString("sampleSourceKey")) else null,
                    titleCustomized = meta?.optBoolean("titleCustomized", false) == true
                )
            )
        }
        return result.sortedByDescending { it.savedAt }
    }

    fun renameTrip(
        filesDir: File,
        record: SavedTripRecord,
        newDisplayTitle: String
    ): Boolean {
        // Non-owners get false and nothing is written.
        if (!TMPAccountGate.isOwner()) return false
        return try {
            // Rewrites the whole sidecar from the record, so any keys in the old JSON that
            // writeMeta does not write are dropped.
            writeMeta(
                filesDir,
                record.copy(displayTitle = newDisplayTitle, titleCustomized = true)
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    fun deleteTrip(filesDir: File, record: SavedTripRecord): Boolean {
        if (!TMPAccountGate.isOwner()) return false
        val htmlFile = File(record.htmlFilePath)
        val meta = metaFile(filesDir, record.id)
        // A file already gone counts as deleted, so the result is true once both files are absent;
        // the HTML path comes from the record, the sidecar path from the currently resolved
        // folder.
        val deletedHtml = !htmlFile.exists() || htmlFile.delete()
        val deletedMeta = !meta.exists() || meta.delete()
        return deletedHtml && deletedMeta
    }

    fun count(filesDir: File): Int = loadTrips(filesDir).size

    fun offlinePersonalTripCount(context: Context, filesDir: File): Int {
        val (type, scope) = TMPAccountGate.homeSurfaceAccount(context) ?: return 0
        // Owners are counted via offlineOwnerTripCount, guest and demo through a guest-cache read
        // of their scope folder, and any other type gives 0.
        return when (type) {
            "owner" -> offlineOwnerTripCount(context, filesDir)
            "guest", "demo" -> readDiskTrips(File(File(filesDir, "scoped_saved_trips"), scope), guestCache = true).size
            else -> 0
        }
    }

    /** Counts trip files in the owner directory when a verified owner offline cache exists. */
    fun offlineOwnerTripCount(context: Context, filesDir: File): Int {
        // Counts HTML files only, without the sidecar or active check that readDiskTrips applies.
        if (!TMPAccountGate.hasVerifiedOwnerOfflineCache(context)) return 0
        val dir = ownerDir(filesDir)
        if (!dir.isDirectory) return 0
        return dir.listFiles { file ->
            file.isFile && file.extension.lowercase() == "html" && file.name.startsWith("trip_")
        }?.size ?: 0
    }

    /**
     * A well-formed trip id: 1 to 128 letters, digits, underscores or hyphens, which keeps path
     * separators and dots out of the file names built from it.
     */
    val TRIP_ID = Regex("^[a-zA-Z0-9_-]{1,128}$")

    /** Checks the owner cache only, for a well-formed id. */
    fun isKnownOwnerOfflineTrip(context: Context, filesDir: File, id: String): Boolean {
        if (!TRIP_ID.matches(id)) return false
        if (!TMPAccountGate.hasKnownOwnerForOfflineCrossAccount(context)) return false
        return File(ownerDir(filesDir), "trip_$id.html").isFile
    }

    fun findTripById(filesDir: File, id: String): SavedTripRecord? {
        if (id.isBlank()) return null
        // Searches only the folder loadTrips resolves, so in guest-cache mode inactive trips are
        // not found.
        return loadTrips(filesDir).firstOrNull { it.id == id }
    }

    fun deleteTripById(filesDir: File, id: String): Boolean {
        // A trip that cannot be found counts as already deleted and returns true.
        val record = findTripById(filesDir, id) ?: return true
        return deleteTrip(filesDir, record)
    }


    private fun writeMeta(filesDir: File, record: SavedTripRecord) {
        val json = JSONObject().apply {
            put("id", record.id)
            put("displayTitle", record.displayTitle)
            put("savedAt", record.savedAt)
            // titleCustomized is written only when true; readers default a missing key to false.
            if (record.titleCustomized) put("titleCustomized", true)
        }
        metaFile(filesDir, record.id).writeText(json.toString(), Charsets.UTF_8)
    }

    private fun readMeta(filesDir: File, id: String): JSONObject? {
        val file = metaFile(filesDir, id)
        if (!file.exists()) return null
        return try {
            JSONObject(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            null
        }
    }

    private fun createUniqueId(): String {
        // The upper bound is exclusive, so the suffix runs from 1000 to 9998 and an id looks like
        // <millis>_4321.
        val random = Random.nextInt(1000, 9999)
        return "${System.currentTimeMillis()}_$random"
    }
}
