/*
 * Shows a full-screen, transparent dialog that holds a WebView on the beta page, blurs the native
 * saved-trips screen behind it, and opens the page's own account modal through injected
 * JavaScript. The WebViewClient allows only https loads on one host. It sends the user to
 * MainActivity for the amc=1 auth link, or when the auth page loads after a logout. Any other
 * landing page, or a main-frame error, closes the dialog with a toast. Once the page finishes,
 * ensureWebModalReady waits for the modal, shows it, and hands off to pollClosed, which dismisses
 * once the modal closes. Shared local flags stop every pending callback after dismissal or
 * navigation.
 */
package com.lansato.travelmoodpro

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

object NativeSavedTripsWebAccountOverlay {
    private const val BETA_URL = "https://travelmood.example/beta/"
    private const val LOGOUT_PATH = "/beta/auth/logout.php"
    private const val AUTH_PATH = "/beta/auth/index.php"

    fun show(activity: SavedTripsActivity, nativeScreen: View) {
        val web = WebView(activity)
        web.setBackgroundColor(Color.TRANSPARENT)
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        // Near-zero alpha keeps the WebView laid out and drawing but effectively invisible until
        // the modal is confirmed open, when alpha becomes 1.
        web.alpha = 0.01f
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        val dialog = Dialog(activity)
        // These flags are captured by the nested functions and client callbacks below. They are
        // the only link between the delayed posts, the JavaScript results and the dismiss
        // listener.
        var logoutSubmitted = false
        var navigationStarted = false
        var dismissed = false
        var nativeEventDispatched = false
        var modalWasVisible = false
        // Baseline for the 12000 ms give-up check in ensureWebModalReady.
        val startedAt = SystemClock.uptimeMillis()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }

        // navigationStarted is set before dismiss, so the dismiss listener and every later
        // callback or failClosed call becomes a no-op, and only one activity launch can happen.
        fun routeToMain(viaAuthLink: Boolean) {
            if (dismissed || navigationStarted) return
            navigationStarted = true
            dialog.dismiss()
            // The auth-link case reuses an existing MainActivity (CLEAR_TOP and SINGLE_TOP) and
            // passes the amc=1 URL as data. The post-logout case starts MainActivity in a new task
            // and clears the old one.
            val mainIntent = if (viaAuthLink) {
                Intent(Intent.ACTION_VIEW, Uri.parse("${BETA_URL}auth/index.php?amc=1"), activity, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
            } else {
                Intent(activity, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
            }
            activity.startActivity(mainIntent)
            activity.overridePendingTransition(0, 0)
        }

        // Does not set navigationStarted. Repeat calls still become no-ops because dismissing sets
        // dismissed through the listener.
        fun failClosed(message: String) {
            if (dismissed || navigationStarted) return
            dialog.dismiss()
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }

        // evaluateJavascript hands back JSON-encoded results, so the strings arrive wrapped in
        // quotes. The check repeats every 250 ms. It dismisses only after the overlay has been
        // seen open and then closed, so a brief "closed" before first display does not end the
        // dialog.
        fun pollClosed() {
            if (dismissed || navigationStarted || !dialog.isShowing) return
            web.evaluateJavascript(
                "(function(){var o=document.getElementById('tmLogoutPreviewOverlay');return o&&!o.hidden?'open':'closed';})()"
            ) { state ->
                if (dismissed || navigationStarted || !dialog.isShowing) return@evaluateJavascript
                if (state == "\"open\"") modalWasVisible = true
                if (state == "\"closed\"" && modalWasVisible) {
                    dialog.dismiss()
                } else {
                    web.postDelayed({ pollClosed() }, 250L)
                }
            }
        }

        fun ensureWebModalReady() {
            if (dismissed || navigationStarted || !dialog.isShowing) return
            // For example, a check running 12001 ms after show fails and closes the dialog.
            if (SystemClock.uptimeMillis() - startedAt > 12000L) {
                failClosed("Δεν ήταν διαθέσιμο το υπάρχον modal λογαριασμού.")
                return
            }

            // First phase. It runs until the page reports that the avatar event was dispatched.
            if (!nativeEventDispatched) {
                // The script returns 'waiting' until all five elements exist. The style tag is
                // added once, keyed by its id, and hides every body child except the overlay.
                web.evaluateJavascript(
                    """
                    (function(){
                        var overlay=document.getElementById('tmLogoutPreviewOverlay');
                        var avatar=document.getElementById('tmBetaHeaderAvatar');
                        var trigger=document.getElementById('tmLogoutPreviewTrigger');
                        var icon=document.getElementById('tmLogoutModalIcon');
                        var script=document.getElementById('tmLogoutPreviewScript');
                        if(!overlay||!avatar||!trigger||!icon||!script)return 'waiting';
                        if(!document.getElementById('tmp-native-modal-only')){
                          var style=document.createElement('style');
                          style.id='tmp-native-modal-only';
                          style.textContent='html,body{background:transparent!important;overflow:hidden!important;}' +
                            'body>*:not(#tmLogoutPreviewOverlay):not(style):not(script){visibility:hidden!important;pointer-events:none!important;}' +
                            'body::before,body::after,html::before,html::after{content:none!important;display:none!important;}' +
                            '#tmLogoutPreviewOverlay{visibility:visible!important;pointer-events:auto!important;}';
                          document.head.appendChild(style);
                        }
                        // Dispatch the ALREADY-IMPLEMENTED native long-press hook.
                        // Existing PHP role verification, CSRF and Owner/AMC toggle remain unchanged.
                        avatar.dispatchEvent(new Event('tm-beta-avatar-native-longpress'));
                        return 'sent';
                    })();
                    """.trimIndent()
                ) { state ->
                    if (dismissed || navigationStarted || !dialog.isShowing) return@evaluateJavascript
                    // "sent" moves to the visibility phase after 180 ms. Any other result,
                    // including "waiting", retries in 200 ms, still bounded by the 12 s limit.
                    if (state == "\"sent\"") {
                        nativeEventDispatched = true
                        web.postDelayed({ ensureWebModalReady() }, 180L)
                    } else {
                        web.postDelayed({ ensureWebModalReady() }, 200L)
                    }
                }
                return
            }

            // A boolean result comes back unquoted, as true or false.
            web.evaluateJavascript(
                "(function(){var o=document.getElementById('tmLogoutPreviewOverlay');return !!(o&&!o.hidden);})()"
            ) { visible ->
                if (dismissed || navigationStarted || !dialog.isShowing) return@evaluateJavascript
                if (visible == "true") {
                    modalWasVisible = true
                    web.alpha = 1f
                    // The modal is now shown to the user. Polling for its closure starts after 370
                    // ms.
                    web.postDelayed({ pollClosed() }, 370L)
                } else {
                    // If the event alone did not open the overlay, the trigger is clicked and
                    // visibility is checked again 420 ms later. This repeats until the overlay is
                    // visible or the timeout hits.
                    web.evaluateJavascript(
                        "(function(){var b=document.getElementById('tmLogoutPreviewTrigger');if(b)b.click();})()",
                        null
                    )
                    web.postDelayed({ ensureWebModalReady() }, 420L)
                }
            }
        }

        // Single teardown for every exit path. Setting dismissed makes pending posts and
        // JavaScript callbacks return early. The parent is read before removeView, and the WebView
        // is destroyed last.
        dialog.setOnDismissListener {
            dismissed = true
            val parent = web.parent as? ViewGroup
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) nativeScreen.setRenderEffect(null)
            web.stopLoading()
            parent?.removeView(web)
            web.destroy()
        }
        web.webViewClient = object : WebViewClient() {
            // Marks that a logout page load began. onPageFinished and onReceivedError use this
            // flag to tell the expected post-logout auth page apart from a failure.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
                if (uri?.scheme == "https" && uri.host == "travelmood.example" && uri.path == LOGOUT_PATH) {
                    logoutSubmitted = true
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Returning true cancels the load, so a missing request or any URL off the https
                // host is blocked.
                val uri = request?.url ?: return true
                if (uri.scheme != "https" || uri.host != "travelmood.example") return true
                // The amc=1 auth link is intercepted and never loaded in the WebView.
                if (uri.path == AUTH_PATH && uri.getQueryParameter("amc") == "1") {
                    routeToMain(true)
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (dismissed || navigationStarted) return
                val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull()
                // An unparseable or off-host finished URL closes the dialog with a toast.
                if (uri == null || uri.scheme != "https" || uri.host != "travelmood.example") {
                    failClosed("Η ασφαλής σύνδεση δεν είναι διαθέσιμη.")
                    return
                }
                // After a logout, landing on the auth path counts as success and starts a fresh
                // main task.
                if (logoutSubmitted && uri.path == AUTH_PATH) {
                    // As the page's own logout, it forgets the owner remembered for offline use.
                    TMPAccountGate.lock(activity, forgetOfflineOwner = true)
                    routeToMain(false)
                    return
                }
                // Only the beta index paths may continue. For example, reaching the auth path
                // without a logout fails here.
                if (uri.path != "/beta/" && uri.path != "/beta/index.php" && uri.path != "/beta") {
                    failClosed("Απαιτείται ενεργή σύνδεση για τις επιλογές λογαριασμού.")
                    return
                }
                // Gives the page 180 ms before the first readiness check.
                web.postDelayed({ ensureWebModalReady() }, 180L)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame errors before a logout close the dialog. Subresource errors are
                // ignored.
                if (request?.isForMainFrame == true && !logoutSubmitted) {
                    failClosed("Αδυναμία φόρτωσης του ασφαλούς modal.")
                }
            }
        }

        // Blur radius is 10 dp converted to pixels, so density 2.75 gives 27.5 px. RenderEffect
        // needs API 31, and the dismiss listener clears it under the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            nativeScreen.setRenderEffect(
                RenderEffect.createBlurEffect(10f * activity.resources.displayMetrics.density, 10f * activity.resources.displayMetrics.density, Shader.TileMode.CLAMP)
            )
        }
        dialog.show()
        // Applied after show so the dialog window fills the screen.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Loading starts after show, so the isShowing checks in the callbacks pass.
        web.loadUrl(BETA_URL)
    }
}
