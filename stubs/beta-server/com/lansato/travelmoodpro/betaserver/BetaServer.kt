/*
 * A stand-in for the app's beta web backend, which can't be had here. The Robolectric tests and
 * the start command use it. It serves, on https://travelmood.example (port 443 of the loopback
 * address -Dbeta.server.address, which the test JVM's hosts file gives that name), only the
 * endpoints the app's client code calls, with real per-account storage, SHA-256 hashing, validation
 * and ECDSA checks: the account principal, the cloud trips API (owner and account-v2), the trash,
 * the demo samples, the biometric login, the logout token probe and two avatar images. Every other path gets a 404 JSON error.
 *
 * TLS: the key pair comes from the PKCS12 store named by -Dbeta.server.keystore, opened with
 * -Djavax.net.ssl.trustStorePassword; the same store is the test JVM's trust store (see pom.xml).
 */
package com.lansato.travelmoodpro.betaserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object BetaServer {
    const val ORIGIN = "https://travelmood.example"

    /** Guards all server state; requests arrive on server threads while tests call the control API. */
    internal val lock = Any()

    private const val COOKIE = "TMPLOGIN_PROD_SID"
    private const val JSON = "application/json; charset=utf-8"
    private const val MAX_BODY = 3_670_016
    private val HEX64 = Regex("^[a-f0-9]{64}$")
    private val P256_ORDER = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    private val sessions = HashMap<String, Account>()
    private val csrfTokens = HashMap<String, String>()
    private val enrollments = HashMap<String, Enrollment>()
    private val challenges = HashMap<String, Challenge>()
    private val log = mutableListOf<String>()
    private var started = false

    /** While true, every connection is closed with no reply, as when the network drops. */
    @Volatile var unreachable = false

    private class Enrollment(val key: PublicKey, val account: Account)
    private class Challenge(val op: String, val value: String, val account: Account)
    private class Reply(val status: Int, val body: ByteArray, val type: String = JSON, val cookie: String? = null)

    /**
     * Binds port 443 once per JVM. Robolectric gives each sandbox its own copy of this class,
     * so the running HttpsServer (a JDK class, shared by all sandboxes) is kept in the system
     * properties, and a later sandbox points it at its own handler and state.
     */
    fun start(): Unit = synchronized(lock) {
        if (started) return
        val server = System.getProperties()["beta.server.instance"] as HttpsServer?
            ?: HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("beta.server.address", "127.0.0.1")), 443), 50).apply {
                httpsConfigurator = HttpsConfigurator(sslContext())
                executor = Executors.newCachedThreadPool { Thread(it, "beta-server").apply { isDaemon = true } }
                start()
            }
        try { server.removeContext("/") } catch (_: IllegalArgumentException) {}
        server.createContext("/") { handle(it) }
        System.getProperties()["beta.server.instance"] = server
        started = true
    }

    /** Forgets every account, session, trip, enrollment, change and logged request. */
    fun reset(): Unit = synchronized(lock) {
        sessions.clear(); csrfTokens.clear(); enrollments.clear(); challenges.clear(); log.clear()
        unreachable = false
    }

    /** A new account of the role ("owner", "guest" or "demo") with a new scope and one session. */
    fun account(role: String): Account = synchronized(lock) {
        require(role == "owner" || role == "guest" || role == "demo") { "unknown role $role" }
        val sessionId = randomHex(16)
        Account(role, randomHex(32), sessionId).also { sessions[sessionId] = it }
    }

    /** "METHOD path?query" of every request received since reset, in order. */
    fun requests(): List<String> = synchronized(lock) { log.toList() }

    internal fun devicesOf(account: Account): Set<String> =
        synchronized(lock) { enrollments.filterValues { it.account === account }.keys.toSet() }

    internal fun endSessions(account: Account): Unit = synchronized(lock) {
        sessions.values.removeIf { it === account }
        csrfTokens.keys.retainAll(sessions.keys)
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("beta.server.keystore") ?: error("-Dbeta.server.keystore is not set")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        // The default provider, as for the clients: under Robolectric that is Conscrypt, and the
        // JDK's SunJSSE, once Conscrypt is first, fails to initialise (ExceptionInInitializerError
        // from its NamedGroup table, which Conscrypt's EC parameters can't fill).
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        if (unreachable) return exchange.close()
        val reply = try {
            val uri = exchange.requestURI
            synchronized(lock) { log += "${exchange.requestMethod} ${uri.rawPath}" + (uri.rawQuery?.let { "?$it" } ?: "") }
            val body = exchange.requestBody.use { it.readNBytes(MAX_BODY + 1) }
            if (body.size > MAX_BODY) throw ApiError(413, "payload_too_large")
            synchronized(lock) { route(Request(exchange, body)) }
        } catch (e: ApiError) {
            failure(e.status, e.code)
        } catch (e: Exception) {
            failure(500, "server_error")
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private class Request(exchange: HttpExchange, val body: ByteArray) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query = parseForm(exchange.requestURI.rawQuery)
        private val headers = exchange.requestHeaders
        fun header(name: String): String? = headers.getFirst(name)

        /** The first TMPLOGIN_PROD_SID value in the Cookie header that names a live session. */
        val sessionId: String? = headers["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .filter { it.startsWith("$COOKIE=") }.map { it.substringAfter('=') }.firstOrNull { it in sessions }
        val account: Account? = sessionId?.let { sessions[it] }

        fun expect(expected: String) {
            if (method != expected) throw ApiError(405, "method_not_allowed")
        }
    }

    private fun route(r: Request): Reply = when (r.path) {
        "/beta/auth/cloud-principal.php" -> { r.expect("GET"); principal(r) }
        "/beta/auth/cloud-trips.php" -> if (r.method == "POST") tripsPost(r) else { r.expect("GET"); tripsGet(r) }
        "/beta/auth/cloud-trash.php" -> { r.expect("GET"); trash(r) }
        "/beta/auth/demo-samples.php" -> { r.expect("GET"); demoSamples(r) }
        "/beta/auth/android-biometric.php" -> { r.expect("POST"); biometric(r) }
        "/beta/auth/logout-token.php" -> { r.expect("GET"); logoutToken(r) }
        "/beta/IG-me.webp" -> { r.expect("GET"); Reply(200, png(0x711EAF), "image/png") }
        "/beta/IG-user.webp" -> { r.expect("GET"); Reply(200, png(0xC2235F), "image/png") }
        else -> throw ApiError(404, "not_found")
    }

    private fun principal(r: Request): Reply {
        val account = r.account ?: throw ApiError(401, "not_authenticated")
        return ok(JSONObject().put("protocol", "account_scope_v1").put("cloud_api", "account-v2")
            .put("role", account.role).put("scope", account.scope))
    }

    /**
     * The account of the session cookie. Guest and demo calls must carry the account-v2 header and
     * the account's scope; owner clients send neither, but a scope they do send must match too.
     */
    private fun apiAccount(r: Request): Account {
        val account = r.account ?: throw ApiError(401, "not_authenticated")
        val api = r.header("X-TMP-Cloud-API")
        val scope = r.header("X-TMP-Account-Scope")
        if ((account.role != "owner" || api != null || scope != null) && (api != "account-v2" || scope != account.scope)) {
            throw ApiError(403, "scope_mismatch")
        }
        return account
    }

    private fun tripsGet(r: Request): Reply {
        val account = apiAccount(r)
        return when (r.query["action"]) {
            "status" -> ok(JSONObject().put("mode", if (account.role == "owner") "owner_only_cs2" else "account_v2")
                .put("csrf", csrfFor(r.sessionId!!)).put("active_trip_count", account.active.size))
            "list" -> ok(JSONObject().put("trips", JSONArray(account.active.values.map(::row))))
            "read" -> {
                val trip = account.activeTrip(r.query["id"].orEmpty())
                ok(JSONObject().put("trip", row(trip).put("html_snapshot", trip.html).put("metadata", trip.metadata)))
            }
            "changes" -> {
                val since = r.query["since"]?.toIntOrNull()
                if (since == null || since < 0 || since > account.changes.size) throw ApiError(400, "invalid_cursor")
                val end = minOf(since + 100, account.changes.size)
                val changes = account.changes.subList(since, end).map {
                    JSONObject().put("cloud_id", it.cloudId).put("type", "deleted").put("revision", it.revision)
                }
                ok(JSONObject().put("sync", JSONObject().put("changes", JSONArray(changes)).put("next_cursor", end)
                    .put("more", end < account.changes.size)))
            }
            else -> throw ApiError(400, "invalid_action")
        }
    }

    private fun tripsPost(r: Request): Reply {
        val account = apiAccount(r)
        val token = r.header("X-TMP-CSRF")
        if (token == null || token != csrfTokens[r.sessionId]) throw ApiError(403, "csrf_invalid")
        val body = try { JSONObject(String(r.body, Charsets.UTF_8)) } catch (e: JSONException) { throw ApiError(400, "invalid_json") }
        val result = when (body.optString("action")) {
            "save" -> {
                val html = body.opt("html_snapshot") as? String ?: throw ApiError(400, "invalid_html_snapshot")
                val savedAt = (body.opt("saved_at_ms") as? Number)?.toLong() ?: throw ApiError(400, "invalid_saved_at_ms")
                val metadata = if (body.has("metadata")) body.opt("metadata") as? JSONObject
                    ?: throw ApiError(400, "invalid_metadata") else JSONObject()
                val (trip, idempotent) = account.save(body.optString("title"), html, body.optString("source_key"), savedAt, metadata)
                result(trip).put("idempotent", idempotent)
            }
            "rename" -> result(account.rename(body.optString("cloud_id"), expectedRevision(body), body.optString("title")))
            "delete" -> result(account.delete(body.optString("cloud_id"), expectedRevision(body)))
            else -> throw ApiError(400, "invalid_action")
        }
        return ok(JSONObject().put("result", result))
    }

    private fun expectedRevision(body: JSONObject): Int =
        (body.opt("expected_revision") as? Number)?.toInt() ?: throw ApiError(400, "invalid_expected_revision")

    private fun trash(r: Request): Reply {
        val account = apiAccount(r)
        if (r.query["action"] != "list") throw ApiError(400, "invalid_action")
        return ok(JSONObject().put("deleted_trips", JSONArray(account.trashed.values.map(::row))))
    }

    private fun demoSamples(r: Request): Reply {
        val account = apiAccount(r)
        if (account.role != "demo") throw ApiError(403, "demo_not_opted_in")
        val stored = (account.active.values + account.trashed.values).map { it.sourceKey }.toSet()
        val samples = Account.SAMPLE_KEYS.map {
            JSONObject().put("source_key", it).put("status", if (it in stored) "saved" else "pending")
        }
        return ok(JSONObject().put("protocol", "demo_samples_v1").put("initialized", account.demoSeeded)
            .put("samples", JSONArray(samples)))
    }

    private fun biometric(r: Request): Reply {
        val form = parseForm(String(r.body, Charsets.UTF_8))
        val action = form["action"]
        val deviceId = form["device_id"].orEmpty()
        if (action == "password_fallback") {
            r.sessionId?.let { sessions.remove(it); csrfTokens.remove(it) }
            return ok(JSONObject(), "$COOKIE=deleted; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
        }
        if (!HEX64.matches(deviceId)) throw ApiError(400, "invalid_device_id")
        return when (action) {
            "enroll_begin" -> {
                val account = r.account ?: throw ApiError(401, "not_authenticated")
                ok(JSONObject().put("challenge", issueChallenge(deviceId, "enroll", account)))
            }
            "enroll_finish" -> {
                val account = r.account ?: throw ApiError(401, "not_authenticated")
                val challenge = takeChallenge(deviceId, "enroll", form["challenge"])
                if (challenge.account !== account) throw ApiError(403, "challenge_invalid")
                val key = publicKey(form["public_key"])
                verify(key, "enroll", deviceId, challenge.value, form["signature"])
                enrollments[deviceId] = Enrollment(key, account)
                ok(JSONObject())
            }
            "login_begin" -> {
                val enrollment = enrollments[deviceId] ?: throw ApiError(404, "device_not_enrolled")
                ok(JSONObject().put("challenge", issueChallenge(deviceId, "login", enrollment.account)))
            }
            "login_finish" -> {
                val challenge = takeChallenge(deviceId, "login", form["challenge"])
                val enrollment = enrollments[deviceId] ?: throw ApiError(404, "device_not_enrolled")
                verify(enrollment.key, "login", deviceId, challenge.value, form["signature"])
                val sessionId = randomHex(16)
                sessions[sessionId] = enrollment.account
                ok(JSONObject(), "$COOKIE=$sessionId; Path=/")
            }
            else -> throw ApiError(400, "invalid_action")
        }
    }

    private fun issueChallenge(deviceId: String, op: String, account: Account): String =
        randomHex(32).also { challenges[deviceId] = Challenge(op, it, account) }

    /** A challenge is used once: it is dropped whatever the outcome of the finish call. */
    private fun takeChallenge(deviceId: String, op: String, sent: String?): Challenge {
        val challenge = challenges.remove(deviceId)
        if (challenge == null || challenge.op != op || challenge.value != sent) throw ApiError(400, "challenge_invalid")
        return challenge
    }

    /** An EC P-256 key from the Base64 of its X.509 SubjectPublicKeyInfo. */
    private fun publicKey(encoded: String?): PublicKey = try {
        val spec = X509EncodedKeySpec(Base64.getDecoder().decode(encoded.orEmpty()))
        (KeyFactory.getInstance("EC").generatePublic(spec) as? ECPublicKey)?.takeIf { it.params.order == P256_ORDER }
    } catch (e: GeneralSecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    } ?: throw ApiError(400, "invalid_public_key")

    private fun verify(key: PublicKey, op: String, deviceId: String, challenge: String, signature: String?) {
        val valid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update("TMP-BIOMETRIC-V1\n$op\n$deviceId\n$challenge".toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature.orEmpty()))
            }
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
        if (!valid) throw ApiError(403, "signature_invalid")
    }

    private fun logoutToken(r: Request): Reply {
        val sessionId = r.sessionId ?: throw ApiError(401, "not_authenticated")
        return ok(JSONObject().put("csrf", csrfFor(sessionId)))
    }

    /** One CSRF token per session, made on first use. */
    private fun csrfFor(sessionId: String): String = csrfTokens.getOrPut(sessionId) { randomHex(24) }

    /** A list row; read adds html_snapshot and metadata. */
    private fun row(trip: Trip): JSONObject = JSONObject()
        .put("cloud_id", trip.cloudId).put("source_key", trip.sourceKey).put("title", trip.title)
        .put("snapshot_sha256", trip.sha256).put("saved_at_ms", trip.savedAtMs).put("revision", trip.revision)
        .put("deleted", trip.deleted).put("title_customized", trip.titleCustomized).put("sample_trip", trip.sampleTrip)

    /** The one write reply shape: the row's fields flat and the row again as "trip". */
    private fun result(trip: Trip): JSONObject = row(trip).put("trip", row(trip))

    private fun ok(fields: JSONObject, cookie: String? = null): Reply {
        val body = JSONObject().put("ok", true)
        fields.keys().forEach { body.put(it, fields.get(it)) }
        return Reply(200, body.toString().toByteArray(Charsets.UTF_8), cookie = cookie)
    }

    private fun failure(status: Int, code: String) =
        Reply(status, JSONObject().put("ok", false).put("error", code).toString().toByteArray(Charsets.UTF_8))

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    /** A plain square of one colour, as PNG. */
    private fun png(rgb: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

private val random = SecureRandom()

internal fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
