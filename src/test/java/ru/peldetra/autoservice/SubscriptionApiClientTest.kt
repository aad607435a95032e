/*
 * Calls SubscriptionApiClient against a local server and checks both each callback's answer and
 * what the server recorded. answer turns a callback call into a blocking one. It passes a callback
 * that completes a future, then waits up to 15 seconds for it. A callback that never fires
 * therefore fails the test by timeout.
 */
package ru.peldetra.autoservice

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionApiClientTest {

    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val future = CompletableFuture<T>()
        call { future.complete(it) }
        return future.get(15, TimeUnit.SECONDS)
    }

    @Test
    fun createPaymentForPlansOnly() {
        val server = startServer()
        val client = SubscriptionApiClient(app())
        val (ok, url, id) = answer { done -> client.createPayment("lifetime") { s, u, i -> done(Triple(s, u, i)) } }
        assertTrue(ok)
        assertEquals("${server.apiUrl}/payment/confirm.php?paymentId=$id", url)
        assertEquals("lifetime", server.payments[id]!!.getString("plan"))
        assertEquals(DEVICE_ID, server.payments[id]!!.getString("device_id"))

        // An unknown plan fails with no URL, and the server still holds only the first payment.
        val (failed, noUrl, _) = answer { done -> client.createPayment("gold") { s, u, i -> done(Triple(s, u, i)) } }
        assertFalse(failed)
        assertNull(noUrl)
        assertEquals(1, server.payments.size)
        server.stop()
    }

    @Test
    fun checkSubscriptionReadsServerRecord() {
        val server = startServer()
        val client = SubscriptionApiClient(app())
        fun check() = answer<List<Any>> { done -> client.checkSubscription { s, a, t, e -> done(listOf(s, a, t, e)) } }
        // The order is success, active, type and expiry. With no record the call succeeds but
        // reports type none.
        assertEquals(listOf(true, false, "none", 0L), check())
        server.recordSubscription("", DEVICE_ID, "lifetime", 123L)
        assertEquals(listOf(true, true, "lifetime", 123L), check())
        // An active answer also turns the local subscription on.
        assertTrue(TrialManager(app()).isSubscribed())
        server.stop()
        // With the server down, the call reports failure and type error.
        assertEquals(listOf(false, false, "error", 0L), check())
    }

    @Test
    fun sendFcmTokenReachesServer() {
        val server = startServer()
        val client = SubscriptionApiClient(app())
        assertTrue(answer { done -> client.sendFcmToken("fcm-token-1", done) })
        assertEquals("fcm-token-1", server.fcmTokens["/$DEVICE_ID"])
        // An empty token is refused.
        assertFalse(answer { done -> client.sendFcmToken("", done) })
        server.stop()
        assertFalse(answer { done -> client.sendFcmToken("fcm-token-2", done) })
    }
}
