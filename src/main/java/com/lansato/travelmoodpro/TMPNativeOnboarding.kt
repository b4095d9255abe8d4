/*
 * Carries the web tour's library step from the page into the native Saved Trips screen. The tour
 * host that MainActivity installs registers here; a "library" event marks the step as started for
 * the current host, and closing Saved Trips hands the tour back to the page with libraryDone(). A
 * navigation or the host's disposal cancels the step. Everything runs on the UI thread.
 */
package com.lansato.travelmoodpro

import java.lang.ref.WeakReference

internal object TMPNativeOnboarding {
    private var host = WeakReference<TMPAndroidOnboarding>(null)
    private var libraryStepHost: TMPAndroidOnboarding? = null

    fun setHost(host: TMPAndroidOnboarding) {
        this.host = WeakReference(host)
    }

    fun startLibrary(host: TMPAndroidOnboarding) {
        if (this.host.get() === host) libraryStepHost = host
    }

    /** Saved Trips closes: a library step started there hands the tour back to its page. */
    fun finishLibrary() {
        val host = libraryStepHost ?: return
        libraryStepHost = null
        host.call("libraryDone()")
    }

    /** Called at each navigation and at disposal of the host: its started step no longer holds. */
    fun cancelFor(host: TMPAndroidOnboarding) {
        if (libraryStepHost === host) libraryStepHost = null
    }
}
