/*
 * Completes a guest or demo account's cloud refresh started by the principal check. The mirror
 * token is cleared before the liveness checks, so it is consumed even when the activity or scope
 * has since changed. On failure it drops a pending Saved Trips destination with an error toast,
 * but only if navigation has not moved since verification. On success it republishes the count and
 * resumes the pending shortcut under the same conditions, provided biometrics are unlocked.
 */
package com.lansato.travelmoodpro

internal class VerifyPrincipalGuestHandler(
    private val activity: MainActivity,
    private val verifiedGuestScope: String?,
) : (Boolean) -> Unit {
    override fun invoke(mirrored: Boolean) {
        // Consume the pending mirror token for this guest pass.
        if (activity.guestDestinationMirrorScope == verifiedGuestScope) {
            activity.guestDestinationMirrorScope = null
        }
        if (activity.isFinishing || activity.isDestroyed || TMPAccountGate.activeGuestScope() != verifiedGuestScope) return
        if (!mirrored) {
            if (activity.hasPendingSavedTripsDestination()
                && activity.provenNavigationGeneration == activity.navigationGeneration
                && activity.isProtectedBetaPage()) {
                activity.clearPendingSavedTripsDestination()
                TMPNativeToast.showError(
                    activity,
                    "Δεν ολοκληρώθηκε ο έλεγχος Saved Trips. Δοκίμασε ξανά.",
                )
            }
            return
        }
        activity.publishVerifiedSavedTripsCount()
        TMPAccountGate.refreshHomeSurfaces(activity.applicationContext)
        if (!activity.hasPendingSavedTripsDestination()
            || activity.provenNavigationGeneration != activity.navigationGeneration
            || !activity.isProtectedBetaPage()
        ) return
        val biometricAuth = activity.betaBiometricAuth
        if (biometricAuth != null && biometricAuth.isLockedForAuthentication()) return
        activity.resumePendingSavedShortcutIfVerified(false)
    }
}
