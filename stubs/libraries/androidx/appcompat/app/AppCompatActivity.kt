/*
 * Stand-in for AppCompat's AppCompatActivity. AppCompat can't be had here: its classes need its
 * resources, which Debian's aapt2 can't build against its framework-res. The app only uses what
 * android.app.Activity already gives, so this is a plain Activity.
 */
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
