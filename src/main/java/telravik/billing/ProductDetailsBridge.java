/*
 * Serialises Play one-time-purchase product details to JSON strings and joins several into one
 * delimited payload. Products without a one-time purchase offer produce no JSON and are skipped.
 */
package telravik.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetailsBridge {

    private static final String PRODUCT_SEPARATOR = ":[SPLIT]:";

    private ProductDetailsBridge() {}

    /**
     * Returns null when the product has no one-time purchase offer. A JSONException is rethrown as
     * IllegalStateException.
     */
    public static String toProductJson(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if (offer == null) return null;

        JSONObject json = new JSONObject();
        try {
            json.put("productId", details.getProductId());
            json.put("type", details.getProductType());
            json.put("price", offer.getFormattedPrice());
            json.put("price_amount_micros", offer.getPriceAmountMicros());
            json.put("price_currency_code", offer.getPriceCurrencyCode());
            json.put("title", details.getTitle());
            json.put("description", details.getDescription());
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to serialize Google Play product details", e);
        }
        return json.toString();
    }

    /**
     * The separator goes only between entries, in the map's iteration order. For example, three
     * products where the second has no offer give "A:[SPLIT]:C". An empty map, or one where every
     * product is skipped, gives "".
     */
    public static String toProductPayload(Map<String, ProductDetails> detailsMap) {
        StringBuilder value = new StringBuilder();
        for (ProductDetails details : detailsMap.values()) {
            String json = toProductJson(details);
            if (json == null) continue;
            if (value.length() > 0) value.append(PRODUCT_SEPARATOR);
            value.append(json);
        }
        return value.toString();
    }

    public static boolean hasOneTimePurchaseOffer(ProductDetails details) {
        return details.getOneTimePurchaseOfferDetails() != null;
    }

    /**
     * Returns null both for a missing offer and for an empty token, so callers need only check for
     * null.
     */
    public static String getOfferToken(ProductDetails details) {
        ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
        if (offer == null) return null;
        String token = offer.getOfferToken();
        return token == null || token.isEmpty() ? null : token;
    }
}
