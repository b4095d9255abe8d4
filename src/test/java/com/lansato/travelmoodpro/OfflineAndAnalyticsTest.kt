/*
 * Covers the app's offline paths and its queue of native analytics events under Robolectric.
 * AppHarness and BetaServer supply network state, sign-in and remembered accounts, and callPage
 * drives the page side. Started activities are read from the application shadow. Owner access
 * offline waits on a biometric prompt that the test accepts, after which the main looper is idled
 * so the follow-up runs. Queued analytics events are read straight from the queue's shared
 * preferences as a JSON array.
 */
package com.lansato.travelmoodpro

import android.content.pm.ShortcutManager
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.biometric.BiometricPrompt
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.BetaServer
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class OfflineAndAnalyticsTest {
    @Before
    fun setUp() = AppHarness.reset()

    /**
     * The queue is stored as a JSON string under event_queue, and a missing value reads as an
     * empty array.
     */
    private fun queuedEvents() =
        JSONArray(app.getSharedPreferences("tmp_native_ga4_queue_v1", 0).getString("event_queue", "[]")!!)

    @Test
    fun withoutNetworkTheOfflinePageShowsAndRetryGoesBackOnline() {
        AppHarness.setNetwork(online = false)
        val activity = AppHarness.launch().get()
        // With no network, the launch loads OFFLINE_PAGE instead of the beta home.
        assertEquals(MainActivity.OFFLINE_PAGE, activity.binding.webView.url)
        AppHarness.pageLoaded(activity)

        AppHarness.setNetwork(online = true)
        // After the network returns, retry must reach the sign-in page and post to the biometric
        // auth endpoint.
        activity.callPage("retryOnline")
        await("sign-in page") { activity.binding.webView.url == MainActivity.STAGE_HOME + "index.php" }
        assertTrue(BetaServer.requests().any { it.startsWith("POST /beta/auth/android-biometric.php") })
    }

    @Test
    fun aRememberedAccountOpensItsSavedTripsOffline() {
        // verified(...).finish() leaves the guest remembered with no running activity, so the next
        // launch sees that account while offline.
        AppHarness.verified(BetaServer.account("guest")).finish()
        AppHarness.setNetwork(online = false)
        val guestPage = AppHarness.launch().get()
        AppHarness.pageLoaded(guestPage)
        guestPage.callPage("openOfflineSavedTrips")
        val library = shadowOf(app).nextStartedActivity
        assertEquals(SavedTripsActivity::class.java.name, library.component!!.className)
        assertTrue(library.getBooleanExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, false))
        assertTrue(TMPAccountGate.isOfflineGuestOrDemo())

        // The remembered owner, after a strong biometric.
        AppHarness.setNetwork(online = true)
        AppHarness.verified(BetaServer.account("owner")).finish()
        AppHarness.setNetwork(online = false)
        // The shadow reports a strong biometric as available, which the owner's offline path needs
        // before it can open the library.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val ownerPage = AppHarness.launch().get()
        AppHarness.pageLoaded(ownerPage)
        ownerPage.callPage("openOfflineSavedTrips")
        // Nothing starts until the prompt is accepted. Idling the main looper then delivers the
        // prompt's result.
        assertNull(shadowOf(app).nextStartedActivity)
        BiometricPrompt.acceptPending()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SavedTripsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(TMPAccountGate.isOwner())
    }

    @Test
    fun theOwnersTripFromAShortcutOpensOfflineWhileTheAppStillHoldsTheOwner() {
        // The owner's shortcut intent is captured while online, after verification, and is then
        // replayed offline as the launch intent.
        AppHarness.ownerTrip("1700000000000_1111", "Αθήνα", 1_700_000_000_000)
        AppHarness.verified(BetaServer.account("owner")).finish()
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single().intent!!
        AppHarness.setNetwork(online = false)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        val page = AppHarness.launch(shortcut).get()
        AppHarness.pageLoaded(page)
        assertTrue(TMPAccountGate.isCloudOwner())
        page.callPage("openOfflineSavedTrips")
        BiometricPrompt.acceptPending()
        shadowOf(Looper.getMainLooper()).idle()
        val viewer = shadowOf(app).nextStartedActivity
        assertEquals(SavedTripViewerActivity::class.java.name, viewer.component!!.className)
        // The trip id from the shortcut reaches the viewer directly, skipping the library list.
        assertEquals("1700000000000_1111", viewer.getStringExtra(SavedTripViewerActivity.EXTRA_TRIP_ID))
        assertTrue(viewer.getBooleanExtra(TMPNativeAnalytics.EXTRA_FROM_OFFLINE, false))
    }

    @Test
    fun eventsRecordedAwayFromThePageReachItOnTheNextProtectedLoad() {
        AppHarness.setNetwork(online = false)
        val activity = AppHarness.launch().get()
        AppHarness.pageLoaded(activity)
        // Opening the offline page is enough to queue offline_mode_opened at the head of the
        // queue.
        assertEquals("offline_mode_opened", queuedEvents().getJSONObject(0).getString("event"))

        AppHarness.setNetwork(online = true)
        AppHarness.signIn(BetaServer.account("guest"))
        // The next protected load while signed in hands the queued event names to the page inside
        // the evaluated script.
        AppHarness.pageLoaded(activity, MainActivity.BETA_HOME)
        val web = shadowOf(activity.binding.webView)
        assertTrue(web.lastEvaluatedJavascript.contains("[\"offline_mode_opened\"]"))
        // The page's TMPBetaAnalytics accepted the one event.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        // Answering the callback empties the queue, so the same event is not handed over twice.
        assertEquals(0, queuedEvents().length())

        // Withdrawing consent from the page is written asynchronously to the same preferences as
        // explicitly_rejected, which is why it is awaited.
        activity.callPage("setAnalyticsConsent", false)
        await("consent applied") { app.getSharedPreferences("tmp_native_ga4_queue_v1", 0).getBoolean("explicitly_rejected", false) }
    }
}
