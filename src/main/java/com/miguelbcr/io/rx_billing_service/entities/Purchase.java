/*
 * Value type for one purchase, obtained in one of two ways. create() builds it from values, and
 * typeAdapter() lets Gson read it from the billing JSON; both yield AutoValue_Purchase objects.
 * The package-private constructor means only classes in this package can subclass it.
 */
package com.miguelbcr.io.rx_billing_service.entities;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

/**
 * A purchase, as the billing service reports it. Read from its JSON with
 * {@link #typeAdapter(Gson)} (the JSON names of sku and token are "productId" and
 * "purchaseToken").
 */
public abstract class Purchase {

  Purchase() {
  }

  public abstract boolean autoRenewing();

  /** The order id; null for test purchases that have none. */
  @Nullable
  public abstract String orderId();

  public abstract String packageName();

  /** The product id. */
  public abstract String sku();

  /** When the product was bought, in milliseconds since the epoch. */
  public abstract long purchaseTime();

  /** 0 purchased, 1 canceled, 2 refunded. */
  public abstract int purchaseState();

  /** The string the app passed when it started the purchase. */
  public abstract String developerPayload();

  /** The token that identifies the purchase (used to consume it). */
  public abstract String token();

  public static Purchase create(boolean autoRenewing, @Nullable String orderId, String packageName,
      String sku, long purchaseTime, int purchaseState, String developerPayload, String token) {
    // The arguments pass through by position, so swapping sku with token (both Strings) would
    // still compile and silently mix them up.
    return new AutoValue_Purchase(autoRenewing, orderId, packageName, sku, purchaseTime,
        purchaseState, developerPayload, token);
  }

  /**
   * Takes the caller's Gson and returns a new adapter on each call.
   */
  public static TypeAdapter<Purchase> typeAdapter(Gson gson) {
    return new AutoValue_Purchase.GsonTypeAdapter(gson);
  }
}
