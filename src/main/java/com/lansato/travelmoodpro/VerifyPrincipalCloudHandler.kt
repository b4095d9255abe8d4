/*
 * Finishes a cloud owner's auto-sync callback. A false result, a newer check serial, a closed or
 * non-beta page, or lost owner status each drop it; otherwise the count, live-trip state and home
 * surfaces are refreshed.
 */
package com.lansato.travelmoodpro

internal class VerifyPrincipalCloudHandler(
    private val serial: Long,
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(ran: Boolean) {
        if (!ran || serial != activity.principalCheckSerial) return
        if (activity.isFinishing || activity.isDestroyed || !activity.isProtectedBetaPage()) return
        if (!TMPAccountGate.isCloudOwner()) return
        activity.publishVerifiedSavedTripsCount()
        activity.refreshCurrentLiveTripSavedState()
        TMPAccountGate.refreshHomeSurfaces(activity.applicationContext)
    }
}
