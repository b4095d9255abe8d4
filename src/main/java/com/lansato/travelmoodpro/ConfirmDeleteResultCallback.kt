/*
 * Reacts to the outcome of a cloud trip delete by reloading the list and showing a success toast,
 * or by showing an error toast. It does so only for a live activity whose active guest scope still
 * matches the one captured at construction.
 */
package com.lansato.travelmoodpro

internal class ConfirmDeleteResultCallback(
    private val activity: SavedTripsActivity,
    private val currentScope: String
) : (AccountScopedCloudWriter.Result) -> Unit {
    override fun invoke(result: AccountScopedCloudWriter.Result) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Drop results that arrive after the active account scope changed.
        if (TMPAccountGate.activeGuestScope() != currentScope) return
        if (result.success) {
            activity.loadTrips()
            // Code "ok" gets the plain removed-from-Saved-Trips message, and any other successful
            // code says the cloud removal finished and the list will refresh.
            TMPNativeToast.showSuccess(
                activity,
                if (result.code == "ok") {
                    "Το ταξίδι αφαιρέθηκε από τα Saved Trips."
                } else {
                    "Η αφαίρεση ολοκληρώθηκε στο Cloud. Η λίστα θα ανανεωθεί."
                }
            )
        } else {
            TMPNativeToast.showError(
                activity,
                "Η αφαίρεση δεν ολοκληρώθηκε. Το ταξίδι διατηρήθηκε."
            )
        }
    }
}
