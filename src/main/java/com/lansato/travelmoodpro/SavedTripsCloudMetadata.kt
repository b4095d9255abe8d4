/*
 * The card fields that the cloud holds for a trip mirrored from it: the metadata object that came
 * with the trip's snapshot, which AccountScopedCloudReader keeps beside the HTML as
 * trip_cloud_<id>.card.json. Reads are cached by file and modification time, since cards ask for
 * them on every render.
 */
package com.lansato.travelmoodpro

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal object SavedTripsCloudMetadata {
    data class Entry(
        val destination: String?,
        val badge: String?,
        val dates: String?,
        val days: Int?,
        val article: String?,
        val image: String?,
        val alternates: List<String>,
        val customizedTitle: String?
    )

    private val cache = ConcurrentHashMap<String, Pair<Long, Entry?>>()

    /** Null for a trip that did not come from the cloud, or whose metadata holds no card field. */
    fun get(record: SavedTripRecord): Entry? {
        if (!record.id.startsWith("cloud_")) return null
        val file = File(File(record.htmlFilePath).parentFile, "trip_${record.id}.card.json")
        val modified = file.lastModified()
        cache[file.path]?.takeIf { it.first == modified }?.let { return it.second }
        val entry = if (modified == 0L) null else try {
            parse(JSONObject(file.readText(Charsets.UTF_8)))
        } catch (_: Exception) { null }
        cache[file.path] = modified to entry
        return entry
    }

    private fun parse(json: JSONObject): Entry? {
        fun text(key: String) = (json.opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        val alternates = json.optJSONArray("alternates")
            ?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } }
            .orEmpty()
        val entry = Entry(
            destination = text("destination"),
            badge = text("badge"),
            dates = text("dates"),
            days = (json.opt("days") as? Number)?.toInt()?.takeIf { it > 0 },
            article = text("article"),
            image = text("image"),
            alternates = alternates,
            customizedTitle = text("customizedTitle")
        )
        return entry.takeIf { it != Entry(null, null, null, null, null, null, emptyList(), null) }
    }
}
