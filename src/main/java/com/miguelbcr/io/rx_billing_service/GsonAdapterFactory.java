/*
 * create() returns a new AutoValueGson_GsonAdapterFactory on each call. This class is abstract, so
 * it is never instantiated itself.
 */
package com.miguelbcr.io.rx_billing_service;

import com.google.gson.TypeAdapterFactory;

/**
 * The Gson type adapter factory of the billing entities (SkuDetails, Purchase): register
 * {@link #create()} on a GsonBuilder to read and write them with their generated adapters.
 */
public abstract class GsonAdapterFactory implements TypeAdapterFactory {

  public static TypeAdapterFactory create() {
    return new AutoValueGson_GsonAdapterFactory();
  }
}
