/*
 * Value type for a product's store listing, built either by create() or by Gson through
 * typeAdapter(); both yield AutoValue_SkuDetails. Because the constructor is package-private, no
 * class outside this package can subclass it.
 */
package com.miguelbcr.io.rx_billing_service.entities;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

/**
 * A product's store details. Read from the billing service's JSON with {@link #typeAdapter(Gson)}
 * (the JSON names of sku, priceAmountMicros and priceCurrencyCode are "productId",
 * "price_amount_micros" and "price_currency_code").
 */
public abstract class SkuDetails {

  SkuDetails() {
  }

  /** The product id. */
  public abstract String sku();

  /** "inapp" or "subs" (see {@link ProductType#getName()}). */
  public abstract String type();

  /** The formatted price, with its currency. */
  public abstract String price();

  /** The price in micro-units of the currency (1,000,000 is one unit). */
  public abstract long priceAmountMicros();

  /** The ISO 4217 currency code of the price. */
  public abstract String priceCurrencyCode();

  public abstract String title();

  public abstract String description();

  /**
   * priceAmountMicros is the only number here. A price of 0.99 gives 990000, and the formatted
   * price string is kept separately from it.
   */
  public static SkuDetails create(String sku, String type, String price, long priceAmountMicros,
      String priceCurrencyCode, String title, String description) {
    // Five of the seven arguments are Strings passed by position, so their order must match the
    // constructor, or values land in the wrong fields without any error.
    return new AutoValue_SkuDetails(sku, type, price, priceAmountMicros, priceCurrencyCode, title,
        description);
  }

  public static TypeAdapter<SkuDetails> typeAdapter(Gson gson) {
    return new AutoValue_SkuDetails.GsonTypeAdapter(gson);
  }
}
