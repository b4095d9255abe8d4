/*
 * Loads a cover image for a saved trip into an ImageView, taking it from a preferred HTTPS address
 * or from images found in the trip's stored HTML page. bind turns file path, modification time and
 * address into a hashed key, then serves a hit from the in-memory LRU cache. It skips keys that
 * failed in the last minute, and otherwise queues work on a two-thread pool. The worker tries a
 * JPEG disk cache, then ranks candidate images, fetches or decodes them in order, and saves the
 * first one that works. Results are posted to the main thread and shown only if the view still
 * carries the same key.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

object SavedTripCoverLoader {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Two fixed threads and an unbounded queue, so no task is rejected and every load posts its result.
     */
    private val executor = ThreadPoolExecutor(2, 2, 25L, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Sizes are counted in kilobytes, so the limit is about 12 MB; an 850x650 RGB_565 bitmap is
     * 1,105,000 bytes (1079 KB), so about eleven fit.
     */
    private val cache = object : LruCache<String, Bitmap>(12 * 1024) { override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024 }
    /**
     * Maps a key to the time before which it is not tried again.
     */
    private val failedUntil = LinkedHashMap<String, Long>()

    fun bind(context: Context, record: SavedTripRecord, view: ImageView, preferredUrl: String? = null, onLoadingChanged: (Boolean) -> Unit) {
        val file = File(record.htmlFilePath)
        // Any other value becomes null and is left out of both the key and the candidate list.
        val safeUrl = preferredUrl?.takeIf { it.length <= 2048 && it.startsWith("https://", true) }
        // Editing the HTML file changes its modification time, which gives a new key and bypasses
        // both caches.
        val key = digest("${file.absolutePath}:${file.lastModified()}:${safeUrl.orEmpty()}")
        // The tag lets a late result tell whether the view has since been rebound to another
        // record.
        view.tag = key
        view.setImageDrawable(null)
        view.visibility = View.GONE
        synchronized(cache) { cache.get(key)?.let { view.setImageBitmap(it); view.visibility = View.VISIBLE; return } }
        // A key that failed less than 60 seconds ago returns at once, leaving the view hidden.
        if ((synchronized(failedUntil) { failedUntil[key] } ?: 0L) > System.currentTimeMillis()) return
        onLoadingChanged(true)
        executor.execute {
            val image = try { load(context, file, key, safeUrl) } catch (e: Exception) { null }
            when {
                image != null -> synchronized(cache) { cache.put(key, image) }
                else -> synchronized(failedUntil) { failedUntil[key] = System.currentTimeMillis() + 60_000L }
            }
            main.post {
                // onLoadingChanged(false) is also skipped when the view was rebound.
                if (view.tag == key) {
                    if (image != null) { view.setImageBitmap(image); view.visibility = View.VISIBLE }
                    onLoadingChanged(false)
                }
            }
        }
    }

    private fun load(context: Context, source: File, key: String, preferredUrl: String?): Bitmap? {
        val dir = File(context.cacheDir, "native_trip_covers")
        val cacheFile = File(dir, "$key.jpg")
        // A cache file that does not decode is not fatal; loading falls through to the source.
        if (cacheFile.isFile) cacheFile.readBytes().decodeImage()?.let { return it }
        if (!source.isFile || source.length() <= 0L || source.length() > 15_000_000L) return null
        val html = BufferedInputStream(FileInputStream(source), 8192).use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16_384)
            // At most 5,000,000 bytes are read, so a longer page is cut off and later images are
            // never seen.
            while (output.size() < 5_000_000) {
                val read = input.read(buffer, 0, minOf(buffer.size, 5_000_000 - output.size()))
                if (read <= 0) break
                output.write(buffer, 0, read)
            }
            output.toString(Charsets.UTF_8.name())
        }
        var image: Bitmap? = null
        // The preferred address goes first, then the extracted sources in score order; duplicates
        // are removed and at most four are tried.
        for (candidate in listOfNotNull(preferredUrl).let { base -> (base + html.extractCovers()).distinct().take(4) }) {
            val bytes = if (candidate.startsWith("data:image/", true)) candidate.decodeDataImage() else candidate.fetchImage()
            image = bytes?.decodeImage()
            if (image != null) break
        }
        image?.let {
            try {
                dir.mkdirs()
                FileOutputStream(cacheFile).use { out -> it.compress(Bitmap.CompressFormat.JPEG, 80, out) }
                // Only the 160 most recently modified JPEGs are kept in the directory.
                dir.listFiles()?.filter { file -> file.isFile && file.extension == "jpg" }?.sortedByDescending { file -> file.lastModified() }?.drop(160)?.forEach { file -> file.delete() }
            } catch (e: Exception) {
            }
        }
        return image
    }

    private fun String.extractCovers(): List<String> {
        val img = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE)
        val src = Regex("""\bsrc\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
        // Only the first 140 img tags are examined.
        return img.findAll(this).take(140).mapNotNull { match ->
            val url = src.find(match.value)?.groupValues?.getOrNull(1)?.replace("&amp;", "&")?.trim() ?: return@mapNotNull null
            if (!url.startsWith("https://", true) && !url.startsWith("data:image/", true)) return@mapNotNull null
            // The 280 characters before the tag are searched for layout markers that rank the
            // image.
            val before = substring(maxOf(0, match.range.first - 280), match.range.first).lowercase()
            val lowered = url.lowercase()
            if (listOf("logo", "avatar", "icon", "profile", "flag", "favicon").any(lowered::contains)) return@mapNotNull null
            // For example, a tag within 280 characters after rc-img-slot scores 100, while an
            // unmarked URL containing hero scores 70.
            val score = when {
                before.contains("rc-img-slot") -> 100
                before.contains("rc-country-stop-media") || before.contains("rc-country-alt-media") -> 85
                before.contains("rc-img-grid") -> 80
                lowered.contains("cover") || lowered.contains("hero") -> 70
                else -> 10
            }
            Pair(score, url)
        }.sortedByDescending { it.first }.map { it.second }.distinct().toList()
    }

    private fun String.decodeDataImage(): ByteArray? {
        val comma = indexOf(',')
        // The header before the comma must be 1 to 100 characters and declare base64, and the
        // payload may run to about 4.5 million characters.
        if (comma <= 0 || comma > 100 || length - comma > 4_500_000 || !substring(0, comma).contains(";base64", true)) return null
        return try { Base64.decode(substring(comma + 1), Base64.DEFAULT) } catch (e: Exception) { null }
    }

    private fun String.fetchImage(): ByteArray? {
        var connection: HttpsURLConnection? = null
        return try {
            val url = URL(this)
            if (!url.protocol.equals("https", true) || url.userInfo != null) return null
            val host = url.host.lowercase()
            // Refuse local names and literal IP hosts
            if (host.isBlank() || host == "localhost" || host.endsWith(".local") || host.matches(Regex("[0-9.]+")) || host.contains(':')) return null
            connection = url.openConnection() as? HttpsURLConnection ?: return null
            // With redirects off, a 3xx reply fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3_500
            connection.readTimeout = 3_500
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/jpeg,image/png")
            // An unknown length (-1) passes here; the limit is then enforced while reading.
            if (connection.responseCode != HttpURLConnection.HTTP_OK || !connection.contentType.orEmpty().lowercase().startsWith("image/") || connection.contentLength > 2_500_000) {
                connection.disconnect(); return null
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8_192)
                while (output.size() <= 2_500_000) {
                    // Reading up to 2,500,001 bytes is enough to detect a body over the limit.
                    val read = input.read(buffer, 0, minOf(buffer.size, 2_500_001 - output.size()))
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                }
                if (output.size() > 2_500_000) {
                    connection.disconnect(); return null
                }
                output.toByteArray().also { connection.disconnect() }
            }
        } catch (e: Exception) {
            connection?.disconnect(); null
        }
    }

    private fun ByteArray.decodeImage(): Bitmap? {
        if (isEmpty() || size > 4_500_000) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(this, 0, size, options)
        // Reading the bounds first rejects broken or huge images before any pixels are decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 12_000 || options.outHeight > 12_000) return null
        var sample = 1
        // For example, 4000x3000 tries 2 (2000x1500) and 4 (1000x750), then stops at 8 (500x375).
        while (options.outWidth / sample > 850 || options.outHeight / sample > 650) sample *= 2
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        return BitmapFactory.decodeByteArray(this, 0, size, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.RGB_565 })
    }

    /**
     * The SHA-256 hex is cut to 40 characters and used as both the memory key and the disk file
     * name.
     */
    private fun digest(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }.take(40)
}
