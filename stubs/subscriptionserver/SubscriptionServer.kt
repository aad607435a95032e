// Stand-in for the subscription and payment server that SubscriptionApiClient posts to (its
// DEFAULT_API_URL), which can't be had here. It runs on the JDK's com.sun.net.httpserver on loopback
// and keeps its state in memory. It is unpaid: it never pays a payment, and only test code records
// a subscription. Point the app at it with the "api_url" preference set to [apiUrl].
package subscriptionserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class SubscriptionServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val subscriptions = ConcurrentHashMap<String, JSONObject>()

    /** Payments by id: the plan, org_code, device_id, return_url and status ("pending"). */
    val payments = ConcurrentHashMap<String, JSONObject>()

    /** FCM tokens by org_code and device_id. */
    val fcmTokens = ConcurrentHashMap<String, String>()

    val apiUrl: String
        get() = "http://${server.address.hostString}:${server.address.port}/api/v1"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun recordSubscription(orgCode: String, deviceId: String, type: String, expiresAt: Long) {
        subscriptions[key(orgCode, deviceId)] = JSONObject().put("active", true).put("type", type).put("expires_at", expiresAt)
    }

    private fun key(orgCode: String, deviceId: String) = "$orgCode/$deviceId"

    private fun handle(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrNull()
        val (status, answer) = when (exchange.requestURI.path.substringAfter("/api/v1")) {
            "/payment/create.php" -> 200 to createPayment(body)
            "/subscription/check.php" -> if (body == null) 400 to null else 200 to checkSubscription(body)
            "/fcm/register.php" -> registerFcmToken(body)
            else -> 404 to null
        }
        val bytes = (answer ?: JSONObject().put("error", status)).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun createPayment(body: JSONObject?): JSONObject {
        val plan = body?.optString("plan")
        if (plan !in PLANS) return JSONObject().put("success", false)
        val paymentId = UUID.randomUUID().toString()
        payments[paymentId] = JSONObject(body.toString()).put("status", "pending")
        return JSONObject()
            .put("success", true)
            .put("paymentId", paymentId)
            .put("confirmationUrl", "$apiUrl/payment/confirm.php?paymentId=$paymentId")
    }

    private fun checkSubscription(body: JSONObject): JSONObject =
        subscriptions[key(body.optString("org_code"), body.optString("device_id"))]
            ?: JSONObject().put("active", false).put("type", "none").put("expires_at", 0)

    private fun registerFcmToken(body: JSONObject?): Pair<Int, JSONObject?> {
        val token = body?.optString("fcm_token").orEmpty()
        if (token.isEmpty()) return 400 to null
        fcmTokens[key(body!!.optString("org_code"), body.optString("device_id"))] = token
        return 200 to JSONObject().put("success", true)
    }

    companion object {
        private val PLANS = setOf("basic", "pro", "lifetime")
    }
}

/** Runs the stand-in on its own: the port is the first argument (8080 when none is given). */
fun main(args: Array<String>) {
    val server = SubscriptionServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Subscription server stand-in: ${server.apiUrl}")
}
