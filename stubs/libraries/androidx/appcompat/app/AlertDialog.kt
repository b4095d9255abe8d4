/*
 * Stand-in for AppCompat's AlertDialog and its Builder (AppCompat's classes need resources that
 * Debian's aapt2 can't build here). The dialog is the framework's android.app.AlertDialog; the
 * builder holds just the members the app calls.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

open class AlertDialog(context: Context) : android.app.AlertDialog(context) {
    open class Builder(private val context: Context) {
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private val buttons = mutableListOf<Triple<Int, CharSequence, DialogInterface.OnClickListener?>>()

        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }

        fun setMessage(message: CharSequence?): Builder = apply { this.message = message }

        fun setPositiveButton(text: CharSequence, listener: DialogInterface.OnClickListener?): Builder =
            apply { buttons += Triple(DialogInterface.BUTTON_POSITIVE, text, listener) }

        fun setNegativeButton(text: CharSequence, listener: DialogInterface.OnClickListener?): Builder =
            apply { buttons += Triple(DialogInterface.BUTTON_NEGATIVE, text, listener) }

        fun create(): AlertDialog = AlertDialog(context).also { dialog ->
            dialog.setTitle(title)
            // The framework dialog shows a message view only if it has a message before show().
            message?.let(dialog::setMessage)
            buttons.forEach { (which, text, listener) -> dialog.setButton(which, text, listener) }
        }

        fun show(): AlertDialog = create().also { it.show() }
    }
}
