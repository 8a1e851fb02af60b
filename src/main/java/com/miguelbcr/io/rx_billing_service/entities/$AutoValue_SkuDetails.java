/*
 * Holds one product listing as an immutable value of seven fields, and the constructor throws
 * NullPointerException naming any String field that is null. equals accepts any SkuDetails and
 * compares all seven fields through its accessors, and hashCode mixes the same fields in the same
 * order so the two stay consistent. SerializedName maps sku, priceAmountMicros and
 * priceCurrencyCode to productId, price_amount_micros and price_currency_code.
 */
package com.miguelbcr.io.rx_billing_service.entities;

import com.google.gson.annotations.SerializedName;

abstract class $AutoValue_SkuDetails extends SkuDetails {

  private final String sku;
  private final String type;
  private final String price;
  /**
   * Kept as a primitive long, so equals compares it with == and hashCode folds both 32-bit halves.
   */
  private final long priceAmountMicros;
  private final String priceCurrencyCode;
  private final String title;
  private final String description;

  /**
   * Checks run in parameter order, so when several Strings are null the exception names the first;
   * priceAmountMicros is primitive and needs no check.
   */
  $AutoValue_SkuDetails(
      String sku,
      String type,
      String price,
      long priceAmountMicros,
      String priceCurrencyCode,
      String title,
      String description) {
    if (sku == null) {
      throw new NullPointerException("Null sku");
    }
    this.sku = sku;
    if (type == null) {
      throw new NullPointerException("Null type");
    }
    this.type = type;
    if (price == null) {
      throw new NullPointerException("Null price");
    }
    this.price = price;
    this.priceAmountMicros = priceAmountMicros;
    if (priceCurrencyCode == null) {
      throw new NullPointerException("Null priceCurrencyCode");
    }
    this.priceCurrencyCode = priceCurrencyCode;
    if (title == null) {
      throw new NullPointerException("Null title");
    }
    this.title = title;
    if (description == null) {
      throw new NullPointerException("Null description");
    }
    this.description = description;
  }

  @SerializedName("productId")
  @Override
  public String sku() {
    return sku;
  }

  @Override
  public String type() {
    return type;
  }

  @Override
  public String price() {
    return price;
  }

  @SerializedName("price_amount_micros")
  @Override
  public long priceAmountMicros() {
    return priceAmountMicros;
  }

  @SerializedName("price_currency_code")
  @Override
  public String priceCurrencyCode() {
    return priceCurrencyCode;
  }

  @Override
  public String title() {
    return title;
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public String toString() {
    return "SkuDetails{"
        + "sku=" + sku + ", "
        + "type=" + type + ", "
        + "price=" + price + ", "
        + "priceAmountMicros=" + priceAmountMicros + ", "
        + "priceCurrencyCode=" + priceCurrencyCode + ", "
        + "title=" + title + ", "
        + "description=" + description
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any SkuDetails implementation can compare equal if each accessor returns equal values; no
    // null branches are needed because the constructor guarantees this object's fields are
    // non-null.
    if (o instanceof SkuDetails) {
      SkuDetails that = (SkuDetails) o;
      return (this.sku.equals(that.sku()))
           && (this.type.equals(that.type()))
           && (this.price.equals(that.price()))
           && (this.priceAmountMicros == that.priceAmountMicros())
           && (this.priceCurrencyCode.equals(that.priceCurrencyCode()))
           && (this.title.equals(that.title()))
           && (this.description.equals(that.description()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= sku.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= price.hashCode();
    h$ *= 1000003;
    // Folds the long as Long.hashCode does: XOR of the high and low words, with the compound
    // assignment keeping the low 32 bits, so 0x100000002 contributes 3.
    h$ ^= (priceAmountMicros >>> 32) ^ priceAmountMicros;
    h$ *= 1000003;
    h$ ^= priceCurrencyCode.hashCode();
    h$ *= 1000003;
    h$ ^= title.hashCode();
    h$ *= 1000003;
    h$ ^= description.hashCode();
    return h$;
  }

}
