/*
 * Stand-in for androidx.biometric's BiometricManager (the library needs resources that Debian's
 * aapt2 can't build here). It hands on to the framework's BiometricManager.
 */
package androidx.biometric

import android.content.Context
import android.os.Build

class BiometricManager private constructor(private val framework: android.hardware.biometrics.BiometricManager?) {
    object Authenticators {
        const val BIOMETRIC_STRONG = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
    }

    @Suppress("DEPRECATION")
    fun canAuthenticate(authenticators: Int): Int = when {
        // Below API 29 this stub reports no hardware, unlike androidx, which queries the
        // fingerprint sensor on those versions.
        framework == null -> BIOMETRIC_ERROR_NO_HARDWARE
        Build.VERSION.SDK_INT >= 30 -> framework.canAuthenticate(authenticators)
        else -> framework.canAuthenticate()
    }

    companion object {
        const val BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
        const val BIOMETRIC_ERROR_NO_HARDWARE = android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE

        fun from(context: Context) = BiometricManager(
            if (Build.VERSION.SDK_INT >= 29) context.getSystemService(android.hardware.biometrics.BiometricManager::class.java) else null
        )
    }
}
