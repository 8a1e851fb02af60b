/*
 * Checks library code built from the app's own sources: rxbiometric's biometric preconditions, and
 * the billing library's Gson adapters for SkuDetails and Purchase. The adapters are tested for
 * reading, for writing back and for refusing incomplete data.
 */
package com.jalnotro.loveplace

import android.content.pm.PackageManager
import com.github.pwittchen.rxbiometric.library.validation.Preconditions
import com.github.pwittchen.rxbiometric.library.validation.RxPreconditions
import com.google.gson.GsonBuilder
import com.miguelbcr.io.rx_billing_service.GsonAdapterFactory
import com.miguelbcr.io.rx_billing_service.entities.Purchase
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Library calls kept in src/main/java. */
class LibraryCallsTest : AppTest() {

    /**
     * Registering the library's factory makes Gson read and write SkuDetails and Purchase through
     * the factory's adapters.
     */
    private val gson = GsonBuilder().registerTypeAdapterFactory(GsonAdapterFactory.create()).create()
    /**
     * The fields are in the order the adapter writes them, so toJson's output can be compared to
     * this string directly.
     */
    private val sku = """{"productId":"a","type":"inapp","price":"€1","price_amount_micros":990000,"price_currency_code":"EUR","title":"t","description":"d"}"""

    @Test
    fun biometricSupportIsTheFingerprintFeature() {
        val app = RuntimeEnvironment.getApplication()
        // Both values of the fingerprint feature are tried, so an answer that never changes would
        // fail. The plain check and the Rx check must agree.
        for (fingerprint in listOf(true, false)) {
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, fingerprint)
            assertEquals(fingerprint, Preconditions.hasBiometricSupport(app))
            assertEquals(fingerprint, RxPreconditions.hasBiometricSupport(app).blockingGet())
        }
    }

    @Test
    fun gsonReadsAndWritesSkuDetailsAndPurchases() {
        // An unknown "extra" field is added before the closing brace. Reading must skip it, and
        // writing back must give exactly sku.
        val details = gson.fromJson(sku.replace("}", ""","extra":[1]}"""), SkuDetails::class.java)
        assertEquals(SkuDetails.create("a", "inapp", "€1", 990000, "EUR", "t", "d"), details)
        assertEquals(sku, gson.toJson(details))
        val purchase = """{"autoRenewing":true,"packageName":"p","productId":"a","purchaseTime":5,"purchaseState":0,"developerPayload":"x","purchaseToken":"t"}"""
        // A null orderId is put first. It reads as null, and the written form leaves it out, which
        // makes it match purchase.
        val read = gson.fromJson(purchase.replace("{", """{"orderId":null,"""), Purchase::class.java)
        assertEquals(Purchase.create(true, null, "p", "a", 5, 0, "x", "t"), read)
        assertEquals(purchase, gson.toJson(read))
    }

    @Test
    fun skuDetailsWithoutATextFieldIsRefused() {
        for (field in listOf("productId", "type", "price", "price_currency_code", "title", "description")) {
            // Each required field keeps its key but gets a null value, and its old value moves to
            // an unknown key "x". For example, "price":"€1" becomes "price":null,"x":"€1". Reading
            // must then throw NullPointerException.
            val json = sku.replace("\"$field\":", "\"$field\":null,\"x\":")
            assertTrue(runCatching { gson.fromJson(json, SkuDetails::class.java) }.exceptionOrNull() is NullPointerException)
        }
    }
}
