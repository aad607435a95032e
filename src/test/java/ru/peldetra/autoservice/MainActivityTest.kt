/*
 * Drives MainActivity under Robolectric against a local SubscriptionServer. It covers the trial
 * gate, the WebView's navigation guard and error notices, printing, the popup window, page
 * notifications, Back handling and analytics logging. setUp starts a fresh server per test, which
 * also points the app at it and fixes ANDROID_ID, and clears the recorded print jobs; tearDown
 * stops the server. No real pages load, so web callbacks are called by hand on the shadows'
 * clients with hand-made requests. Replies from background calls are awaited with waitFor, which
 * idles the main looper until a condition holds.
 */
package ru.peldetra.autoservice

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import subscriptionserver.SubscriptionServer

/**
 * The shadow below replaces PrintManager for every test in this class, so print calls land in
 * RecordingPrintManager.jobs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.RecordingPrintManager::class])
class MainActivityTest {

    /** Robolectric has no print service (PrintManager gets none), so the test records print calls. */
    @Implements(PrintManager::class)
    class RecordingPrintManager {
        /**
         * Only the job name is kept; the adapter and attributes are ignored, and callers get a
         * null PrintJob.
         */
        @Implementation
        fun print(jobName: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            jobs += jobName
            return null
        }

        companion object {
            /**
             * Kept in the companion so that every PrintManager instance records into one list.
             * setUp clears it, so each test sees only its own prints.
             */
            val jobs = mutableListOf<String>()
        }
    }

    /**
     * Some tests stop this server early to make the app's calls fail.
     */
    private lateinit var server: SubscriptionServer

    @Before
    fun setUp() {
        server = startServer()
        RecordingPrintManager.jobs.clear()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup() drives the activity through create, start and resume, so the returned activity has
     * already made its start-up choice between loading the CRM and leaving for the paywall.
     */
    private fun start(intent: Intent = Intent(app(), MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webview)

    /**
     * A request built by hand; mainFrame=false models a subresource such as an image, whose
     * failure must not replace the page.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Robolectric captures android.util.Log output, and the analytics and crash-reporting calls in
     * these tests show up under these tags, so their events are read from the log.
     */
    private fun logged(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun freshTrialOpensCrm() {
        val activity = start()
        // No first launch time is stored before this start, so starting records one and the trial
        // begins now.
        assertTrue(TrialManager(app()).getFirstLaunchTime() > 0)
        // A trial that has just begun shows all 10 days.
        assertEquals("Тестовый период: 10 дн.", ShadowToast.getTextOfLatestToast())
        assertEquals("https://app.example", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun trialOverOpensPaywallAndFinishes() {
        // 11 days back is one day past a 10-day trial.
        trialStarted(11)
        val activity = start()
        // The activity hands over to the paywall and finishes itself, so Back cannot return to the
        // CRM.
        assertEquals(PaywallActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun subscriptionSkipsTrialUntilItExpires() {
        trialStarted(11)
        val trial = TrialManager(app())
        // Three cases after the trial has ended: a subscription with no expiry, one that expires
        // in a minute, and one that expired a minute ago. The last case is treated like an ended
        // trial.
        trial.setSubscribed(true)
        assertEquals("https://app.example", shadowOf(start().webView()).lastLoadedUrl)
        trial.setSubscribed(true, "monthly", System.currentTimeMillis() + 60_000)
        assertEquals("https://app.example", shadowOf(start().webView()).lastLoadedUrl)
        trial.setSubscribed(true, "monthly", System.currentTimeMillis() - 60_000)
        assertTrue(start().isFinishing)
    }

    @Test
    fun serverSubscriptionTurnsLocalOneOn() {
        // One day ahead: 24 * 3600 * 1000 = 86_400_000 ms.
        val expires = System.currentTimeMillis() + 86_400_000
        // Recorded under DEVICE_ID, the ANDROID_ID that startServer set, so the server finds it
        // for this app.
        server.recordSubscription("", DEVICE_ID, "pro", expires)
        val activity = start()
        // The trial alone lets this start through; the server's answer has not been handled yet.
        assertEquals("https://app.example", shadowOf(activity.webView()).lastLoadedUrl)
        // Only when the background reply is run on the main looper does the local subscription
        // turn on.
        waitFor { TrialManager(app()).isSubscribed() }
        assertEquals("pro", TrialManager(app()).getSubscriptionType())
    }

    @Test
    fun inactiveOrFailedServerCheckChangesNothing() {
        // The first start's check reaches a server with no record. The pause gives that reply time
        // to arrive before the server goes down. The second start's check then fails and is
        // logged.
        start()
        Thread.sleep(300)
        server.stop()
        start()
        waitFor { logged("FirebaseCrashlytics").any { it.startsWith("log API checkSubscription failed") } }
        // Neither an inactive answer nor a failed call may change local state, so the user stays
        // on the trial.
        assertFalse(TrialManager(app()).isSubscribed())
        assertEquals("trial", TrialManager(app()).getSubscriptionType())
    }

    @Test
    fun navigationGuardAllowsOnlyTheCrmHost() {
        val activity = start()
        val webView = activity.webView()
        val client = shadowOf(webView).webViewClient
        // false lets WebView load the URL itself: both the CRM host and its subdomain pass.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/orders")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://eu.app.example/")))
        // Allowed URLs leave no notice behind.
        assertNull(shadowOf(webView).lastLoadDataWithBaseURL)
        // evilapp.example only contains the host's text without being a subdomain, and about:blank
        // has no host; all three are blocked (true).
        for (url in listOf("https://evil.example/", "https://evilapp.example/", "about:blank")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)))
        }
        // The notice is handed over whole: as loadData's data: URL it would end at its first '#'.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Переход на внешний сайт запрещён"))

        // The popup WebView has its own client, which must apply the same rule.
        val popup = activity.findViewById<WebView>(R.id.popupWebView)
        val popupClient = shadowOf(popup).webViewClient
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("https://app.example/print")))
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://evil.example/")))
    }

    @Test
    fun certificateAndLoadErrorsShowNotices() {
        val webView = start().webView()
        val client = shadowOf(webView).webViewClient
        var cancelled = false
        // The handler must be cancelled; proceed fails the test, so going past a bad certificate
        // cannot pass unnoticed.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
            override fun proceed() = throw AssertionError("proceeded past a certificate error")
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://app.example"))
        assertTrue(cancelled)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Не удалось установить защищённое соединение."))

        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed subresource leaves the certificate notice in place, so the last loaded data is
        // unchanged.
        client.onReceivedError(webView, request("https://app.example/logo.png", mainFrame = false), error)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Не удалось установить защищённое соединение."))
        // A failed main-frame load replaces the page with the connection notice.
        client.onReceivedError(webView, request("https://app.example/"), error)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("Проверьте интернет"))
    }

    @Test
    fun pagePrintAndPrintButtonReachPrintService() {
        val activity = start()
        val webView = activity.webView()
        // Called by hand because no page actually loads; finishing a page is when the print hook
        // is injected.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example/")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.print = function(){ Android.print(); }"))
        (shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebPrintInterface).print()
        // The page's print call and the native button each start one job.
        activity.findViewById<View>(R.id.btnPrint).performClick()
        // Runs print work posted to the main thread before the jobs are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Zakaznariad", "Zakaznariad"), RecordingPrintManager.jobs)
    }

    @Test
    fun popupOpensPrintsItselfAndCloses() {
        val activity = start()
        val webView = activity.webView()
        val container = activity.findViewById<View>(R.id.popupContainer)
        // onCreateWindow must put its new WebView into the transport carried by the message, which
        // the caller then sends on.
        val transport = webView.WebViewTransport()
        val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
        // true reports that a window was created.
        assertTrue(shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, message))
        assertEquals(View.VISIBLE, container.visibility)
        val popup = transport.webView
        // The popup is shown inside the container rather than as a separate window.
        assertSame(container, popup.parent)

        // Finishing a page in the popup injects a direct print call.
        shadowOf(popup).webViewClient.onPageFinished(popup, "https://app.example/print")
        assertTrue(shadowOf(popup).lastEvaluatedJavascript.contains("Android.print()"))
        (shadowOf(popup).getJavascriptInterface("Android") as MainActivity.WebPrintInterface).print()
        shadowOf(Looper.getMainLooper()).idle()
        // One job: the popup printed itself once.
        assertEquals(listOf("Zakaznariad"), RecordingPrintManager.jobs)

        activity.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(View.GONE, container.visibility)

        // WebView refuses a popup WebView that has already navigated, so a second window gets a fresh one.
        popup.loadUrl("https://app.example/print")
        val second = webView.WebViewTransport()
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, second))
        // A null lastLoadedUrl shows this is a new WebView, since the old popup has loaded a URL.
        assertNull(shadowOf(second.webView).lastLoadedUrl)
        assertSame(container, second.webView.parent)
    }

    @Test
    fun pageNotificationsNeedPermission() {
        val activity = start()
        // Start-up asks for POST_NOTIFICATIONS first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val notify = shadowOf(activity.webView()).getJavascriptInterface("AndroidNotify") as MainActivity.AndroidNotifyInterface
        val manager = shadowOf(app().getSystemService(NotificationManager::class.java))
        // Without the permission, show posts nothing.
        notify.show("Запись", "Иванов, 10:00")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, manager.size())

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission, two calls give two notifications. The one under id 1001 holds the
        // second call's text.
        notify.show("Запись", "Иванов, 10:00")
        notify.show("Запись", "Петров, 11:00")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, manager.size())
        // Reminders are posted on the appt_reminders channel.
        assertEquals("appt_reminders", manager.getNotification(1001).channelId)
        assertEquals("Петров, 11:00", manager.getNotification(1001).extras.getString("android.text"))
    }

    @Test
    fun backClosesPopupThenGoesBack() {
        val activity = start()
        val container = activity.findViewById<View>(R.id.popupContainer)
        // With a popup showing and history to go back to, Back must close the popup first.
        container.visibility = View.VISIBLE
        shadowOf(activity.webView()).setCanGoBack(true)
        // The first Back is used up by closing the popup, and history is left alone.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, shadowOf(activity.webView()).goBackInvocations)
        // With the popup gone, the second Back goes back in the WebView.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
    }

    @Test
    fun pushTapIsLogged() {
        // The push type arrives first in the launch intent, then in a new intent to the running
        // activity; both taps must be logged.
        val controller = Robolectric.buildActivity(
            MainActivity::class.java, Intent(app(), MainActivity::class.java).putExtra("push_type", "appointment")
        ).setup()
        // newIntent delivers to the existing activity, as a push tap does while the app is open.
        controller.newIntent(Intent().putExtra("push_type", "payment"))
        val events = logged("FirebaseAnalytics")
        assertTrue(events.contains("event push_opened {push_type=appointment}"))
        assertTrue(events.contains("event push_opened {push_type=payment}"))
    }

    @Test
    fun startEventsReachAnalyticsAndCrashReporting() {
        start()
        val events = logged("FirebaseAnalytics")
        // The trial status goes to Analytics and to a Crashlytics log line with its map in a
        // different key order, so each is matched exactly as written.
        assertTrue(events.contains("event app_open {}"))
        assertTrue(events.contains("event trial_status {days=10, status=active}"))
        val crashes = logged("FirebaseCrashlytics")
        // The remaining days are also set as a Crashlytics key.
        assertTrue(crashes.contains("key trial_days_remaining=10"))
        assertTrue(crashes.contains("log trial_status {status=active, days=10}"))
    }
}
