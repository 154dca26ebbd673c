/*
 * Turns the engine's JSON request into a Request and hands it to ExternalContentLinks with the
 * current Activity. It also supplies the helpers that shape each asynchronous result: a status
 * word from the billing response code, a JSON body, and the prefixed message string. launch only
 * starts the work, and results reach the engine later through BridgeMessage.
 */
package telravik.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;

import org.json.JSONException;
import org.json.JSONObject;

import telravik.Purchasing;

/**
 * The engine's entry to ExternalContentLinks, and the result messages sent back to it.
 */
public final class ExternalContentLinkBridge {

    /**
     * Lets the engine tell link results apart from other bridge messages; the tests strip exactly
     * this prefix before parsing the JSON.
     */
    private static final String MESSAGE_PREFIX = "external-content-link-result:";

    private ExternalContentLinkBridge() {}

    public static final class Request {
        public final String requestId;
        public final String url;

        Request(String requestId, String url) {
            this.requestId = requestId;
            this.url = url;
        }
    }

    /**
     * params is a JSON object {"requestId": "...", "url": "..."}. The result arrives later through
     * BridgeMessage.
     */
    public static String launch(String params) {
        Request request;
        try {
            JSONObject json = new JSONObject(params);
            // getString throws JSONException when a key is missing, so both requestId and url are
            // required.
            request = new Request(json.getString("requestId"), json.getString("url"));
        } catch (JSONException e) {
            // Malformed input such as "not json" fails here at once, as an unchecked exception,
            // rather than as a result message.
            throw new IllegalStateException("Failed to parse external content link request", e);
        }
        // Purchasing must have been constructed before this call, because a null activeInstance
        // would throw NullPointerException here.
        Activity activity = Purchasing.activeInstance.activity;
        ExternalContentLinks.getInstance(activity).launch(request, activity);
        // The synchronous return carries nothing; the outcome comes only as a later message.
        return "";
    }

    public static String statusForResponseCode(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                return "ok";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "canceled";
            // Every other code, for example BILLING_UNAVAILABLE, maps to "error".
            default:
                return "error";
        }
    }

    /**
     * The token key is present only when the token is not null.
     */
    public static String buildResultJson(
        String requestId,
        String status,
        String step,
        int responseCode,
        String debugMessage,
        String token
    ) {
        JSONObject json = new JSONObject();
        try {
            json.put("requestId", requestId);
            json.put("status", status);
            json.put("step", step);
            json.put("responseCode", responseCode);
            json.put("debugMessage", debugMessage);
            if (token != null) json.put("token", token);
        } catch (JSONException e) {
            throw new IllegalStateException("Failed to serialize external content link result", e);
        }
        return json.toString();
    }

    public static String buildMessage(String json) {
        return MESSAGE_PREFIX + json;
    }
}
