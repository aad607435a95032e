/*
 * Shows a paywall screen whose buttons start an in-app purchase by product id, restore earlier
 * purchases, or open MainActivity in demo mode. Billing is set up in onCreate and released in
 * onDestroy. If a purchase callback reports that in-app purchases are unavailable, the flow falls
 * back to a server-created payment that is opened in a browser. Each successful path starts
 * MainActivity and finishes this activity, while Back only moves the task to the background.
 */
package ru.peldetra.autoservice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/**
 * PaywallActivity: платные планы, демо-режим, восстановление подписок.
 */
class PaywallActivity : Activity() {

    /**
     * Both managers are assigned in onCreate before any click listener is attached, so the
     * handlers can use them without checks.
     */
    private lateinit var trialManager: TrialManager
    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        trialManager = TrialManager(this)
        billingManager = BillingManager(this)
        // A failed setup only shows a toast, and the buttons are still wired afterwards.
        billingManager.initialize { success, message ->
            if (!success) {
                Toast.makeText(this, "Встроенные покупки недоступны. Используйте сайт.", Toast.LENGTH_LONG).show()
            }
        }

        setupClickListeners()
    }

    private fun setupClickListeners() {
        // Each plan button passes a fixed product id, and createPaymentViaApi maps these same
        // three ids to server plan names, so a new product needs a branch there too.
        findViewById<Button>(R.id.btnSubscribeBasic).setOnClickListener {
            purchaseWithBilling("subscription_basic_990")
        }
        findViewById<Button>(R.id.btnSubscribePro).setOnClickListener {
            purchaseWithBilling("subscription_pro_1990")
        }
        findViewById<Button>(R.id.btnBuyLifetime).setOnClickListener {
            purchaseWithBilling("purchase_lifetime_30000")
        }
        findViewById<TextView>(R.id.tvRestorePurchase).setOnClickListener {
            restoreSubscription()
        }
        findViewById<TextView>(R.id.tvDemoMode).setOnClickListener {
            startDemoMode()
        }
    }

    private fun purchaseWithBilling(sku: String) {
        // The purchase is launched first and initialize is then called again. Its callback chooses
        // a branch by matching substrings of the returned message, so changing that wording
        // changes which branch runs.
        billingManager.launchPurchase(this, sku)
        
        // Результат обрабатывается в колбэке повторной инициализации
        billingManager.initialize { success, message ->
            if (success && message.contains("активирована")) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            } else if (!success && message.contains("Встроенные покупки недоступны")) {
                // Fallback: создать платёж через API
                createPaymentViaApi(sku)
            }
        }
        
        // Аналитика: показ paywall
        trialManager.incrementPaywallShown()
    }

    /**
     * Fallback: создать платёж через сервер и открыть страницу оплаты в браузере.
     */
    private fun createPaymentViaApi(sku: String) {
        // An unknown id falls back to "basic", so a mistyped id in a button handler would quietly
        // request the basic plan.
        val planType = when (sku) {
            "subscription_basic_990" -> "basic"
            "subscription_pro_1990" -> "pro"
            "purchase_lifetime_30000" -> "lifetime"
            else -> "basic"
        }

        Toast.makeText(this, "Создаём платёж...", Toast.LENGTH_SHORT).show()

        val apiClient = SubscriptionApiClient(this)
        // The callback runs on the client's executor thread, so all UI work is wrapped in
        // runOnUiThread.
        apiClient.createPayment(planType) { success, confirmationUrl, paymentId ->
            runOnUiThread {
                if (success && confirmationUrl != null) {
                    // Открыть страницу оплаты в браузере
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(confirmationUrl))
                    // This checks that some app can handle the VIEW intent, because startActivity
                    // with no handler would throw ActivityNotFoundException.
                    if (intent.resolveActivity(packageManager) != null) {
                        startActivity(intent)
                        Toast.makeText(this, "Завершите оплату в браузере", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Установите браузер для оплаты", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, "Не удалось создать платёж. Попробуйте позже.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun restoreSubscription() {
        Toast.makeText(this, "Проверяем подписку...", Toast.LENGTH_SHORT).show()
        // On success the user goes straight to MainActivity. On failure the message is shown and
        // the paywall stays open.
        billingManager.restorePurchases { success, message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            if (success) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun startDemoMode() {
        Toast.makeText(this, "Демо-режим: только просмотр данных", Toast.LENGTH_SHORT).show()
        val intent = Intent(this, MainActivity::class.java)
        // The "demo_mode" extra is how MainActivity is told to start in view-only mode, so the key
        // must match the one MainActivity reads.
        intent.putExtra("demo_mode", true)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the billing manager that was created in onCreate.
        billingManager.destroy()
    }

    override fun onBackPressed() {
        // Moves the whole task to the background instead of finishing, so the paywall is still on
        // top when the app is reopened.
        moveTaskToBack(true)
    }
}
