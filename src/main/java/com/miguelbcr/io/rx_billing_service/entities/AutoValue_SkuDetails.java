/*
 * Adds Gson JSON reading and writing for SkuDetails on top of the immutable value class.
 * GsonTypeAdapter fetches one adapter per field at construction. write emits all seven keys in a
 * fixed order. read collects values from any keys in any order before handing them to the
 * constructor, which throws if a String field was never set.
 */
package com.miguelbcr.io.rx_billing_service.entities;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class AutoValue_SkuDetails extends $AutoValue_SkuDetails {

  AutoValue_SkuDetails(
      String sku,
      String type,
      String price,
      long priceAmountMicros,
      String priceCurrencyCode,
      String title,
      String description) {
    super(sku, type, price, priceAmountMicros, priceCurrencyCode, title, description);
  }

  /**
   * The key names productId, price_amount_micros and price_currency_code are string literals that
   * must stay in step with the SerializedName annotations on the accessors.
   */
  public static final class GsonTypeAdapter extends TypeAdapter<SkuDetails> {
    private final TypeAdapter<String> skuAdapter;
    private final TypeAdapter<String> typeAdapter;
    private final TypeAdapter<String> priceAdapter;
    private final TypeAdapter<Long> priceAmountMicrosAdapter;
    private final TypeAdapter<String> priceCurrencyCodeAdapter;
    private final TypeAdapter<String> titleAdapter;
    private final TypeAdapter<String> descriptionAdapter;

    public GsonTypeAdapter(Gson gson) {
      this.skuAdapter = gson.getAdapter(String.class);
      this.typeAdapter = gson.getAdapter(String.class);
      this.priceAdapter = gson.getAdapter(String.class);
      this.priceAmountMicrosAdapter = gson.getAdapter(Long.class);
      this.priceCurrencyCodeAdapter = gson.getAdapter(String.class);
      this.titleAdapter = gson.getAdapter(String.class);
      this.descriptionAdapter = gson.getAdapter(String.class);
    }

    @Override
    public void write(JsonWriter jsonWriter, SkuDetails object) throws IOException {
      // No per-field null check is made, so all seven keys always appear; for instances built by
      // the constructor every String is non-null.
      jsonWriter.beginObject();
      jsonWriter.name("productId");
      skuAdapter.write(jsonWriter, object.sku());
      jsonWriter.name("type");
      typeAdapter.write(jsonWriter, object.type());
      jsonWriter.name("price");
      priceAdapter.write(jsonWriter, object.price());
      jsonWriter.name("price_amount_micros");
      priceAmountMicrosAdapter.write(jsonWriter, object.priceAmountMicros());
      jsonWriter.name("price_currency_code");
      priceCurrencyCodeAdapter.write(jsonWriter, object.priceCurrencyCode());
      jsonWriter.name("title");
      titleAdapter.write(jsonWriter, object.title());
      jsonWriter.name("description");
      descriptionAdapter.write(jsonWriter, object.description());
      jsonWriter.endObject();
    }

    @Override
    public SkuDetails read(JsonReader jsonReader) throws IOException {
      jsonReader.beginObject();
      String sku = null;
      String type = null;
      String price = null;
      // priceAmountMicros stays 0 if its key is absent or null, and each String stays null in that
      // case.
      long priceAmountMicros = 0L;
      String priceCurrencyCode = null;
      String title = null;
      String description = null;
      while (jsonReader.hasNext()) {
        String _name = jsonReader.nextName();
        // Skipping a JSON null here keeps the Long adapter from returning null, which unboxing
        // into the long local would turn into NullPointerException.
        if (jsonReader.peek() == JsonToken.NULL) {
          jsonReader.skipValue();
          continue;
        }
        switch (_name) {
          case "productId": {
            sku = skuAdapter.read(jsonReader);
            break;
          }
          case "type": {
            type = typeAdapter.read(jsonReader);
            break;
          }
          case "price": {
            price = priceAdapter.read(jsonReader);
            break;
          }
          case "price_amount_micros": {
            priceAmountMicros = priceAmountMicrosAdapter.read(jsonReader);
            break;
          }
          case "price_currency_code": {
            priceCurrencyCode = priceCurrencyCodeAdapter.read(jsonReader);
            break;
          }
          case "title": {
            title = titleAdapter.read(jsonReader);
            break;
          }
          case "description": {
            description = descriptionAdapter.read(jsonReader);
            break;
          }
          // Unrecognised keys are consumed and ignored; a key appearing twice keeps its last
          // value.
          default: {
            jsonReader.skipValue();
          }
        }
      }
      jsonReader.endObject();
      // Any missing String key makes this constructor throw NullPointerException naming the field,
      // so a listing without description fails even when the other six keys are present.
      return new AutoValue_SkuDetails(
          sku,
          type,
          price,
          priceAmountMicros,
          priceCurrencyCode,
          title,
          description);
    }
  }

}
