/*
 * Holds a product's details, parsed once in the constructor from a JSON string; the raw string is
 * kept so toString can show it unchanged.
 */
package app.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String sku;
    String json;

    String productId;
    String type;
    String price;
    String title;
    String description;

    public SkuDetails(String sku, String json) throws JSONException {
        this.sku = sku;
        this.json = json;
        // Throws JSONException if the text is not a JSON object; optString below gives an empty
        // string, not null, for any absent key.
        JSONObject o = new JSONObject(this.json);
        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
