/*
 * Pairs each product kind with the type string the billing service uses, which getName returns for
 * comparison with SkuDetails.type().
 */
package com.miguelbcr.io.rx_billing_service.entities;

/** The kind of product: one-time in-app products ("inapp") or subscriptions ("subs"). */
public enum ProductType {
  IN_APP("inapp"),
  SUBS("subs");

  /**
   * Not Enum.name(): getName() returns "inapp" or "subs", while name() still returns IN_APP or
   * SUBS.
   */
  private final String name;

  ProductType(String name) {
    this.name = name;
  }

  /** The name the billing service uses for this type, as in SkuDetails.type(). */
  public String getName() {
    return name;
  }
}
