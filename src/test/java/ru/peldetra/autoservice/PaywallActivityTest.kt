/*
 * Drives PaywallActivity under Robolectric with the trial already over. It covers the plan
 * buttons, store purchases and restore, web payment through the local server, demo mode and Back.
 * setUp starts the server, ages the trial by 11 days and clears BillingClient.playStore. tearDown
 * clears playStore again because it is static and would otherwise carry into later tests. Tests
 * that need a store assign playStore before open, because the billing client reads it when it
 * connects. Taps then idle the main looper so billing callbacks posted there run before the
 * asserts.
 */
package ru.peldetra.autoservice

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import subscriptionserver.SubscriptionServer

@RunWith(RobolectricTestRunner::class)
class PaywallActivityTest {

    private lateinit var server: SubscriptionServer

    @Before
    fun setUp() {
        server = startServer()
        trialStarted(11)
        BillingClient.playStore = null
    }

    @After
    fun tearDown() {
        server.stop()
        BillingClient.playStore = null
    }

    private fun open(): PaywallActivity {
        // Idling after setup runs the callbacks the billing client posts to the main thread, such
        // as the setup result, before the screen is checked.
        val activity = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun PaywallActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        // A one-second idle also runs work delayed on the main looper, not only work due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * peek leaves the intent queued, so repeated calls, as in waitFor loops, see the same intent.
     */
    private fun PaywallActivity.started() = shadowOf(this).peekNextStartedActivity()

    @Test
    fun opensWithThreePlansAndNoStore() {
        val activity = open()
        // With playStore null, setup answers BILLING_UNAVAILABLE and the screen says so.
        assertEquals("Встроенные покупки недоступны. Используйте сайт.", ShadowToast.getTextOfLatestToast())
        assertEquals("Базовый — 990 ₽/мес", activity.findViewById<Button>(R.id.btnSubscribeBasic).text)
        assertEquals("Pro — 1990 ₽/мес", activity.findViewById<Button>(R.id.btnSubscribePro).text)
        assertEquals("Навсегда — 30000 ₽", activity.findViewById<Button>(R.id.btnBuyLifetime).text)
    }

    @Test
    fun storePurchaseActivatesAndOpensMainScreen() {
        // An empty list is a store that owns nothing; each launched purchase is added to it.
        BillingClient.playStore = mutableListOf()
        val activity = open()
        activity.tap(R.id.btnSubscribePro)
        val trial = TrialManager(app())
        assertEquals("monthly", trial.getSubscriptionType())
        // single() also proves that exactly one purchase was made.
        assertTrue(BillingClient.playStore!!.single().isAcknowledged)
        assertEquals("Подписка активирована!", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, activity.started().component!!.className)
        assertTrue(activity.isFinishing)
        // The monthly plan expires about 30 days from now. The range allows for the time between
        // the purchase and this check.
        val expiresIn = app().getSharedPreferences("trial_prefs", 0).getLong("subscription_expires", 0) - System.currentTimeMillis()
        assertTrue(expiresIn in Duration.ofDays(29).toMillis()..Duration.ofDays(30).toMillis())

        // A second paywall on the same store. Lifetime stores expiry 0, and the key is read with
        // default -1 so a missing key would fail.
        open().tap(R.id.btnBuyLifetime)
        assertEquals("lifetime", trial.getSubscriptionType())
        assertEquals(0L, app().getSharedPreferences("trial_prefs", 0).getLong("subscription_expires", -1))
        assertTrue(trial.isSubscribed())
        assertEquals("Покупка навсегда активирована!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutStorePlanOpensWebPaymentInBrowser() {
        // A browser that accepts http VIEW intents gives the payment link somewhere to open.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app().packageManager).addActivityIfNotPresent(browser)
        shadowOf(app().packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("http")
        })
        val activity = open()
        activity.tap(R.id.btnSubscribePro)
        // The payment is created on the server in the background; the browser opens only after the
        // reply arrives.
        waitFor { activity.started() != null }
        val intent = activity.started()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith(server.apiUrl))
        // The paymentId query parameter names the server's record, whose plan is pro for the Pro
        // button.
        assertEquals("pro", server.payments[intent.data!!.getQueryParameter("paymentId")]!!.getString("plan"))
        assertEquals("Завершите оплату в браузере", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPaymentFailuresAreShown() {
        val activity = open()
        // With no browser, the payment is still created (one on the server) but cannot be opened.
        activity.tap(R.id.btnSubscribeBasic)
        waitFor { ShadowToast.getTextOfLatestToast() == "Установите браузер для оплаты" }
        assertEquals(1, server.payments.size)
        // With the server down, creating the payment fails and nothing starts.
        server.stop()
        activity.tap(R.id.btnBuyLifetime)
        waitFor { ShadowToast.getTextOfLatestToast() == "Не удалось создать платёж. Попробуйте позже." }
        assertNull(activity.started())
    }

    @Test
    fun restoreWithNothingOwnedStays() {
        val activity = open()
        // With no store, restore finds nothing and the paywall stays open.
        activity.tap(R.id.tvRestorePurchase)
        assertEquals("Активная подписка не найдена", ShadowToast.getTextOfLatestToast())
        assertNull(activity.started())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun restoreWithOwnedPurchaseOpensMainScreen() {
        // The account already owns the basic monthly subscription.
        BillingClient.playStore = mutableListOf(Purchase(listOf(BillingManager.SKU_BASIC_MONTHLY), BillingClient.ProductType.SUBS, "token"))
        val activity = open()
        activity.tap(R.id.tvRestorePurchase)
        assertEquals("Подписка восстановлена!", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, activity.started().component!!.className)
    }

    @Test
    fun demoModeOpensViewOnlyMainScreen() {
        val activity = open()
        activity.tap(R.id.tvDemoMode)
        val intent = shadowOf(activity).nextStartedActivity
        // Demo mode opens MainActivity with demo_mode set, and MainActivity does not send it back
        // to the paywall even though the trial is over.
        assertTrue(intent.getBooleanExtra("demo_mode", false))
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertFalse(main.isFinishing)
        val webView = main.findViewById<WebView>(R.id.webview)
        assertEquals("https://app.example", shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example/")
        // Finishing the page injects the view-only banner.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Демо-режим: только просмотр"))
    }

    @Test
    fun backSendsAppToBackground() {
        val activity = open()
        activity.onBackPressed()
        // Back moves the task behind others instead of finishing, so the paywall cannot be closed
        // to reach the CRM.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }
}
