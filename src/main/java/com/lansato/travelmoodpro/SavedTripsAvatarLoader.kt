/*
 * Fills an ImageView with an account avatar in three stages. The built-in placeholder is set at
 * once, then a cached copy is read from disk, and finally a download on a background thread
 * replaces both. The owner and guests each have their own remote image and cache file. Any other
 * account keeps the placeholder, and every failure is swallowed.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

object SavedTripsAvatarLoader {
    /**
     * Applies the downloaded bitmap on the main thread, because the worker thread cannot touch the
     * view.
     */
    private val main = Handler(Looper.getMainLooper())
    fun bindOwner(context: Context, view: ImageView) {
        val app = context.applicationContext
        val isOwner = TMPAccountGate.isOwner()
        val isGuest = TMPAccountGate.isGuestOrDemo() || TMPAccountGate.isOfflineGuestOrDemo()
        val fileName = if (isOwner) "native_saved_IG-me_v2.webp" else "native_saved_IG-user_v2.webp"
        val cache = File(app.cacheDir, fileName)
        fun fallback() = view.setImageResource(R.drawable.ic_native_saved_account)
        fallback()
        // Accounts that are neither the owner nor a guest keep the placeholder and fetch nothing.
        if (!isOwner && !isGuest) return
        try {
            // Empty cache files and files over 400,000 bytes are skipped, which matches the
            // download limit below.
            if (cache.isFile && cache.length() in 1..400_000L) {
                val bmp = BitmapFactory.decodeFile(cache.absolutePath)
                if (bmp != null) view.setImageBitmap(bmp)
            }
        } catch (_: Exception) {}
        Thread {
            try {
                val requestedUrl = if (isOwner) "https://travelmood.example/beta/IG-me.webp" else "https://travelmood.example/beta/IG-user.webp"
                val connection = URL(requestedUrl).openConnection() as HttpsURLConnection
                try {
                    // Redirects are not followed, so only a direct 200 from the requested URL
                    // counts.
                    connection.instanceFollowRedirects = false
                    connection.connectTimeout = 3500
                    connection.readTimeout = 3500
                    if (connection.responseCode != 200) return@Thread
                    val ctype = connection.contentType ?: ""
                    if (!ctype.startsWith("image/")) return@Thread
                    if (connection.contentLength > 400_000) return@Thread
                    val bytes = connection.inputStream.use { input ->
                        val out = java.io.ByteArrayOutputStream()
                        val buffer = ByteArray(8192)
                        // At most 400,001 bytes are read. One byte past the limit is enough to
                        // reject an oversized body when the header gave no length (-1 passes the
                        // check above).
                        while (out.size() <= 400_000) {
                            val read = input.read(buffer, 0, minOf(buffer.size, 400_001 - out.size()))
                            if (read <= 0) break
                            out.write(buffer, 0, read)
                        }
                        out.toByteArray()
                    }
                    if (bytes.size !in 1..400_000) return@Thread
                    // The bytes are written to the cache only after they decode, so a broken
                    // download never overwrites a good cached file.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@Thread
                    cache.writeBytes(bytes)
                    // Re-checks the account on the main thread, so a bitmap fetched for the owner
                    // is not shown after a switch to a guest, or the other way round.
                    main.post {
                        val stillOwner = TMPAccountGate.isOwner()
                        val stillGuest = TMPAccountGate.isGuestOrDemo() || TMPAccountGate.isOfflineGuestOrDemo()
                        if ((isOwner && stillOwner) || (!isOwner && stillGuest)) view.setImageBitmap(bmp)
                    }
                } finally {
                    try { connection.disconnect() } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }.start()
    }
}
