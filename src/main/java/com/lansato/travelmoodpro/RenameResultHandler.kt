/*
 * Handles the result of a cloud rename write by reloading the trip list and showing a Greek
 * success or error toast.
 */
package com.lansato.travelmoodpro

internal class RenameResultHandler(
    private val activity: SavedTripsActivity,
    private val currentScope: String
) : (AccountScopedCloudWriter.Result) -> Unit {
    override fun invoke(result: AccountScopedCloudWriter.Result) {
        // The result is ignored if the activity is gone or the active guest scope has changed
        // since the rename started, so one account's result never appears under another account.
        if (!activity.isFinishing && !activity.isDestroyed && TMPAccountGate.activeGuestScope() == currentScope) {
                        if (result.success) {
                            activity.loadTrips()
                            // Code "ok" gets the plain confirmation, and any other successful code
                            // gets a message saying the list will refresh.
                            TMPNativeToast.showSuccess(
                                activity,
                                if (result.code == "ok") "Το όνομα ενημερώθηκε." else "Το όνομα αποθηκεύτηκε. Η λίστα θα ανανεωθεί."
                            )
                        } else {
                            TMPNativeToast.showError(activity, "Η μετονομασία δεν ολοκληρώθηκε. Το προηγούμενο όνομα διατηρήθηκε.")
                        }
                    }
    }
}
