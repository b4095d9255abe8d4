/*
 * After a refresh sync that reports a change, reloads trips with their scroll position kept, but
 * only while the cloud list shows and the activity is alive.
 */
package com.lansato.travelmoodpro

internal class CloudRefreshReloadCallback(
    private val activity: SavedTripsActivity
) : (Boolean) -> Unit {
    override fun invoke(changed: Boolean) {
        if (changed && activity.cloudListVisible && !activity.isFinishing && !activity.isDestroyed) {
            activity.reloadTripsPreservingScroll()
        }
    }
}
