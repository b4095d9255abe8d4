/*
 * Checks how MainActivity routes requests to open Saved Trips, one trip, the selected-trips widget
 * configuration or the account dialog. Each request waits for the account check, and for a
 * signed-out user also for the web sign-in, before the app starts its target activity. Tests feed
 * launch intents from a widget header, the static shortcut, the map badge, the recent-trip
 * shortcut or the overlay's sign-in link, then read what the app started from the application
 * shadow. signInOnThePage() first proves that nothing starts while the sign-in page shows, then
 * sets the cookie and plays the BETA_HOME load that triggers the account check.
 */
package com.lansato.travelmoodpro

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.Account
import com.lansato.travelmoodpro.betaserver.BetaServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DestinationsTest {
    private val signInPage = MainActivity.STAGE_HOME + "index.php"

    @Before
    fun setUp() = AppHarness.reset()

    /** The activity the app went on to start, if any. */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    private fun awaitStarted(activity: Class<*>): Intent {
        var intent: Intent? = null
        // Each poll takes one started intent off the queue; an intent for another class is taken
        // and dropped, so a test has to await activities in the order the app starts them.
        await("${activity.simpleName} started") { started()?.takeIf { it.component?.className == activity.name }?.also { intent = it } != null }
        return intent!!
    }

    /** Signed out, a destination waits on the sign-in page; the web login then lets it through. */
    private fun signInOnThePage(activity: MainActivity, account: Account) {
        await("sign-in page") { activity.binding.webView.url == signInPage }
        // Nothing may have started yet: a destination must not open before the user signs in.
        assertNull(started())
        AppHarness.signIn(account)
        // The cookie is set before the BETA_HOME load is played, because that load starts the
        // account check that reads it.
        AppHarness.pageLoaded(activity, MainActivity.BETA_HOME)
    }

    @Test
    fun savedTripsOpenOnceVerifiedAndAfterTheSignInWhenSignedOut() {
        val owner = BetaServer.account("owner")
        AppHarness.ownerTrip("1700000000000_1111", "Αθήνα", 1_700_000_000_000)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(SavedTripsLightWidgetProvider::class.java, R.layout.widget_saved_trips_light)
        // Tapping the light widget's header starts MainActivity with the widget's intent, which
        // the next line reuses as the launch intent.
        widgets.getViewFor(widget).findViewById<View>(R.id.widget_header).performClick()

        val controller = AppHarness.launch(started()!!)
        val activity = controller.get()
        AppHarness.pageLoaded(activity)
        signInOnThePage(activity, owner)
        awaitStarted(SavedTripsActivity::class.java)

        // The static app shortcut's intent, as shortcuts.xml gives it.
        val xml = app.resources.getXml(R.xml.shortcuts)
        // The parser walks shortcuts.xml up to its intent element, whose android:action is then
        // sent to the running activity as a new intent, as a launcher would send it.
        while (xml.name != "intent") xml.next()
        controller.newIntent(Intent(xml.getAttributeValue(ANDROID, "action")).setClass(app, MainActivity::class.java))
        awaitStarted(SavedTripsActivity::class.java)

        // The badge is awaited visible before the click, as the third route into Saved Trips.
        await("badge") { activity.binding.mapSavedTripsBadge.visibility == View.VISIBLE }
        activity.binding.mapSavedTripsBadge.performClick()
        awaitStarted(SavedTripsActivity::class.java)
    }

    @Test
    fun aTripOpensInTheViewerOnceTheAccountHoldsIt() {
        val owner = BetaServer.account("owner")
        AppHarness.ownerTrip("1700000000000_1111", "Αθήνα", 1_700_000_000_000)
        // The cookie is set after launch but before the page load that starts the account check.
        val controller = AppHarness.launch().also { AppHarness.signIn(owner) }
        AppHarness.pageLoaded(controller.get())
        // The recent-trip shortcut appears once the verified owner's trips have been read, and its
        // intent carries that trip's id.
        await("recent-trip shortcut") { app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isNotEmpty() }
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single().intent!!

        controller.newIntent(shortcut)
        assertEquals("1700000000000_1111", awaitStarted(SavedTripViewerActivity::class.java).getStringExtra("extra_saved_trip_id"))

        // An id the account does not hold, then one no trip id can be: each opens nothing and says so.
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        // The first id is well formed but not among the owner's trips; the second contains a path
        // segment; both must end in the not-found toast with nothing started.
        for (id in listOf("1600000000000_9999", "../trip_1700000000000_1111")) {
            // The previous toast view is removed, so that the await sees a toast raised by this
            // intent rather than the last one.
            content.findViewWithTag<View>("tmp-native-premium-top-toast")?.let(content::removeView)
            controller.newIntent(Intent(shortcut).putExtra("extra_saved_trip_id", id))
            await("refusal of $id") { controller.get().shownToast() == "Το ταξίδι δεν βρέθηκε." }
            assertNull(started())
        }
    }

    @Test
    fun aGuestsTripWaitsForTheMirrorAndAFailedMirrorDropsIt() {
        val guest = BetaServer.account("guest")
        val trip = guest.addTrip("Βιέννη", "<p>Βιέννη</p>")
        AppHarness.signIn(guest)
        // A guest's server trip is known to the app as cloud_ followed by its cloud id, and the
        // viewer opens once the mirror holds it.
        val open = Intent(MainActivity.ACTION_OPEN_RECENT_TRIP).putExtra("extra_saved_trip_id", "cloud_${trip.cloudId}")
        val activity = AppHarness.launch(open).get()
        AppHarness.pageLoaded(activity)
        assertEquals("cloud_${trip.cloudId}", awaitStarted(SavedTripViewerActivity::class.java).getStringExtra("extra_saved_trip_id"))

        // The account check passes, then the session ends before the mirror reads the list.
        val failing = AppHarness.launch(open).get()
        // Idling first lets the launch's own work run, so that the work queued after the page load
        // comes from the account check.
        shadowOf(Looper.getMainLooper()).idle()
        AppHarness.pageLoaded(failing)
        // The loop spins until the main looper has work queued again, and the session is ended
        // right then, between the account check and the mirror's read of the list.
        while (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(5)
        guest.endSessions()
        await("mirror failure") { failing.shownToast() == "Δεν ολοκληρώθηκε ο έλεγχος Saved Trips. Δοκίμασε ξανά." }
        // A failed mirror drops the pending destination instead of keeping it for a later check,
        // and no viewer starts.
        assertEquals(false, failing.hasPendingSavedTripsDestination())
        assertNull(started())
    }

    @Test
    fun selectedTripsConfigurationResumesAfterTheSignIn() {
        val owner = BetaServer.account("owner")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(SelectedTripsWidgetProvider::class.java, R.layout.widget_selected_trips)
        Robolectric.buildActivity(SelectedTripsWidgetConfigureActivity::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup()
        // Opened while signed out, the configure activity starts MainActivity with an intent to
        // resume later, captured here as the launch intent.
        val afterLogin = started()!!

        val activity = AppHarness.launch(afterLogin).get()
        AppHarness.pageLoaded(activity)
        signInOnThePage(activity, owner)
        val configure = awaitStarted(SelectedTripsWidgetConfigureActivity::class.java)
        // The resumed configure intent keeps the widget id but carries no action.
        assertEquals(widget, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertNull(configure.action)
    }

    @Test
    fun theOverlaysSignInLinkLoadsItsPageAndOpensTheAccountDialogAfterVerification() {
        val owner = BetaServer.account("owner")
        AppHarness.signIn(owner)
        val controller = AppHarness.launch()
        AppHarness.pageLoaded(controller.get())
        await("owner verified") { TMPAccountGate.isCloudOwner() }

        val savedTrips = AppHarness.openSavedTrips().get()
        // Tapping the avatar in Saved Trips opens a dialog overlay that holds a WebView.
        savedTrips.binding.nativeAvatarImage.performClick()
        val overlay = ShadowDialog.getLatestDialog()
        // The walk goes level by level from the dialog's decor view until a level has no children,
        // collecting every view; exactly one of them must be a WebView.
        val web = generateSequence(listOf<View>(overlay.window!!.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().single()
        val link = Uri.parse("https://travelmood.example/beta/auth/index.php?amc=1")
        // A main-frame navigation with a user gesture to the sign-in link is what the overlay's
        // client sees on a tap, and the client hands the link to MainActivity.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // The started MainActivity intent reaches the existing activity, which loads the link;
        // after verification on BETA_HOME, the activity evaluates script naming the avatar
        // long-press, which the test takes as the account dialog opening.
        controller.newIntent(awaitStarted(MainActivity::class.java))
        val activity = controller.get()
        assertEquals(link.toString(), activity.binding.webView.url)
        AppHarness.pageLoaded(activity, MainActivity.BETA_HOME)
        await("account dialog") {
            shadowOf(activity.binding.webView).lastEvaluatedJavascript?.contains("tm-beta-avatar-native-longpress") == true
        }
    }

    private companion object {
        /**
         * The android resource namespace, which getAttributeValue needs in order to read
         * android:action from shortcuts.xml.
         */
        const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
