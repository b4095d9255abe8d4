package com.lansato.travelmoodpro

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import com.lansato.travelmoodpro.betaserver.Account
import com.lansato.travelmoodpro.betaserver.BetaServer
import com.lansato.travelmoodpro.device.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the tests share: the stand-in server, the signed-in page's cookie and the page loads. */
object AppHarness {
    val app get() = RuntimeEnvironment.getApplication()

    /** A fresh server and a signed-out app on a working network; objects of the app keep state across tests. */
    fun reset() {
        // A cloud sync still running from the last test would write into this one's app.
        await("the last test's cloud sync", 60) { !CloudTripsAutoSync.isRunning }
        setNetwork(online = true)
        AndroidKeyStoreStandIn.install()
        BetaServer.start()
        BetaServer.reset()
        CookieManager.getInstance().removeAllCookies(null)
        TMPAccountGate.lock(app, forgetOfflineOwner = true)
    }

    /** The phone's network: online means a validated internet connection. */
    fun setNetwork(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** The web page's login sets the session cookie; under Robolectric no page runs, so this does. */
    fun signIn(account: Account?) {
        CookieManager.getInstance().removeAllCookies(null)
        if (account != null) CookieManager.getInstance().setCookie(BetaServer.ORIGIN + "/", "TMPLOGIN_PROD_SID=${account.sessionId}")
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()

    /** The WebView under Robolectric loads nothing: this plays the page's start and finish callbacks. */
    fun pageLoaded(activity: MainActivity, url: String = activity.binding.webView.url!!) {
        val web = activity.binding.webView
        if (web.url != url) web.loadUrl(url)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        client.onPageFinished(web, url)
    }

    /** Runs the main looper, moving its clock along, until [done] holds. */
    fun await(what: String, seconds: Long = 20, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!done()) {
            if (System.nanoTime() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Writes a trip pair as SavedTripsRepository stores it for an owner. */
    fun ownerTrip(id: String, title: String, savedAt: Long, html: String = "<html><body><h1>$title</h1></body></html>"): File {
        val dir = File(app.filesDir, "saved_trips").apply { mkdirs() }
        File(dir, "trip_$id.html").writeText(html)
        File(dir, "trip_$id.json").writeText(JSONObject().put("id", id).put("displayTitle", title).put("savedAt", savedAt).toString())
        return dir
    }
}

/** The message of the in-app toast that TMPNativeToast shows, if one shows. */
fun android.app.Activity.shownToast(): String? =
    findViewById<android.view.ViewGroup>(android.R.id.content)
        .findViewWithTag<android.view.View>("tmp-native-premium-top-toast")?.contentDescription?.toString()

/** Calls the page bridge as the page's script would: from a WebView thread, then the main thread runs. */
fun MainActivity.callPage(method: String, vararg args: Any?) {
    val bridge = shadowOf(binding.webView).getJavascriptInterface("TMPAndroidBridge")
    val call = bridge.javaClass.methods.single { it.name == method }
    Thread { call.invoke(bridge, *args) }.apply { start(); join() }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * MainActivity launched with [account]'s cookie (none for null), once its account check and what
 * follows it are done: a guest's mirror, or the first cloud sync of an owner whose store was
 * empty, which gives it its install id.
 */
fun AppHarness.verified(account: Account?): MainActivity {
    val emptyOwnerStore = account?.role == "owner" && File(app.filesDir, "saved_trips").list().isNullOrEmpty()
    signIn(account)
    val activity = launch().get()
    pageLoaded(activity)
    val installs = app.getSharedPreferences("tmp_cloud_owner_install_v1", android.content.Context.MODE_PRIVATE)
    await("account check") {
        !activity.principalCheckInFlight && activity.guestDestinationMirrorScope == null && !CloudTripsAutoSync.isRunning &&
            (!emptyOwnerStore || installs.contains("random_install_id"))
    }
    return activity
}

/** Saved Trips opened as MainActivity opens it, once its account check has loaded the list. */
fun AppHarness.openSavedTrips(intent: Intent = Intent()): ActivityController<SavedTripsActivity> {
    val controller = Robolectric.buildActivity(SavedTripsActivity::class.java, intent.setClass(app, SavedTripsActivity::class.java)).setup()
    await("saved trips loaded") { controller.get().tripsLoaded }
    return controller
}

/**
 * Waits until no owner cloud sync has run or been due for two seconds of the main looper's clock,
 * so a sync a test started can't reach the next test, whose app it isn't.
 */
fun AppHarness.settle() {
    var quiet = 0
    await("cloud sync settled", 60) {
        quiet = if (CloudTripsAutoSync.isRunning) 0 else quiet + 1
        quiet > 40
    }
}

/** A verified owner, its first sync done, with local trips saved at the given times. */
fun AppHarness.verifiedOwner(vararg trips: Pair<String, Long>): Account {
    val owner = BetaServer.account("owner")
    verified(owner)
    trips.forEachIndexed { i, (title, savedAt) -> ownerTrip("$savedAt-${1000 + i}", title, savedAt) }
    return owner
}

/** A trip saved on the web, whose metadata names its title and save time as the web app's does. */
fun AppHarness.webSave(account: Account, title: String, savedAt: Long) =
    account.addTrip(title, "<p>$title</p>", savedAtMs = savedAt, metadata = JSONObject().put("displayTitle", title).put("savedAt", savedAt))
