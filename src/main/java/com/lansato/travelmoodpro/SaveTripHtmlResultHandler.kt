/*
 * Applies a save result only while the activity is alive and the guest scope matches the one
 * captured when the save started. On success it records the returned trip id as saved, recounts
 * trips, refreshes home surfaces and schedules the saved-trips badge when any trip exists. On
 * failure it marks the live trip unsaved and shows a retry toast.
 */
package com.lansato.travelmoodpro

internal class SaveTripHtmlResultHandler(
    private val activity: MainActivity,
    private val beforeScope: String?,
) : (AccountScopedCloudWriter.Result) -> Unit {
    override fun invoke(result: AccountScopedCloudWriter.Result) {
        if (activity.isFinishing || activity.isDestroyed || TMPAccountGate.activeGuestScope() != beforeScope) return
        if (result.success) {
            activity.currentLiveTripSavedId = result.tripId
            activity.notifyCurrentLiveTripSavedState(true)
            activity.savedTripsCount = SavedTripsRepository.count(activity.filesDir)
            TMPAccountGate.refreshHomeSurfaces(activity.applicationContext)
            if (activity.savedTripsCount > 0) activity.startAiAssistantWatcher()
        } else {
            activity.notifyCurrentLiveTripSavedState(false)
            TMPNativeToast.showError(activity, "Η αποθήκευση δεν ολοκληρώθηκε. Δοκίμασε ξανά.")
        }
    }
}
