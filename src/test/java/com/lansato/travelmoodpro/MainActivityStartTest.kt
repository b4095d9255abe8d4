/*
 * Drives MainActivity through start-up against BetaServer accounts and checks the saved-trip
 * count, the map badge and the dynamic shortcuts for owner, guest, demo and signed-out users. Each
 * test resets shared state through AppHarness, may seed local or cloud trips, signs in, launches
 * and then reports the page as loaded. The checks after that load use await, because the account
 * check and the loading of trips finish asynchronously.
 */
package com.lansato.travelmoodpro

import android.content.pm.ShortcutManager
import android.view.View
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.BetaServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    @Before
    fun setUp() = AppHarness.reset()

    /**
     * Reads the dynamic shortcuts the app has published. These tests expect exactly one or none.
     */
    private fun shortcuts() = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts

    @Test
    fun ownerIsVerifiedWithTheTripCountBadgeAndRecentTripShortcut() {
        val owner = BetaServer.account("owner")
        // Two local owner trips with increasing timestamps. The shortcut must point at the later
        // one, Rome.
        AppHarness.ownerTrip("1700000000000-1111", "Αθήνα (Ελλάδα), πλάνο 3 ημερών", 1_700_000_000_000)
        AppHarness.ownerTrip("1700000100000-2222", "Ρώμη (Ιταλία), πλάνο 1 ημερών", 1_700_000_100_000)
        AppHarness.signIn(owner)

        // launch() returns a controller and get() gives the activity. Its WebView is already at
        // BETA_HOME before any page load is reported.
        val activity = AppHarness.launch().get()
        assertEquals(MainActivity.BETA_HOME, activity.binding.webView.url)
        assertNotNull(activity.betaBiometricAuth)
        assertNotNull(activity.tmpOnboarding)

        // Owner state is asserted only after pageLoaded and after principalCheckInFlight drops,
        // because the check runs asynchronously.
        AppHarness.pageLoaded(activity)
        await("owner verified") { TMPAccountGate.isCloudOwner() && !activity.principalCheckInFlight }
        assertEquals(2, activity.savedTripsCount)
        await("badge") { activity.binding.mapSavedTripsBadge.visibility == View.VISIBLE }
        assertEquals("2", activity.binding.mapSavedTripsBadge.text.toString())
        val recent = shortcuts().single()
        // The short label keeps the city and a day count taken from the title, with the singular
        // form for one day.
        assertEquals("Ρώμη · 1 ημέρα", recent.shortLabel)
        assertEquals("1700000100000-2222", recent.intent!!.getStringExtra("extra_saved_trip_id"))
    }

    @Test
    fun guestTripsAreMirroredIntoTheAccountFolder() {
        val guest = BetaServer.account("guest")
        // Guest trips exist only in the cloud. After sign-in, each one must appear in the
        // account's scoped folder as an HTML file plus a JSON record, both named by its cloud id.
        val trips = listOf(guest.addTrip("Παρίσι (Γαλλία), πλάνο 2 ημερών", "<p>Παρίσι</p>"), guest.addTrip("Λισαβόνα", "<p>Λισαβόνα</p>"))
        AppHarness.signIn(guest)

        val activity = AppHarness.launch().get()
        AppHarness.pageLoaded(activity)
        await("guest mirror") { activity.savedTripsCount == 2 }

        val mirror = File(app.filesDir, "scoped_saved_trips/${guest.scope}")
        for (trip in trips) {
            assertEquals(trip.html, File(mirror, "trip_cloud_${trip.cloudId}.html").readText())
            val record = JSONObject(File(mirror, "trip_cloud_${trip.cloudId}.json").readText())
            assertEquals(trip.title, record.getString("displayTitle"))
            assertTrue(record.getBoolean("active"))
        }
        await("badge") { activity.binding.mapSavedTripsBadge.visibility == View.VISIBLE }
        assertEquals("2", activity.binding.mapSavedTripsBadge.text.toString())
        // Guest plans are not the owner's: no app shortcut shows them.
        assertTrue(shortcuts().isEmpty())
    }

    @Test
    fun demoAccountIsPolledUntilItsSamplesAreSeeded() {
        val demo = BetaServer.account("demo")
        AppHarness.signIn(demo)

        val activity = AppHarness.launch().get()
        AppHarness.pageLoaded(activity)
        // Two or more requests to the samples endpoint show that the app polls again while the
        // seed is unfinished. In between, nothing is counted and no scope is marked as checked.
        await("first seed answer") { BetaServer.requests().count { it.contains("demo-samples.php") } >= 2 }
        assertEquals(0, activity.savedTripsCount)
        assertEquals(null, activity.checkedDemoSeedScope)

        // Once the server reports the seed complete, the scope is marked as checked and the six
        // samples are loaded.
        demo.completeDemoSeed()
        await("seeded samples") { activity.checkedDemoSeedScope == demo.scope }
        assertEquals(6, activity.savedTripsCount)
        await("badge") { activity.binding.mapSavedTripsBadge.visibility == View.VISIBLE }
        assertEquals("6", activity.binding.mapSavedTripsBadge.text.toString())

        // The cloud's card fields for a sample reach its card.
        val sample = demo.trips().first()
        // Mirrored cloud trips use the id "cloud_" plus the cloud id, and a sample record carries
        // a sampleSourceKey.
        val record = SavedTripsRepository.findTripById(app.filesDir, "cloud_${sample.cloudId}")!!
        assertTrue(record.sampleSourceKey != null)
        val card = SavedTripCardMetadata.get(record)
        assertEquals(sample.metadata.getString("dates"), card.dateLabel)
        assertEquals(sample.metadata.getString("badge"), card.badge)
        // An absent alternates array in the cloud metadata must give an empty list on the card.
        assertEquals(sample.metadata.optJSONArray("alternates")?.toList() ?: emptyList<String>(), card.alternates)
    }

    @Test
    fun withoutACookieTheAppStaysLockedWithNoBadge() {
        // A local owner trip exists, but with no sign-in cookie the gate stays locked. The trip is
        // therefore not counted, not badged and not offered as a shortcut.
        AppHarness.ownerTrip("1700000000000-1111", "Αθήνα", 1_700_000_000_000)
        val activity = AppHarness.launch().get()
        AppHarness.pageLoaded(activity)
        await("check finished") { !activity.principalCheckInFlight }

        assertTrue(TMPAccountGate.isLocked())
        assertEquals(0, activity.savedTripsCount)
        assertEquals(View.GONE, activity.binding.mapSavedTripsBadge.visibility)
        assertTrue(shortcuts().isEmpty())
    }

    /**
     * Turns a JSON array of strings into a list so it can be compared with the card's alternates.
     */
    private fun JSONArray.toList() = (0 until length()).map { getString(it) }
}
