/*
 * Keeps an in-process account state, a role plus a 64-character hex scope, that gates the widgets
 * and app shortcuts showing cloud plans, and a small SharedPreferences record of the last proven
 * account for offline use. verify reads the WebView cookie and locks at once if that cookie has no
 * proof yet. It then asks the principal endpoint on a background thread and applies the answer on
 * the main looper. An epoch counter, bumped by every lock, unlock and new verification, lets a
 * late answer from an older request be dropped. Offline unlocks restore Guest/Demo from
 * preferences, or Owner after biometric, and every state change ends by refreshing the native
 * surfaces.
 */
package com.lansato.travelmoodpro

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Client-side cloud cache gate.
 *
 * Holds the account role and scope proven by the cloud-principal endpoint.
 * Native surfaces that read cloud-owned plans check it before showing them.
 */
object TMPAccountGate {

    /**
     * Preference keys for the remembered account; OWNER_OFFLINE_HISTORY is only ever set to true
     * by verify and is never cleared by lock.
     */
    private const val PREFS = "tmp_cs3d3_offline_owner_v1"
    private const val LAST_HOME_ROLE = "last_verified_home_role"
    private const val LAST_HOME_SCOPE = "last_verified_home_scope"
    private const val OWNER_OFFLINE_ELIGIBLE = "last_validated_owner"
    private const val OWNER_OFFLINE_HISTORY = "ever_verified_owner_on_this_install"
    /**
     * Used both as the URL whose cookie is read and as the request target.
     */
    private const val PRINCIPAL = "https://travelmood.example/beta/auth/cloud-principal.php"

    /**
     * verify applies results through this handler, so state updates and onResolved callbacks run
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Exactly 64 lowercase hex characters; uppercase or any other length fails, which makes every
     * scope-checked role predicate false.
     */
    private val validScope = Regex("^[a-f0-9]{64}$")

    /**
     * Roles used are locked, owner, guest, demo, guest_offline_local, demo_offline_local and
     * owner_offline_biometric; volatile so the property getters can read them without the lock.
     */
    @Volatile private var role: String = "locked"
    @Volatile private var scope: String = ""
    /**
     * Generation counter; a verify result is applied only if the epoch still equals the value it
     * captured.
     */
    @Volatile private var epoch: Long = 0L

    /**
     * Guarded by synchronized(this), like the three fields below; cleared whenever a generation is
     * fenced, so those callbacks are never invoked.
     */
    private val waitingProofCallbacks = mutableListOf<(Boolean) -> Unit>()
    private var verificationInFlight = false
    /**
     * The cookie hash of the request in flight, compared with the hash of the last cookie that
     * earned a successful proof.
     */
    private var verificationCookieFingerprint: String? = null
    private var lastVerifiedCookieFingerprint: String? = null

    /**
     * Hashes the cookie so only a fingerprint is compared and stored; a null or blank cookie
     * yields null.
     */
    private fun cookieFingerprint(cookie: String?): String? {
        if (cookie.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(cookie.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and printed as two hex digits, for example -1 becomes
        // "ff", giving 64 characters.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * owner_offline_biometric carries an empty scope that fails the regex, so it is accepted by
     * role alone.
     */
    fun isOwner(): Boolean = isCloudOwner() || role == "owner_offline_biometric"
    fun isCloudOwner(): Boolean = role == "owner" && validScope.matches(scope)
    fun isGuestOrDemo(): Boolean = (role == "guest" || role == "demo") && validScope.matches(scope)
    fun isOfflineGuestOrDemo(): Boolean = (role == "guest_offline_local" || role == "demo_offline_local") && validScope.matches(scope)
    /**
     * True for "locked" and also for any role whose scope fails the regex.
     */
    fun isLocked(): Boolean = !isOwner() && !isGuestOrDemo() && !isOfflineGuestOrDemo()

    /**
     * Returns the Guest/Demo scope verified online, or the last verified scope
     * restored for offline use; null otherwise.
     */
    fun activeLocalGuestScope(): String? = synchronized(this) {
        // Unlike activeGuestScope, this also accepts the offline-restored roles.
        if ((role == "guest" || role == "demo" ||
                    role == "guest_offline_local" || role == "demo_offline_local") &&
            validScope.matches(scope)) scope else null
    }

    /** True when a current or remembered verified account can populate home surfaces. */
    fun hasVerifiedPersonalOfflineCache(context: Context): Boolean {
        // Can be true while the in-process role is locked, because homeSurfaceAccount falls back
        // to preferences.
        return homeSurfaceAccount(context) != null
    }

    /**
     * Restores the latest online-verified Guest/Demo identity for offline use.
     * Owner is never restored here, and nothing changes while a cloud Owner or
     * a different Guest/Demo scope is active.
     */
    fun unlockLastVerifiedGuestOrDemoOffline(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastRole = prefs.getString(LAST_HOME_ROLE, "") ?: ""
        val lastScope = prefs.getString(LAST_HOME_SCOPE, "") ?: ""
        // A remembered Owner is not restorable here, so it returns false.
        if (lastRole !in setOf("guest", "demo") || !validScope.matches(lastScope)) {
            return false
        }

        synchronized(this) {
            // An online Guest/Demo with the same scope is not rejected; it is switched to its
            // offline role.
            if (isCloudOwner() || (isGuestOrDemo() && scope != lastScope)) return false

            // Bumping the epoch drops any in-flight result; clearing the proven fingerprint makes
            // the next verify lock first, even with a cookie.
            epoch += 1
            verificationInFlight = false
            verificationCookieFingerprint = null
            lastVerifiedCookieFingerprint = null
            waitingProofCallbacks.clear()
            // For example "demo" becomes "demo_offline_local".
            role = "${lastRole}_offline_local"
            scope = lastScope
        }
        refreshNativeSurfaces(appContext)
        return true
    }

    /**
     * True when Owner has been verified online at least once on this
     * installation.  Owner has no persistent local token; this only allows the
     * strong biometric unlock of Owner trips while offline.
     */
    fun hasKnownOwnerForOfflineCrossAccount(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(OWNER_OFFLINE_HISTORY, false)

    fun unlockKnownOwnerTripAfterStrongBiometric(context: Context): Boolean {
        // The history flag survives lock(forgetOfflineOwner = true), so this can succeed after a
        // logout that cleared eligibility.
        if (!hasKnownOwnerForOfflineCrossAccount(context)) return false
        val appContext = context.applicationContext
        val changed = synchronized(this) {
            // Unlike unlockOfflineOwnerAfterBiometric, this replaces an active Guest/Demo session.
            if (isCloudOwner()) false else {
                epoch += 1
                verificationInFlight = false
                verificationCookieFingerprint = null
                lastVerifiedCookieFingerprint = null
                waitingProofCallbacks.clear()
                role = "owner_offline_biometric"
                scope = ""
                true
            }
        }
        if (changed) refreshNativeSurfaces(appContext)
        return changed
    }

    /**
     * Online Guest/Demo only; offline-restored roles return null.
     */
    fun activeGuestScope(): String? = synchronized(this) {
        if ((role == "guest" || role == "demo") && validScope.matches(scope)) scope else null
    }

    /**
     * True when this installation has previously completed a successful cloud
     * proof for Owner and the local tombstone says the operator has not logged
     * out.  No cloud cookie or bearer token is stored here.
     */
    fun hasVerifiedOwnerOfflineCache(context: Context): Boolean {
        // Checks in-process state only; a remembered Guest/Demo in preferences does not block the
        // Owner flag.
        if (isGuestOrDemo()) return false
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(OWNER_OFFLINE_ELIGIBLE, false)
    }

    /**
     * Widgets and App Shortcuts expose cloud-owned plans.  Publish them only
     * when Owner can see cloud data in this process, or when this installation
     * has the explicit last-validated Owner tombstone.  Guest and Demo never
     * populate that tombstone and must not share Owner-owned native surfaces.
     */
    fun canPublishOwnerHomeSurfaces(context: Context): Boolean =
        homeSurfaceAccount(context)?.first == "owner"

    /**
     * Single native-surface identity resolver.  It deliberately does not return
     * Locked: cached cloud plans stay hidden until the user has an active cloud
     * proof or an already-validated Owner/Guest/Demo tombstone.
     */
    fun homeSurfaceAccount(context: Context): Pair<String, String>? {
        synchronized(this) {
            when {
                // Offline roles and Locked fall through to preferences; Owner is always reported
                // with an empty scope.
                role == "owner" && validScope.matches(scope) -> return Pair("owner", "")
                (role == "guest" || role == "demo") && validScope.matches(scope) -> return Pair(role, scope)
                else -> Unit
            }
        }

        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rememberedRole = prefs.getString(LAST_HOME_ROLE, "") ?: ""
        val rememberedScope = prefs.getString(LAST_HOME_SCOPE, "") ?: ""
        return when {
            // A remembered Owner needs both the role and the eligibility flag, which
            // lock(forgetOfflineOwner = true) clears.
            rememberedRole == "owner" &&
                prefs.getBoolean(OWNER_OFFLINE_ELIGIBLE, false) -> Pair("owner", "")
            (rememberedRole == "guest" || rememberedRole == "demo") &&
                validScope.matches(rememberedScope) -> Pair(rememberedRole, rememberedScope)
            else -> null
        }
    }

    /**
     * Widget selected-plan state is UI state, not cloud data.  Owner is
     * installation-global; Guest and Demo are split by the account scope.
     */
    fun widgetSelectionNamespace(context: Context): String? {
        val account = homeSurfaceAccount(context) ?: return null
        // A Guest with scope s maps to "account_guest_s"; all Owner states share one namespace.
        return if (account.first == "owner") "owner" else "account_${account.first}_${account.second}"
    }

    fun lock(context: Context, forgetOfflineOwner: Boolean = false) {
        // commit writes synchronously, so reads made right after lock see the cleared values.
        if (forgetOfflineOwner) {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(OWNER_OFFLINE_ELIGIBLE, false)
                .remove(LAST_HOME_ROLE)
                .remove(LAST_HOME_SCOPE)
                .commit()
        }
        synchronized(this) {
            // Bumping the epoch drops in-flight results; waiting callbacks are discarded without
            // being called.
            epoch += 1
            role = "locked"
            scope = ""
            lastVerifiedCookieFingerprint = null
            verificationCookieFingerprint = null
            verificationInFlight = false
            waitingProofCallbacks.clear()
        }
        refreshNativeSurfaces(context.applicationContext)
    }

    fun unlockOfflineOwnerAfterBiometric(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(OWNER_OFFLINE_ELIGIBLE, false)) return false
        synchronized(this) {
            // The early return leaves state unchanged and skips the surface refresh.
            if (isGuestOrDemo()) return false
            epoch += 1
            verificationInFlight = false
            verificationCookieFingerprint = null
            lastVerifiedCookieFingerprint = null
            waitingProofCallbacks.clear()
            role = "owner_offline_biometric"
            scope = ""
        }
        refreshNativeSurfaces(appContext)
        return true
    }

    fun verify(context: Context, onResolved: ((Boolean) -> Unit)? = null) {
        val app = context.applicationContext
        val cookie = try {
            // Any exception from CookieManager is treated as having no cookie.
            CookieManager.getInstance().getCookie(PRINCIPAL)
        } catch (_: Exception) { null }
        val fingerprint = cookieFingerprint(cookie)
        val requestEpoch: Long
        val lockedStateChanged: Boolean
        synchronized(this) {
            // A request in flight for a different cookie is fenced; its queued callbacks are
            // discarded.
            if (verificationInFlight && verificationCookieFingerprint != fingerprint) {
                // Fence a stale session before any conservative lock notification.
                epoch += 1
                verificationInFlight = false
                waitingProofCallbacks.clear()
            }
            // Locks when there is no cookie or the cookie differs from the last proven one, unless
            // already locked with an empty scope; after an offline unlock the proven fingerprint
            // is null, so any verify locks first.
            lockedStateChanged = (fingerprint == null || fingerprint != lastVerifiedCookieFingerprint) &&
                (role != "locked" || scope.isNotEmpty())
            if (lockedStateChanged) {
                // Without a proof for this cookie, lock in this process
                // immediately; a later successful proof unlocks again.
                role = "locked"
                scope = ""
            }
            // A caller arriving while the same cookie is in flight joins the pending list instead
            // of starting a second request.
            onResolved?.let { waitingProofCallbacks += it }
            if (verificationInFlight) return
            verificationInFlight = true
            verificationCookieFingerprint = fingerprint
            // The request captures the new epoch so its result can be matched later.
            requestEpoch = ++epoch
        }
        // Refresh happens outside the lock.
        if (lockedStateChanged) refreshNativeSurfaces(app)

        Thread {
            var resolvedRole: String? = null
            var resolvedScope: String? = null
            // Without a cookie no request is sent and the result resolves to locked.
            if (!cookie.isNullOrBlank()) {
                var connection: HttpURLConnection? = null
                try {
                    connection = (URL(PRINCIPAL).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5_500
                        readTimeout = 6_500
                        // Redirects are not followed, so a 3xx response is not 200 and resolves to
                        // locked.
                        instanceFollowRedirects = false
                        requestMethod = "GET"
                        setRequestProperty("Cookie", cookie)
                        setRequestProperty("Accept", "application/json")
                        setRequestProperty("Cache-Control", "no-store")
                    }
                    if (connection.responseCode == 200 &&
                        (connection.contentType ?: "").startsWith("application/json")) {
                        // Only the first 2048 characters are kept; a longer body would normally
                        // fail to parse and be caught below.
                        val body = connection.inputStream.bufferedReader().use { it.readText().take(2_048) }
                        val json = JSONObject(body)
                        val nextRole = json.optString("role")
                        val nextScope = json.optString("scope")
                        // Every check must pass; otherwise both resolved values stay null and the
                        // state becomes locked.
                        if (json.optBoolean("ok") &&
                            json.optString("protocol") == "account_scope_v1" &&
                            json.optString("cloud_api") == "account-v2" &&
                            nextRole in setOf("owner", "guest", "demo") &&
                            validScope.matches(nextScope)) {
                            resolvedRole = nextRole
                            resolvedScope = nextScope
                        }
                    }
                } catch (_: Exception) {
                    // Offline or failed request: the remembered account in
                    // preferences is left untouched.
                } finally {
                    connection?.disconnect()
                }
            }
            main.post {
                val result = synchronized(this) {
                    // This generation fences login/logout/account switches.
                    // The cookie fingerprint fences a newly issued cookie while
                    // an older proof may still be in flight.
                    if (requestEpoch != epoch || !verificationInFlight ||
                        verificationCookieFingerprint != fingerprint) return@post
                    verificationInFlight = false
                    // A failed or offline request still locks this process; only preferences keep
                    // the earlier account.
                    role = resolvedRole ?: "locked"
                    scope = resolvedScope ?: ""
                    // Recording the fingerprint only on success means a later verify with the same
                    // cookie skips the pre-lock.
                    lastVerifiedCookieFingerprint = if (resolvedRole != null) fingerprint else null
                    verificationCookieFingerprint = null
                    val callbacks = waitingProofCallbacks.toList()
                    waitingProofCallbacks.clear()
                    // Callbacks receive true only for a cloud Owner; a successful Guest/Demo proof
                    // reports false.
                    Pair(callbacks, role == "owner" && validScope.matches(scope))
                }
                if (resolvedRole != null) {
                    // Only a definite successful proof changes the long-lived
                    // Owner tombstone.  Transient errors above leave an earlier
                    // successful verification intact.
                    app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putBoolean(OWNER_OFFLINE_ELIGIBLE, resolvedRole == "owner")
                        .putBoolean(OWNER_OFFLINE_HISTORY, resolvedRole == "owner" ||
                            hasKnownOwnerForOfflineCrossAccount(app))
                        .putString(LAST_HOME_ROLE, resolvedRole)
                        .putString(LAST_HOME_SCOPE,
                            if (resolvedRole == "owner") "" else resolvedScope)
                        .commit()
                }
                refreshNativeSurfaces(app)
                // Callbacks run after the lock is released and the surfaces are refreshed.
                result.first.forEach { it(result.second) }
            }
        }.start()
    }

    /** Republishes widgets and app shortcuts for the current account state. */
    fun refreshHomeSurfaces(context: Context) {
        refreshNativeSurfaces(context.applicationContext)
    }

    private fun refreshNativeSurfaces(context: Context) {
        // Each refresh is isolated so a failure in one neither skips the other nor reaches the
        // caller.
        try { SavedTripsWidgetProvider.refreshAll(context) } catch (_: Exception) {}
        try { SavedTripAppShortcuts.refresh(context) } catch (_: Exception) {}
    }
}
