/*
 * Acknowledges a cloud refresh to CloudTripsLivePoll, but only for a PASS or NO_CHANGES result
 * while the cloud list is visible and the activity alive.
 */
package com.lansato.travelmoodpro

internal class CloudRefreshResultCallback(
    private val activity: SavedTripsActivity,
    private val signature: String,
    private val epoch: Long
) : (String) -> Unit {
    override fun invoke(result: String) {
        if (!activity.cloudListVisible || activity.isFinishing || activity.isDestroyed) return
        if (result == "PASS" || result == "NO_CHANGES") {
            CloudTripsLivePoll.acknowledgeApplied(signature, epoch)
        }
    }
}
