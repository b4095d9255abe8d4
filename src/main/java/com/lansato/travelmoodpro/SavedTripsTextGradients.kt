/*
 * Paints a TextView's glyphs with a linear gradient whose direction follows CSS angle rules. The
 * gradient spans the measured width of the current text and the view's height. A nested function
 * builds the shader on the view's own paint. It runs once when the posted task executes and again
 * on every layout change, so a new size always gets a fresh gradient.
 */
package com.lansato.travelmoodpro

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Styles a [TextView] with a CSS-like linear text gradient.
 *
 * The angle follows CSS `linear-gradient` semantics (0° = bottom → top, 90° = left → right).
 * The gradient is re-applied after every layout change.
 */
internal object SavedTripsTextGradients {

    fun bind(
        view: TextView,
        colors: IntArray,
        cssAngleDegrees: Float = 90f,
    ) {
        fun applyGradient() {
            val text = view.text?.toString().orEmpty()
            if (text.isEmpty()) return

            val paint = view.paint
            val textWidth = paint.measureText(text)
            if (textWidth <= 0f) return

            // Height falls back to the text size when the view has not been laid out yet and
            // reports zero height.
            val textHeight = view.height.toFloat().coerceAtLeast(view.textSize)

            val centerX = textWidth / 2f
            val centerY = textHeight / 2f

            val radians = Math.toRadians(cssAngleDegrees.toDouble())
            // At 90° dx is 1 and dy is 0, which gives a left-to-right line. At 0° dx is 0 and dy
            // is -1, so the line runs from bottom to top, because y grows downward.
            val dx = sin(radians).toFloat()
            val dy = -cos(radians).toFloat()

            // Length of the text box projected onto the gradient direction.
            val projectedLength =
                (abs(dx * textWidth) + abs(dy * textHeight)).coerceAtLeast(1f)

            // With width 200 and height 40 at 90°, halfSpan is 100, so the gradient runs from
            // (0,20) to (200,20).
            val halfSpan = projectedLength / 2f
            val startX = centerX - dx * halfSpan
            val startY = centerY - dy * halfSpan
            val endX = centerX + dx * halfSpan
            val endY = centerY + dy * halfSpan

            paint.shader = LinearGradient(
                startX,
                startY,
                endX,
                endY,
                colors,
                null,
                Shader.TileMode.CLAMP,
            )
            view.invalidate()
        }

        view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            applyGradient()
        }

        view.post {
            applyGradient()
        }
    }
}
