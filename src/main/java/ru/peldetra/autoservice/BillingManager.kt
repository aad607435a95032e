/*
 * Connects to Google Play Billing, loads details for two monthly subscriptions and one one-time
 * lifetime product, starts purchases and turns owned purchases into subscription state through
 * TrialManager. initialize must run first: it builds the client, connects, and on success queries
 * product details and existing purchases. New purchases from the listener and owned ones from the
 * queries both go through processPurchase, which acknowledges if needed and then calls
 * activatePurchase. Results reach the callback stored in initialize. restorePurchases re-queries
 * and reads TrialManager after a fixed delay, and destroy ends the connection and cancels the
 * coroutine scope.
 */
package ru.peldetra.autoservice

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BillingManager(private val context: Context) {

    companion object {
        // ID товаров
        const val SKU_BASIC_MONTHLY = "subscription_basic_990"
        const val SKU_PRO_MONTHLY   = "subscription_pro_1990"
        const val SKU_LIFETIME      = "purchase_lifetime_30000"

        val SUBSCRIPTION_SKUS = listOf(SKU_BASIC_MONTHLY, SKU_PRO_MONTHLY)
        /**
         * Only SKU_LIFETIME is queried as a one-time product; every other id here is queried as a
         * subscription.
         */
        val ALL_SKUS = SUBSCRIPTION_SKUS + SKU_LIFETIME
    }

    /**
     * Null until initialize runs; every use goes through ?., so calls made before initialize do
     * nothing.
     */
    private var billingClient: BillingClient? = null
    /**
     * Stays empty until a product query succeeds, and launchPurchase shows a toast for any id
     * missing here.
     */
    private var productDetailsMap: Map<String, ProductDetails> = emptyMap()
    /**
     * SupervisorJob keeps one failing child from cancelling the others; the scope is cancelled in
     * destroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Callback для результата покупки
    private var purchaseCallback: ((success: Boolean, message: String) -> Unit)? = null

    // === ИНИЦИАЛИЗАЦИЯ ===
    fun initialize(callback: (Boolean, String) -> Unit) {
        // The setup callback is also kept as the purchase callback, so connection messages and
        // purchase results arrive at the same function.
        purchaseCallback = callback

        billingClient = BillingClient.newBuilder(context)
            .setListener { result, purchases -> handlePurchasesUpdated(result, purchases) }
            .enablePendingPurchases()
            .build()

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Both calls are asynchronous, so the success callback below runs before
                    // products or purchases have loaded.
                    queryProducts()
                    checkExistingPurchases()
                    callback(true, "Billing подключён")
                } else {
                    callback(false, "Встроенные покупки недоступны (ошибка Billing: ${result.responseCode})")
                }
            }
            override fun onBillingServiceDisconnected() {
                callback(false, "Billing отключён, переподключаемся...")
            }
        })
    }

    // === ЗАГРУЗКА ТОВАРОВ ===
    private fun queryProducts() {
        val allParams = QueryProductDetailsParams.newBuilder()
            .setProductList(ALL_SKUS.map {
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(
                        if (it == SKU_LIFETIME) BillingClient.ProductType.INAPP
                        else BillingClient.ProductType.SUBS
                    )
                    .build()
            })
            .build()

        billingClient?.queryProductDetailsAsync(allParams) { result, productDetailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Replaces the whole map on success; a failed query keeps whatever map was there
                // before.
                productDetailsMap = productDetailsList.associateBy { it.productId }
            }
        }
    }

    // === ЗАПУСК ПОКУПКИ ===
    fun launchPurchase(activity: Activity, sku: String) {
        val productDetails = productDetailsMap[sku] ?: run {
            android.widget.Toast.makeText(activity, "Продукт недоступен", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        val isSubscription = sku != SKU_LIFETIME
        val offerToken = if (isSubscription) {
            // Takes the token of the first offer only; if there are no offers the token stays null
            // and none is set.
            productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
        } else null

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply { if (offerToken != null) setOfferToken(offerToken) }
            .build()

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()

        // The outcome is delivered later through the listener set in initialize, which calls
        // handlePurchasesUpdated.
        billingClient?.launchBillingFlow(activity, flowParams)
    }

    // === ОБРАБОТКА РЕЗУЛЬТАТА ПОКУПКИ ===
    private fun handlePurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // A null list with an OK code reports nothing to the callback.
                purchases?.forEach { processPurchase(it) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                purchaseCallback?.invoke(false, "Покупка отменена")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Reported as success here without running activatePurchase; the owned item is
                // activated only by checkExistingPurchases.
                purchaseCallback?.invoke(true, "Покупка уже оформлена")
            }
            else -> {
                purchaseCallback?.invoke(false, "Ошибка покупки: ${result.responseCode}")
            }
        }
    }

    private fun processPurchase(purchase: Purchase) {
        // Pending or unspecified purchases return without any callback.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return

        if (!purchase.isAcknowledged) {
            val ackParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            // Activation waits for a successful acknowledgement; a failed one reports nothing.
            billingClient?.acknowledgePurchase(ackParams) { ackResult ->
                if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    activatePurchase(purchase)
                }
            }
        } else {
            activatePurchase(purchase)
        }
    }

    private fun activatePurchase(purchase: Purchase) {
        val trialManager = TrialManager(context)

        val isSubscription = purchase.products.any { it in SUBSCRIPTION_SKUS }

        when {
            // Checked before subscriptions, so a purchase listing both the lifetime id and a
            // subscription id is stored as lifetime.
            purchase.products.contains(SKU_LIFETIME) -> {
                trialManager.setSubscribed(true, "lifetime", 0L)
                purchaseCallback?.invoke(true, "Покупка навсегда активирована!")
            }
            isSubscription -> {
                // Подписка на 30 дней
                val expiry = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000
                trialManager.setSubscribed(true, "monthly", expiry)
                purchaseCallback?.invoke(true, "Подписка активирована!")
            }
            else -> {
                // Неизвестный продукт = покупка не завершена, юзер должен об этом узнать.
                purchaseCallback?.invoke(false, "Неизвестный тип покупки")
            }
        }

        // Runs for every branch above, including an unknown product, always with amount 0.0.
        AnalyticsHelper.logSubscription(context, purchase.products.firstOrNull() ?: "unknown", 0.0)
    }

    // === ПРОВЕРКА СУЩЕСТВУЮЩИХ ПОКУПОК ===
    fun checkExistingPurchases() {
        // The two queries are independent, and their results may arrive in either order.
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { processPurchase(it) }
            }
        }
        billingClient?.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchases.forEach { processPurchase(it) }
            }
        }
    }

    fun restorePurchases(callback: (Boolean, String) -> Unit) {
        checkExistingPurchases()
        scope.launch {
            // A fixed 500 ms wait; if the purchase queries finish later, the check below reads the
            // state from before they ran.
            delay(500)
            val trialManager = TrialManager(context)
            if (trialManager.isSubscribed()) {
                callback(true, "Подписка восстановлена!")
            } else {
                callback(false, "Активная подписка не найдена")
            }
        }
    }

    fun destroy() {
        billingClient?.endConnection()
        // After this the scope launches nothing, so a later restorePurchases never calls its
        // callback.
        scope.cancel()
    }
}
