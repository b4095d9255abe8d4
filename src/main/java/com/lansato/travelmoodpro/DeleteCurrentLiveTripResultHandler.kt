/*
 * Applies the result of removing the live trip from Saved Trips, dropping results that arrive
 * after the activity closed or the guest scope changed. Failure only shows an error toast. Success
 * clears the live trip's saved id, recounts trips from disk, refreshes home surfaces and hides the
 * badge once the count reaches zero.
 */
package com.lansato.travelmoodpro

internal class DeleteCurrentLiveTripResultHandler(
    private val activity: MainActivity,
    private val beforeScope: String?,
    private val savedId: String?,
) : (AccountScopedCloudWriter.Result) -> Unit {
    override fun invoke(result: AccountScopedCloudWriter.Result) {
        if (activity.isFinishing || activity.isDestroyed || TMPAccountGate.activeGuestScope() != beforeScope) return
        if (!result.success) {
            TMPNativeToast.showError(activity, "Η αφαίρεση δεν ολοκληρώθηκε. Το ταξίδι διατηρήθηκε.")
            return
        }
        // A different id means another trip became current since the delete began, so it is left
        // untouched.
        if (activity.currentLiveTripSavedId == savedId) {
            activity.currentLiveTripSavedId = null
        }
        activity.notifyCurrentLiveTripSavedState(false)
        activity.savedTripsCount = SavedTripsRepository.count(activity.filesDir)
        TMPAccountGate.refreshHomeSurfaces(activity.applicationContext)
        if (activity.savedTripsCount <= 0) {
            activity.cancelDelayedBadgeShow()
            activity.hideSavedTripsBadge()
        }
        TMPNativeToast.showSuccess(activity, "Το ταξίδι αφαιρέθηκε από τα Saved Trips.")
    }
}
