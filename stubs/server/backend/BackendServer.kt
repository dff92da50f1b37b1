// Stand-in for the app's backend servers: an in-process HTTP server on 127.0.0.1 answering ApiService's
// endpoints, the config/payment/resource hosts' paths and the coin SDK's calls from BackendState.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorsalin.coin.sdk.entity.CustomerServiceType
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class BackendServer private constructor(private val server: HttpServer, val state: BackendState) {

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    private val gson = GsonBuilder().disableHtmlEscaping().create()

    fun stop() = server.stop(0)

    private class Req(ex: HttpExchange) {
        val key = "${ex.requestMethod} ${ex.requestURI.path}"
        val ip: String = ex.remoteAddress.address.hostAddress
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.reversed().toMap()
        val token = query["tk"]?.takeIf { it.isNotEmpty() } ?: ex.requestHeaders.getFirst("accessToken")
        val body: JsonObject = ex.requestBody.readBytes().toString(Charsets.UTF_8).let {
            if (it.isBlank()) JsonObject() else runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull()
                ?: throw ApiError(400, "body is not a JSON object")
        }

        fun str(name: String) = body[name]?.takeIf { it.isJsonPrimitive }?.asString
        fun int(name: String) = long(name)?.toInt()
        fun long(name: String) = str(name)?.toDoubleOrNull()?.toLong()
        fun qInt(name: String) = query[name]?.toIntOrNull()
    }

    private class Page(val html: String)

    private fun ok(data: Any?) = mapOf("code" to 0, "msg" to "ok", "data" to data)

    private val open: Map<String, (Req) -> Any?> = mapOf(
        "GET /api/v1/question" to { r -> ok(state.questionPage(r.qInt("pageIndex") ?: 1, r.qInt("pageSize") ?: 10, baseUrl)) },
        "GET /api/v1/config/ip" to { r -> ok(state.city(r.ip)) },
        "GET /api/v1/payment/channel/config" to { _ ->
            if (state.paymentFailures > 0) {
                state.paymentFailures--
                throw ApiError(503, "payment config unavailable")
            }
            ok(state.payment)
        },
        "GET /config/video/lucky-shuadd-promotion-config.json" to { _ -> state.promotionRaw ?: state.promotion },
        "GET /api/v1/broadcast" to { _ -> ok(state.broadcasts(false)) },
        "GET /api/v1/broadcast/reward" to { _ -> ok(state.broadcasts(true)) },
        "POST /sdk/v1/login" to { r -> state.login(r.str("code")).let { ok(mapOf("token" to it.first, "user" to it.second)) } },
    )

    private val signedIn: Map<String, (Req, User) -> Any?> = mapOf(
        "GET /api/v1/users" to { _, u -> ok(state.info(u, u.red)) },
        "GET /sdk/v1/user" to { _, u -> ok(state.info(u, u.red)) },
        "GET /api/v1/task" to { _, u -> mapOf("code" to 0, "msg" to "ok", "result" to state.taskAnswer(u, false)) },
        "GET /sdk/v1/task" to { _, u -> ok(state.taskAnswer(u, true)) },
        "POST /api/v1/task/clockin" to { r, u -> ok(state.clockIn(u, r.int("day"))) },
        "POST /api/v1/task/clockin/do" to { _, u -> ok(state.doClockIn(u)) },
        "POST /api/v1/task/exp" to { _, u -> ok(state.addExp(u)) },
        "GET /api/v1/task/reward" to { r, u -> ok(state.offer(u, r.query["taskCode"], r.query["amount"]?.toDoubleOrNull()?.toLong() ?: 0)) },
        "POST /api/v1/task/reward" to { r, u -> ok(state.claimRed(u, r.str("taskCode"), r.body.has("amount"), r.int("round"))) },
        "POST /sdk/v1/reward" to { r, u -> ok(state.claimCoin(u, r.str("taskCode"), r.int("round"))) },
        "GET /sdk/v1/config" to { r, _ ->
            val type = CustomerServiceType.entries.firstOrNull { it.name == r.query["type"] } ?: throw ApiError(400, "unknown type")
            ok(mapOf("customerService" to state.customerService[type].orEmpty()))
        },
        "GET /api/v1/task/withdrawal" to { _, u ->
            ok(mapOf("items" to state.withdrawalItems(u), "balance" to u.red, "coin" to u.coin, "account" to u.alipayAccount, "name" to u.alipayName))
        },
        "POST /api/v1/task/withdrawal" to { r, u ->
            ok(state.withdraw(u, r.int("id"), r.int("payChannel") ?: 0, r.str("account"), r.str("name"), r.str("coin") == "true"))
        },
        "POST /api/v1/invitation/bindCode" to { r, u -> state.bindCode(u, r.str("invitationCode")); ok(mapOf("inviterId" to u.invitedBy)) },
        "POST /api/v1/invitation/award" to { r, u -> ok(state.award(u, r.long("invitationId"), r.int("invitationEventId"))) },
        "GET /api/v1/invitation/info" to { _, u -> ok(state.inviteInfo(u, baseUrl)) },
    )

    /** A plain page for any .html path (the app's web pages), the envelope JSON for the rest. */
    private fun handle(ex: HttpExchange) {
        var status = 200
        val answer = try {
            val req = Req(ex)
            synchronized(state) {
                (if (req.key.startsWith("GET ") && req.key.endsWith(".html")) Page("<html><body><h1>${req.key.substring(4)}</h1></body></html>") else null)
                    ?: open[req.key]?.invoke(req)
                    ?: signedIn[req.key]?.invoke(req, state.user(req.token))
                    ?: run { status = 404; throw ApiError(404, "no such endpoint ${req.key}") }
            }
        } catch (e: ApiError) {
            mapOf("code" to e.code, "msg" to e.message)
        } catch (e: Exception) {
            status = 500
            mapOf("code" to 500, "msg" to e.toString())
        }
        val bytes = (if (answer is Page) answer.html else answer as? String ?: gson.toJson(answer)).toByteArray()
        ex.responseHeaders.add("Content-Type", if (answer is Page) "text/html; charset=utf-8" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, state: BackendState = BackendState()): BackendServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            server.executor = Executors.newCachedThreadPool { Thread(it, "backend").apply { isDaemon = true } }
            return BackendServer(server, state).also {
                server.createContext("/") { ex -> it.handle(ex) }
                server.start()
            }
        }
    }
}
