package com.lansato.travelmoodpro

import android.os.Looper
import android.view.View
import com.lansato.travelmoodpro.betaserver.BetaServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): the stand-in server, the session cookie of the account named by
 * -Daccount=owner|guest|demo|none as the web login would set it, MainActivity from the launcher
 * intent and the page-loaded callback; then what the activity holds.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val role = System.getProperty("account", "owner")
        AppHarness.reset()
        AppHarness.signIn(if (role == "none") null else BetaServer.account(role))
        val activity = AppHarness.launch().get()
        AppHarness.pageLoaded(activity)
        AppHarness.await("the account check") { !activity.principalCheckInFlight }
        // Three seconds for what follows the check: the guest mirror, the owner's sync, the badge.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val state = when {
            TMPAccountGate.isCloudOwner() -> "owner"
            TMPAccountGate.isGuestOrDemo() -> "${TMPAccountGate.homeSurfaceAccount(AppHarness.app)?.first}, scope ${TMPAccountGate.activeGuestScope()}"
            else -> "locked"
        }
        val badge = activity.binding.mapSavedTripsBadge
        println("URL: ${activity.binding.webView.url}")
        println("Account: $state")
        println("Saved trips: ${activity.savedTripsCount}")
        println("Badge: ${if (badge.visibility == View.VISIBLE) badge.text else "hidden"}")
    }
}
