// Stand-in for the RxBillingService library (com.miguelbcr.io.rx_billing_service), which no
// registry serves and which would only hand the work to Google Play's billing service. This
// billing service answers UNPAID: billing is reported supported, the product list is empty and
// every purchase fails with RxBillingServiceException(USER_CANCELED), unless a test's own call has
// given it products (setProductsForTest, SkuDetails JSON) or a paid purchase for a product
// (setPaidPurchaseForTest). Products and purchases are read through Gson with the vendored
// AutoValueGson_GsonAdapterFactory, from the same JSON the billing service returns. The entity
// classes (SkuDetails, Purchase, ProductType) and the error codes are the library's own, in
// src/main/java.
package com.miguelbcr.io.rx_billing_service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miguelbcr.io.rx_billing_service.entities.ProductType;
import com.miguelbcr.io.rx_billing_service.entities.Purchase;
import com.miguelbcr.io.rx_billing_service.entities.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import io.reactivex.Single;

public class RxBillingService {
  private static final String TAG = "RxBillingService";
  private static final Gson GSON =
      new GsonBuilder().registerTypeAdapterFactory(GsonAdapterFactory.create()).create();

  private static final Object LOCK = new Object();
  private static Context applicationContext;
  /** The products the service knows, as SkuDetails JSON objects, by product id. */
  private static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
  /** Paid, not yet consumed purchases: how many per product id. */
  private static final Map<String, Integer> PAID = new HashMap<>();
  private static int orders;

  private final Object targetUi;
  private final boolean debug;

  private RxBillingService(Object targetUi, boolean debug) {
    this.targetUi = targetUi;
    this.debug = debug;
  }

  /** Keeps the application (for the package name of purchases). */
  public static void register(Application application) {
    synchronized (LOCK) {
      applicationContext = application;
    }
  }

  public static RxBillingService getInstance(Activity activity, boolean debug) {
    return new RxBillingService(activity, debug);
  }

  public static RxBillingService getInstance(Fragment fragment, boolean debug) {
    return new RxBillingService(fragment, debug);
  }

  /** Billing is supported for both product types. */
  public Single<Boolean> isBillingSupported(final ProductType productType) {
    return Single.fromCallable(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        log("isBillingSupported(" + productType.getName() + "): true");
        return true;
      }
    });
  }

  /**
   * The details of the known products among {@code productIds} whose type is
   * {@code productType}, in the order asked; unknown ids are left out (empty until a test has
   * given products).
   */
  public Single<List<SkuDetails>> getSkuDetails(final ProductType productType,
      final List<String> productIds) {
    return Single.defer(new Callable<Single<List<SkuDetails>>>() {
      @Override
      public Single<List<SkuDetails>> call() {
        List<String> found = new ArrayList<>();
        synchronized (LOCK) {
          for (String id : productIds) {
            String json = PRODUCTS.get(id);
            if (json != null) found.add(json);
          }
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String json : found) {
          SkuDetails product;
          try {
            product = GSON.fromJson(json, SkuDetails.class);
          } catch (JsonParseException | NullPointerException e) {
            return Single.error(new RxBillingServiceException(RxBillingServiceError.PARSING_SKUDETAILS));
          }
          if (productType.getName().equals(product.type())) details.add(product);
        }
        log("getSkuDetails(" + productType.getName() + ", " + productIds + "): " + details);
        return Single.just(details);
      }
    });
  }

  /**
   * Buys {@code productId} and consumes the purchase. Succeeds only when a test has set a paid
   * purchase for that product (the purchase is used up, as consuming does); otherwise fails with
   * {@link RxBillingServiceException} of code {@link RxBillingServiceError#USER_CANCELED}.
   */
  public Single<Purchase> purchaseAndConsume(final ProductType productType, final String productId,
      final String developerPayload) {
    // No purchase screen is shown in this stub, and the activity or fragment only supplies a
    // package name. The library instead runs Google Play's purchase flow from it. Here the
    // purchase is built locally from a counter-based order id, a random token and the given
    // payload.
    return Single.defer(new Callable<Single<Purchase>>() {
      @Override
      public Single<Purchase> call() {
        if (productId == null || productId.isEmpty()) {
          return Single.error(new RxBillingServiceException(RxBillingServiceError.DEVELOPER_ERROR));
        }
        JsonObject json;
        synchronized (LOCK) {
          Integer paid = PAID.get(productId);
          if (paid == null) {
            log("purchaseAndConsume(" + productId + "): not paid");
            return Single.error(new RxBillingServiceException(RxBillingServiceError.USER_CANCELED));
          }
          if (paid > 1) PAID.put(productId, paid - 1);
          else PAID.remove(productId);
          json = new JsonObject();
          json.addProperty("autoRenewing", productType == ProductType.SUBS);
          json.addProperty("orderId", "GPA.0000-0000-0000-" + String.format("%05d", ++orders));
          json.addProperty("packageName", packageName());
          json.addProperty("productId", productId);
          json.addProperty("purchaseTime", System.currentTimeMillis());
          json.addProperty("purchaseState", 0);
          json.addProperty("developerPayload", developerPayload == null ? "" : developerPayload);
          json.addProperty("purchaseToken", UUID.randomUUID().toString());
        }
        Purchase purchase;
        try {
          purchase = GSON.fromJson(json, Purchase.class);
        } catch (JsonParseException | NullPointerException e) {
          return Single.error(new RxBillingServiceException(RxBillingServiceError.PARSING_PURCHASE));
        }
        log("purchaseAndConsume(" + productId + "): " + purchase);
        return Single.just(purchase);
      }
    });
  }

  private String packageName() {
    Context context = null;
    if (targetUi instanceof Activity) context = (Activity) targetUi;
    else if (targetUi instanceof Fragment) context = ((Fragment) targetUi).getContext();
    if (context == null) context = applicationContext;
    return context == null ? "" : context.getPackageName();
  }

  private void log(String message) {
    if (debug) Log.d(TAG, message);
  }

  // ---- Test-only calls: nothing in the app calls these. ----

  /**
   * Test only: the products the service knows from now on, as a JSON array of SkuDetails objects
   * (keys productId, type, price, price_amount_micros, price_currency_code, title, description).
   * Replaces the products given before. Throws IllegalArgumentException for JSON that does not
   * read as SkuDetails.
   */
  public static void setProductsForTest(String skuDetailsJsonArray) {
    JsonArray array;
    try {
      array = new JsonParser().parse(skuDetailsJsonArray).getAsJsonArray();
    } catch (JsonParseException | IllegalStateException e) {
      throw new IllegalArgumentException("Not a JSON array of SkuDetails: " + skuDetailsJsonArray, e);
    }
    Map<String, String> products = new LinkedHashMap<>();
    for (JsonElement element : array) {
      SkuDetails product;
      try {
        product = GSON.fromJson(element, SkuDetails.class);
      } catch (JsonParseException | NullPointerException e) {
        throw new IllegalArgumentException("Not a SkuDetails object: " + element, e);
      }
      products.put(product.sku(), element.toString());
    }
    synchronized (LOCK) {
      PRODUCTS.clear();
      PRODUCTS.putAll(products);
    }
  }

  /** Test only: as {@link #setProductsForTest(String)}, from SkuDetails objects. */
  public static void setProductsForTest(List<SkuDetails> products) {
    setProductsForTest(GSON.toJson(products, new TypeToken<List<SkuDetails>>() {}.getType()));
  }

  /**
   * Test only: the user has paid for one more {@code productId}; the next purchaseAndConsume of it
   * succeeds (and uses the payment up).
   */
  public static void setPaidPurchaseForTest(String productId) {
    synchronized (LOCK) {
      Integer paid = PAID.get(productId);
      PAID.put(productId, paid == null ? 1 : paid + 1);
    }
  }

  /** Test only: forgets the products and paid purchases given by tests. */
  public static void resetForTest() {
    synchronized (LOCK) {
      PRODUCTS.clear();
      PAID.clear();
    }
  }
}
