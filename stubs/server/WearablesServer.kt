// Stand-in for the wearables server, which can't be had here: a small working replacement that does
// what shared/API.md says (invitation codes, tokens, chunk uploads processed a moment later, batch
// outcomes, a per-user record quota, the health call), listening on the loopback address only.
// Tests run it in-process; main() runs it on its own for the start.
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class WearablesServer(
    codes: Collection<String> = emptyList(),
    private val quota: Long? = null,
    private val processDelayMs: Long = 300,
    private var port: Int = 0,
) : Closeable {
    private class User(val id: String) {
        val records = mutableListOf<JsonObject>()
        val keys = HashSet<List<JsonElement?>>()
    }

    private class Batch(val id: String, val user: User, val provider: String, val type: String, val records: List<JsonObject>) {
        var outcome: JsonObject? = null
    }

    // All state below is guarded by `this`; handlers run on the pool, processing on its scheduler.
    private val codes = codes.toMutableSet()
    private val users = HashMap<String, User>()
    private val accessTokens = HashMap<String, User>()
    private val refreshTokens = HashMap<String, User>()
    private val batches = HashMap<String, Batch>()
    private var uploadsBeforeStop = 0
    private val pool = Executors.newScheduledThreadPool(2)
    private val loopback = InetAddress.getLoopbackAddress()
    private var http: HttpServer? = null

    val url: String get() = "http://${loopback.hostAddress}:$port"

    /** Listens; the first time on a free port (unless one was given), afterwards on that same port. */
    @Synchronized
    fun start(): WearablesServer = apply {
        if (http == null) http = HttpServer.create(InetSocketAddress(loopback, port), 0).also {
            it.createContext("/") { ex -> handle(ex) }
            it.executor = pool
            it.start()
            port = it.address.port
        }
    }

    /** Stops listening, as if the server went down; users, tokens and batches are kept. */
    @Synchronized
    fun stop() {
        http?.stop(0)
        http = null
    }

    override fun close() {
        stop()
        pool.shutdownNow()
    }

    fun newCode(): String = synchronized(this) {
        (1..8).map { ALPHABET.random() }.joinToString("").also { codes += it }
    }

    /** After answering [n] more uploads the server stops itself: an outage in the middle of a run. */
    @Synchronized
    fun stopAfterUploads(n: Int) {
        uploadsBeforeStop = n
    }

    /** Every access token issued so far now answers 401; refresh tokens still work. */
    @Synchronized
    fun revokeAccessTokens() = accessTokens.clear()

    @Synchronized
    fun records(userId: String): List<JsonObject> = users[userId]?.records?.toList().orEmpty()

    private fun handle(ex: HttpExchange) {
        val (code, body, stopNow) = try {
            synchronized(this) { route(ex) }
        } catch (e: RuntimeException) {
            // A body that isn't the JSON the call expects.
            Triple(400, problem("bad request: ${e.message}"), false)
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        if (stopNow) stop()
    }

    private fun route(ex: HttpExchange): Triple<Int, JsonObject, Boolean> {
        val call = "${ex.requestMethod} ${ex.requestURI.path}"
        val body = ex.requestBody.readBytes().decodeToString()
        fun json() = Json.parseToJsonElement(body).jsonObject
        UPLOAD.matchEntire(call)?.let { m ->
            val user = auth(ex, m.groupValues[1]) ?: return Triple(401, problem("unknown or stale access token"), false)
            val chunk = json()
            val batch = Batch(
                UUID.randomUUID().toString(), user, m.groupValues[2],
                chunk["type"]!!.jsonPrimitive.content, chunk["records"]!!.jsonArray.map { it.jsonObject },
            )
            batches[batch.id] = batch
            pool.schedule({ process(batch) }, processDelayMs, TimeUnit.MILLISECONDS)
            val stopNow = uploadsBeforeStop > 0 && --uploadsBeforeStop == 0
            return Triple(202, buildJsonObject { put("batch_id", batch.id) }, stopNow)
        }
        BATCH.matchEntire(call)?.let { m ->
            val user = auth(ex, m.groupValues[1]) ?: return Triple(401, problem("unknown or stale access token"), false)
            val batch = batches[m.groupValues[2]]?.takeIf { it.user == user }
                ?: return Triple(404, problem("unknown batch"), false)
            return Triple(200, batch.outcome ?: outcome(batch, "processing"), false)
        }
        return when (call) {
            "POST /api/v1/invitation-codes/redeem" ->
                if (codes.remove(json()["code"]?.jsonPrimitive?.contentOrNull)) {
                    val user = User(UUID.randomUUID().toString()).also { users[it.id] = it }
                    Triple(200, tokens(user), false)
                } else Triple(404, problem("unknown or already redeemed invitation code"), false)
            "POST /api/v1/auth/refresh" ->
                refreshTokens.remove(json()["refresh_token"]?.jsonPrimitive?.contentOrNull)
                    ?.let { Triple(200, tokens(it), false) }
                    ?: Triple(401, problem("unknown refresh token"), false)
            "GET /api/v1/health" -> Triple(200, buildJsonObject { put("status", "ok") }, false)
            else -> Triple(404, problem("no such call: $call"), false)
        }
    }

    /** The user whose access token the request bears, if that is the user the path names. */
    private fun auth(ex: HttpExchange, userId: String): User? =
        accessTokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]?.takeIf { it.id == userId }

    private fun tokens(user: User): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("refresh_token", refresh)
            put("expires_in", 3600)
            put("user_id", user.id)
        }
    }

    /** Sorts the batch's records into dropped, duplicate and accepted, and keeps the accepted ones. */
    @Synchronized
    private fun process(batch: Batch) {
        val user = batch.user
        val counts = LinkedHashMap<String, LongArray>() // per source app: accepted, duplicate, dropped
        val kept = mutableListOf<JsonObject>()
        val keys = HashSet<List<JsonElement?>>()
        for (r in batch.records) {
            val app = (r["source"] as? JsonObject)?.get("app_id")?.jsonPrimitive?.contentOrNull ?: "unknown"
            val start = r["start"]?.jsonPrimitive?.longOrNull
            val end = r["end"]?.jsonPrimitive?.longOrNull
            val key = listOf(JsonPrimitive(batch.type), r["start"], r["end"], r["value"], r["unit"], r["source"])
            val kind = when {
                r["value"] == null || r["value"] is JsonNull -> 2
                start != null && end != null && end < start -> 2
                key in user.keys || !keys.add(key) -> 1
                else -> 0.also { kept += JsonObject(r + ("type" to JsonPrimitive(batch.type))) }
            }
            counts.getOrPut(app) { LongArray(3) }[kind]++
        }
        batch.outcome = if (quota != null && user.records.size + kept.size > quota) {
            // The batch that would take the user past the quota keeps nothing.
            outcome(batch, "failed", emptyMap(), "record quota of $quota exceeded: ${user.records.size} kept, ${kept.size} more sent")
        } else {
            user.records += kept
            user.keys += keys
            outcome(batch, "completed", counts)
        }
    }

    private fun outcome(batch: Batch, status: String, counts: Map<String, LongArray> = emptyMap(), message: String? = null) =
        buildJsonObject {
            put("batch_id", batch.id)
            put("provider", batch.provider)
            put("user_id", batch.user.id)
            put("status", status)
            KINDS.forEachIndexed { i, kind -> put("total_$kind", counts.values.sumOf { it[i] }) }
            putJsonObject("by_type") {
                if (counts.isNotEmpty()) putJsonObject(batch.type) {
                    for ((app, n) in counts) putJsonObject(app) { KINDS.forEachIndexed { i, kind -> put(kind, n[i]) } }
                }
            }
            put("message", message)
            put("recorded_at", if (status == "processing") null else Instant.now().toString())
        }

    private fun problem(message: String) = buildJsonObject { put("error", message) }

    private companion object {
        const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val KINDS = listOf("accepted", "duplicate", "dropped")
        val UPLOAD = Regex("POST /api/v1/users/([^/]+)/sync/([^/]+)")
        val BATCH = Regex("GET /api/v1/users/([^/]+)/batches/([^/]+)")
    }
}

/** Runs the server on its own: `--port N`, `--code X` (repeatable; else one is made), `--quota N`. */
fun main(args: Array<String>) {
    fun values(name: String) = args.toList().windowed(2).filter { it[0] == name }.map { it[1] }
    val server = WearablesServer(values("--code"), values("--quota").lastOrNull()?.toLong(), port = values("--port").lastOrNull()?.toInt() ?: 0)
    val codes = values("--code").ifEmpty { listOf(server.newCode()) }
    server.start()
    println("wearables server replacement at ${server.url}")
    println("invitation codes: ${codes.joinToString(" ")}")
    Thread.currentThread().join()
}
