/*
 * Decides whether each polled signature should be reported, and spaces out repeat reports of the
 * same unacknowledged signature with a growing delay. Call observe once per poll, then
 * acknowledgeApplied after the caller has applied a signature.
 */
package com.lansato.travelmoodpro

class CloudTripsLiveRefreshState {
    private var previous: String? = null
    private var pending: String? = null
    private var acknowledged: String? = null
    private var lastAttemptMs = 0L
    private var attempts = 0

    fun reset() {
        previous = null; pending = null; acknowledged = null; lastAttemptMs = 0L; attempts = 0
    }

    fun observe(signature: String, localTitleMismatch: Boolean, nowMs: Long): String? {
        // The first observation after a reset never counts as a remote change.
        val remoteChanged = previous != null && previous != signature
        previous = signature
        // An acknowledged signature is not reported again unless titles differ locally.
        if (!localTitleMismatch && acknowledged == signature) {
            pending = null; attempts = 0; return null
        }
        if (!localTitleMismatch && !remoteChanged && pending == null) return null
        if (pending != signature) { pending = signature; attempts = 0; lastAttemptMs = 0L }
        // Back off between repeated attempts for the same pending signature.
        val delay = when (attempts) {
            0 -> 0L
            1 -> 8_000L
            2 -> 16_000L
            3 -> 32_000L
            else -> 60_000L
        }
        // With attempts at 1 and lastAttemptMs at 0, a call at 5000 returns null and a call at
        // 9000 reports. A clock reading earlier than lastAttemptMs skips the wait.
        if (attempts > 0 && nowMs >= lastAttemptMs && nowMs - lastAttemptMs < delay) return null
        // The cap of 5 keeps the delay at 60 seconds.
        attempts = (attempts + 1).coerceAtMost(5)
        lastAttemptMs = nowMs
        return signature
    }

    fun acknowledgeApplied(signature: String) {
        // Only the signature currently pending can be acknowledged.
        if (pending == signature) {
            acknowledged = signature; pending = null; attempts = 0; lastAttemptMs = 0L
        }
    }
}
