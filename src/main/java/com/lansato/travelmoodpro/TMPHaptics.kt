/*
 * Plays a brief vibration for taps and long presses, dropping any pulse that comes within 180 ms
 * of the previous one. The timestamp lives on the object, so the window is shared by all views.
 * The vibrator is looked up on each call from the view's context, using VibratorManager on Android
 * 12 and later.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View

object TMPHaptics {
    fun tap(view: View) = pulse(view, false)
    fun longPress(view: View) = pulse(view, true)

    private const val DUPLICATE_WINDOW_MS = 180L
    private var lastPulseAt = 0L

    private fun pulse(view: View, strong: Boolean) {
        val now = SystemClock.elapsedRealtime()
        synchronized(this) {
            // Check and set happen under one lock so two near-simultaneous calls cannot both pass;
            // a tap 100 ms after a long press is dropped, and one 200 ms after plays.
            if (now - lastPulseAt < DUPLICATE_WINDOW_MS) return
            lastPulseAt = now
        }
        // Runtime failures from the system service are swallowed; a pulse that fails still counts
        // toward the window, because lastPulseAt is already updated.
        try {
            val context = view.context
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                    ?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            } ?: return
            if (vibrator.hasVibrator()) {
                // A 12 ms one-shot whose amplitude is chosen by the strong flag.
                vibrator.vibrate(VibrationEffect.createOneShot(12, if (strong) 65 else 60))
            }
        } catch (_: RuntimeException) {
        }
    }
}
