/*
 * Connects an onboarding tour running in a WebView to native code over a web message channel. Each
 * incoming message must pass a set of gates before it is acted on: it must come from the same
 * WebView and the main frame, over an HTTPS origin on the default port, from a page path in the
 * allowlist, after onVerified, and while allowed() holds. The order of steps is install, then
 * onVerified, then a "profile" message that sets profileScope; only after all three does ready()
 * permit library and badge events. onNavigation resets the page-derived state, dispose removes the
 * listener, and every outbound script goes through call().
 */
package com.lansato.travelmoodpro

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Holds the activity and WebView only weakly; the lambdas supply the host's permission check,
 * library launch, visibility change and badge value.
 */
class TMPAndroidOnboarding(
    activity: MainActivity,
    webView: WebView,
    private val allowed: () -> Boolean,
    private val openLibrary: () -> Unit,
    private val visibility: (Boolean) -> Unit,
    private val badgeCount: () -> Int
) {
    private val activityRef = WeakReference(activity)
    private val webRef = WeakReference(webView)
    private var installed = false
    private var verified = false
    private var profileScope: String? = null
    /**
     * Mirrors the last "visibility" message, and onNavigation clears it.
     */
    var isWebTourVisible: Boolean = false
        private set

    /**
     * Installs during construction, so installed is true from then on when the listener feature
     * exists, and stays false otherwise, which blocks onVerified and ready().
     */
    init { install(webView) }

    private fun install(web: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(web, CHANNEL, setOf(ALLOWED_ORIGIN)) { view, message, origin, main, _ ->
            if (view != webRef.get() || !main || !trustedOrigin(origin) || !validPage() || !verified || !allowed()) return@addWebMessageListener
            val raw = runCatching { message.data }.getOrNull() ?: return@addWebMessageListener
            // Messages longer than 2048 characters are dropped before JSON parsing.
            if (raw.length > 2048) return@addWebMessageListener
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return@addWebMessageListener
            when (json.optString("event")) {
                "profile" -> {
                    val scope = json.optString("scope")
                    // Only exactly 64 lowercase hex characters are accepted; anything else leaves
                    // the previous scope unchanged.
                    if (scope.matches(Regex("^[a-f0-9]{64}$"))) profileScope = scope
                }
                "visibility" -> json.optBoolean("visible", false).also {
                    isWebTourVisible = it
                    visibility(it)
                }
                "library" -> if (ready()) {
                    TMPNativeOnboarding.startLibrary(this)
                    openLibrary()
                }
                "badge" -> if (ready()) call("badgeCount(${badgeCount().coerceAtLeast(0)})")
            }
        }
        installed = true
        TMPNativeOnboarding.setHost(this)
    }
    /**
     * A port of -1 means the URI names no port; only that or 443 passes.
     */
    private fun trustedOrigin(uri: Uri): Boolean = uri.scheme == "https" && uri.host == "travelmood.example" && (uri.port == -1 || uri.port == 443)
    /**
     * Reads the WebView's current URL, so the check follows navigation; a cleared reference or an
     * unparsable URL gives false.
     */
    private fun validPage(): Boolean = runCatching { val uri = Uri.parse(webRef.get()?.url.orEmpty()); trustedOrigin(uri) && uri.path in ALLOWED_PATHS }.getOrDefault(false)
    fun ready() = installed && verified && profileScope != null && validPage() && allowed() && activityRef.get()?.let { !it.isFinishing && !it.isDestroyed } == true
    // Hex SHA-256 of "<profileScope>|<session cookie>", or "" when there is no session cookie.
    fun cookieKey(): String {
        // The whole trimmed name=value pair is kept, so the hash covers the cookie name as well as
        // its value.
        val cookie = CookieManager.getInstance().getCookie(LOGIN_URL).orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("TMPLOGIN_PROD_SID=") }.orEmpty()
        if (cookie.isEmpty()) return ""
        // Before any "profile" message the scope is empty, so the hashed text begins with "|".
        val digest = MessageDigest.getInstance("SHA-256").digest("${profileScope.orEmpty()}|$cookie".toByteArray())
        // Masking with 0xff maps signed bytes to 0..255 so each prints as two digits, e.g. -1
        // becomes "ff"; the result is 64 characters long.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
    /**
     * Sets verified only after the checks pass, then activates the page with the count clamped at
     * zero.
     */
    fun onVerified(count: Int) { if (installed && validPage() && allowed()) { verified = true; call("activate(${count.coerceAtLeast(0)})") } }
    /**
     * After navigation the new page must be verified and must send a profile again before ready()
     * can hold.
     */
    fun onNavigation() { verified = false; profileScope = null; isWebTourVisible = false; TMPNativeOnboarding.cancelFor(this) }
    fun call(expression: String) {
        val view = webRef.get() ?: return
        // post moves the work to the UI thread, and the checks run again there because the page
        // may have changed after the call was queued.
        view.post {
            if (!validPage() || !verified || !allowed()) return@post
            // The guard makes this a no-op when the page defines no TMPAndroidOnboarding object;
            // the result is ignored.
            view.evaluateJavascript("window.TMPAndroidOnboarding&&window.TMPAndroidOnboarding.$expression;", null)
        }
    }
    fun dispose() { TMPNativeOnboarding.cancelFor(this); installed = false; verified = false; webRef.get()?.let { view -> if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(view, CHANNEL) } }
    private companion object {
        const val CHANNEL = "TMPAndroidTourChannel"
        const val ALLOWED_ORIGIN = "https://travelmood.example"
        const val LOGIN_URL = "https://travelmood.example/beta/"
        /**
         * Paths must match exactly, so "/beta/other" is rejected; query strings are not part of
         * Uri.path.
         */
        val ALLOWED_PATHS = setOf("/beta", "/beta/", "/beta/index.php")
    }
}
