/*
 * Builds ProductDetails from JSON through the library's non-public String constructor, then checks
 * how ProductDetailsBridge turns them into the engine's payload. Products with a one-time offer
 * each become one JSON object, and these are joined by ":[SPLIT]:" in map order. The subscription
 * without an offer is left out, and a map holding only it gives an empty string. The offer-token
 * helpers are checked on the same three products.
 */
package telravik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.ProductDetails;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsBridgeTest {

    @Test
    public void payloadJoinsOneTimeProductsAndSkipsSubscriptions() throws Exception {
        ProductDetails gems = product("gems", "inapp", "t-gems");
        ProductDetails gold = product("gold", "inapp", "");
        ProductDetails vip = product("vip", "subs", null);
        // LinkedHashMap keeps insertion order. Once vip, placed between them, is skipped, gems
        // comes first and gold second.
        Map<String, ProductDetails> products = new LinkedHashMap<>();
        products.put("gems", gems);
        products.put("vip", vip);
        products.put("gold", gold);

        // split takes a regular expression, so the brackets of the separator are escaped.
        String[] parts = ProductDetailsBridge.toProductPayload(products).split(":\\[SPLIT\\]:");
        assertEquals(2, parts.length);
        JSONObject first = new JSONObject(parts[0]);
        assertEquals("gems", first.getString("productId"));
        assertEquals("inapp", first.getString("type"));
        assertEquals("1,99 €", first.getString("price"));
        // 1,990,000 micros is 1.99 in the currency, matching the formatted price.
        assertEquals(1990000L, first.getLong("price_amount_micros"));
        assertEquals("EUR", first.getString("price_currency_code"));
        assertEquals("gems title", first.getString("title"));
        assertEquals("gems description", first.getString("description"));
        assertEquals("gold", new JSONObject(parts[1]).getString("productId"));
        assertEquals("", ProductDetailsBridge.toProductPayload(Collections.singletonMap("vip", vip)));

        assertEquals("t-gems", ProductDetailsBridge.getOfferToken(gems));
        // gold has a one-time offer with an empty offer token, yet getOfferToken must return null
        // for it, just as for vip, which has no offer at all.
        assertNull(ProductDetailsBridge.getOfferToken(gold));
        assertNull(ProductDetailsBridge.getOfferToken(vip));
        assertTrue(ProductDetailsBridge.hasOneTimePurchaseOffer(gems));
        assertFalse(ProductDetailsBridge.hasOneTimePurchaseOffer(vip));
    }

    /** ProductDetails as Play sends it; a null offer token gives a product without a one-time offer. */
    private static ProductDetails product(String id, String type, String offerToken) throws Exception {
        JSONObject json = new JSONObject()
            .put("productId", id)
            .put("type", type)
            .put("title", id + " title")
            .put("description", id + " description");
        // Without this object the product has no one-time purchase offer, which is how vip is
        // built.
        if (offerToken != null) {
            json.put("oneTimePurchaseOfferDetails", new JSONObject()
                .put("formattedPrice", "1,99 €")
                .put("priceAmountMicros", 1990000L)
                .put("priceCurrencyCode", "EUR")
                .put("offerIdToken", offerToken));
        }
        // Reflection opens the non-public constructor that parses the JSON text.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json.toString());
    }
}
