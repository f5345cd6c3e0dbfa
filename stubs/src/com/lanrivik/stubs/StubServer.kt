// Stand-in for the Supabase backend (GoTrue auth, PostgREST tables, Storage) and the app's push API
// (/api/mobile/push-token, /api/mobile/call-push): neither the app's Supabase project nor its push
// backend can be reached here, so this small in-memory HTTP server answers the requests that
// supabase-kt and BackendPushTokenRepository send, doing the real work (codes, tokens, rows, files).
package com.lanrivik.stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One HTTP answer. */
internal class StubReply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
            StubReply(status, body.toString().toByteArray(), "application/json; charset=utf-8", headers)
    }
}

/**
 * The stand-in server on 127.0.0.1:[port]. Every request must carry `apikey: <anonKey>` (as Supabase's
 * gateway wants), except public storage downloads and the push API, which check the bearer access token.
 * Codes are "mailed" by printing `email code` and appending that line to [outbox] when given.
 */
class StubServer(port: Int, private val anonKey: String, private val outbox: File? = null) {
    /** A device's push token as the push API recorded it. */
    data class PushToken(
        val userId: String,
        val deviceId: String,
        val token: String,
        val appVersion: String?,
        val platform: String?,
    )

    /** A call push the push API was asked to send; [deliveredTo] are the callee's registered tokens. */
    data class CallPush(
        val callerId: String,
        val callId: String,
        val chatId: String,
        val calleeId: String,
        val mode: String,
        val callerName: String,
        val callerAvatarUrl: String?,
        val deliveredTo: List<String>,
    )

    private class User(val id: String, val email: String, val createdAt: String, var lastSignInAt: String)
    private class Session(val id: String, val userId: String)
    private class PendingCode(val code: String, val expiresAt: Instant, val signup: Boolean = false)
    private class StoredObject(val id: String, val bytes: ByteArray, val contentType: String)
    private class Claims(val user: User, val sessionId: String)
    private class TokenError(val status: Int, val code: String, message: String) : Exception(message)

    private val requestedPort = port
    private val lock = Any()
    private val random = SecureRandom()
    /**
     * The signing secret is drawn anew for each StubServer, so access tokens issued by an earlier
     * instance fail verification here. A Supabase project's JWT secret stays the same across
     * restarts.
     */
    private val jwtSecret = ByteArray(32).also(random::nextBytes)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var lastMicros = 0L

    private val users = mutableMapOf<String, User>()
    private val codes = mutableMapOf<String, PendingCode>()
    private val mailed = mutableListOf<Pair<String, String>>()
    private val sessions = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val objects = mutableMapOf<String, StoredObject>()
    private val tokensByDevice = linkedMapOf<String, PushToken>()
    private val pushes = mutableListOf<CallPush>()
    private val tables = RestTables(::now)

    /** The bound port once started (a requested 0 picks a free one). */
    val port: Int get() = server?.address?.port ?: requestedPort

    /** Registered push tokens by device id. */
    val pushTokens: Map<String, PushToken> get() = synchronized(lock) { LinkedHashMap(tokensByDevice) }

    /** Call pushes in the order they were asked for. */
    val callPushes: List<CallPush> get() = synchronized(lock) { pushes.toList() }

    fun start() {
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "stub-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        http.createContext("/") { exchange -> serve(exchange) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Like a project with «Confirm email» on: a new address first gets a signup confirmation code. */
    @Volatile
    var confirmSignups = false

    /** Forgets every user, code, session, row, file, push token and call push. */
    fun reset() = synchronized(lock) {
        listOf(users, codes, sessions, refreshTokens, objects, tokensByDevice).forEach { it.clear() }
        confirmSignups = false
        mailed.clear()
        pushes.clear()
        tables.reset()
    }

    /** The last code "mailed" to [email], used or not. */
    fun lastCodeFor(email: String): String? = synchronized(lock) {
        val normalized = email.trim().lowercase()
        mailed.lastOrNull { it.first == normalized }?.second
    }

    /** A copy of a table's rows. */
    fun rows(table: String): List<JsonObject> = synchronized(lock) { tables.rows(table) }

    private class Request(
        val method: String,
        val path: String,
        val query: List<Pair<String, String>>,
        val headers: Headers,
        val body: ByteArray,
    ) {
        fun header(name: String): String? = headers.getFirst(name)
        fun param(name: String): String? = query.lastOrNull { it.first == name }?.second
        fun bearer(): String? = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        fun jsonBody(): JsonObject = runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map { part ->
                decode(part.substringBefore('=')) to decode(part.substringAfter('=', ""))
            }
            val request = Request(exchange.requestMethod.uppercase(), uri.path, query, exchange.requestHeaders, exchange.requestBody.readBytes())
            val reply = try {
                synchronized(lock) { route(request) }
            } catch (e: Exception) {
                log("${request.method} ${request.path} failed: $e")
                StubReply.json(500, buildJsonObject { put("message", e.toString()) })
            }
            if (request.method != "GET" || reply.status >= 400) log("${request.method} ${request.path} -> ${reply.status}")
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
            reply.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
            val length = if (reply.body.isEmpty()) -1L else reply.body.size.toLong()
            exchange.sendResponseHeaders(reply.status, length)
            if (length > 0) exchange.responseBody.write(reply.body)
        } finally {
            exchange.close()
        }
    }

    private fun route(request: Request): StubReply {
        val path = request.path
        return when {
            path == "/api/mobile/push-token" || path == "/api/mobile/call-push" -> push(request)
            // Public downloads skip the apikey check and serve any stored key without checking
            // that its bucket is public. Supabase Storage requires a public bucket for this route.
            path.startsWith("/storage/v1/object/public/") -> download(path.removePrefix("/storage/v1/object/public/"))
            request.header("apikey") == null -> kongError("No API key found in request")
            request.header("apikey") != anonKey -> kongError("Invalid API key")
            path.startsWith("/auth/v1/") -> auth(request, path.removePrefix("/auth/v1/"))
            path.startsWith("/rest/v1/") -> rest(request, path.removePrefix("/rest/v1/"))
            path.startsWith("/storage/v1/object/") -> storage(request, path.removePrefix("/storage/v1/object/"))
            else -> StubReply.json(404, buildJsonObject { put("message", "no Route matched with those values") })
        }
    }

    // ---- Auth (GoTrue) ----

    private fun auth(request: Request, endpoint: String): StubReply = try {
        when ("${request.method} $endpoint") {
            "POST otp" -> sendCode(request.jsonBody())
            "POST verify" -> verify(request.jsonBody())
            "GET user" -> StubReply.json(200, userJson(claims(request.bearer()).user))
            "POST token" -> refresh(request)
            "POST logout" -> logout(request)
            else -> throw TokenError(404, "not_found", "Unknown auth endpoint: ${request.method} /$endpoint")
        }
    } catch (e: TokenError) {
        StubReply.json(
            e.status,
            buildJsonObject {
                put("code", e.status)
                put("error_code", e.code)
                put("msg", e.message)
            },
        )
    }

    private fun sendCode(body: JsonObject): StubReply {
        val email = body.string("email")?.trim()?.lowercase()
        if (email.isNullOrBlank() || !EMAIL.matches(email)) throw TokenError(400, "validation_failed", "Unable to validate email address: invalid format")
        val createUser = body["create_user"]?.jsonPrimitive?.contentOrNull != "false"
        if (!createUser && email !in users) throw TokenError(422, "otp_disabled", "Signups not allowed for otp")
        // No rate limit applies here: a new code can be requested at once and replaces the pending
        // one. GoTrue refuses a repeat request for the same address within a set interval.
        val code = (random.nextInt(900_000) + 100_000).toString()
        codes[email] = PendingCode(code, Instant.now().plusSeconds(CODE_TTL_SECONDS), signup = confirmSignups && email !in users)
        mailed += email to code
        println("$email $code")
        outbox?.appendText("$email $code\n")
        return StubReply.json(200, JsonObject(emptyMap()))
    }

    private fun verify(body: JsonObject): StubReply {
        val type = body.string("type")
        if (type !in setOf("email", "magiclink", "signup")) throw TokenError(400, "validation_failed", "Unsupported verification type: $type")
        val email = body.string("email")?.trim()?.lowercase().orEmpty()
        val pending = codes[email]
        if (pending == null || pending.code != body.string("token")?.trim() || pending.expiresAt < Instant.now() ||
            pending.signup != (type == "signup")
        ) {
            throw TokenError(403, "otp_expired", "Token has expired or is invalid")
        }
        // One code signs in once.
        codes.remove(email)
        val stamp = now()
        val user = users.getOrPut(email) { User(UUID.randomUUID().toString(), email, stamp, stamp) }
        // A signup confirmation confirms the address only; signing in takes a code of its own.
        if (pending.signup) return StubReply.json(200, userJson(user))
        user.lastSignInAt = stamp
        val session = Session(UUID.randomUUID().toString(), user.id).also { sessions[it.id] = it }
        return StubReply.json(200, sessionJson(user, session))
    }

    private fun refresh(request: Request): StubReply {
        if (request.param("grant_type") != "refresh_token") throw TokenError(400, "validation_failed", "unsupported_grant_type")
        val token = request.jsonBody().string("refresh_token")
        // Refresh tokens stay usable while their session lives (no reuse detection).
        val session = token?.let { refreshTokens[it] }?.let { sessions[it] }
            ?: throw TokenError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        val user = users.values.first { it.id == session.userId }
        return StubReply.json(200, sessionJson(user, session))
    }

    private fun logout(request: Request): StubReply {
        val claims = claims(request.bearer())
        val ended = when (request.param("scope") ?: "global") {
            "local" -> sessions.values.filter { it.id == claims.sessionId }
            "others" -> sessions.values.filter { it.userId == claims.user.id && it.id != claims.sessionId }
            else -> sessions.values.filter { it.userId == claims.user.id }
        }.map { it.id }.toSet()
        sessions.keys.removeAll(ended)
        refreshTokens.values.removeAll(ended)
        return StubReply(204)
    }

    private fun sessionJson(user: User, session: Session): JsonObject {
        val issuedAt = Instant.now().epochSecond
        val refreshToken = randomToken().also { refreshTokens[it] = session.id }
        return buildJsonObject {
            put("access_token", accessToken(user, session, issuedAt))
            put("token_type", "bearer")
            put("expires_in", TOKEN_TTL_SECONDS)
            put("expires_at", issuedAt + TOKEN_TTL_SECONDS)
            put("refresh_token", refreshToken)
            put("user", userJson(user))
        }
    }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", user.email)
        put("email_confirmed_at", user.createdAt)
        put("confirmed_at", user.createdAt)
        put("phone", "")
        put("last_sign_in_at", user.lastSignInAt)
        putJsonObject("app_metadata") {
            put("provider", "email")
            put("providers", buildJsonArray { add(JsonPrimitive("email")) })
        }
        putJsonObject("user_metadata") { put("email", user.email) }
        // The identities list is always empty here, whereas GoTrue lists the email identity of an
        // email user.
        put("identities", buildJsonArray { })
        put("created_at", user.createdAt)
        put("updated_at", user.lastSignInAt)
        put("is_anonymous", false)
    }

    /** An HS256 JWT like GoTrue's (sub, email, role, session_id, exp), signed with this server's secret. */
    private fun accessToken(user: User, session: Session, issuedAt: Long): String {
        val header = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64(
            buildJsonObject {
                put("iss", "http://127.0.0.1:$port/auth/v1")
                put("sub", user.id)
                put("aud", "authenticated")
                put("exp", issuedAt + TOKEN_TTL_SECONDS)
                put("iat", issuedAt)
                put("email", user.email)
                put("role", "authenticated")
                put("aal", "aal1")
                put("session_id", session.id)
                put("is_anonymous", false)
            }.toString().toByteArray(),
        )
        return "$header.$payload.${sign("$header.$payload")}"
    }

    /** The signed-in user behind an access token this server issued, or a GoTrue-style refusal. */
    private fun claims(token: String?): Claims {
        val payload = verifiedPayload(token)
        val session = sessions[payload.string("session_id")]
            ?: throw TokenError(403, "session_not_found", "Session from session_id claim in JWT does not exist")
        return Claims(users.values.first { it.id == session.userId }, session.id)
    }

    /** Like PostgREST, REST and storage check only the token's signature and expiry, not its session. */
    private fun verifiedPayload(token: String?): JsonObject {
        if (token == null) throw TokenError(401, "no_authorization", "This endpoint requires a Bearer token")
        val parts = token.split('.')
        val valid = parts.size == 3 && MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())
        val payload = if (valid) runCatching { Json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()) as JsonObject }.getOrNull() else null
        payload ?: throw TokenError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature")
        val exp = payload.string("exp")?.toLongOrNull() ?: 0L
        if (exp < Instant.now().epochSecond) throw TokenError(403, "bad_jwt", "invalid JWT: unable to parse or verify signature, token has invalid claims: token is expired")
        return payload
    }

    private fun sign(data: String): String =
        b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtSecret, "HmacSHA256")) }.doFinal(data.toByteArray()))

    // ---- REST (PostgREST) ----

    private fun rest(request: Request, table: String): StubReply {
        val token = request.bearer()
        if (token != null && token != anonKey) {
            try {
                verifiedPayload(token)
            } catch (e: TokenError) {
                return StubReply.json(
                    401,
                    buildJsonObject {
                        put("code", "PGRST301")
                        put("details", e.message)
                        put("hint", null as String?)
                        put("message", if ("expired" in e.message.orEmpty()) "JWT expired" else "JWT could not be decoded")
                    },
                )
            }
        }
        val prefer = request.headers["Prefer"].orEmpty().flatMap { it.split(',') }.map { it.trim() }
        return tables.handle(request.method, table, request.query, prefer, request.header("Accept"), request.body.decodeToString())
    }

    // ---- Storage ----

    private fun storage(request: Request, rest: String): StubReply {
        val token = request.bearer()
        if (token != null && token != anonKey) {
            runCatching { verifiedPayload(token) }.onFailure { return storageError(403, "Unauthorized", it.message ?: "invalid JWT") }
        }
        val key = rest.removePrefix("authenticated/")
        val bucket = key.substringBefore('/')
        if (bucket !in BUCKETS) return storageError(404, "Bucket not found", "Bucket not found")
        if (request.method == "GET") return download(key)
        // Only POST uploads are accepted. PUT, which Supabase Storage uses to update an existing
        // object, and DELETE both get 405 here, so a file can only be replaced through POST with
        // `x-upsert: true`.
        if (request.method != "POST") return storageError(405, "Method not allowed", "${request.method} is not supported")
        if (key.substringAfter('/', "").isEmpty()) return storageError(400, "Invalid key", "The object path is empty")
        val existing = objects[key]
        val upsert = request.header("x-upsert") == "true"
        if (existing != null && !upsert) return storageError(409, "Duplicate", "The resource already exists")
        val stored = StoredObject(
            existing?.id ?: UUID.randomUUID().toString(),
            request.body,
            request.header("Content-Type") ?: "application/octet-stream",
        )
        objects[key] = stored
        return StubReply.json(200, buildJsonObject {
            put("Id", stored.id)
            put("Key", key)
        })
    }

    private fun download(key: String): StubReply {
        val stored = objects[key] ?: return storageError(404, "not_found", "Object not found")
        return StubReply(200, stored.bytes, stored.contentType)
    }

    private fun storageError(status: Int, error: String, message: String) = StubReply.json(
        status,
        buildJsonObject {
            put("statusCode", status)
            put("error", error)
            put("message", message)
        },
    )

    // ---- Push API ----

    private fun push(request: Request): StubReply {
        val user = try {
            claims(request.bearer()).user
        } catch (e: TokenError) {
            return StubReply.json(401, buildJsonObject { put("error", "Unauthorized: ${e.message}") })
        }
        val body = request.jsonBody()
        return when ("${request.method} ${request.path}") {
            "POST /api/mobile/push-token" -> {
                val token = body.string("token")
                val deviceId = body.string("deviceId")
                if (token.isNullOrBlank() || deviceId.isNullOrBlank()) return pushError("token and deviceId are required")
                tokensByDevice[deviceId] = PushToken(user.id, deviceId, token, body.string("appVersion"), body.string("platform"))
                log("push token registered: user=${user.id} device=$deviceId")
                StubReply.json(200, buildJsonObject { put("ok", true) })
            }
            "DELETE /api/mobile/push-token" -> {
                val token = body.string("token")
                val deviceId = body.string("deviceId")
                if (token == null && deviceId == null) return pushError("token or deviceId is required")
                val removed = tokensByDevice.values.filter { it.userId == user.id && (it.deviceId == deviceId || it.token == token) }
                removed.forEach { tokensByDevice.remove(it.deviceId) }
                log("push token removed: user=${user.id} device=$deviceId count=${removed.size}")
                StubReply.json(200, buildJsonObject { put("ok", true) })
            }
            "POST /api/mobile/call-push" -> {
                val fields = listOf("callId", "chatId", "calleeId", "mode", "callerName").map { body.string(it) }
                if (fields.any { it.isNullOrBlank() }) return pushError("callId, chatId, calleeId, mode and callerName are required")
                val (callId, chatId, calleeId, mode, callerName) = fields.map { it!! }
                val targets = tokensByDevice.values.filter { it.userId == calleeId }.map { it.token }
                pushes += CallPush(user.id, callId, chatId, calleeId, mode, callerName, body.string("callerAvatarUrl"), targets)
                log("call push: call=$callId from=${user.id} to=$calleeId mode=$mode tokens=${targets.size}")
                StubReply.json(200, buildJsonObject { put("ok", true) })
            }
            else -> StubReply.json(405, buildJsonObject { put("error", "Method not allowed") })
        }
    }

    private fun pushError(message: String) = StubReply.json(400, buildJsonObject { put("error", message) })

    // ---- helpers ----

    private fun kongError(message: String) = StubReply.json(401, buildJsonObject { put("message", message) })

    /** Now as the database prints it; strictly increasing, so rows written one after another sort in order. */
    private fun now(): String = synchronized(lock) {
        val instant = Instant.now()
        val micros = maxOf(instant.epochSecond * 1_000_000 + instant.nano / 1_000, lastMicros + 1)
        lastMicros = micros
        RestTables.formatTimestamp(Instant.EPOCH.plus(micros, ChronoUnit.MICROS))
    }

    private fun randomToken(): String = b64(ByteArray(16).also(random::nextBytes))

    private fun log(message: String) = println("[stub] $message")

    private companion object {
        const val TOKEN_TTL_SECONDS = 3600L
        const val CODE_TTL_SECONDS = 3600L
        val BUCKETS = setOf("messenger-media")
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

        fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull
    }
}
