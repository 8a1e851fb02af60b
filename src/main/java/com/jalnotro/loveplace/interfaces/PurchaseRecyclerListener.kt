/*
 * A callback for choosing a store product, given its SKU details, to buy.
 */
package com.jalnotro.loveplace.interfaces

import com.miguelbcr.io.rx_billing_service.entities.SkuDetails

interface PurchaseRecyclerListener {
    fun onProductPurchase(skuDetails: SkuDetails)
}
