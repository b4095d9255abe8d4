/*
 * Gives a search field's container a drawn background that switches to a moving colour-gradient
 * border while the paired EditText has focus. bind installs the drawable and ties its focus state
 * to the field's focus listener and to the container's attach and detach events. While focused,
 * the container is switched to a software layer, which the glow paint's blur mask needs, and it is
 * restored to its original layer type afterwards. The drawable runs an endless ValueAnimator that
 * shifts the gradient every frame and stops it when focus is lost.
 */
package com.lansato.travelmoodpro

import android.animation.ValueAnimator
import android.content.res.Resources
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText

object SavedTripsSearchLiquid {

    fun bind(surface: View, field: EditText) {
        val drawable = LiquidFocusBackground(surface.resources)
        surface.background = drawable
        // The layer type in place before binding is remembered, so unfocusing and detaching
        // restore it exactly.
        val baseLayer = surface.layerType
        field.setOnFocusChangeListener { _, focused ->
            updateLayer(surface, drawable, baseLayer, focused)
        }
        surface.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (field.hasFocus()) updateLayer(surface, drawable, baseLayer, true)
            }
            // Clearing focus state cancels the endless animator, so it stops invalidating a view
            // that is off screen.
            override fun onViewDetachedFromWindow(v: View) {
                drawable.setFocused(false)
                surface.setLayerType(baseLayer, null)
            }
        })
        // Applies the current focus at once, since the listener only fires on later changes.
        updateLayer(surface, drawable, baseLayer, field.hasFocus())
    }

    private fun updateLayer(
        view: View,
        drawable: LiquidFocusBackground,
        baseLayer: Int,
        focused: Boolean
    ) {
        // Order matters: the software layer is set before the animated glow starts drawing, and on
        // unfocus the layer is restored only after the drawable has switched to the plain border.
        if (focused) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        drawable.setFocused(focused)
        if (!focused) view.setLayerType(baseLayer, null)
    }

    private class LiquidFocusBackground(resources: Resources) : Drawable() {
        private val density = resources.displayMetrics.density
        private fun dp(value: Float) = value * density
        /**
         * Corner radius in pixels, e.g. 13dp is 39px at density 3.
         */
        private val radius get() = dp(13f)
        private val rect = RectF()
        private val colors = intArrayOf(
            0xFF4285F4.toInt(),
            0xFFEA4335.toInt(),
            0xFFFBBC04.toInt(),
            0xFF34A853.toInt(),
            0xFF4285F4.toInt()
        )
        /**
         * Rebuilt on every bounds change and null until the first layout, in which case draw skips
         * the focused border.
         */
        private var shader: LinearGradient? = null
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val glow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = dp(2f)
            maskFilter = BlurMaskFilter(dp(14f), BlurMaskFilter.Blur.NORMAL)
        }
        private val matrix = Matrix()
        private var focus = false
        private var animator: ValueAnimator? = null
        private var fraction = 0f

        override fun onBoundsChange(bounds: Rect) {
            super.onBoundsChange(bounds)
            // Width is clamped to at least 1px, so a zero-width layout still gives the gradient a
            // non-zero length.
            val width = bounds.width().toFloat().coerceAtLeast(1f)
            rect.set(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat()
            )
            // One gradient cycle spans 2.2 view widths and repeats, so a sideways shift never
            // exposes an edge; the first and last colours match, so the repeat has no seam.
            shader = LinearGradient(
                0f, 0f, width * 2.2f, 0f, colors, null, Shader.TileMode.REPEAT
            )
            invalidateSelf()
        }

        fun setFocused(value: Boolean) {
            // Repeated calls with the same value are ignored, so repeated focus events do not
            // restart the animation.
            if (focus == value) return
            focus = value
            animator?.cancel()
            animator = null
            fraction = 0f
            // When system animations are off, the focused border is drawn static at fraction 0.
            if (focus && ValueAnimator.areAnimatorsEnabled()) {
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    // One pass every 2.5 seconds, linear and restarting, so the gradient drifts at
                    // constant speed.
                    duration = 2_500L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        fraction = it.animatedValue as Float
                        invalidateSelf()
                    }
                    start()
                }
            }
            invalidateSelf()
        }

        override fun draw(canvas: Canvas) {
            // Nothing is drawn before the first non-empty bounds.
            if (rect.width() <= 0f || rect.height() <= 0f) return
            fill.color = if (focus) Color.WHITE else 0xFFF8F8FC.toInt()
            fill.shader = null
            canvas.drawRoundRect(rect, radius, radius, fill)

            // The border inset is 0.9dp when focused and 0.5dp otherwise, keeping the stroke
            // inside the bounds.
            val border = dp(if (focus) 0.9f else 0.5f)
            val insetRect = RectF(
                rect.left + border,
                rect.top + border,
                rect.right - border,
                rect.bottom - border
            )
            if (!focus) {
                stroke.shader = null
                stroke.color = 0xFFEEEEF5.toInt()
                stroke.strokeWidth = dp(1f)
                canvas.drawRoundRect(insetRect, radius, radius, stroke)
                return
            }

            val activeShader = shader ?: return
            // Shifts left by up to about 1.83 widths over one animator pass; for a 300px wide
            // field at fraction 0.5 the shift is about -275px.
            val translate = -rect.width() * 1.8333334f * fraction
            matrix.setTranslate(translate, 0f)
            activeShader.setLocalMatrix(matrix)
            glow.shader = activeShader
            // 133 of 255 makes the blurred glow roughly half opaque beneath the sharp stroke.
            glow.alpha = 133
            canvas.drawRoundRect(insetRect, radius, radius, glow)
            stroke.shader = activeShader
            stroke.strokeWidth = dp(1.5f)
            stroke.alpha = 255
            canvas.drawRoundRect(insetRect, radius, radius, stroke)
        }

        /**
         * Alpha is applied to the stroke paint only; the fill and glow paints keep their own.
         */
        override fun setAlpha(alpha: Int) {
            stroke.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            stroke.colorFilter = colorFilter
            invalidateSelf()
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
    }
}
