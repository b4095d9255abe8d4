/*
 * Plays a one-off shine across a TextView by putting a diagonal gradient shader on its paint and
 * sliding it sideways with a value animator. A single field holds the animator for all views, so a
 * new call cancels the previous shine. The listener identity check lets only the current animator
 * clear the shader when it ends or is cancelled. The shine is skipped for detached or zero-width
 * views and when the animator duration scale is zero.
 */
package com.lansato.travelmoodpro

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.provider.Settings
import android.view.animation.PathInterpolator
import android.widget.TextView

/**
 * One-shot shine (shader translate on [TextView.paint]).
 *
 * Skipped when the view is not laid out / attached or when system animations are disabled.
 * Only one shine runs at a time; starting a new one cancels the previous.
 */
internal object SavedTripsTitleShine {

    private var running: ValueAnimator? = null

    fun play(view: TextView) {
        if (!view.isAttachedToWindow) return
        if (view.width == 0) return

        val durationScale = try {
            Settings.Global.getFloat(
                view.context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            )
        } catch (_: Exception) {
            1f
        }
        // Only a scale of exactly zero counts as disabled; a failed settings read falls back to 1
        // and lets the shine run.
        if (durationScale == 0f) return

        // Cancelling here, before running is reassigned, means the old animator's listeners still
        // match running and reset their own view's shader.
        running?.cancel()

        val textWidth = view.width.toFloat().coerceAtLeast(1f)
        val textHeight = view.height.toFloat().coerceAtLeast(1f)
        val base = 0xFF25304A.toInt()
        val shineViolet = 0xFF711EAF.toInt()
        val shineRose = 0xFFC2235F.toInt()

        // The gradient line runs from (0, 3h) to (3w, 0), three times the view's size. The base
        // colour therefore covers the text outside the band between stops 0.26 and 0.74.
        val shader = LinearGradient(
            0f,
            textHeight * 3f,
            textWidth * 3f,
            0f,
            intArrayOf(
                base,
                base,
                shineViolet,
                shineRose,
                base,
                base,
            ),
            floatArrayOf(
                0.00f,
                0.26f,
                0.41f,
                0.59f,
                0.74f,
                1.00f,
            ),
            Shader.TileMode.CLAMP,
        )

        val matrix = Matrix()
        view.paint.shader = shader

        // Translation goes from -2w to 0, so for a 300 px wide view the shader slides from -600 to
        // 0 px along x over 2800 ms.
        val shineAnimator = ValueAnimator.ofFloat(
            -textWidth * 2f,
            0f,
        ).apply {
            this.duration = 2800L
            interpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)

            addUpdateListener { animation ->
                val translateX = animation.animatedValue as Float
                matrix.setTranslate(translateX, 0f)
                shader.setLocalMatrix(matrix)
                view.invalidate()
            }
        }

        // Must be set before start so the end and cancel listeners recognise this animator as the
        // current one.
        running = shineAnimator

        shineAnimator.addListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (running === shineAnimator) {
                        running = null
                        view.paint.shader = null
                        view.invalidate()
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    if (running === shineAnimator) {
                        running = null
                        view.paint.shader = null
                        view.invalidate()
                    }
                }
            },
        )

        shineAnimator.start()
    }
}
