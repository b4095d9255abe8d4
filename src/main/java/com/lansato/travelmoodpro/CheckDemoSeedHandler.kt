/*
 * Handles the mirror-refresh answer of one demo-seed poll for a captured epoch and scope, deciding
 * whether polling continues. A mirrored, non-pending answer records the scope and stops checks.
 * Any mirrored answer republishes the count and home surfaces. A failed or pending answer
 * schedules a retry.
 */
package com.lansato.travelmoodpro

internal class CheckDemoSeedHandler(
    private val pending: Boolean,
    private val activity: MainActivity,
    private val scope: String?,
    private val epoch: Int,
) : (Boolean) -> Unit {
    override fun invoke(mirrored: Boolean) {
        if (!checkDemoSeedIsCurrent(activity, epoch, scope)) return
        // Stop polling only at the confirmed state; a pending answer keeps
        // the loop alive.
        if (mirrored && !pending) {
            activity.checkedDemoSeedScope = scope
            activity.stopDemoSeedChecks()
        }
        if (mirrored) {
            activity.publishVerifiedSavedTripsCount()
            TMPAccountGate.refreshHomeSurfaces(activity.applicationContext)
        }
        if (!mirrored || pending) {
            checkDemoSeedRetry(activity)
        }
    }
}
