/*
 * Turns a refresh request for a signature and epoch into a CloudTripsAutoSync call whose result
 * and reload callbacks carry them back to this activity.
 */
package com.lansato.travelmoodpro

internal class CloudRefreshRequestCallback(
    private val activity: SavedTripsActivity
) : (String, Long) -> Unit {
    override fun invoke(signature: String, epoch: Long) {
        // If the cloud list is hidden or the activity is closing, no sync starts at all.
        if (!activity.cloudListVisible || activity.isFinishing || activity.isDestroyed) return
        CloudTripsAutoSync.request(
            activity.applicationContext,
            activity.filesDir,
            true,
            CloudRefreshResultCallback(activity, signature, epoch),
            CloudRefreshReloadCallback(activity)
        )
    }
}
