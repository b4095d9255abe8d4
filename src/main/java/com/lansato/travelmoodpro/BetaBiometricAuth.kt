/*
 * Puts a cover over a WebView's protected pages until the server session is confirmed, and offers
 * an optional sign-in bound to this device and unlocked by a strong biometric. The host activity
 * calls the public hooks for start-up, background, screen off and wake, and page loads. These
 * hooks set the lock flags and show or remove a full-screen cover. Server calls run on plain
 * threads through requestAsync or the wake probe, and their results come back through
 * runOnUiThread, so the background threads never touch the flag fields. Enrolling creates an EC
 * key in the Android Keystore that needs biometric authentication for each use, signs a server
 * challenge with it, and saves the device id. Login signs a new challenge and then loads the beta
 * home page.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * The activity supplies the content root, the preferences and the UI thread. onNetworkOffline is
 * called when a session reset or a wake check decides that the network is down, and
 * onOfflinePageLoaded is called right after it.
 */
class BetaBiometricAuth(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val onNetworkOffline: () -> Unit
) {
    /**
     * ok is true only for a 2xx status whose JSON has "ok" set to true. error falls back to "HTTP
     * <status>". Only requestAsync sets networkUnavailable, for non-TLS I/O failures.
     */
    private data class Response(
        val ok: Boolean,
        val body: JSONObject,
        val error: String,
        val networkUnavailable: Boolean = false
    )

    /**
     * This assumes the content root is a FrameLayout. The cover is added to it as the last
     * child, so it draws over the WebView.
     */
    private val root = activity.findViewById<FrameLayout>(android.R.id.content)
    /**
     * The only key read or written here is "device_id".
     */
    private val prefs = activity.getSharedPreferences("tmp_beta_device_5b3", Context.MODE_PRIVATE)
    /**
     * Bound to the main looper, so delayed wake retries and the delayed enrollment offer run on
     * the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val endpoint = "https://travelmood.example/beta/auth/android-biometric.php"
    private val stageHome = "https://travelmood.example/beta/auth/"
    private val betaHome = "https://travelmood.example/beta/"
    /**
     * There is a single alias. Enrolling deletes any existing entry under it before generating the
     * new key.
     */
    private val keyAlias = "TMP_BETA_5B3_AUTH_KEY"

    /**
     * Non-null exactly while the cover is attached. Several guards use it to mean "the page is
     * covered".
     */
    private var privacyCurtain: FrameLayout? = null
    /**
     * Set for the whole enroll or login flow. It is cleared by error(), by the finish callbacks,
     * or by a biometric prompt error.
     */
    private var busy = false
    private var offeredEnrollment = false
    private var lockedForAuthentication = false
    /**
     * True while a password_fallback request is outstanding. It blocks new resets, logins and
     * foreground resets.
     */
    private var sessionResetInProgress = false
    /**
     * True from a successful reset or a 401 wake result until onStageLoginLoaded sees the login
     * page and removes the cover.
     */
    private var waitingForLoginPage = false
    /**
     * Set when the screen goes dark on a protected page. A wake-check outcome or
     * onAppWentBackground clears it.
     */
    private var screenOffHold = false

    // The generation keeps a late result from an old sleep/wake cycle
    // from acting on a newer one.
    private var screenWakeCheckGeneration = 0
    /**
     * Stops a second probe from starting while one is still in flight.
     */
    private var screenWakeCheckInProgress = false
    /**
     * Counts the retries in the current wake window, from 0 to 2.
     */
    private var screenWakeRetryCount = 0

    fun isNativeAuthenticationInProgress(): Boolean = busy

    /**
     * Both conditions are required: the stored id must be 64 lowercase hex characters, and the
     * Keystore alias must exist.
     */
    fun hasEnrollment(): Boolean = savedDeviceId() != null && keyExists()

    fun isLockedForAuthentication(): Boolean = lockedForAuthentication

    /**
     * Returns true only when no internet-capable network is present; the page is then covered and
     * locked without any server call. With no saved id it returns false and leaves the page
     * uncovered. Otherwise it starts a reset and returns false.
     */
    fun initializeBeforeWebViewLoad(): Boolean {
        if (deviceNetworkDefinitelyDisconnected()) {
            lockedForAuthentication = true
            showPrivacyCurtain()
            return true
        }

        val savedId = savedDeviceId() ?: return false
        lockedForAuthentication = true
        showPrivacyCurtain()

        // Drop the saved enrollment if its key is gone, then reset the
        // server session before the login page is shown.
        if (!keyExists()) clearLocalEnrollment()
        // savedId was read before the enrollment was cleared, so the reset still sends the old id.
        resetSessionAndShowPremiumLogin(savedId)
        return false
    }

    /**
     * A missing active network or one without INTERNET counts as disconnected. Null capabilities
     * or an exception count as connected, so in doubt the online path is tried. The stricter
     * deviceNetworkConfirmedOffline below is used only after the wake retries fail.
     */
    private fun deviceNetworkDefinitelyDisconnected(): Boolean = try {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork
        if (network == null) {
            true
        } else {
            val capabilities = manager.getNetworkCapabilities(network)
            capabilities != null && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    } catch (_: Exception) {
        false
    }

    fun onOfflinePageLoaded() {
        // Removes the cover only while locked and while the WebView shows the bundled offline
        // page, so that page becomes visible.
        if (lockedForAuthentication && webView.url?.startsWith("file:///android_asset/offline.html") == true) {
            dismissPrivacyCurtain()
        }
    }

    fun retryOnlineFromOffline() {
        if (sessionResetInProgress) return
        // Without an enrollment, a fresh random id is sent. It is not stored.
        resetSessionAndShowPremiumLogin(savedDeviceId() ?: randomId())
    }

    fun onReturnedToForeground() {
        // A screen-off pause is handled by the wake check, not by a session reset.
        if (screenOffHold) return

        // A covered page is reset and sent back to the login page on return.
        if (privacyCurtain != null && !sessionResetInProgress && !waitingForLoginPage) {
            // A return while a reset or a login-page load is running does nothing; those flows
            // remove the cover themselves.
            resetSessionAndShowPremiumLogin(savedDeviceId() ?: randomId())
        }
    }

    fun onScreenWentDark() {
        val currentUrl = webView.url ?: ""
        // Arms only on beta pages outside the auth stage, and only when nothing is locked,
        // resetting or waiting for the login page.
        if (sessionResetInProgress || waitingForLoginPage || lockedForAuthentication ||
            !currentUrl.startsWith(betaHome) || currentUrl.startsWith(stageHome)
        ) return

        // Start a fresh wake-check window for every sleep event, even if an
        // older wake event left a retry already scheduled.
        screenOffHold = true
        // Bumping the generation makes any wake check still in flight discard its result.
        screenWakeCheckGeneration += 1
        screenWakeCheckInProgress = false
        screenWakeRetryCount = 0

        // Cover the protected page until the wake check decides what to show.
        showPrivacyCurtain()
    }

    fun onScreenWoke() {
        // Without a hold from onScreenWentDark, a wake is treated like a return to the foreground.
        if (screenOffHold) verifySessionAfterScreenWake() else onReturnedToForeground()
    }

    /**
     * Stricter than deviceNetworkDefinitelyDisconnected above. A missing network, null
     * capabilities, or a network lacking INTERNET or VALIDATED all count as offline.
     */
    private fun deviceNetworkConfirmedOffline(): Boolean {
        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return true
        val capabilities = manager.getNetworkCapabilities(network) ?: return true
        return !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun verifySessionAfterScreenWake() {
        // Probes logout-token.php with the current cookies: 200 with a csrf
        // field means the session is still valid, 401 means it is gone.
        if (!screenOffHold || screenWakeCheckInProgress || activity.isFinishing || activity.isDestroyed) return
        val cookieHeader = CookieManager.getInstance().getCookie(betaHome).orEmpty()
        // The generation is bumped again so that only this probe's result is applied. For example,
        // a sleep sets it to 4 and this check makes it 5; if the screen goes dark again it becomes
        // 6, and the result tagged 5 is dropped.
        val generation = ++screenWakeCheckGeneration
        screenWakeCheckInProgress = true
        Thread {
            val statusCode = try {
                val connection = (URL("${stageHome}logout-token.php").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 5500
                    readTimeout = 6500
                    // Redirects are not followed, so a redirect shows up as a 3xx status and goes
                    // to the retry branch.
                    instanceFollowRedirects = false
                    requestMethod = "GET"
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Accept", "application/json")
                    if (cookieHeader.isNotBlank()) setRequestProperty("Cookie", cookieHeader)
                }
                try {
                    val status = connection.responseCode
                    if (status == HttpURLConnection.HTTP_OK) {
                        val body = connection.inputStream.bufferedReader(Charsets.UTF_8)
                            .use { it.readText().take(2000) }
                        if (JSONObject(body).has("csrf")) HttpURLConnection.HTTP_OK else HttpURLConnection.HTTP_UNAVAILABLE
                    } else status
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) {
                // Any exception becomes 0. The retry branch later uses 0 to tell a connection
                // failure from an HTTP error.
                0
            }
            activity.runOnUiThread {
                // Drops the result if the activity is gone, a newer generation exists, or the hold
                // was cleared, for example by onAppWentBackground.
                if (activity.isFinishing || activity.isDestroyed ||
                    generation != screenWakeCheckGeneration || !screenOffHold
                ) return@runOnUiThread
                screenWakeCheckInProgress = false
                when (statusCode) {
                    HttpURLConnection.HTTP_OK -> {
                        screenOffHold = false
                        screenWakeRetryCount = 0
                        dismissPrivacyCurtain()
                    }
                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        // Navigate to the PHP login while the protected page
                        // is still covered.
                        screenOffHold = false
                        screenWakeRetryCount = 0
                        lockedForAuthentication = true
                        waitingForLoginPage = true
                        // The cover stays in place; onStageLoginLoaded removes it because
                        // waitingForLoginPage is set.
                        webView.loadUrl("${stageHome}index.php")
                    }
                    else -> {
                        // A wake can run up to three probes: the first and second failures each
                        // schedule a retry, and the third goes to the offline check or the toast.
                        if (screenWakeRetryCount < 2) {
                            screenWakeRetryCount += 1
                            // Retry the check up to twice before giving up.
                            handler.postDelayed({ verifySessionAfterScreenWake() }, 1300)
                        } else if (statusCode == 0 && deviceNetworkConfirmedOffline()) {
                            // The offline page is chosen only when the last probe failed at the
                            // connection level and the network is confirmed offline.
                            screenOffHold = false
                            lockedForAuthentication = true
                            onNetworkOffline()
                            onOfflinePageLoaded()
                        } else {
                            // Keep the page covered on transient errors; a tap
                            // on the cover runs the check again.
                            TMPNativeToast.makeText(activity, "Δεν ήταν δυνατός ο έλεγχος συνεδρίας. Πάτησε για επανάληψη.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }.start()
    }

    fun onAppWentBackground() {
        screenOffHold = false
        // Discards any wake check in flight. Clearing the hold routes a later wake through
        // onReturnedToForeground.
        screenWakeCheckGeneration += 1
        // Only a device with a saved enrollment is covered and reset here.
        if (savedDeviceId() == null) return
        lockedForAuthentication = true
        showPrivacyCurtain()
        // If a biometric flow is running, the reset is skipped. The page stays covered until a tap
        // or a return to the foreground resets it.
        if (!busy) resetSessionAndShowPremiumLogin(savedDeviceId() ?: randomId())
    }

    fun onStageLoginLoaded(url: String) {
        // Query parameters after index.php are ignored.
        val loginPath = url.substringBefore('?')
        // Matches the bare stage root, or index.php with any query string.
        if (url == stageHome || loginPath == "${stageHome}index.php") {
            // Login loads that this class did not ask for, or that arrive while a reset is still
            // running, leave the cover in place.
            if (!waitingForLoginPage || sessionResetInProgress) return
            waitingForLoginPage = false
            dismissPrivacyCurtain()
        }
    }

    fun onProtectedBetaLoaded() {
        // A late page-finished callback must not unlock a page that is still
        // covered for a wake check or a session reset.
        if (screenOffHold || (lockedForAuthentication && (sessionResetInProgress ||
                waitingForLoginPage || privacyCurtain != null))
        ) return
        // From here the page counts as unlocked, and requestedFromLoginButton and
        // unlockWithBiometrics may run.
        lockedForAuthentication = false
        if (!hasEnrollment() && !offeredEnrollment) {
            offeredEnrollment = true
            // The offer is made at most once per instance. offerEnrollment checks its conditions
            // again after the 650 ms delay.
            handler.postDelayed({ offerEnrollment() }, 650)
        }
    }

    fun requestedFromLoginButton() {
        val currentPath = (webView.url ?: "").substringBefore('?')
        // Only the stage login page may start a biometric login, and only while nothing covers or
        // resets it.
        if (currentPath != stageHome && currentPath != "${stageHome}index.php") return
        if (sessionResetInProgress || waitingForLoginPage || privacyCurtain != null) return
        if (!hasEnrollment()) {
            TMPNativeToast.makeText(activity, "Πρώτα σύνδεση με Google/password και ενεργοποίηση fingerprint.", Toast.LENGTH_LONG).show()
            return
        }
        unlockWithBiometrics()
    }

    /**
     * Repeated taps or hooks do nothing while a reset request is outstanding.
     */
    private fun resetSessionAndShowPremiumLogin(deviceId: String) {
        if (sessionResetInProgress) return
        showPrivacyCurtain()
        sessionResetInProgress = true
        // Cleared so that onStageLoginLoaded ignores login loads until this request completes.
        waitingForLoginPage = false
        requestAsync("password_fallback", mapOf("device_id" to deviceId)) { result ->
            sessionResetInProgress = false
            if (result.ok) {
                // Load the stage login before the cover is removed.
                waitingForLoginPage = true
                webView.loadUrl("${stageHome}index.php")
            } else if (result.networkUnavailable) {
                waitingForLoginPage = false
                lockedForAuthentication = true
                onNetworkOffline()
                onOfflinePageLoaded()
            } else {
                // The cover stays in place; a tap on it runs the reset again.
                TMPNativeToast.makeText(activity, "Αδυναμία ασφαλούς σύνδεσης. Έλεγξε το δίκτυο και πάτησε την οθόνη για επανάληψη.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun offerEnrollment() {
        // Checked again because this runs after a delay, and the page or the enrollment may have
        // changed in the meantime.
        if (activity.isFinishing || activity.isDestroyed || hasEnrollment() || lockedForAuthentication ||
            webView.url?.startsWith(betaHome) != true) return
        val manager = BiometricManager.from(activity)
        if (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
            BiometricManager.BIOMETRIC_SUCCESS
        ) return

        MaterialAlertDialogBuilder(activity)
            .setTitle("Ενεργοποίηση δακτυλικού αποτυπώματος")
            .setMessage("Θέλεις ασφαλή είσοδο στο Travel Mood Pro χωρίς να επιλέγεις κάθε φορά Google account; Η εγγραφή αφορά μόνο αυτή τη συσκευή και ισχύει έως 30 ημέρες από την τελευταία χρήση.")
            .setPositiveButton("Ενεργοποίηση") { _, _ -> enrollDevice() }
            .setNegativeButton("Αργότερα", null)
            .show()
    }

    /**
     * The steps run in order: enroll_begin, then a new key, then a biometric signature, then
     * enroll_finish, and finally the id is saved. The id is stored only after the server accepts
     * it. Every failure path passes through error(), or through the prompt's error callback, which
     * clears busy.
     */
    private fun enrollDevice() {
        if (busy || webView.url?.startsWith(betaHome) != true || !biometricsAvailable()) return
        val deviceId = savedDeviceId() ?: randomId()
        busy = true
        requestAsync("enroll_begin", mapOf("device_id" to deviceId)) { begin ->
            if (!begin.ok) { error(begin.error); return@requestAsync }
            // A missing challenge becomes empty. It then fails the 64-hex check in biometricSign,
            // which clears the enrollment and shows an error.
            val challenge = begin.body.optString("challenge", "")
            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
                if (keyStore.containsAlias(keyAlias)) keyStore.deleteEntry(keyAlias)
                val keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore")
                val builder = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                // On R and later, a timeout of 0 requires a strong biometric for every use. Older
                // versions get the same per-operation rule from a validity of -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                } else {
                    @Suppress("DEPRECATION")
                    builder.setUserAuthenticationValidityDurationSeconds(-1)
                }
                keyPairGenerator.initialize(builder.build())
                val generated = keyPairGenerator.generateKeyPair()
                val publicKey = generated.public as? ECPublicKey ?: throw IllegalStateException("EC key unavailable")
                // The X.509-encoded public key is sent as Base64 with no line breaks.
                val publicKeyB64 = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
                biometricSign("enroll", deviceId, challenge) { signature ->
                    requestAsync("enroll_finish", mapOf(
                        "device_id" to deviceId,
                        "challenge" to challenge,
                        "public_key" to publicKeyB64,
                        "signature" to signature
                    )) { finish ->
                        busy = false
                        if (finish.ok) {
                            prefs.edit().putString("device_id", deviceId).apply()
                            TMPNativeToast.makeText(activity, "Fingerprint ενεργοποιήθηκε για αυτή τη συσκευή.", Toast.LENGTH_LONG).show()
                        } else error(finish.error)
                    }
                }
            } catch (_: Exception) {
                error("Δεν ήταν δυνατή η δημιουργία ασφαλούς κλειδιού.")
            }
        }
    }

    /**
     * The guards match requestedFromLoginButton, so a call made while the page is covered or busy
     * does nothing.
     */
    private fun unlockWithBiometrics() {
        if (busy || sessionResetInProgress || waitingForLoginPage || privacyCurtain != null) return
        val deviceId = savedDeviceId() ?: return
        if (!biometricsAvailable()) return
        busy = true
        requestAsync("login_begin", mapOf("device_id" to deviceId)) { begin ->
            if (!begin.ok) {
                // A network failure keeps the enrollment; any other login_begin failure removes
                // the local id and key, so the device must enroll again.
                if (begin.networkUnavailable) { error(begin.error); return@requestAsync }
                clearLocalEnrollment()
                error("Η εγγραφή συσκευής έληξε ή ανακλήθηκε. Συνδέσου ξανά με Google/password.")
                return@requestAsync
            }
            val challenge = begin.body.optString("challenge", "")
            biometricSign("login", deviceId, challenge) { signature ->
                requestAsync("login_finish", mapOf(
                    "device_id" to deviceId,
                    "challenge" to challenge,
                    "signature" to signature
                )) { finish ->
                    busy = false
                    // busy is cleared before the outcome is handled. Success only loads the beta
                    // home; unlocking happens in onProtectedBetaLoaded.
                    if (finish.ok) webView.loadUrl(betaHome) else error("Η βιομετρική σύνδεση απέτυχε. Προσπάθησε ξανά.")
                }
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun biometricSign(operation: String, deviceId: String, challenge: String, next: (String) -> Unit) {
        try {
            // A failed require throws into the catch below, which wipes the enrollment.
            require(challenge.matches(Regex("[a-f0-9]{64}")))
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // If the alias is missing, the cast fails and the same catch handles it.
            val key = keyStore.getKey(keyAlias, null) as PrivateKey
            val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
            val executor = ContextCompat.getMainExecutor(activity)
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    try {
                        val proof = result.cryptoObject?.signature ?: throw IllegalStateException("Missing cryptographic proof")
                        val payload = "TMP-BIOMETRIC-V1\n$operation\n$deviceId\n$challenge".toByteArray(Charsets.UTF_8)
                        proof.update(payload)
                        next(Base64.encodeToString(proof.sign(), Base64.NO_WRAP))
                    } catch (_: Exception) { error("Η επαλήθευση κλειδιού απέτυχε.") }
                }
                // A cancel or an error only releases busy and shows no toast. A failed finger read
                // is not overridden, so the prompt stays open for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { busy = false }
            }
            BiometricPrompt(activity, executor, callback).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Travel Mood Pro")
                    .setSubtitle(if (operation == "enroll") "Ενεργοποίηση ασφαλούς πρόσβασης" else "Ξεκλείδωμα με δακτυλικό αποτύπωμα")
                    .setNegativeButtonText("Ακύρωση")
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .build(),
                BiometricPrompt.CryptoObject(signature)
            )
        } catch (_: Exception) {
            // Any setup failure, an invalidated key included, removes the saved id and the key.
            clearLocalEnrollment()
            error("Η συσκευή χρειάζεται νέα εγγραφή fingerprint. Συνδέσου με Google/password.")
        }
    }

    private fun biometricsAvailable(): Boolean {
        val result = BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        if (result == BiometricManager.BIOMETRIC_SUCCESS) return true
        error("Χρειάζεται ενεργό ισχυρό βιομετρικό αποτύπωμα. Χρησιμοποίησε Google/password.")
        return false
    }

    /**
     * Any stored value that is not 64 lowercase hex characters is treated as absent.
     */
    private fun savedDeviceId(): String? = prefs.getString("device_id", null)?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }

    private fun keyExists(): Boolean = try {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        store.containsAlias(keyAlias)
    } catch (_: Exception) { false }

    private fun clearLocalEnrollment() {
        prefs.edit().remove("device_id").apply()
        try { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { if (it.containsAlias(keyAlias)) it.deleteEntry(keyAlias) } } catch (_: Exception) {}
    }

    /**
     * 32 random bytes give 64 lowercase hex characters, so the result passes the same pattern that
     * savedDeviceId checks.
     */
    private fun randomId(): String = SecureRandom().let { rng -> ByteArray(32).also(rng::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) } }

    /**
     * If the activity is finishing, done is skipped. Flags such as busy or sessionResetInProgress
     * then keep the values they had.
     */
    private fun requestAsync(action: String, fields: Map<String, String>, done: (Response) -> Unit) {
        Thread {
            val result = try { request(action, fields) } catch (error: Exception) {
                // I/O failures other than TLS errors count as the network
                // being unavailable.
                val offline = error is IOException && error !is SSLException
                // The error text is the generic communication message. networkUnavailable decides
                // whether the caller switches to the offline page.
                Response(false, JSONObject(), "Αδυναμία επικοινωνίας με τον server.", offline)
            }
            activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) done(result) }
        }.start()
    }

    /**
     * Runs a blocking request and must be called off the UI thread; requestAsync does this.
     */
    private fun request(action: String, fields: Map<String, String>): Response {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 6500; readTimeout = 9500; instanceFollowRedirects = false
            requestMethod = "POST"; doOutput = true
            setRequestProperty("X-TMP-Native", "TMP-Android-Beta-5B3")
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
            // Sends the WebView's cookies for the stage path, so the server sees the same session
            // as the page.
            CookieManager.getInstance().getCookie(stageHome)?.let { if (it.isNotBlank()) setRequestProperty("Cookie", it) }
        }
        // "action" is added last, so it replaces any field with the same key.
        val body = (fields + ("action" to action)).entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val status: Int
        val raw: String
        val updates: List<String>
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            status = connection.responseCode
            // errorStream can be null; raw is then empty and the parse below yields an empty object.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // At most 12000 characters of the reply are kept.
            raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText().take(12000) }.orEmpty()
            // Header names are compared without regard to case. The null key, which holds the status
            // line, is skipped.
            updates = connection.headerFields.filterKeys { it != null && it.equals("Set-Cookie", true) }.values.flatMap { it ?: emptyList() }
        } finally {
            connection.disconnect()
        }
        if (updates.isNotEmpty()) {
            // Copy the response cookies into the WebView store on the UI thread.
            val remaining = CountDownLatch(updates.size)
            activity.runOnUiThread {
                val cookies = CookieManager.getInstance()
                updates.forEach { cookie -> cookies.setCookie(stageHome, cookie) { remaining.countDown() } }
            }
            remaining.await(3, TimeUnit.SECONDS)
            CookieManager.getInstance().flush()
        }
        // A reply that is not JSON, such as a 500 error page in HTML, becomes Response(false, {},
        // "HTTP 500").
        val json = try { JSONObject(raw) } catch (_: Exception) { JSONObject() }
        return Response(status in 200..299 && json.optBoolean("ok"), json, json.optString("error", "HTTP $status"))
    }

    private fun error(message: String) {
        // Clearing busy here releases every flow that ends in an error.
        busy = false
        TMPNativeToast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    // Opaque cover over the page content. A tap runs the wake check again
    // or resets the session and shows the login page.
    private fun showPrivacyCurtain() {
        // Calling this again while the cover is shown does nothing.
        if (privacyCurtain != null) return
        privacyCurtain = FrameLayout(activity).apply {
            setBackgroundColor(Color.rgb(248, 249, 255))
            // A clickable, focusable cover takes every touch, so the WebView beneath receives
            // none.
            isClickable = true
            isFocusable = true
            setOnClickListener {
                if (screenOffHold) verifySessionAfterScreenWake()
                else if (!sessionResetInProgress && !waitingForLoginPage) {
                    resetSessionAndShowPremiumLogin(savedDeviceId() ?: randomId())
                }
            }
            // Adds the cover with MATCH_PARENT for both width and height, so it fills the whole
            // content root.
            root.addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    private fun dismissPrivacyCurtain() {
        // Does nothing visible when no cover is attached.
        privacyCurtain?.let { root.removeView(it) }
        privacyCurtain = null
    }

}
