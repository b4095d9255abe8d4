/*
 * Handles one demo-seed presence answer for a captured epoch and scope, deciding whether polling
 * continues. A present, non-pending answer records the scope and stops checks. Any present answer
 * republishes the count and home surfaces. An absent or pending answer schedules a retry.
 */
package com.lansato.travelmoodpro

internal class CheckDemoSeedHandler(
    private val pending: Boolean,
    private val activity: MainActivity,
    private val scope: String?,
    private val epoch: Int,
) : (Boolean) -> Unit {
    override fun invoke(present: Boolean) {
        if (!checkDemoSeedIsCurrent(activity, epoch, scope)) return
        // Stop polling only at the confirmed state; a pending answer keeps
        // the loop alive.
        if (present && !pending) {
            activity.checkedDemoSeedScope = scope
            activity.stopDemoSeedChecks()
        }
        if (present) {
            activity.publishVerifiedSavedTripsCount()
            TMPAccountGate.refreshHomeSurfaces(activity.applicationContext)
        }
        if (!present || pending) {
            checkDemoSeedRetry(activity)
        }
    }
}
