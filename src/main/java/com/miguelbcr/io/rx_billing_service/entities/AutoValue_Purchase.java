/*
 * Adds Gson JSON reading and writing for Purchase on top of the immutable value class.
 * GsonTypeAdapter fetches one Gson adapter per field when built. write emits an object with keys
 * in a fixed order. read walks whatever keys appear and passes the collected values to the
 * constructor, whose null checks decide whether the JSON was complete.
 */
package com.miguelbcr.io.rx_billing_service.entities;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_Purchase extends $AutoValue_Purchase {

  AutoValue_Purchase(
      boolean autoRenewing,
      String orderId,
      String packageName,
      String sku,
      long purchaseTime,
      int purchaseState,
      String developerPayload,
      String token) {
    super(autoRenewing, orderId, packageName, sku, purchaseTime, purchaseState, developerPayload, token);
  }

  /**
   * The key names productId and purchaseToken are string literals here, not read from the
   * SerializedName annotations, so they must be kept in step with those annotations by hand.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<Purchase> {
    private final TypeAdapter<Boolean> autoRenewingAdapter;
    private final TypeAdapter<String> orderIdAdapter;
    private final TypeAdapter<String> packageNameAdapter;
    private final TypeAdapter<String> skuAdapter;
    private final TypeAdapter<Long> purchaseTimeAdapter;
    private final TypeAdapter<Integer> purchaseStateAdapter;
    private final TypeAdapter<String> developerPayloadAdapter;
    private final TypeAdapter<String> tokenAdapter;

    /**
     * Adapters are looked up once per GsonTypeAdapter, so every read and write reuses them; the
     * boxed types select Gson's converters for Boolean, Long and Integer.
     */
    public GsonTypeAdapter(Gson gson) {
      this.autoRenewingAdapter = gson.getAdapter(Boolean.class);
      this.orderIdAdapter = gson.getAdapter(String.class);
      this.packageNameAdapter = gson.getAdapter(String.class);
      this.skuAdapter = gson.getAdapter(String.class);
      this.purchaseTimeAdapter = gson.getAdapter(Long.class);
      this.purchaseStateAdapter = gson.getAdapter(Integer.class);
      this.developerPayloadAdapter = gson.getAdapter(String.class);
      this.tokenAdapter = gson.getAdapter(String.class);
    }

    @Override
    public void write(JsonWriter jsonWriter, Purchase object) throws IOException {
      jsonWriter.beginObject();
      jsonWriter.name("autoRenewing");
      autoRenewingAdapter.write(jsonWriter, object.autoRenewing());
      // A null orderId produces no key at all rather than a JSON null; every other field is always
      // written.
      if (object.orderId() != null) {
        jsonWriter.name("orderId");
        orderIdAdapter.write(jsonWriter, object.orderId());
      }
      jsonWriter.name("packageName");
      packageNameAdapter.write(jsonWriter, object.packageName());
      jsonWriter.name("productId");
      skuAdapter.write(jsonWriter, object.sku());
      jsonWriter.name("purchaseTime");
      purchaseTimeAdapter.write(jsonWriter, object.purchaseTime());
      jsonWriter.name("purchaseState");
      purchaseStateAdapter.write(jsonWriter, object.purchaseState());
      jsonWriter.name("developerPayload");
      developerPayloadAdapter.write(jsonWriter, object.developerPayload());
      jsonWriter.name("purchaseToken");
      tokenAdapter.write(jsonWriter, object.token());
      jsonWriter.endObject();
    }

    @Override
    public Purchase read(JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      // Primitive fields stay false or 0 when their key is absent or null, and missing Strings
      // stay null.
      boolean autoRenewing = false;
      String orderId = null;
      String packageName = null;
      String sku = null;
      long purchaseTime = 0L;
      int purchaseState = 0;
      String developerPayload = null;
      String token = null;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Skipping a JSON null before the switch keeps the Boolean, Long and Integer adapters from
        // returning null, which unboxing into a primitive local would turn into
        // NullPointerException.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "autoRenewing": {
            autoRenewing = autoRenewingAdapter.read(jsonReader);
            break;
          }
          case "orderId": {
            orderId = orderIdAdapter.read(jsonReader);
            break;
          }
          case "packageName": {
            packageName = packageNameAdapter.read(jsonReader);
            break;
          }
          case "productId": {
            sku = skuAdapter.read(jsonReader);
            break;
          }
          case "purchaseTime": {
            purchaseTime = purchaseTimeAdapter.read(jsonReader);
            break;
          }
          case "purchaseState": {
            purchaseState = purchaseStateAdapter.read(jsonReader);
            break;
          }
          case "developerPayload": {
            developerPayload = developerPayloadAdapter.read(jsonReader);
            break;
          }
          case "purchaseToken": {
            token = tokenAdapter.read(jsonReader);
            break;
          }
          // Unknown keys are consumed and ignored, so extra JSON fields do not break parsing; a
          // repeated key keeps its last value.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // A missing or null packageName, productId, developerPayload or purchaseToken reaches the
      // constructor as null and makes it throw NullPointerException; only orderId may be absent.
      return new AutoValue_Purchase(
          autoRenewing,
          orderId,
          packageName,
          sku,
          purchaseTime,
          purchaseState,
          developerPayload,
          token);
    }
  }

}
