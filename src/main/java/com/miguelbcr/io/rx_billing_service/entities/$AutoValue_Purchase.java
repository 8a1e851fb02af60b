/*
 * Holds one purchase record as an immutable value: the constructor stores eight fields and rejects
 * null for every String except orderId, and the accessors return them unchanged. equals accepts
 * any Purchase and compares it field by field through its accessors, while hashCode folds the same
 * fields in the same order, so equal values hash alike. The SerializedName annotations give the
 * JSON names productId and purchaseToken for sku and token.
 */
package com.miguelbcr.io.rx_billing_service.entities;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_Purchase extends Purchase {

  private final boolean autoRenewing;
  private final String orderId;
  private final String packageName;
  private final String sku;
  private final long purchaseTime;
  private final int purchaseState;
  private final String developerPayload;
  private final String token;

  /**
   * Null checks run in parameter order, so when several are null the exception names the first of
   * packageName, sku, developerPayload and token; orderId is the only String left nullable.
   */
  $AutoValue_Purchase(
      boolean autoRenewing,
      @Nullable String orderId,
      String packageName,
      String sku,
      long purchaseTime,
      int purchaseState,
      String developerPayload,
      String token) {
    this.autoRenewing = autoRenewing;
    this.orderId = orderId;
    if (packageName == null) {
      throw new NullPointerException("Null packageName");
    }
    this.packageName = packageName;
    if (sku == null) {
      throw new NullPointerException("Null sku");
    }
    this.sku = sku;
    this.purchaseTime = purchaseTime;
    this.purchaseState = purchaseState;
    if (developerPayload == null) {
      throw new NullPointerException("Null developerPayload");
    }
    this.developerPayload = developerPayload;
    if (token == null) {
      throw new NullPointerException("Null token");
    }
    this.token = token;
  }

  @Override
  public boolean autoRenewing() {
    return autoRenewing;
  }

  @Nullable
  @Override
  public String orderId() {
    return orderId;
  }

  @Override
  public String packageName() {
    return packageName;
  }

  @SerializedName("productId")
  @Override
  public String sku() {
    return sku;
  }

  @Override
  public long purchaseTime() {
    return purchaseTime;
  }

  @Override
  public int purchaseState() {
    return purchaseState;
  }

  @Override
  public String developerPayload() {
    return developerPayload;
  }

  @SerializedName("purchaseToken")
  @Override
  public String token() {
    return token;
  }

  @Override
  public String toString() {
    return "Purchase{"
        + "autoRenewing=" + autoRenewing + ", "
        + "orderId=" + orderId + ", "
        + "packageName=" + packageName + ", "
        + "sku=" + sku + ", "
        + "purchaseTime=" + purchaseTime + ", "
        + "purchaseState=" + purchaseState + ", "
        + "developerPayload=" + developerPayload + ", "
        + "token=" + token
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Testing instanceof Purchase rather than the exact class lets any Purchase implementation
    // compare equal when every accessor matches; orderId needs the null-aware branch because it
    // alone may be null.
    if (o instanceof Purchase) {
      Purchase that = (Purchase) o;
      return (this.autoRenewing == that.autoRenewing())
           && ((this.orderId == null) ? (that.orderId() == null) : this.orderId.equals(that.orderId()))
           && (this.packageName.equals(that.packageName()))
           && (this.sku.equals(that.sku()))
           && (this.purchaseTime == that.purchaseTime())
           && (this.purchaseState == that.purchaseState())
           && (this.developerPayload.equals(that.developerPayload()))
           && (this.token.equals(that.token()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each step multiplies by 1000003 and XORs in one field, and int overflow simply wraps; the
    // boolean contributes 1231 or 1237, as Boolean.hashCode does.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= autoRenewing ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (orderId == null) ? 0 : orderId.hashCode();
    h$ *= 1000003;
    h$ ^= packageName.hashCode();
    h$ *= 1000003;
    h$ ^= sku.hashCode();
    h$ *= 1000003;
    // The long is folded as Long.hashCode does: for purchaseTime 0x100000002 the high word 1 XORed
    // with the value leaves low bits 3, and the compound XOR keeps only those 32 bits.
    h$ ^= (purchaseTime >>> 32) ^ purchaseTime;
    h$ *= 1000003;
    h$ ^= purchaseState;
    h$ *= 1000003;
    h$ ^= developerPayload.hashCode();
    h$ *= 1000003;
    h$ ^= token.hashCode();
    return h$;
  }

}
