/*
 * Routes Gson to per-entity adapters: a requested type assignable to SkuDetails or Purchase gets
 * that entity's typeAdapter, and any other type gets null, so Gson tries its remaining factories.
 */
package com.miguelbcr.io.rx_billing_service;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.miguelbcr.io.rx_billing_service.entities.Purchase;
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails;

public final class AutoValueGson_GsonAdapterFactory extends GsonAdapterFactory {
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<T> rawType = (Class<T>) type.getRawType();
    if (SkuDetails.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) SkuDetails.typeAdapter(gson);
    }
    if (Purchase.class.isAssignableFrom(rawType)) {
      return (TypeAdapter<T>) Purchase.typeAdapter(gson);
    }
    return null;
  }
}
