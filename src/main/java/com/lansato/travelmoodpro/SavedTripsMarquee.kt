/*
 * Builds single-line text strips that, when the text is wider than its container, loop forever:
 * scroll left, hold, fade out, snap back, fade in and rest. create styles a new title label and
 * wrapDescription prepares an existing TextView; both go through wrap, which sizes the label to
 * its measured text width inside a clipping FrameLayout. Width changes and window attachment call
 * refresh, which starts or keeps the animator, and detachment stops it. Description strips store
 * their play position per Context, so a rebuilt strip resumes rather than restarts.
 */
package com.lansato.travelmoodpro

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.math.max

object SavedTripsMarquee {

    /**
     * Updated on every animation frame; matching tripId, text and distance identify the same
     * scroll when a strip is rebuilt.
     */
    private data class Playback(
        val tripId: String,
        val text: String,
        val distance: Int,
        var position: Long = 0L,
        var updatedAt: Long = 0L
    )

    /**
     * Holds at most one description playback per Context, and an entry goes away once its Context
     * is collected.
     */
    private val descriptionPlayback = WeakHashMap<Context, Playback>()

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 26dp at density 2.75 gives
     * 71.5 + 0.5, which becomes 72.
     */
    private fun Context.dp(value: Float): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    fun create(context: Context, title: String): FrameLayout {
        val label = TextView(context).apply {
            text = title
            textSize = 16f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            includeFontPadding = false
            isSingleLine = true
            gravity = Gravity.CENTER_VERTICAL
            setShadowLayer(context.dp(2f).toFloat(), 0f, context.dp(1f).toFloat(), 0x77000000)
        }
        /**
         * The label gets 5dp beyond its measured text, and an overflow of up to 2dp leaves the
         * title still.
         */
        return wrap(label, height = context.dp(26f), extraWidth = context.dp(5f), overflowTolerance = context.dp(2f))
    }

    fun wrapDescription(track: TextView, tripId: String): FrameLayout {
        track.isSingleLine = true
        // Without ellipsizing, the whole text is drawn past the edge, so scrolling reveals it.
        track.ellipsize = null
        return wrap(track, height = FrameLayout.LayoutParams.WRAP_CONTENT, extraWidth = 0, overflowTolerance = 0, descriptionTripId = tripId)
    }

    private fun wrap(
        track: TextView,
        height: Int,
        extraWidth: Int,
        overflowTolerance: Int,
        descriptionTripId: String? = null
    ): FrameLayout {
        val context = track.context
        // Measured once here, so later text changes neither resize the label nor change the scroll
        // distance.
        val textWidth = Math.ceil(track.paint.measureText(track.text.toString()).toDouble()).toInt() + extraWidth
        var animator: ValueAnimator? = null
        // -1 means nothing decided yet, 0 means the text fits, and a positive value is the
        // distance of the running scroll.
        var animatedDistance = -1
        val curve = PathInterpolator(0.42f, 0f, 0.25f, 1f)
        val container = FrameLayout(context).apply {
            clipChildren = true
            clipToPadding = true
            addView(track, FrameLayout.LayoutParams(textWidth, height, Gravity.START or Gravity.CENTER_VERTICAL))
        }

        fun stop() {
            animator?.cancel()
            animator = null
            track.translationX = 0f
            track.alpha = 1f
        }

        fun refresh() {
            val availableWidth = container.width
            // Returns quietly until the container is measured and attached, and the layout or
            // attach listener calls again later.
            if (availableWidth <= 0 || !container.isAttachedToWindow) return
            val distance = max(0, textWidth - availableWidth)
            if (distance <= overflowTolerance) {
                animatedDistance = 0
                stop()
                return
            }
            // Layout can fire repeatedly with the same overflow, and this keeps the loop from
            // restarting each time.
            if (animatedDistance == distance && animator?.isRunning == true) return
            stop()
            animatedDistance = distance

            // 27ms per pixel within bounds: 100px gives 2700ms, while 50px gives 1350ms, clamped
            // up to 1900ms. The fixed phases add 4934ms, so 100px makes a 7634ms cycle.
            val scrollDuration = (distance * 27L).coerceIn(1900L, 8500L)
            val lead = 1700L
            val scrollEnd = lead + scrollDuration
            val hold = 1450L
            val holdEnd = scrollEnd + hold
            val fadeOut = 220L
            val fadeOutEnd = holdEnd + fadeOut
            val reset = 24L
            val fadeIn = 240L
            val fadeInStart = fadeOutEnd + reset
            val fadeInEnd = fadeInStart + fadeIn
            val tail = 1300L
            val cycle = fadeInEnd + tail

            // Descriptions resume their scroll position if the same text was playing for this context moments ago.
            val now = SystemClock.uptimeMillis()
            val playback = if (descriptionTripId == null) null else {
                val text = track.text.toString()
                // A saved entry is reused only if everything matches and it was updated within the
                // last second. Otherwise a fresh entry at position 0 replaces it.
                descriptionPlayback[context]?.takeIf {
                    it.tripId == descriptionTripId && it.text == text && it.distance == distance &&
                        now - it.updatedAt <= 1000L
                } ?: Playback(descriptionTripId, text, distance).also { descriptionPlayback[context] = it }
            }
            val resumeAt = playback?.position ?: 0L

            animator = ValueAnimator.ofFloat(0f, cycle.toFloat()).apply {
                duration = cycle
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener { animation ->
                    val playTime = (animation.animatedValue as Float).toLong()
                    playback?.let { it.position = playTime; it.updatedAt = SystemClock.uptimeMillis() }
                    when {
                        playTime <= lead -> {
                            track.translationX = 0f
                            track.alpha = 1f
                        }
                        playTime <= scrollEnd -> {
                            val raw = ((playTime - lead).toFloat() / scrollDuration).coerceIn(0f, 1f)
                            // The eased curve starts and ends the slide slowly, reaching -distance
                            // at scrollEnd.
                            track.translationX = -curve.getInterpolation(raw) * distance
                            track.alpha = 1f
                        }
                        playTime <= holdEnd -> {
                            track.translationX = -distance.toFloat()
                            track.alpha = 1f
                        }
                        playTime <= fadeOutEnd -> {
                            track.translationX = -distance.toFloat()
                            track.alpha = 1f - ((playTime - holdEnd).toFloat() / fadeOut).coerceIn(0f, 1f)
                        }
                        // For the 24ms reset gap the label is invisible while back at 0, so the
                        // jump back is never seen.
                        playTime <= fadeInStart -> {
                            track.translationX = 0f
                            track.alpha = 0f
                        }
                        playTime <= fadeInEnd -> {
                            track.translationX = 0f
                            track.alpha = ((playTime - fadeInStart).toFloat() / fadeIn).coerceIn(0f, 1f)
                        }
                        else -> {
                            track.translationX = 0f
                            track.alpha = 1f
                        }
                    }
                }
                start()
                // Seeking after start places the loop at the saved point of the earlier strip.
                if (resumeAt > 0L) currentPlayTime = resumeAt
            }
        }

        // Only width changes matter, since distance depends on width alone.
        container.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ ->
            if (right - left != oldRight - oldLeft) refresh()
        }
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Posted so refresh runs after this callback, and a zero width there is retried by the
            // layout listener.
            override fun onViewAttachedToWindow(v: View) { container.post { refresh() } }
            override fun onViewDetachedFromWindow(v: View) {
                stop()
                // Clearing the distance forces a fresh start on the next attach, even when the
                // overflow is unchanged.
                animatedDistance = -1
            }
        })
        return container
    }
}
