/*
 * Stand-in for androidx.biometric's BiometricPrompt. The prompt is the phone's fingerprint sensor,
 * a device that can't run here: authenticate() leaves the request pending, and whoever plays the
 * user's finger accepts or refuses it with acceptPending() or refusePending(). The answer reaches
 * the app's callback through the app's executor, as the library would deliver it.
 */
package androidx.biometric

import android.app.Activity
import java.security.Signature
import java.util.concurrent.Executor

class BiometricPrompt(
    @Suppress("UNUSED_PARAMETER") activity: Activity,
    private val executor: Executor,
    private val callback: AuthenticationCallback
) {
    abstract class AuthenticationCallback {
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
    }

    class AuthenticationResult(val cryptoObject: CryptoObject?)

    class CryptoObject(val signature: Signature)

    /** The sensor shows no text, so the prompt's texts are taken and dropped. */
    class PromptInfo private constructor() {
        @Suppress("UNUSED_PARAMETER")
        class Builder {
            fun setTitle(title: CharSequence) = this
            fun setSubtitle(subtitle: CharSequence?) = this
            fun setNegativeButtonText(text: CharSequence) = this
            fun setAllowedAuthenticators(authenticators: Int) = this
            fun build() = PromptInfo()
        }
    }

    private var crypto: CryptoObject? = null

    fun authenticate(@Suppress("UNUSED_PARAMETER") info: PromptInfo, crypto: CryptoObject) {
        this.crypto = crypto
        pending = this
    }

    /** A strong biometric check with no key to unlock. */
    fun authenticate(@Suppress("UNUSED_PARAMETER") info: PromptInfo) {
        crypto = null
        pending = this
    }

    companion object {
        const val ERROR_NEGATIVE_BUTTON = 13

        /** The prompt the sensor is showing, if any. */
        @Volatile var pending: BiometricPrompt? = null
            private set

        /** A recognised finger: the app gets its crypto object back, now allowed to sign. */
        fun acceptPending(): Boolean = take()?.let { prompt ->
            prompt.executor.execute { prompt.callback.onAuthenticationSucceeded(AuthenticationResult(prompt.crypto)) }
            true
        } ?: false

        /** The user taps the prompt's negative button. */
        fun refusePending(): Boolean = take()?.let { prompt ->
            prompt.executor.execute { prompt.callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, "Ακύρωση") }
            true
        } ?: false

        private fun take(): BiometricPrompt? = synchronized(this) { pending.also { pending = null } }
    }
}
