/*
 * Carries a numeric billing error code, with its message looked up once at construction from
 * RxBillingServiceError.
 */
package com.miguelbcr.io.rx_billing_service;

public class RxBillingServiceException extends Throwable{
  private final int code;
  private final String message;

  RxBillingServiceException(int theCode) {
    code = theCode;
    message = RxBillingServiceError.getMessage(code);
  }

  public int getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }
}
