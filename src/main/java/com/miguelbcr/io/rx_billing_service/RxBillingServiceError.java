/*
 * Turns billing result codes into text. Non-negative codes follow the Play billing response codes,
 * negative ones come from this library, and getMessage gives each one a sentence to use in an
 * exception or a log.
 */
package com.miguelbcr.io.rx_billing_service;

/**
 * The codes an {@link RxBillingServiceException} carries: the Play billing response codes
 * (0 to 8) and this library's own negative codes, with a readable message for each.
 */
public final class RxBillingServiceError {
  /** The request succeeded. */
  public static final int OK = 0;
  /** The user went back or dismissed the purchase dialog. */
  public static final int USER_CANCELED = 1;
  /** The network or the billing service cannot be reached. */
  public static final int SERVICE_UNAVAILABLE = 2;
  /** Billing is not supported for the requested product type. */
  public static final int BILLING_UNAVAILABLE = 3;
  /** The product cannot be bought. */
  public static final int ITEM_UNAVAILABLE = 4;
  /** The request was malformed or the app is not set up for billing. */
  public static final int DEVELOPER_ERROR = 5;
  /** The billing action failed. */
  public static final int ERROR = 6;
  /** The product is already owned and must be consumed first. */
  public static final int ITEM_ALREADY_OWNED = 7;
  /** The product is not owned, so it cannot be consumed. */
  public static final int ITEM_NOT_OWNED = 8;

  /** The billing service connection was lost. */
  public static final int SERVICE_DISCONNECTED = -1;
  /** A SkuDetails answer could not be read. */
  public static final int PARSING_SKUDETAILS = -2;
  /** A Purchase answer could not be read. */
  public static final int PARSING_PURCHASE = -3;

  /**
   * The class holds only constants and a static lookup, so the private constructor keeps it from
   * being instantiated.
   */
  private RxBillingServiceError() {
  }

  /** The message for {@code code}; an empty string for an unknown code. */
  public static String getMessage(int code) {
    // Each constant needs its own case here; otherwise getMessage falls through to default.
    // Example: getMessage(7) gives the already-owned sentence, while getMessage(9) gives an empty
    // string.
    switch (code) {
      // OK has a case too, so even a success code has readable text.
      case OK:
        return "Success";
      case USER_CANCELED:
        return "The user canceled the purchase";
      case SERVICE_UNAVAILABLE:
        return "The billing service is unavailable (network down)";
      case BILLING_UNAVAILABLE:
        return "Billing is not supported for the requested product type";
      case ITEM_UNAVAILABLE:
        return "The requested product is not available for purchase";
      case DEVELOPER_ERROR:
        return "Invalid arguments for the billing request, or the app is not set up for billing";
      case ERROR:
        return "Fatal error during the billing action";
      case ITEM_ALREADY_OWNED:
        return "The product is already owned";
      case ITEM_NOT_OWNED:
        return "The product is not owned, so it cannot be consumed";
      // The negative codes follow the same pattern: each constant declared above has a matching
      // case.
      case SERVICE_DISCONNECTED:
        return "The billing service is disconnected";
      case PARSING_SKUDETAILS:
        return "The product details could not be read";
      case PARSING_PURCHASE:
        return "The purchase could not be read";
      // An unknown code, such as 9 or -4, gives an empty string rather than null, so callers can
      // concatenate it without checking.
      default:
        return "";
    }
  }
}
