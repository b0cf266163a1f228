// Stand-in for the in-app billing library, which can't be had here. The store sells nothing: it
// lists no products, a purchase is answered with a billing error, and no product is owned unless a
// test puts it in ownedProducts.
package com.anjlab.android.iab.v3

import android.app.Activity
import android.content.Context
import android.content.Intent

class BillingProcessor private constructor(private val handler: IBillingHandler) {

    interface IBillingHandler {
        fun onProductPurchased(productId: String, details: TransactionDetails?)
        fun onPurchaseHistoryRestored()
        fun onBillingError(errorCode: Int, error: Throwable?)
        fun onBillingInitialized()
    }

    val isOneTimePurchaseSupported = true

    fun initialize() {
        handler.onBillingInitialized()
    }

    fun loadOwnedPurchasesFromGoogle() = true

    fun isPurchased(productId: String) = productId in ownedProducts

    fun getPurchaseListingDetails(productIds: ArrayList<String>): List<SkuDetails> = emptyList()

    fun purchase(activity: Activity, productId: String): Boolean {
        handler.onBillingError(BILLING_RESPONSE_RESULT_ERROR, null)
        return false
    }

    fun consumePurchase(productId: String) = ownedProducts.remove(productId)

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

    fun release() {
    }

    companion object {
        const val BILLING_RESPONSE_RESULT_ERROR = 6

        /** Products the store counts as owned; nothing in the app adds to it. */
        val ownedProducts = mutableSetOf<String>()

        @JvmStatic
        fun newBillingProcessor(context: Context, licenseKey: String, handler: IBillingHandler) =
            BillingProcessor(handler)
    }
}

class SkuDetails(val productId: String, val priceText: String)

class TransactionDetails
