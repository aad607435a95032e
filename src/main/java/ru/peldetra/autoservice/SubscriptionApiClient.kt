/*
 * Sends JSON POST requests to a subscription server to create a payment, check subscription status
 * and register a push token, each keyed by the device's ANDROID_ID and the stored org_code. The
 * public calls share one single-thread executor, so requests from one instance run one after
 * another. Callbacks are invoked on that worker thread, not the main thread. postRequest accepts
 * only HTTP 200 and turns anything else into an exception, which each caller records and maps to a
 * failure callback. An active status check also writes the subscription into TrialManager.
 */
package ru.peldetra.autoservice

import android.content.Context
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * SubscriptionApiClient: клиент для взаимодействия с сервером подписок.
 * 
 * Данные привязываются к org_code + device_id
 * Сервер создаёт платёж и возвращает confirmationUrl
 */
class SubscriptionApiClient(private val context: Context) {

    /**
     * One worker thread serializes this instance's requests, and separate instances do not share
     * it.
     */
    private val executor = Executors.newSingleThreadExecutor()

    companion object {
        private const val DEFAULT_API_URL = "https://api.autoservice.example/api/v1"
    }

    /**
     * Получить уникальный device_id.
     */
    private fun getDeviceId(): String {
        // ANDROID_ID can come back null, and the fallback then builds an id from the current time,
        // so it differs from call to call.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_${System.currentTimeMillis()}"
    }

    /**
     * Получить org_code из SharedPreferences.
     */
    private fun getOrgCode(): String {
        // A missing org_code yields an empty string, which is sent as is.
        return context.getSharedPreferences("autoservice_prefs", Context.MODE_PRIVATE)
            .getString("org_code", "") ?: ""
    }

    /**
     * Адрес сервера: настройка "api_url", иначе DEFAULT_API_URL.
     */
    private fun getApiUrl(): String {
        // A stored "api_url" overrides the default. Paths such as "/payment/create.php" are
        // appended directly, so a trailing slash in the stored value would produce a double slash.
        return context.getSharedPreferences("autoservice_prefs", Context.MODE_PRIVATE)
            .getString("api_url", DEFAULT_API_URL) ?: DEFAULT_API_URL
    }

    /**
     * Создать платёж на сервере и получить confirmationUrl для оплаты.
     *
     * @param plan "basic", "pro" или "lifetime"
     * @param callback (success, confirmationUrl, paymentId)
     */
    fun createPayment(plan: String, callback: (Boolean, String?, String?) -> Unit) {
        executor.execute {
            try {
                val deviceId = getDeviceId()
                val orgCode = getOrgCode()

                val jsonBody = JSONObject().apply {
                    put("device_id", deviceId)
                    put("org_code", orgCode)
                    put("plan", plan)
                    put("return_url", "https://pay.autoservice.example/success")
                }.toString()

                // A non-200 reply, a network error or an unparsable body throws and lands in the
                // catch, which reports a failure.
                val result = postRequest("${getApiUrl()}/payment/create.php", jsonBody)
                val json = JSONObject(result)

                // A missing "success" counts as failure. On success, missing fields become empty
                // strings rather than null.
                if (json.optBoolean("success", false)) {
                    val confirmationUrl = json.optString("confirmationUrl", "")
                    val paymentId = json.optString("paymentId", "")
                    callback(true, confirmationUrl, paymentId)
                } else {
                    callback(false, null, null)
                }
            } catch (e: Exception) {
                AnalyticsHelper.recordError(e, "API createPayment failed")
                callback(false, null, null)
            }
        }
    }

    /**
     * Проверить статус подписки на сервере.
     *
     * @param callback (success, active, type, expiresAt)
     */
    fun checkSubscription(callback: (Boolean, Boolean, String, Long) -> Unit) {
        executor.execute {
            try {
                val deviceId = getDeviceId()
                val orgCode = getOrgCode()

                val jsonBody = JSONObject().apply {
                    put("device_id", deviceId)
                    put("org_code", orgCode)
                }.toString()

                val result = postRequest("${getApiUrl()}/subscription/check.php", jsonBody)
                val json = JSONObject(result)

                // Missing fields default to inactive, "none" and 0. A reply without "active" is
                // therefore a successful check that reports no subscription.
                val active = json.optBoolean("active", false)
                val type = json.optString("type", "none")
                val expiresAt = json.optLong("expires_at", 0)

                // Обновляем локальное состояние на основе серверной проверки
                if (active) {
                    val tm = TrialManager(context)
                    // A lifetime plan is stored with expiry 0, and any expires_at sent by the
                    // server is ignored.
                    if (type == "lifetime") {
                        tm.setSubscribed(true, "lifetime", 0)
                    } else {
                        tm.setSubscribed(true, type, expiresAt)
                    }
                }

                callback(true, active, type, expiresAt)
            } catch (e: Exception) {
                AnalyticsHelper.recordError(e, "API checkSubscription failed")
                // The first flag separates a failed request from a successful check that found
                // nothing, and on failure the type is "error".
                callback(false, false, "error", 0)
            }
        }
    }

    /**
     * Отправить FCM-токен на сервер для push-уведомлений.
     */
    fun sendFcmToken(fcmToken: String, callback: (Boolean) -> Unit = {}) {
        executor.execute {
            try {
                val deviceId = getDeviceId()
                val orgCode = getOrgCode()

                val jsonBody = JSONObject().apply {
                    put("device_id", deviceId)
                    put("org_code", orgCode)
                    put("fcm_token", fcmToken)
                }.toString()

                // The response body is ignored, so any 200 reply counts as registered.
                postRequest("${getApiUrl()}/fcm/register.php", jsonBody)
                callback(true)
            } catch (e: Exception) {
                AnalyticsHelper.recordError(e, "API sendFcmToken failed")
                callback(false)
            }
        }
    }

    /**
     * This is a blocking call that must stay off the main thread, and all callers run it on the
     * executor.
     */
    private fun postRequest(urlString: String, jsonBody: String): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection

        try {
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.doOutput = true
            // Connecting and reading each time out after 10 seconds. The timeout exception reaches
            // the caller's catch as a failure.
            conn.connectTimeout = 10000
            conn.readTimeout = 10000

            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { os ->
                os.write(jsonBody.toByteArray(Charsets.UTF_8))
            }

            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                throw Exception("HTTP $responseCode")
            }
        } finally {
            // Runs after the response has been fully read on success, or after the exception has
            // been thrown.
            conn.disconnect()
        }
    }
}
