/*
 * Derives the card fields for a saved trip (destination, date label, trip length and a yyyymmdd
 * start key) by parsing its display title right away, then refining the date on a two-thread pool
 * from the trip's saved HTML file. The results, pending and completed sets together keep one
 * background extraction per cache key, and the caller's callback is posted back to the main
 * thread. When cloud metadata exists, `get` lays it over the local result.
 */
package com.lansato.travelmoodpro

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object SavedTripCardMetadata {
    /**
     * `tripStartKey` packs a date as year*10000 + month*100 + day, so 15 July 2024 becomes
     * 20240715 and keys compare in date order.
     */
    data class Meta(
        val destination: String,
        val badge: String?,
        val dateLabel: String?,
        val days: Int?,
        val tripStartKey: Int?,
        val excerpt: String?,
        val article: String? = null,
        val image: String? = null,
        val alternates: List<String> = emptyList()
    )

    /**
     * Keyed by absolute path, modification time and display title, so editing the file or renaming
     * the trip produces a new key and a fresh parse.
     */
    private val results = ConcurrentHashMap<String, Meta>()
    /**
     * Holds keys whose extraction is queued or running; `Set.add` returning false stops a second
     * task for the same key.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val completed = ConcurrentHashMap.newKeySet<String>()
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Matched as prefixes of the accent-stripped, lowercased word, so the list index plus one is
     * the month number.
     */
    private val months = listOf(
        "ιαν", "φεβ", "μαρ", "απρ", "μαι", "ιουν", "ιουλ", "αυγ",
        "σεπ", "οκτ", "νοε", "δεκ"
    )
    private val dateRange = Regex(
        "(?iu)(\\d{1,2})\\s*([Α-Ωα-ωΆ-ώ.]+)\\s*[-–]\\s*(\\d{1,2})\\s*([Α-Ωα-ωΆ-ώ.]+)(?:\\s*(20\\d{2}))?"
    )
    internal val tripDays = Regex("(?iu)πλ[άα]νο\\s+(\\d{1,2})\\s+ημερ")
    private val generatedTitleTail = Regex(
        ",\\s*πλάνο\\s+\\d{1,2}\\s+ημερών(?:\\s*\\([^()]*\\))?[\\u200B-\\u200D\\u2060]*$",
        RegexOption.IGNORE_CASE
    )

    /**
     * Decomposes to NFD and drops combining marks, so accented and unaccented spellings compare
     * equal.
     */
    internal fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .trim()

    private fun monthOf(raw: String): Int? {
        val normalized = norm(raw)
        return months.indexOfFirst { normalized.startsWith(it) }.takeIf { it >= 0 }?.plus(1)
    }

    /**
     * Synchronous fallback built only from the title. For "Αθήνα (Ελλάδα), πλάνο 3 ημερών" the
     * destination is "Αθήνα" and days is 3.
     */
    private fun basic(record: SavedTripRecord): Meta {
        val display = record.displayTitle
        val destination = display.substringBefore(',').substringBefore(" (").trim()
            .ifBlank { display }
        val days = tripDays.find(display)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val range = dateRange.find(display)
        val dateLabel = range?.value?.trim()?.replace(Regex("\\s+"), " ")
        val month = range?.let { monthOf(it.groupValues[2]) }
        val year = range?.groupValues?.getOrNull(5)?.toIntOrNull()
        // A start key needs the year written in the title; otherwise `extract` may find one later.
        val tripStart = if (range != null && month != null && year != null) {
            validDay(year, month, range.groupValues[1].toIntOrNull())
        } else null
        return Meta(destination, null, dateLabel, days, tripStart, null)
    }

    private fun validDay(year: Int, month: Int, day: Int?): Int? {
        // Returns null when the date is out of range or the calendar rejects it, such as 30
        // February.
        if (day == null || day !in 1..31 || year !in 2000..2100 || month !in 1..12) return null
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ROOT).apply {
            isLenient = false
            clear()
            set(year, month - 1, day)
        }
        return try {
            // With leniency off, reading the time validates the fields and throws on an impossible
            // date, which the catch turns into null.
            calendar.timeInMillis
            year * 10000 + month * 100 + day
        } catch (e: Exception) {
            null
        }
    }

    private fun extract(record: SavedTripRecord, fallback: Meta): Meta {
        val file = File(record.htmlFilePath)
        // Files that are empty, missing or larger than about 3.3 MB keep the title-only result.
        if (!file.isFile || file.length() !in 1..3_300_000) return fallback

        val text = try {
            file.inputStream().buffered().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                // Reads at most 2,500,000 bytes, and each read is capped so the output never
                // passes that limit.
                while (output.size() < 2_500_000) {
                    val read = input.read(buffer, 0, minOf(buffer.size, 2_500_000 - output.size()))
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
        } catch (e: Exception) {
            return fallback
        }
        if (text.isBlank()) return fallback

        var dateLabel = fallback.dateLabel
        var tripStart = fallback.tripStartKey
        val range = dateRange.find(record.displayTitle)
        val startDay = range?.groupValues?.getOrNull(1)?.toIntOrNull()
        val month = dateRange.find(record.displayTitle)?.groupValues?.getOrNull(2)?.let(::monthOf)
        // Runs only when the title gave a start day and month but no year. It then looks for the
        // same day and month followed by a year among the body's first 200 date-like matches.
        if (tripStart == null && startDay != null && month != null) {
            val yearFromBody = Regex(
                "(?iu)(\\d{1,2})\\s*([Α-Ωα-ωΆ-ώ.]+)\\s*(20\\d{2})"
            ).findAll(text).take(200).firstOrNull { match ->
                match.groupValues[1].toIntOrNull() == startDay &&
                    monthOf(match.groupValues[2]) == month
            }?.groupValues?.getOrNull(3)?.toIntOrNull()
            if (yearFromBody != null) {
                tripStart = validDay(yearFromBody, month, startDay)
                // Appends the year found in the body to the title's range text, for example "3
                // Ιουλ - 7 Ιουλ 2024".
                if (tripStart != null) dateLabel = "${dateLabel.orEmpty()} $yearFromBody".trim()
            }
        }

        if (tripStart == null) {
            // Last resort: an ISO yyyy-MM-dd value after a key such as startDate, which can take
            // up to 28 separator characters. The first match wins.
            val iso = Regex(
                "(?iu)(?:departureDate|startDate|arrivalDate|travelStart|tripStart)[\\s\\\"':=]{1,28}(20\\d{2})-(\\d{2})-(\\d{2})"
            ).find(text)
            if (iso != null) {
                // Zero for a missing part makes `validDay` reject the date.
                val y = iso.groupValues[1].toIntOrNull() ?: 0
                val m = iso.groupValues[2].toIntOrNull() ?: 0
                val d = iso.groupValues[3].toIntOrNull()
                tripStart = validDay(y, m, d)
                if (tripStart != null && dateLabel == null) {
                    dateLabel = "%02d/%02d/%d".format(Locale.ROOT, d, m, y)
                }
            }
        }

        return fallback.copy(dateLabel = dateLabel, tripStartKey = tripStart)
    }

    /**
     * Uses the first standalone one- or two-digit number, the first month word and the first year.
     * If the label has one year and its second month comes before the first, as in "28 Δεκ – 3 Ιαν
     * 2025", the year drops to 2024, giving 20241228.
     */
    private fun cloudFirstTripDayKey(label: String?): Int? {
        if (label.isNullOrBlank()) return null
        val normalized = norm(label).replace(".", "").replace('–', '-').replace('—', '-')
        val day = Regex("(?:^|[^0-9])([0-9]{1,2})(?![0-9])").find(normalized)
            ?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return null
        val years = Regex("20[0-9]{2}").findAll(normalized).mapNotNull { it.value.toIntOrNull() }.toList()
        val months = Regex("ιαν|φεβ|μαρ|απρ|μαι|ιουν|ιουλ|αυγ|σεπ|οκτ|νοε|δεκ")
            .findAll(normalized).mapNotNull { monthOf(it.value) }.toList()
        if (years.isEmpty() || months.isEmpty()) return null
        val startMonth = months.first()
        val startYear = if (years.size == 1 && months.size > 1 && months[1] < startMonth) years[0] - 1 else years[0]
        return validDay(startYear, startMonth, day)
    }

    /**
     * Returns the cached or title-only result at once. Only callers that pass a callback start a
     * background extraction, and that callback runs on the main thread once the better result is
     * stored.
     */
    fun get(record: SavedTripRecord, onUpdated: (() -> Unit)? = null): Meta {
        val file = File(record.htmlFilePath)
        val key = "${file.absolutePath}:${file.lastModified()}:${record.displayTitle}"
        val fallback = results[key] ?: basic(record).also { results.putIfAbsent(key, it) }
        // Completed keys are never queued again, so a later `get` reads the stored extraction.
        if (onUpdated != null && key !in completed && pending.add(key)) {
            pool.execute {
                val value = extract(record, fallback)
                results[key] = value
                completed += key
                pending -= key
                main.post { onUpdated() }
            }
        }
        val baseMeta = results[key] ?: fallback
        // Cloud metadata, when present, overrides the locally extracted card fields.
        val cloud = SavedTripsCloudMetadata.get(record) ?: return baseMeta
        // Every field except destination and excerpt takes the cloud value even when it is null, and
        // the start key is parsed from the cloud date text.
        return baseMeta.copy(
            destination = cloud.destination ?: baseMeta.destination,
            badge = cloud.badge,
            dateLabel = cloud.dates,
            days = cloud.days,
            tripStartKey = cloudFirstTripDayKey(cloud.dates),
            article = cloud.article,
            image = cloud.image,
            alternates = cloud.alternates
        )
    }

    fun hasCustomizedTitle(record: SavedTripRecord): Boolean =
        record.titleCustomized ||
            SavedTripsCloudMetadata.get(record)?.customizedTitle == record.displayTitle

    fun displayName(record: SavedTripRecord, destination: String): String =
        if (hasCustomizedTitle(record)) {
            // Strips a trailing ", πλάνο N ημερών (…)" and any zero-width characters, falling back
            // to the full title when nothing is left.
            generatedTitleTail.replace(record.displayTitle, "").trim().ifBlank { record.displayTitle }
        } else {
            destination.ifBlank { record.displayTitle }
        }

    fun pendingCount(): Int = pending.size

    /**
     * Same yyyymmdd format as `tripStartKey`, taken in Athens time, so it can be compared directly
     * with trip start keys.
     */
    fun todayAthensKey(): Int {
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Athens"))
        return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 +
            cal.get(Calendar.DAY_OF_MONTH)
    }
}
