/*
 * Hosts the beta web app in a WebView. Each protected beta page that finishes loading starts a
 * principal check through TMPAccountGate; the check's handlers move the activity into cloud-owner,
 * guest/demo or signed-out state, keep the saved-trips count and badge, and run the demo-seed
 * polling of a demo account. BetaBiometricAuth and TMPAndroidOnboarding are created before the
 * first load, since both act on the pages that follow; the app's foreground and the screen's
 * on/off drive the biometric cover. The page calls in through window.TMPAndroidBridge to save or
 * remove the trip it shows, to sign in by fingerprint and, from the bundled offline page, to retry
 * or open the remembered account's trips. A destination from a widget, shortcut or the badge waits
 * here until an account is proven for the page that shows.
 */
package com.lansato.travelmoodpro

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.lansato.travelmoodpro.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityMainBinding
    /** Serial of the latest principal check; a handler with an older serial drops its result. */
    internal var principalCheckSerial = 0L
        private set
    internal var principalCheckInFlight = false
    internal var betaBiometricAuth: BetaBiometricAuth? = null
    internal var tmpOnboarding: TMPAndroidOnboarding? = null
    /** A badge that shows follows each recount. */
    internal var savedTripsCount = 0
        set(value) {
            field = value
            if (binding.mapSavedTripsBadge.visibility == View.VISIBLE) binding.mapSavedTripsBadge.text = value.toString()
        }
    /** The guest scope whose mirror refresh is still running; a guest destination waits for it. */
    internal var guestDestinationMirrorScope: String? = null
    /** Bumped at each main-frame navigation; work proven for one page does not carry to the next. */
    internal var navigationGeneration = 0L
        private set
    internal var provenNavigationGeneration = -1L
    internal var checkedDemoSeedScope: String? = null
    /** Saved-record id of the trip the web page shows, when it is saved. */
    internal var currentLiveTripSavedId: String? = null
    /** Bumped when demo-seed polling starts or stops, so an answer for an older round is dropped. */
    internal var demoSeedEpoch = 0
        private set
    internal var demoSeedAttempts = 0

    private val handler = Handler(Looper.getMainLooper())
    /** An activity to open once an account is proven, such as Saved Trips from a widget. */
    @Volatile private var pendingDestination: Intent? = null
    /** The account dialog that the overlay's sign-in link asked for. */
    private var pendingAccountDialog = false
    private val pendingDispatch = Runnable { dispatchPendingDestination() }
    private val demoSeedRetry = Runnable { checkDemoSeed() }
    /** The app's started activities; the app is in the background while none is. */
    private var startedActivities = 0
    private var appInBackground = false
    private val appForeground = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities += 1
            if (startedActivities == 1 && appInBackground) {
                appInBackground = false
                betaBiometricAuth?.onReturnedToForeground()
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities -= 1
            // A rotation, the screen going off (the screen receiver handles that) and the
            // biometric prompt itself are not the app leaving.
            if (startedActivities > 0 || activity.isChangingConfigurations ||
                getSystemService(PowerManager::class.java)?.isInteractive == false ||
                betaBiometricAuth?.isNativeAuthenticationInProgress() == true) return
            appInBackground = true
            betaBiometricAuth?.onAppWentBackground()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_OFF -> betaBiometricAuth?.onScreenWentDark()
                Intent.ACTION_SCREEN_ON -> betaBiometricAuth?.onScreenWoke()
            }
        }
    }
    private val delayedBadgeShow = Runnable {
        if (savedTripsCount > 0 && isProtectedBetaPage() &&
            betaBiometricAuth?.isLockedForAuthentication() != true && tmpOnboarding?.isWebTourVisible != true) {
            binding.mapSavedTripsBadge.text = savedTripsCount.toString()
            binding.mapSavedTripsBadge.visibility = View.VISIBLE
        } else {
            hideSavedTripsBadge()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        CookieManager.getInstance().setAcceptCookie(true)
        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                navigationGeneration += 1
                tmpOnboarding?.onNavigation()
                cancelDelayedBadgeShow()
                hideSavedTripsBadge()
                val page = Uri.parse(url.orEmpty())
                if (page.scheme == "https" && page.host == BETA_HOST && page.path == "/beta/auth/logout.php") {
                    // A logout also forgets the owner remembered for offline use.
                    savedTripsCount = 0
                    TMPAccountGate.lock(applicationContext, forgetOfflineOwner = true)
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                val page = url ?: return
                val path = page.substringBefore('?')
                when {
                    page.startsWith(OFFLINE_PAGE) -> {
                        betaBiometricAuth?.onOfflinePageLoaded()
                        TMPNativeAnalytics.record(applicationContext, "offline_mode_opened")
                    }
                    path == STAGE_HOME || path == "${STAGE_HOME}index.php" -> betaBiometricAuth?.onStageLoginLoaded(page)
                    isProtectedBetaPage() -> {
                        betaBiometricAuth?.onProtectedBetaLoaded()
                        verifyProtectedBetaPrincipal()
                        TMPNativeAnalytics.flush(applicationContext, binding.webView)
                    }
                }
            }
        }
        binding.webView.addJavascriptInterface(PageBridge(), "TMPAndroidBridge")
        // Both must exist before the first load: the cover and the tour act on the pages that follow.
        val auth = BetaBiometricAuth(this, binding.webView) { binding.webView.loadUrl(OFFLINE_PAGE) }
        betaBiometricAuth = auth
        tmpOnboarding = TMPAndroidOnboarding(
            this,
            binding.webView,
            allowed = {
                !isFinishing && !isDestroyed && betaBiometricAuth?.isLockedForAuthentication() != true &&
                    isProtectedBetaPage() && (TMPAccountGate.isCloudOwner() || TMPAccountGate.isGuestOrDemo())
            },
            openLibrary = { startActivity(Intent(this, SavedTripsActivity::class.java)) },
            visibility = { visible ->
                if (visible) {
                    cancelDelayedBadgeShow()
                    hideSavedTripsBadge()
                } else {
                    publishVerifiedSavedTripsCount()
                }
            },
            badgeCount = { savedTripsCount },
        )
        application.registerActivityLifecycleCallbacks(appForeground)
        registerReceiver(screenReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
        binding.mapSavedTripsBadge.setOnClickListener {
            TMPHaptics.tap(it)
            pendingDestination = Intent(this, SavedTripsActivity::class.java)
            schedulePendingDispatch()
        }
        binding.webView.loadUrl(if (auth.initializeBeforeWebViewLoad()) OFFLINE_PAGE else BETA_HOME)
        takeDestination(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new destination on a protected page gets its account checked again: the check opens
        // it, or shows the sign-in page when nobody is signed in.
        if (takeDestination(intent) && isProtectedBetaPage()) verifyProtectedBetaPrincipal()
    }

    /** Back from another screen of the app, the account is checked again: counts may have changed. */
    override fun onRestart() {
        super.onRestart()
        if (isProtectedBetaPage()) verifyProtectedBetaPrincipal()
    }

    /**
     * Reads what a widget, an app shortcut or the account overlay asks for. Saved Trips, a trip
     * and the selected-trips configuration wait as the pending destination, true then; the
     * overlay's sign-in link loads its page and asks for the account dialog after sign-in.
     */
    private fun takeDestination(intent: Intent?): Boolean {
        when (intent?.action) {
            ACTION_OPEN_SAVED_TRIPS -> pendingDestination = Intent(this, SavedTripsActivity::class.java)
            ACTION_OPEN_RECENT_TRIP -> {
                val id = intent.getStringExtra(SavedTripViewerActivity.EXTRA_TRIP_ID)
                if (id == null || !SavedTripsRepository.TRIP_ID.matches(id)) {
                    TMPNativeToast.showError(this, SavedTripViewerActivity.TRIP_NOT_FOUND)
                    return false
                }
                pendingDestination = Intent(this, SavedTripViewerActivity::class.java).putExtra(SavedTripViewerActivity.EXTRA_TRIP_ID, id)
            }
            ACTION_CONFIGURE_AFTER_LOGIN -> {
                val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
                if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return false
                pendingDestination = Intent(this, SelectedTripsWidgetConfigureActivity::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            Intent.ACTION_VIEW -> {
                val link = intent.data ?: return false
                if (link.scheme != "https" || link.host != BETA_HOST || link.path != "/beta/auth/index.php" ||
                    link.getQueryParameter("amc") != "1") return false
                pendingAccountDialog = true
                binding.webView.loadUrl(link.toString())
                return false
            }
            else -> return false
        }
        return true
    }

    override fun onDestroy() {
        application.unregisterActivityLifecycleCallbacks(appForeground)
        unregisterReceiver(screenReceiver)
        tmpOnboarding?.dispose()
        tmpOnboarding = null
        CloudTripsAutoSync.unwatchConnectivity(this)
        handler.removeCallbacksAndMessages(null)
        demoSeedEpoch += 1
        betaBiometricAuth = null
        binding.webView.destroy()
        super.onDestroy()
    }

    /** Beta pages outside the sign-in stage, on the beta origin only. */
    internal fun isProtectedBetaPage(): Boolean {
        val url = binding.webView.url ?: return false
        return url.startsWith(BETA_HOME) && !url.startsWith(STAGE_HOME)
    }

    private fun verifyProtectedBetaPrincipal() {
        principalCheckSerial += 1
        principalCheckInFlight = true
        TMPAccountGate.verify(applicationContext, VerifyProtectedBetaPrincipalHandler(principalCheckSerial, this))
    }

    internal fun publishVerifiedSavedTripsCount() {
        if (!TMPAccountGate.isCloudOwner() && !TMPAccountGate.isGuestOrDemo()) return
        savedTripsCount = SavedTripsRepository.count(filesDir)
        if (savedTripsCount > 0) {
            startAiAssistantWatcher()
        } else {
            cancelDelayedBadgeShow()
            hideSavedTripsBadge()
        }
    }

    /**
     * Shows the saved-trips badge after a short delay, when there are trips and nothing covers
     * the page: the biometric lock or the web tour. Calling it again restarts the delay.
     */
    internal fun startAiAssistantWatcher() {
        handler.removeCallbacks(delayedBadgeShow)
        handler.postDelayed(delayedBadgeShow, BADGE_DELAY_MS)
    }

    internal fun cancelDelayedBadgeShow() = handler.removeCallbacks(delayedBadgeShow)

    internal fun hideSavedTripsBadge() {
        binding.mapSavedTripsBadge.visibility = View.GONE
    }

    /** Forgets a live-trip id whose record is gone, then tells the page. */
    internal fun refreshCurrentLiveTripSavedState() {
        currentLiveTripSavedId = currentLiveTripSavedId?.takeIf { SavedTripsRepository.findTripById(filesDir, it) != null }
        notifyCurrentLiveTripSavedState(currentLiveTripSavedId != null)
    }

    /** Tells the page whether the trip it shows is in Saved Trips. */
    internal fun notifyCurrentLiveTripSavedState(saved: Boolean) {
        if (!isProtectedBetaPage()) return
        binding.webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('tmp-native-trip-saved',{detail:{saved:$saved}}));", null)
    }

    /** The page's calls, as window.TMPAndroidBridge; they arrive off the main thread. */
    private inner class PageBridge {
        @JavascriptInterface
        fun saveCurrentTrip(title: String?, html: String?) {
            runOnUiThread { this@MainActivity.saveCurrentTrip(title.orEmpty(), html.orEmpty()) }
        }

        @JavascriptInterface
        fun removeCurrentTrip() {
            runOnUiThread { this@MainActivity.removeCurrentTrip() }
        }

        /** The sign-in page's fingerprint button. */
        @JavascriptInterface
        fun loginWithFingerprint() {
            runOnUiThread { betaBiometricAuth?.requestedFromLoginButton() }
        }

        /** Whether the offline page offers its way into Saved Trips. */
        @JavascriptInterface
        fun offlineSavedTripsAvailable(): Boolean =
            TMPAccountGate.hasVerifiedPersonalOfflineCache(applicationContext) || pendingKnownOwnerTrip() != null

        /** The offline page's Saved Trips button. */
        @JavascriptInterface
        fun openOfflineSavedTrips() {
            runOnUiThread { if (binding.webView.url == OFFLINE_PAGE) this@MainActivity.openOfflineSavedTrips() }
        }

        /** The offline page's retry. */
        @JavascriptInterface
        fun retryOnline() {
            runOnUiThread { if (binding.webView.url == OFFLINE_PAGE) betaBiometricAuth?.retryOnlineFromOffline() }
        }

        /** The page's analytics consent: a refusal clears and stops the native queue. */
        @JavascriptInterface
        fun setAnalyticsConsent(granted: Boolean) {
            runOnUiThread { if (isProtectedBetaPage()) TMPNativeAnalytics.setExplicitlyRejected(applicationContext, !granted) }
        }
    }

    /** Keeps the trip the page shows: an owner's on this device, a guest's or demo's in its cloud. */
    private fun saveCurrentTrip(title: String, html: String) {
        if (!isProtectedBetaPage()) return
        val scope = TMPAccountGate.activeGuestScope()
        val done = SaveTripHtmlResultHandler(this, scope)
        when {
            scope != null -> AccountScopedCloudWriter.create(applicationContext, title, html) { result ->
                if (result.success) TMPNativeAnalytics.record(this, "saved_trip_created")
                done(result)
            }
            !TMPAccountGate.isCloudOwner() -> notifyCurrentLiveTripSavedState(false)
            // The limits of a guest's save, which the owner's upload applies too.
            !AccountScopedCloudWriter.validTrip(title, html) -> done(AccountScopedCloudWriter.Result(false, "invalid_trip"))
            else -> {
                val record = SavedTripsRepository.saveTrip(filesDir, title.trim(), html)
                TMPNativeAnalytics.record(this, "saved_trip_created")
                done(AccountScopedCloudWriter.Result(true, "ok", record.id))
                CloudTripsAutoSync.request(applicationContext, filesDir, true)
            }
        }
    }

    /** Removes the saved copy of the trip the page shows, once the user confirms. */
    private fun removeCurrentTrip() {
        if (!isProtectedBetaPage()) return
        val savedId = currentLiveTripSavedId
        val record = savedId?.let { SavedTripsRepository.findTripById(filesDir, it) } ?: return refreshCurrentLiveTripSavedState()
        TMPNativeDialogs.confirmDelete(this, record.displayTitle) {
            val scope = TMPAccountGate.activeGuestScope()
            val done = DeleteCurrentLiveTripResultHandler(this, scope, savedId)
            if (scope != null) {
                AccountScopedCloudWriter.delete(applicationContext, record) { result ->
                    if (result.success) TMPNativeAnalytics.record(this, "saved_trip_deleted")
                    done(result)
                }
            } else if (TMPAccountGate.isOwner()) {
                Thread {
                    val result = CloudTripsRealDelete.execute(applicationContext, filesDir, savedId)
                    runOnUiThread {
                        if (result.success) TMPNativeAnalytics.record(this, "saved_trip_deleted")
                        done(AccountScopedCloudWriter.Result(result.success, result.code, savedId))
                        if (result.success) CloudTripsAutoSync.request(applicationContext, filesDir, true)
                    }
                }.start()
            }
        }
    }

    internal fun startDemoSeedChecks() {
        val scope = TMPAccountGate.activeGuestScope() ?: return
        if (scope == checkedDemoSeedScope) return
        stopDemoSeedChecks()
        demoSeedAttempts = 0
        checkDemoSeed()
    }

    internal fun stopDemoSeedChecks() {
        demoSeedEpoch += 1
        handler.removeCallbacks(demoSeedRetry)
    }

    /** One poll: the seed status, then a mirror refresh whose outcome CheckDemoSeedHandler judges. */
    private fun checkDemoSeed() {
        val scope = TMPAccountGate.activeGuestScope() ?: return
        val epoch = demoSeedEpoch
        AccountScopedCloudReader.checkDemoSeed(scope) { pending, eligible, _ ->
            if (!checkDemoSeedIsCurrent(this, epoch, scope)) return@checkDemoSeed
            when {
                pending == null -> checkDemoSeedRetry(this)
                !eligible -> stopDemoSeedChecks()
                else -> AccountScopedCloudReader.refresh(applicationContext, true) { mirrored ->
                    CheckDemoSeedHandler(pending, this, scope, epoch)(mirrored)
                }
            }
        }
    }

    internal fun postDemoSeedRetry(delayMs: Long) = handler.postDelayed(demoSeedRetry, delayMs)

    internal fun hasPendingSavedTripsDestination(): Boolean = pendingDestination != null

    internal fun clearPendingSavedTripsDestination() {
        pendingDestination = null
        handler.removeCallbacks(pendingDispatch)
    }

    internal fun schedulePendingDispatch() {
        if (pendingDestination == null) return
        handler.removeCallbacks(pendingDispatch)
        handler.postDelayed(pendingDispatch, DISPATCH_DELAY_MS)
    }

    /**
     * Opens the pending destination once this page's account is proven. A lock or a check in
     * flight leaves it waiting: the verification that follows schedules it again.
     */
    private fun dispatchPendingDestination() {
        if (pendingDestination == null || isFinishing || isDestroyed || principalCheckInFlight ||
            betaBiometricAuth?.isLockedForAuthentication() == true) return
        resumePendingSavedShortcutIfVerified(TMPAccountGate.isCloudOwner())
    }

    internal fun resumePendingSavedShortcutIfVerified(authenticated: Boolean) {
        val destination = pendingDestination ?: return
        if (isFinishing || isDestroyed || betaBiometricAuth?.isLockedForAuthentication() == true ||
            !isProtectedBetaPage() || provenNavigationGeneration != navigationGeneration) return
        val guestReady = TMPAccountGate.isGuestOrDemo() && guestDestinationMirrorScope != TMPAccountGate.activeGuestScope()
        if (!(authenticated && TMPAccountGate.isCloudOwner()) && !guestReady) return
        clearPendingSavedTripsDestination()
        // A trip that the proven account does not hold opens nothing.
        val tripId = destination.getStringExtra(SavedTripViewerActivity.EXTRA_TRIP_ID)
        if (tripId != null && SavedTripsRepository.findTripById(filesDir, tripId) == null) {
            TMPNativeToast.showError(this, SavedTripViewerActivity.TRIP_NOT_FOUND)
            return
        }
        startActivity(destination)
    }

    /**
     * The offline page's way into Saved Trips: a remembered guest or demo account at once; the
     * remembered owner, or an owner trip that a widget or shortcut asked for, after a strong
     * biometric.
     */
    private fun openOfflineSavedTrips() {
        val library = Intent(this, SavedTripsActivity::class.java).putExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, true)
        val knownOwnerTrip = pendingKnownOwnerTrip()
        when {
            knownOwnerTrip != null -> afterStrongBiometric {
                // A gate that still holds the cloud owner has nothing to unlock; its trip opens too.
                if (TMPAccountGate.unlockKnownOwnerTripAfterStrongBiometric(this) || TMPAccountGate.isCloudOwner()) {
                    clearPendingSavedTripsDestination()
                    startActivity(Intent(this, SavedTripViewerActivity::class.java)
                        .putExtra(SavedTripViewerActivity.EXTRA_TRIP_ID, knownOwnerTrip)
                        .putExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, true))
                }
            }
            TMPAccountGate.unlockLastVerifiedGuestOrDemoOffline(this) -> startActivity(library)
            TMPAccountGate.hasVerifiedOwnerOfflineCache(this) -> afterStrongBiometric {
                if (TMPAccountGate.unlockOfflineOwnerAfterBiometric(this)) startActivity(library)
            }
        }
    }

    /** The pending trip, when it is an owner trip this install knows from an earlier owner session. */
    private fun pendingKnownOwnerTrip(): String? = pendingDestination?.getStringExtra(SavedTripViewerActivity.EXTRA_TRIP_ID)
        ?.takeIf { SavedTripsRepository.isKnownOwnerOfflineTrip(this, filesDir, it) }

    private fun afterStrongBiometric(unlocked: () -> Unit) {
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
            BiometricManager.BIOMETRIC_SUCCESS) {
            TMPNativeToast.showError(this, "Χρειάζεται ενεργό ισχυρό βιομετρικό αποτύπωμα.")
            return
        }
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = unlocked()
        }
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), callback).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Travel Mood Pro")
                .setSubtitle("Saved Trips εκτός σύνδεσης")
                .setNegativeButtonText("Ακύρωση")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
        )
    }

    /** Opens the web account dialog that a link asked for before the account was proven. */
    internal fun openPendingNativeAccountDialog() {
        if (!pendingAccountDialog) return
        pendingAccountDialog = false
        binding.webView.evaluateJavascript(
            "(function(){var a=document.getElementById('tmBetaHeaderAvatar');" +
                "if(a)a.dispatchEvent(new CustomEvent('tm-beta-avatar-native-longpress',{bubbles:true}));})();", null)
    }

    internal companion object {
        const val BETA_HOST = "travelmood.example"
        const val BETA_HOME = "https://travelmood.example/beta/"
        const val STAGE_HOME = "https://travelmood.example/beta/auth/"
        const val OFFLINE_PAGE = "file:///android_asset/offline.html"
        const val BADGE_DELAY_MS = 600L
        const val DISPATCH_DELAY_MS = 250L
        const val DEMO_SEED_MAX_ATTEMPTS = 10
        const val ACTION_OPEN_SAVED_TRIPS = "com.example.travelmoodpro.beta.action.OPEN_SAVED_TRIPS"
        const val ACTION_OPEN_RECENT_TRIP = "com.example.travelmoodpro.beta.action.OPEN_RECENT_TRIP"
        const val ACTION_CONFIGURE_AFTER_LOGIN = "com.example.travelmoodpro.beta.action.CONFIGURE_SELECTED_TRIPS_AFTER_LOGIN"
    }
}

/** True while an answer for [epoch] and [scope] still concerns the running demo-seed polling. */
internal fun checkDemoSeedIsCurrent(activity: MainActivity, epoch: Int, scope: String?): Boolean =
    !activity.isFinishing && !activity.isDestroyed && epoch == activity.demoSeedEpoch &&
        scope != null && scope == TMPAccountGate.activeGuestScope()

/** Polls again after 2 s, doubling up to 30 s, and gives up after ten tries. */
internal fun checkDemoSeedRetry(activity: MainActivity) {
    if (activity.demoSeedAttempts >= MainActivity.DEMO_SEED_MAX_ATTEMPTS) {
        activity.stopDemoSeedChecks()
        return
    }
    activity.postDemoSeedRetry(minOf(2_000L shl activity.demoSeedAttempts, 30_000L))
    activity.demoSeedAttempts += 1
}
