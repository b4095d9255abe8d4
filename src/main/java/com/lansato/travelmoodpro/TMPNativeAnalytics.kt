/*
 * Queues a fixed set of analytics events in SharedPreferences and hands them to a page object in a
 * WebView when flush runs. record appends an event with a random id and a timestamp, and retained
 * prunes the queue to approved names from the last 48 hours, keeping the newest 80. flush
 * snapshots the queue under the lock, marks a delivery in flight, and runs script that passes
 * names to the page until one is refused. It then deletes the delivered entries by id, so events
 * recorded meanwhile survive. An explicit rejection clears the queue and stops both recording and
 * flushing.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.content.SharedPreferences
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object TMPNativeAnalytics {
    const val EXTRA_FROM_OFFLINE = "tmp_native_analytics_from_offline"
    private const val PREF_NAME = "tmp_native_ga4_queue_v1"
    private const val PREF_EVENTS = "event_queue"
    private const val PREF_EXPLICIT_REJECT = "explicitly_rejected"
    private const val MAX_PENDING = 80
    /**
     * 48 hours, which is 172,800,000 ms.
     */
    private const val MAX_AGE_MS = 48L * 60L * 60L * 1000L
    private val approved = setOf(
        "saved_trip_created",
        "saved_trip_opened",
        "saved_trip_deleted",
        "offline_mode_opened",
        "offline_saved_trip_opened"
    )
    /**
     * Guards every read-modify-write of the stored queue and the inFlight flag; inFlight allows
     * only one delivery at a time.
     */
    private val mutex = Any()
    private var inFlight = false

    private fun prefs(context: Context) = context.applicationContext
        .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key or corrupt JSON yields an empty queue rather than an error.
     */
    private fun load(preferences: SharedPreferences): JSONArray = try {
        JSONArray(preferences.getString(PREF_EVENTS, "[]") ?: "[]")
    } catch (_: Exception) {
        JSONArray()
    }

    // Keeps approved events from the last MAX_AGE_MS, capped to the newest MAX_PENDING.
    private fun retained(items: JSONArray, now: Long): JSONArray {
        val fresh = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val event = item.optString("event")
            val at = item.optLong("at", 0L)
            // Future timestamps are dropped as well as old ones, and an entry with no "at" reads
            // as 0 and is dropped.
            if (event in approved && at >= now - MAX_AGE_MS && at <= now) fresh.put(item)
        }
        val bounded = JSONArray()
        // Starts at max(0, n - 80), so with 100 fresh entries indices 20..99 are kept.
        for (i in (fresh.length() - MAX_PENDING).coerceAtLeast(0) until fresh.length()) {
            bounded.put(fresh.getJSONObject(i))
        }
        return bounded
    }

    fun setExplicitlyRejected(context: Context, rejected: Boolean) {
        try {
            synchronized(mutex) {
                val editor = prefs(context).edit().putBoolean(PREF_EXPLICIT_REJECT, rejected)
                // Rejecting also discards queued events, so nothing from before survives a later
                // un-reject.
                if (rejected) editor.remove(PREF_EVENTS)
                editor.apply()
            }
        } catch (_: Exception) {
        }
    }

    fun record(context: Context, name: String) {
        if (name !in approved) return
        try {
            synchronized(mutex) {
                val preferences = prefs(context)
                if (preferences.getBoolean(PREF_EXPLICIT_REJECT, false)) return
                val now = System.currentTimeMillis()
                val pending = retained(load(preferences), now)
                pending.put(JSONObject().put("id", UUID.randomUUID().toString()).put("event", name).put("at", now))
                // Pruning again after the append enforces the 80 cap with the new event counted,
                // which drops the oldest entry.
                preferences.edit().putString(PREF_EVENTS, retained(pending, now).toString()).apply()
            }
        } catch (_: Exception) {
        }
    }

    fun flush(context: Context, webView: WebView) {
        val pending: List<Pair<String, String>>
        synchronized(mutex) {
            if (inFlight) return
            val preferences = prefs(context)
            if (preferences.getBoolean(PREF_EXPLICIT_REJECT, false)) { preferences.edit().remove(PREF_EVENTS).apply(); return }
            val current = retained(load(preferences), System.currentTimeMillis())
            // Writes the pruned queue back, so expired entries are removed even when nothing gets
            // delivered.
            preferences.edit().putString(PREF_EVENTS, current.toString()).apply()
            val values = mutableListOf<Pair<String, String>>()
            for (i in 0 until current.length()) {
                val item = current.optJSONObject(i) ?: continue
                values += item.optString("id") to item.optString("event")
            }
            // inFlight is set only when there is something to send, so an empty queue never blocks
            // later flushes.
            if (values.isEmpty()) return
            pending = values
            inFlight = true
        }
        // JSONArray's text form is a valid JavaScript array literal of names, which is spliced
        // into the script; ids stay on the native side.
        val names = JSONArray().apply { pending.forEach { put(it.second) } }
        // Returns how many events the page accepted, in order.
        val script = """(function(){
            try {
              var analytics=window.TMPBetaAnalytics;
              if(!analytics || typeof analytics.nativeEvent!=='function') return 0;
              var items=$names; var completed=0;
              for(var i=0;i<items.length;i++) {
                if(!analytics.nativeEvent(items[i])) break;
                completed++;
              }
              return completed;
            }catch(_){return 0;}
          })();""".trimIndent()
        try {
            webView.evaluateJavascript(script) { result ->
                synchronized(mutex) {
                    try {
                        // The callback receives the script's result as JSON text such as "3";
                        // non-numeric text like "null" counts as 0, and 5 with 3 pending is
                        // clamped to 3.
                        val completed = result.orEmpty().trim().toIntOrNull()?.coerceIn(0, pending.size) ?: 0
                        // This early return still runs the finally block, so inFlight is cleared
                        // and the undelivered events are retried on the next flush.
                        if (completed <= 0) return@synchronized
                        // The page stops at the first refusal, so the first completed pending
                        // entries are exactly the ones it accepted.
                        val completedIds = pending.take(completed).map { it.first }.toSet()
                        val preferences = prefs(context)
                        // Reloads the stored queue instead of reusing the snapshot, so events
                        // recorded during delivery are kept.
                        val current = load(preferences)
                        val remaining = JSONArray()
                        for (i in 0 until current.length()) {
                            val item = current.optJSONObject(i) ?: continue
                            if (item.optString("id") !in completedIds) remaining.put(item)
                        }
                        preferences.edit().putString(PREF_EVENTS, remaining.toString()).apply()
                    } finally {
                        inFlight = false
                    }
                }
            }
        } catch (_: Exception) {
            // Clears the flag when evaluateJavascript throws, so later flushes are not blocked.
            synchronized(mutex) { inFlight = false }
        }
    }
}
