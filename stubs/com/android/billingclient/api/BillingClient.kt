// Stand-in for Google Play Billing, which no registry here serves: only the classes and members
// that BillingManager calls. By default it is a phone with no store: startConnection answers
// BILLING_UNAVAILABLE, nothing is owned and nothing can be bought. Only test code sets [playStore];
// the store then lists the products asked for, completes a launched purchase as PURCHASED (not yet
// acknowledged) and returns the purchases the account owns. Callbacks arrive on the main thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener)
    }

    companion object {
        /** The purchases of the store's account; null while the phone has no store. */
        var playStore: MutableList<Purchase>? = null

        /**
         * The context is ignored here; in the Play Billing library the client uses it to bind to
         * Google Play's billing service.
         */
        fun newBuilder(context: Context) = Builder()
    }

    private val main = Handler(Looper.getMainLooper())
    private var store: MutableList<Purchase>? = null

    private fun result(code: Int = if (store != null) BillingResponseCode.OK else BillingResponseCode.BILLING_UNAVAILABLE) =
        BillingResult(code)

    /**
     * This client never calls onBillingServiceDisconnected; the library calls it when the
     * connection to that service is lost.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        store = playStore
        main.post { stateListener.onBillingSetupFinished(result()) }
    }

    fun endConnection() {
        store = null
    }

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val details = if (store == null) emptyList() else params.productList.map {
            val offers = if (it.productType == ProductType.SUBS) listOf(ProductDetails.SubscriptionOfferDetails("offer-${it.productId}")) else null
            ProductDetails(it.productId, it.productType, offers)
        }
        main.post { listener.onProductDetailsResponse(result(), details) }
    }

    /**
     * The purchase is recorded at once and the activity is unused; the library instead opens
     * Google Play's purchase screen on that activity.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val owned = store ?: return result()
        val product = params.productDetailsParamsList.first().productDetails
        val purchase = Purchase(listOf(product.productId), product.productType, UUID.randomUUID().toString())
        owned.add(purchase)
        main.post { listener?.onPurchasesUpdated(result(), listOf(purchase)) }
        return result()
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = store?.find { it.purchaseToken == params.purchaseToken }
        purchase?.isAcknowledged = true
        val code = if (store != null && purchase == null) BillingResponseCode.ITEM_NOT_OWNED else result().responseCode
        main.post { listener.onAcknowledgePurchaseResponse(result(code)) }
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val purchases = store.orEmpty().filter { it.productType == params.productType }
        main.post { listener.onQueryPurchasesResponse(result(), purchases) }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

class BillingResult(val responseCode: Int)

class ProductDetails(
    val productId: String,
    val productType: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?
) {
    class SubscriptionOfferDetails(val offerToken: String)
}

class Purchase(val products: List<String>, internal val productType: String, val purchaseToken: String) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val purchaseState = PurchaseState.PURCHASED
    var isAcknowledged = false
        internal set
}
