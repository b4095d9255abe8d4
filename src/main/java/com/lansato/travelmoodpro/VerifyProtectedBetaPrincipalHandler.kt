/*
 * Handles the result of a protected beta principal check and moves the activity into cloud-owner,
 * guest/demo or signed-out state. Only the callback whose serial matches the latest check proceeds
 * and clears the in-flight flag. While biometrics are locked, it only reschedules the pending
 * dispatch. Each branch recounts or zeroes saved trips and updates the badge. Follow-up work
 * chains into VerifyPrincipalCloudHandler with the same serial or VerifyPrincipalGuestHandler with
 * the same scope.
 */
package com.lansato.travelmoodpro

internal class VerifyProtectedBetaPrincipalHandler(
    private val serial: Long,
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(authenticated: Boolean) {
        // An older check's callback returns here without clearing principalCheckInFlight, so the
        // flag stays with the newer check.
        if (serial != activity.principalCheckSerial) return

        activity.principalCheckInFlight = false
        if (activity.isFinishing || activity.isDestroyed || !activity.isProtectedBetaPage()) return

        // While the device lock is up, only defer the pending dispatch.
        val biometricAuth = activity.betaBiometricAuth
        if (biometricAuth != null && biometricAuth.isLockedForAuthentication()) {
            activity.schedulePendingDispatch()
            return
        }

        if (authenticated && TMPAccountGate.isCloudOwner()) {
            activity.savedTripsCount = SavedTripsRepository.count(activity.filesDir)
            activity.tmpOnboarding?.onVerified(activity.savedTripsCount)
            activity.refreshCurrentLiveTripSavedState()
            activity.startAiAssistantWatcher()
            CloudTripsAutoSync.watchConnectivity(activity)
            // Passing serial lets the sync callback ignore itself if another principal check
            // starts in the meantime.
            CloudTripsAutoSync.request(activity.applicationContext, activity.filesDir, true) { ran ->
                VerifyPrincipalCloudHandler(serial, activity).invoke(ran)
            }
        } else if (TMPAccountGate.isGuestOrDemo()) {
            val scope = TMPAccountGate.activeGuestScope()
            activity.savedTripsCount = SavedTripsRepository.count(activity.filesDir)
            activity.tmpOnboarding?.onVerified(activity.savedTripsCount)
            if (activity.savedTripsCount > 0) {
                activity.startAiAssistantWatcher()
            } else {
                activity.cancelDelayedBadgeShow()
                activity.hideSavedTripsBadge()
            }
            // Set before the refresh so the guest handler can consume it for this exact scope.
            activity.guestDestinationMirrorScope = scope
            activity.startDemoSeedChecks()
            AccountScopedCloudReader.refresh(
                activity.applicationContext,
                VerifyPrincipalGuestHandler(activity, scope),
            )
        } else {
            // Signed out / unverified: clear the saved trips count and badge.
            activity.savedTripsCount = 0
            activity.cancelDelayedBadgeShow()
            activity.hideSavedTripsBadge()
        }
        // The native account dialog opens only after a verified cloud owner
        // or guest state.
        if ((authenticated && TMPAccountGate.isCloudOwner()) || TMPAccountGate.isGuestOrDemo()) {
            activity.openPendingNativeAccountDialog()
        }
        // Recording the generation marks navigation as proven now; later handlers act only while
        // it stays unchanged.
        activity.provenNavigationGeneration = activity.navigationGeneration
        activity.resumePendingSavedShortcutIfVerified(authenticated)
        // A pending Saved Trips destination is dispatched, or waits on the
        // sign-in page when no account is active.
        if (activity.hasPendingSavedTripsDestination()) {
            if (!(authenticated && TMPAccountGate.isCloudOwner()) && !TMPAccountGate.isGuestOrDemo()) {
                activity.binding.webView.loadUrl("https://travelmood.example/beta/auth/index.php")
            } else {
                activity.schedulePendingDispatch()
            }
        }
    }
}
