/*
 * Stand-in for Material's MaterialAlertDialogBuilder (Material's classes need resources that
 * Debian's aapt2 can't build here): the AlertDialog builder of the AppCompat stand-in.
 */
package com.google.android.material.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

class MaterialAlertDialogBuilder(context: Context) : AlertDialog.Builder(context)
