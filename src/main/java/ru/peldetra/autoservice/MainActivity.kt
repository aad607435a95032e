/*
 * Runs a web-based service app inside a WebView, after a trial or subscription check decides
 * whether the app may open. onCreate sets up analytics and the TrialManager, then
 * checkTrialAndProceed either opens the app or sends the user to PaywallActivity. proceedToApp
 * reads the saved organization URL, which sets appUrl and the allowedHosts list that every
 * navigation is checked against. The main layout wires a main WebView and a popup WebView. Pages
 * may open new windows, which land in the popup, and call into the app through JavaScript bridges
 * for printing and local notifications.
 */
package ru.peldetra.autoservice

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.print.PrintManager
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

class MainActivity : Activity() {

    companion object {
        /**
         * Preference file and keys under which the login screen stores the organization URL and
         * code; only the URL is ever read back.
         */
        private const val PREFS_NAME = "autoservice_prefs"
        private const val KEY_ORG_URL = "org_url"
        private const val KEY_ORG_CODE = "org_code"
        /**
         * Split on commas to form allowedHosts, so this value can list several hosts separated by
         * commas.
         */
        private const val DEFAULT_HOST = "app.example"
    }

    /**
     * Address first loaded into the main WebView; loadConfig and saveConfig replace it.
     */
    private var appUrl: String = "https://$DEFAULT_HOST"
    /**
     * Hosts a URL must match, exactly or as a parent domain, to be loaded; see isAllowedUrl.
     */
    private var allowedHosts: List<String> = DEFAULT_HOST.split(",")

    /**
     * Main-layout views stay uninitialized while the login layout is shown, which is why onKeyDown
     * and onSaveInstanceState check isInitialized.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var popupContainer: LinearLayout
    /**
     * Replaced with a new instance on every onCreateWindow, so code must read this field each time
     * rather than keep a reference.
     */
    private lateinit var popupWebView: WebView

    private lateinit var prefs: SharedPreferences
    private lateinit var btnClose: Button
    private lateinit var btnPrint: Button
    private lateinit var trialManager: TrialManager
    /**
     * Set from the "demo_mode" intent extra in onCreate. It lets an expired trial still open the
     * app and makes each loaded page view-only.
     */
    private var isDemoMode = false
    // The state onCreate was given, so the main layout can restore the page history it saved.
    private var savedState: Bundle? = null

    /**
     * Chooses where the app starts. recordFirstLaunch runs first so the trial has a start. A
     * subscription then wins, then an active trial (with a toast of days left), then demo mode.
     * Otherwise the paywall opens and this activity finishes, so Back does not return to it.
     */
    private fun checkTrialAndProceed() {
        trialManager.recordFirstLaunch()

        syncSubscriptionWithServer()

        if (trialManager.isSubscribed()) {
            AnalyticsHelper.logEvent(this, "trial_status", mapOf("status" to "subscribed"))
            proceedToApp()
            return
        }

        if (trialManager.isTrialActive()) {
            val daysLeft = trialManager.getDaysRemaining()
            AnalyticsHelper.logEvent(this, "trial_status", mapOf(
                "status" to "active",
                "days" to daysLeft.toString()
            ))
            Toast.makeText(this, "Тестовый период: $daysLeft дн.", Toast.LENGTH_SHORT).show()
            proceedToApp()
        } else if (isDemoMode) {
            proceedToApp()
        } else {
            AnalyticsHelper.logTrialExpired(this, 10)
            startActivity(Intent(this, PaywallActivity::class.java))
            finish()
        }
    }

    private fun syncSubscriptionWithServer() {
        // The result arrives through a callback. A successful, active result for a user not yet
        // marked subscribed is stored in TrialManager with its type and expiry. The toast is
        // posted through runOnUiThread so it reaches the UI thread.
        SubscriptionApiClient(this).checkSubscription { success, active, type, expiresAtMs ->
            if (success && active) {
                if (!trialManager.isSubscribed()) {
                    trialManager.setSubscribed(true, type, expiresAtMs)
                    runOnUiThread {
                        Toast.makeText(this, "Подписка восстановлена с сервера", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun proceedToApp() {
        // loadConfig must run here, before either layout, because it also initializes prefs, which
        // saveConfig writes to from the login screen.
        val authorized = loadConfig()
        // The login screen is only used when no default address is configured
        if ("https://$DEFAULT_HOST".isBlank() && !authorized) {
            setupLoginLayout()
        } else {
            setupMainLayout()
        }
    }

    inner class WebPrintInterface(private val targetView: WebView) {
        @JavascriptInterface
        fun print() { runOnUiThread { triggerPrint(targetView) } }
    }

    /**
     * Exposed to the main page as "AndroidNotify", so a page script can call
     * AndroidNotify.show(title, body) to raise a system notification.
     */
    inner class AndroidNotifyInterface {
        @JavascriptInterface
        fun show(title: String, body: String) {
            runOnUiThread { sendLocalNotification(title, body) }
        }
    }

    /**
     * Prints whatever the given WebView currently shows through the system print service, under a
     * fixed job name.
     */
    private fun triggerPrint(view: WebView) {
        val pm = getSystemService(PRINT_SERVICE) as PrintManager
        val adapter = view.createPrintDocumentAdapter("Zakaznariad")
        pm.print("Zakaznariad", adapter, null)
    }

    /**
     * Only hides the popup; its WebView keeps its page until the next onCreateWindow replaces it.
     */
    private fun closePopup() {
        popupContainer.visibility = View.GONE
    }

    /**
     * Each notification takes the next id (1000, 1001 and so on), so new notifications add to the
     * shade instead of replacing earlier ones.
     */
    private var notifId = 1000

    /**
     * Notification channels exist from Android 8, and "appt_reminders" must match the id
     * sendLocalNotification builds with. From Android 13 posting needs the runtime
     * POST_NOTIFICATIONS permission, which is requested here with code 1001 if it is not yet
     * granted.
     */
    private fun setupNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "appt_reminders",
                "Напоминания о записях",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о предстоящих визитах клиентов"
            }
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        }
    }

    /**
     * Without the permission on Android 13 and later the notification is dropped silently, and no
     * error goes back to the page.
     */
    private fun sendLocalNotification(title: String, body: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        }
        val notification = NotificationCompat.Builder(this, "appt_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(this).notify(notifId++, notification)
    }

    // ── Данные организации ───────────────────────────────────────────────────

    private fun loadConfig(): Boolean {
        // Sets prefs as a side effect. If an organization URL was saved before, it points appUrl
        // and allowedHosts at it and returns true; otherwise it restores the defaults and returns
        // false.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val savedUrl = prefs.getString(KEY_ORG_URL, null)
        return if (savedUrl != null) {
            appUrl = savedUrl
            allowedHosts = extractHosts(savedUrl)
            true
        } else {
            appUrl = "https://$DEFAULT_HOST"
            allowedHosts = DEFAULT_HOST.split(",")
            false
        }
    }

    private fun saveConfig(url: String, code: String) {
        // apply writes to disk in the background. appUrl and allowedHosts change at once, so the
        // next layout uses the new address.
        prefs.edit()
            .putString(KEY_ORG_URL, url)
            .putString(KEY_ORG_CODE, code)
            .apply()
        appUrl = url
        allowedHosts = extractHosts(url)
    }

    /**
     * Keeps only the URL's own host; its subdomains still pass through isAllowedUrl. A URL with no
     * host gives an empty list, and then isAllowedUrl rejects every address.
     */
    private fun extractHosts(url: String): List<String> {
        val host = Uri.parse(url).host ?: return emptyList()
        return listOf(host)
    }

    /**
     * A host passes when it equals an allowed host or ends with a dot plus that host. With
     * "app.example" allowed, "app.example" and "x.app.example" pass, but "myapp.example" fails
     * because it lacks the dot. URLs with no host, such as data: or about: addresses, are
     * rejected.
     */
    private fun isAllowedUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return allowedHosts.isNotEmpty() &&
            allowedHosts.any { allowed -> host == allowed || host.endsWith(".$allowed") }
    }

    // ── Жизненный цикл ──────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen library requires this call before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        actionBar?.hide()

        AnalyticsHelper.init(this)
        AnalyticsHelper.logAppOpen(this)

        trialManager = TrialManager(this)
        // Attaches the trial state to analytics reports as custom keys.
        AnalyticsHelper.setCustomKey("trial_days_remaining", trialManager.getDaysRemaining().toString())
        AnalyticsHelper.setCustomKey("is_subscribed", trialManager.isSubscribed().toString())

        handlePushIntent(intent)
        // Read before checkTrialAndProceed, which consults it.
        isDemoMode = intent.getBooleanExtra("demo_mode", false)
        checkTrialAndProceed()
    }

    /**
     * If the intent carries a "push_type" extra, logs which push type opened the app. onNewIntent
     * also calls it for intents that arrive while the activity is running.
     */
    private fun handlePushIntent(intent: Intent?) {
        intent?.getStringExtra("push_type")?.let { type ->
            AnalyticsHelper.logPushOpened(this, type)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handlePushIntent(intent)
    }

    // ── Авторизация ──────────────────────────────────────────────────────────

    private fun setupLoginLayout() {
        setContentView(R.layout.activity_login)

        val etOrgCode  = findViewById<EditText>(R.id.etOrgCode)
        val etOrgUrl   = findViewById<EditText>(R.id.etOrgUrl)
        val btnLogin   = findViewById<Button>(R.id.btnLogin)
        val tvDemo     = findViewById<TextView>(R.id.tvDemo)
        val progress   = findViewById<ProgressBar>(R.id.progressLogin)
        val tvError    = findViewById<TextView>(R.id.tvLoginError)

        btnLogin.setOnClickListener {
            val code = etOrgCode.text.toString().trim()
            val url  = etOrgUrl.text.toString().trim()

            tvError.visibility = View.GONE

            // An empty code stops here with an inline error; the URL field may be left empty.
            if (code.isEmpty()) {
                tvError.text = "Введите код организации"
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            val finalUrl = when {
                url.isNotEmpty() -> url
                else -> "https://$code.orgs.example"
            }

            val fullUrl = when {
                finalUrl.startsWith("https://") || finalUrl.startsWith("http://") -> finalUrl
                else -> "https://$finalUrl"
            }

            // The button stays disabled while progress shows, so repeated taps don't queue several
            // logins.
            progress.visibility = View.VISIBLE
            btnLogin.isEnabled = false

            // Saving the address and switching layouts wait one second on the main thread; the
            // code is not checked against any server here.
            Handler(mainLooper).postDelayed({
                saveConfig(fullUrl, code)
                AnalyticsHelper.logLogin(this, "org_code")
                AnalyticsHelper.setUserId(code)
                progress.visibility = View.GONE
                btnLogin.isEnabled = true
                setupMainLayout()
            }, 1000)
        }

        // The demo entry stores a fixed address with code "demo" and opens the main layout at
        // once, without the delay.
        tvDemo.setOnClickListener {
            saveConfig("https://orgs.example", "demo")
            AnalyticsHelper.logEvent(this, "demo_mode_activated", emptyMap())
            setupMainLayout()
        }
    }

    // ── Основной layout ──────────────────────────────────────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupMainLayout() {
        // Reassigns every main-layout field, because each call builds a fresh view tree.
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progressBar)
        popupContainer = findViewById(R.id.popupContainer)
        popupWebView = findViewById(R.id.popupWebView)
        btnClose = findViewById(R.id.btnClose)
        btnPrint = findViewById(R.id.btnPrint)

        btnClose.setOnClickListener { closePopup() }
        btnPrint.setOnClickListener { triggerPrint(popupWebView) }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            // Together these let target=_blank links and window.open reach onCreateWindow, which
            // shows them in the popup.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }

        // Both bridges are bound to the main view; the popup gets only the print bridge, in
        // setupPopupWebView.
        webView.addJavascriptInterface(WebPrintInterface(webView), "Android")
        webView.addJavascriptInterface(AndroidNotifyInterface(), "AndroidNotify")

        setupNotificationChannel()
        setupPopupWebView()

        webView.webViewClient = object : WebViewClient() {
            // A disallowed host is not opened elsewhere: a local notice page replaces the content,
            // and returning true cancels the original navigation. Returning false lets the WebView
            // load allowed URLs itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (!isAllowedUrl(url)) {
                    view.loadDataWithBaseURL(null,
                        "<html><body style='font-family:sans-serif;text-align:center;" +
                        "padding:60px 20px;color:#64748b'><div style='font-size:48px;margin-bottom:16px'>" +
                        "🔒</div><h2 style='color:#1e293b'>Ограничение безопасности</h2>" +
                        "<p>Переход на внешний сайт запрещён</p></body></html>",
                        "text/html", "utf-8", null
                    )
                    return true
                }
                return false
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // cancel stops the load instead of going past the certificate error, and then an
                // explanatory page is shown.
                handler.cancel()
                view.loadDataWithBaseURL(null,
                    "<html><body style='font-family:sans-serif;text-align:center;" +
                    "padding:60px 20px;color:#64748b'><div style='font-size:48px;margin-bottom:16px'>" +
                    "🔒</div><h2 style='color:#1e293b'>Ошибка безопасности</h2>" +
                    "<p>Не удалось установить защищённое соединение.</p></body></html>",
                    "text/html", "utf-8", null
                )
            }

            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                // Each page load starts with fresh script globals, so window.print is redirected
                // to the Android bridge again after every page.
                view.evaluateJavascript(
                    "window.print = function(){ Android.print(); };", null
                )

                if (isDemoMode) {
                    // In demo mode the page stops taking pointer input and gets a fixed banner on
                    // top. This runs again on each finished page.
                    view.evaluateJavascript("""
                        (function(){
                            document.body.style.pointerEvents = 'none';
                            var overlay = document.createElement('div');
                            overlay.style.cssText = 'position:fixed;top:0;left:0;width:100%;height:40px;background:#d97706;color:white;text-align:center;line-height:40px;z-index:99999;font-family:sans-serif;font-size:14px;';
                            overlay.textContent = '🔒 Демо-режим: только просмотр';
                            document.body.appendChild(overlay);
                        })();
                    """.trimIndent(), null)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failed main-frame load swaps in the offline page; a failing image or
                // script leaves the current page in place.
                if (request.isForMainFrame) {
                    view.loadDataWithBaseURL(null,
                        "<html><body style='font-family:sans-serif;text-align:center;" +
                        "padding:60px 20px;color:#64748b'><div style='font-size:48px;margin-bottom:16px'>" +
                        "📶</div><h2 style='color:#1e293b'>Нет подключения</h2>" +
                        "<p>Проверьте интернет</p></body></html>",
                        "text/html", "utf-8", null
                    )
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar shows while progress is below 100 and hides at 100.
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: android.os.Message): Boolean {
                // There is one popup at a time, so each new window replaces the last popup. WebView
                // refuses a popup WebView that has already navigated, so each window gets a new one.
                val index = popupContainer.indexOfChild(popupWebView)
                val params = popupWebView.layoutParams
                popupContainer.removeView(popupWebView)
                popupWebView.destroy()
                popupWebView = WebView(this@MainActivity)
                popupContainer.addView(popupWebView, index, params)
                setupPopupWebView()
                popupContainer.visibility = View.VISIBLE
                // Giving the new WebView to the transport and sending the message makes the
                // WebView load the new window into it. Returning true reports that the window was
                // created.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = popupWebView
                resultMsg.sendToTarget()
                return true
            }
        }

        // restoreState returns null when it cannot restore, so the start address loads both when
        // there is no saved state and after a failed restore.
        if (savedState?.let { webView.restoreState(it) } == null) webView.loadUrl(appUrl)
    }

    /**
     * Runs for the first popup view and again for each replacement made in onCreateWindow, because
     * a new WebView starts with default settings and no client.
     */
    private fun setupPopupWebView() {
        popupWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        popupWebView.addJavascriptInterface(WebPrintInterface(popupWebView), "Android")
        popupWebView.webViewClient = object : WebViewClient() {
            // The popup keeps to the same hosts as the page: any other navigation is not loaded.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !isAllowedUrl(request.url.toString())

            override fun onPageFinished(view: WebView, url: String) {
                // Points window.print at the popup's own print bridge. Once the document has fully
                // loaded it prints at once, so each opened window goes straight to the print
                // dialog.
                view.evaluateJavascript("""
                    (function(){
                        window.print = function(){ Android.print(); };
                        if (document.readyState === 'complete') { Android.print(); }
                    })();
                """.trimIndent(), null)
            }
        }
    }

    /**
     * Back first closes a visible popup, then steps back through page history, and only then falls
     * through to the default behaviour, which closes the activity.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (::popupContainer.isInitialized && popupContainer.visibility == View.VISIBLE) {
                closePopup()
                return true
            }
            if (::webView.isInitialized && webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Saves the main WebView's history into the bundle that onCreate later keeps in savedState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) webView.saveState(outState)
    }
}
