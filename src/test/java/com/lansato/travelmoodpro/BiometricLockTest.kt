/*
 * Drives MainActivity's biometric lock under Robolectric against BetaServer: the enrollment offer
 * and the sensor's answer, fingerprint login, the cover shown while the screen is off or the app
 * is stopped, and logout. Each test starts from AppHarness.reset(), with the biometric manager's
 * shadow set so that a strong authenticator can authenticate. Enrollment is checked on both sides,
 * through the device id the app keeps in its preferences and the devices the server has enrolled
 * for the account. covered() finds the cover by its background color, so the tests can tell when
 * the page is hidden.
 */
package com.lansato.travelmoodpro

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.biometrics.BiometricManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.ViewGroup
import android.webkit.CookieManager
import androidx.biometric.BiometricPrompt
import com.lansato.travelmoodpro.AppHarness.app
import com.lansato.travelmoodpro.AppHarness.await
import com.lansato.travelmoodpro.betaserver.Account
import com.lansato.travelmoodpro.betaserver.BetaServer
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class BiometricLockTest {
    @Before
    fun setUp() {
        AppHarness.reset()
        // The shadow reports that a strong biometric can authenticate, which the tests need in
        // order to reach the enrollment offer and the sensor prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    /**
     * The device id a kept enrollment leaves in the app's preferences; null means no enrollment
     * was stored on this device.
     */
    private fun deviceId() = app.getSharedPreferences("tmp_beta_device_5b3", 0).getString("device_id", null)

    private fun covered(activity: MainActivity): Boolean {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // The cover is any direct child of the content view whose background is a solid rgb(248,
        // 249, 255); a child with another color or a drawable that is not a ColorDrawable does not
        // count.
        return (0 until content.childCount).any { (content.getChildAt(it).background as? ColorDrawable)?.color == Color.rgb(248, 249, 255) }
    }

    /** Accepts the enrollment offer; the sensor then accepts or refuses the finger. */
    private fun answerOffer(fingerAccepted: Boolean) {
        // The offer appears asynchronously after the account check, so the positive button is
        // clicked only once the latest alert dialog is showing.
        await("enrollment offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Answering before a prompt is pending would reach no prompt, so the test first waits for
        // BiometricPrompt to hold one.
        await("sensor prompt") { BiometricPrompt.pending != null }
        if (fingerAccepted) BiometricPrompt.acceptPending() else BiometricPrompt.refusePending()
    }

    private fun enrolledOwner(owner: Account): MainActivity = AppHarness.verified(owner).also {
        answerOffer(fingerAccepted = true)
        // Enrollment finishes after the sensor accepts, so the helper returns only once the device
        // id has been written.
        await("enrolled") { deviceId() != null }
    }

    @Test
    fun enrollmentKeepsTheKeyOnlyWhenTheSensorAccepts() {
        val owner = BetaServer.account("owner")
        val refused = AppHarness.verified(owner)
        answerOffer(fingerAccepted = false)
        // Waiting until the native prompt has closed makes sure the refusal has been fully handled
        // before the absence of an enrollment is asserted.
        await("prompt closed") { !refused.betaBiometricAuth!!.isNativeAuthenticationInProgress() }
        assertEquals(null, deviceId())
        assertTrue(owner.enrolledDevices().isEmpty())

        // The same owner enrolls again, this time accepted, and the server then holds exactly the
        // one device id kept locally.
        enrolledOwner(owner)
        assertEquals(setOf(deviceId()), owner.enrolledDevices())
    }

    @Test
    fun fingerprintLoginSignsInWithTheEnrolledKeyOnly() {
        val owner = BetaServer.account("owner")
        // Finishing the enrolled activity makes the next launch a fresh start on a device that has
        // an enrollment.
        enrolledOwner(owner).finish()

        // Next start: the enrolled device resets the session and shows the sign-in page.
        val activity = AppHarness.launch().get()
        await("sign-in page") { activity.binding.webView.url == MainActivity.STAGE_HOME + "index.php" }
        AppHarness.pageLoaded(activity)
        assertFalse(covered(activity))
        // A network failure at the login's start keeps the enrollment.
        BetaServer.unreachable = true
        activity.callPage("loginWithFingerprint")
        await("the error") { activity.shownToast() != null }
        assertEquals("Αδυναμία επικοινωνίας με τον server.", activity.shownToast())
        assertEquals(setOf(deviceId()), owner.enrolledDevices())
        BetaServer.unreachable = false
        // Back online, the accepted prompt takes the page to BETA_HOME, and that page's load runs
        // the account check, which must end with the app a cloud owner.
        activity.callPage("loginWithFingerprint")
        await("sensor prompt") { BiometricPrompt.pending != null }
        BiometricPrompt.acceptPending()
        await("beta home") { activity.binding.webView.url == MainActivity.BETA_HOME }
        AppHarness.pageLoaded(activity)
        await("owner verified") { TMPAccountGate.isCloudOwner() && !activity.principalCheckInFlight }

        // A device whose key is not the enrolled one is refused.
        AppHarness.pageLoaded(activity, MainActivity.STAGE_HOME + "index.php")
        // Generating a pair under TMP_BETA_5B3_AUTH_KEY overwrites whatever key the Android key
        // store held under that alias, so the device now signs with a key other than the enrolled
        // one.
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder("TMP_BETA_5B3_AUTH_KEY", KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
        }.generateKeyPair()
        // The cookies are captured before the attempt, so the test can show that a refused login
        // leaves the session untouched.
        val sessions = CookieManager.getInstance().getCookie(BetaServer.ORIGIN)
        activity.callPage("loginWithFingerprint")
        await("sensor prompt") { BiometricPrompt.pending != null }
        BiometricPrompt.acceptPending()
        await("refusal") { activity.shownToast() == "Η βιομετρική σύνδεση απέτυχε. Προσπάθησε ξανά." }
        assertEquals(MainActivity.STAGE_HOME + "index.php", activity.binding.webView.url)
        assertEquals(sessions, CookieManager.getInstance().getCookie(BetaServer.ORIGIN))
    }

    @Test
    fun theCoverHidesThePageWhileAwayAndTheWakeProbeLiftsIt() {
        val owner = BetaServer.account("owner")
        val activity = AppHarness.verified(owner)
        // Screen-off covers the page; screen-on runs a session probe that lifts the cover while
        // the session is still valid, leaving the page on BETA_HOME.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        await("cover") { covered(activity) }
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        await("session probe") { !covered(activity) }
        assertEquals(MainActivity.BETA_HOME, activity.binding.webView.url)

        // With the server's sessions ended, the same probe sends the page to sign-in instead, and
        // the cover stays until that page has finished loading.
        owner.endSessions()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        await("sign-in page") { activity.binding.webView.url == MainActivity.STAGE_HOME + "index.php" }
        assertTrue(covered(activity))
        AppHarness.pageLoaded(activity)
        assertFalse(covered(activity))
    }

    @Test
    fun leavingTheAppCoversAnEnrolledDeviceAndResetsItsSession() {
        val owner = BetaServer.account("owner")
        AppHarness.signIn(owner)
        val controller = AppHarness.launch()
        val activity = controller.get()
        AppHarness.pageLoaded(activity)
        // The owner enrolls in the activity this test will stop, using the controller so its
        // lifecycle can be driven step by step.
        answerOffer(fingerAccepted = true)
        await("enrolled") { deviceId() != null }

        // Stopping covers the page at once, and the session reset then moves it to sign-in; after
        // the restart and that page's load the cover is gone, and the server has been asked for
        // android-biometric.php.
        controller.pause().stop()
        assertTrue(covered(activity))
        await("sign-in page") { activity.binding.webView.url == MainActivity.STAGE_HOME + "index.php" }
        controller.start().resume()
        AppHarness.pageLoaded(activity)
        assertFalse(covered(activity))
        assertTrue(BetaServer.requests().any { it.contains("android-biometric.php") })
    }

    @Test
    fun logoutLocksAndForgetsTheRememberedOwner() {
        val owner = BetaServer.account("owner")
        // One owner trip on disk gives the verified owner a recent-trip shortcut, so its removal
        // at logout can be checked.
        AppHarness.ownerTrip("1700000000000_1111", "Αθήνα", 1_700_000_000_000)
        val activity = AppHarness.verified(owner)
        assertEquals(1, app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.size)

        // Loading the logout URL alone locks the gate, forgets the offline owner, empties the trip
        // count and the home-surface list, and removes the dynamic shortcuts.
        AppHarness.pageLoaded(activity, "https://travelmood.example/beta/auth/logout.php")
        assertTrue(TMPAccountGate.isLocked())
        assertFalse(TMPAccountGate.hasVerifiedOwnerOfflineCache(app))
        assertEquals(0, activity.savedTripsCount)
        assertTrue(SavedTripsRepository.loadTripsForHomeSurface(app).isEmpty())
        assertTrue(app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.isEmpty())
    }
}
