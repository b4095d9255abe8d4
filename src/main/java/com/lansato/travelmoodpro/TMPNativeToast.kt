/*
 * Builds a toast-like card, added on top of the current activity's content view in place of the
 * system Toast, then fades it in and later fades it out and removes it. Instances come from
 * makeText, which picks ERROR or INFO from the message text, or from showSuccess and showError.
 * show() finds the Activity behind the context and moves to the main thread before present()
 * builds the views. A tag on the container keeps only one such toast on screen, and a shared
 * main-thread Handler schedules every hide.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference

/**
 * Native Android toast for the app.
 *
 * - small pill toast
 * - top-of-screen placement
 */
class TMPNativeToast private constructor(
    private val context: Context,
    private val message: String,
    private val duration: Int,
    private val type: Type
) {
    /**
     * Type picks the header text and colours; INFO shares SUCCESS's colours and icon but ERROR's
     * header text.
     */
    enum class Type { SUCCESS, INFO, ERROR }

    fun show() {
        // Without an Activity there is no content view to attach to, so the toast is dropped
        // without notice.
        val activity = context.findActivity() ?: return
        if (Looper.myLooper() == Looper.getMainLooper()) {
            present(activity, message, duration, type)
        } else {
            // The views must be built on the main thread, so calls from other threads are posted
            // there.
            activity.runOnUiThread { present(activity, message, duration, type) }
        }
    }

    companion object {
        private val ui = Handler(Looper.getMainLooper())
        private const val TOAST_TAG = "tmp-native-premium-top-toast"

        /**
         * Takes the same arguments as Toast.makeText. The type comes from a lower-cased substring
         * match: any Greek or English error-like stem, e.g. "Upload failed" containing "failed",
         * gives ERROR, and everything else is INFO, so makeText never yields SUCCESS.
         */
        fun makeText(context: Context, text: CharSequence, duration: Int): TMPNativeToast {
            val message = text.toString()
            val normalized = message.lowercase()
            val type = when {
                normalized.contains("αποτυχ") ||
                    normalized.contains("σφάλ") ||
                    normalized.contains("αδυνα") ||
                    normalized.contains("δεν βρέθ") ||
                    normalized.contains("failed") ||
                    normalized.contains("error") -> Type.ERROR
                else -> Type.INFO
            }
            return TMPNativeToast(context, message, duration, type)
        }

        fun showSuccess(activity: Activity, message: String) =
            TMPNativeToast(activity, message, Toast.LENGTH_LONG, Type.SUCCESS).show()

        fun showError(activity: Activity, message: String) =
            TMPNativeToast(activity, message, Toast.LENGTH_LONG, Type.ERROR).show()

        /**
         * Unwraps ContextWrapper layers until an Activity appears, returning null after 8 levels
         * or at the first context that is neither.
         */
        private fun Context.findActivity(): Activity? {
            var current: Context? = this
            repeat(8) {
                when (val value = current) {
                    is Activity -> return value
                    is ContextWrapper -> current = value.baseContext
                    else -> return null
                }
            }
            return null
        }

        /**
         * Rounds to the nearest pixel: 25 dp at density 1.5 is 37.5, plus 0.5 is 38, truncated to
         * 38.
         */
        private fun Activity.dp(value: Int): Int =
            (value * resources.displayMetrics.density + 0.5f).toInt()

        private fun present(activity: Activity, message: String, duration: Int, type: Type) {
            if (activity.isFinishing || activity.isDestroyed) return
            val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
            // Removing an earlier toast keeps one visible at a time; that toast's pending hide
            // then finds its parent is no longer root and does nothing.
            root.findViewWithTag<View>(TOAST_TAG)?.let(root::removeView)

            val success = Color.rgb(13, 153, 125)
            val error = Color.rgb(192, 61, 69)
            // iconColor also colours the header line below.
            val iconColor = when (type) {
                Type.ERROR -> error
                Type.SUCCESS -> success
                Type.INFO -> success
            }

            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12))
                background = GradientDrawable().apply {
                    setColor(Color.WHITE)
                    cornerRadius = activity.dp(25).toFloat()
                    setStroke(activity.dp(1), Color.rgb(231, 233, 245))
                }
                elevation = activity.dp(12).toFloat()
            }

            val icon = Icon(activity, type)
            // The icon is a fixed 39 dp square, and Icon sizes its drawing from it.
            card.addView(icon, LinearLayout.LayoutParams(activity.dp(39), activity.dp(39)))

            val textColumn = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(activity.dp(12), 0, 0, 0)
            }
            textColumn.addView(TextView(activity).apply {
                text = when (type) {
                    Type.ERROR -> "Travel Mood Pro"
                    Type.SUCCESS -> "Saved Trips"
                    Type.INFO -> "Travel Mood Pro"
                }
                setTextColor(iconColor)
                textSize = 15f
                typeface = Typeface.DEFAULT_BOLD
            })
            textColumn.addView(TextView(activity).apply {
                text = message
                setTextColor(Color.rgb(47, 58, 78))
                textSize = 13f
                // Long messages are cut after four lines.
                maxLines = 4
            })
            // Width 0 with weight 1 gives the text column all the card width left after the icon.
            card.addView(textColumn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            val rootLocation = IntArray(2)
            root.getLocationOnScreen(rootLocation)
            // When the content view starts within 26 dp of the screen top, the toast is pushed 64
            // dp down, otherwise 16 dp; a root at y = 0 gets 64 dp.
            val topSafeMargin = if (rootLocation[1] < activity.dp(26)) activity.dp(64) else activity.dp(16)

            val container = FrameLayout(activity).apply {
                tag = TOAST_TAG
                addView(card, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    leftMargin = activity.dp(20)
                    rightMargin = activity.dp(20)
                })
                // It starts transparent and 18 dp higher, so the animation below fades and slides
                // it into place.
                alpha = 0f
                translationY = -activity.dp(18).toFloat()
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                contentDescription = message
            }
            root.addView(container, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            ).apply {
                topMargin = topSafeMargin
            })

            container.animate().alpha(1f).translationY(0f).setDuration(160L).start()
            // Holding only a weak reference means the delayed task does not keep the container
            // reachable after it leaves the view tree.
            val ref = WeakReference(container)
            // Only LENGTH_LONG gets 3.5 s; any other value, LENGTH_SHORT included, gets 2.6 s.
            val delay = if (duration == Toast.LENGTH_LONG) 3_500L else 2_600L
            ui.postDelayed({
                val view = ref.get() ?: return@postDelayed
                // The parent check skips a container already replaced, and withEndAction checks
                // again because a new toast may remove it during the 160 ms fade.
                if (view.parent === root) {
                    view.animate()
                        .alpha(0f)
                        .translationY(-activity.dp(14).toFloat())
                        .setDuration(160L)
                        .withEndAction { if (view.parent === root) root.removeView(view) }
                        .start()
                }
            }, delay)
        }
    }

    /**
     * Draws a tinted disc with a cross for ERROR or a tick for the other types, all scaled from
     * the view's smaller side.
     */
    private class Icon(context: Context, private val type: Type) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f
            val cy = height / 2f
            // side is the view's smaller dimension, so for 78 px the disc radius is 0.49 × 78 ≈
            // 38.2 px and the stroke 0.085 × 78 ≈ 6.6 px.
            val side = kotlin.math.min(width, height).toFloat()

            paint.style = Paint.Style.FILL
            paint.color = if (type == Type.ERROR) Color.rgb(252, 231, 233) else Color.rgb(219, 250, 234)
            canvas.drawCircle(cx, cy, side * 0.49f, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = side * 0.085f
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.color = if (type == Type.ERROR) Color.rgb(192, 61, 69) else Color.rgb(22, 164, 93)
            val path = Path()
            if (type == Type.ERROR) {
                // Each cross arm reaches 0.14 of the side from the centre on both axes.
                val d = side * 0.14f
                path.moveTo(cx - d, cy - d)
                path.lineTo(cx + d, cy + d)
                path.moveTo(cx + d, cy - d)
                path.lineTo(cx - d, cy + d)
            } else {
                // The tick runs from left of centre down to its low point, then up to the right.
                path.moveTo(cx - side * 0.17f, cy)
                path.lineTo(cx - side * 0.04f, cy + side * 0.12f)
                path.lineTo(cx + side * 0.22f, cy - side * 0.16f)
            }
            canvas.drawPath(path, paint)
        }
    }
}
