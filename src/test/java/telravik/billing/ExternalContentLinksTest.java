/*
 * Drives ExternalContentLinks through ExternalContentLinkBridge.launch and reads the results the
 * engine would get from the BridgeMessage receiver. One test uses the real billing library, which
 * under Robolectric fails at setup. The other swaps a Mockito BillingClient into a fresh singleton
 * by reflection, so each step (availability, token and launch) can be made to fail or succeed in
 * turn. Results are parsed from the prefixed message and checked for status and step.
 */
package telravik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import telravik.BridgeMessage;
import telravik.Purchasing;

@RunWith(RobolectricTestRunner.class)
public class ExternalContentLinksTest {

    private static final int OK = BillingClient.BillingResponseCode.OK;
    private static final int ERROR = BillingClient.BillingResponseCode.ERROR;

    /**
     * Filled by the receiver set in setUp, in arrival order.
     */
    private final List<String> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // launch reads the Activity from Purchasing.activeInstance, so this must run before any
        // launch.
        new Purchasing(activity);
        BridgeMessage.setReceiver(messages::add);
        // The singleton keeps its client and flags: every test starts from a new one.
        field("INSTANCE").set(null, null);
    }

    @Test
    public void launchesThroughTheRealLibraryReportSetupUnavailable() throws Exception {
        ExternalContentLinkBridge.launch("{\"requestId\":\"r1\",\"url\":\"https://example.com/a\"}");
        ExternalContentLinkBridge.launch("{\"requestId\":\"r2\",\"url\":\"https://example.com/b\"}");
        // Results arrive only after the main looper runs its queued work, so nothing is asserted
        // before this.
        shadowOf(Looper.getMainLooper()).idle();

        // Both requests fail at setup with the real library, and result i must carry requestId
        // r(i+1), so results come back in launch order.
        assertEquals(2, messages.size());
        for (int i = 0; i < 2; i++) {
            JSONObject result = result(i);
            assertEquals("r" + (i + 1), result.getString("requestId"));
            assertEquals("error", result.getString("status"));
            assertEquals("setup", result.getString("step"));
            assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, result.getInt("responseCode"));
        }
        assertThrows(IllegalStateException.class, () -> ExternalContentLinkBridge.launch("not json"));
    }

    @Test
    public void eachStepReportsUnderItsOwnName() throws Exception {
        // Arguments are the availability code, token code, token text and launch code. Here
        // availability fails, so the result names that step.
        install(ERROR, OK, "tok", OK);
        JSONObject availability = linkOut();
        assertEquals("error", availability.getString("status"));
        assertEquals("availability", availability.getString("step"));

        install(OK, ERROR, "tok", OK);
        JSONObject token = linkOut();
        assertEquals("error", token.getString("status"));
        assertEquals("token", token.getString("step"));

        // An OK token response with an empty token is reported as "missing-token" under the token
        // step, and the link is never launched.
        BillingClient client = install(OK, OK, "", OK);
        JSONObject missing = linkOut();
        assertEquals("missing-token", missing.getString("status"));
        assertEquals("token", missing.getString("step"));
        verify(client, never()).launchExternalLink(any(), any(), any());

        install(OK, OK, "tok", OK);
        JSONObject launched = linkOut();
        assertEquals("ok", launched.getString("status"));
        assertEquals("launch", launched.getString("step"));
        assertEquals("tok", launched.getString("token"));

        // The result for a cancelled launch carries no token key, unlike the OK launch just above.
        install(OK, OK, "tok", BillingClient.BillingResponseCode.USER_CANCELED);
        JSONObject canceled = linkOut();
        assertEquals("canceled", canceled.getString("status"));
        assertEquals("launch", canceled.getString("step"));
        assertFalse(canceled.has("token"));
    }

    /** A new singleton whose client is a double that connects and answers each step as given. */
    private BillingClient install(int availability, int tokenCode, String token, int launch) throws Exception {
        // Clearing the singleton makes getInstance below build a new one, so nothing from the
        // previous install carries over.
        field("INSTANCE").set(null, null);
        BillingClient client = mock(BillingClient.class);
        BillingProgramReportingDetails details = mock(BillingProgramReportingDetails.class);
        when(details.getExternalTransactionToken()).thenReturn(token);
        // The double reports a finished, successful setup at once, inside startConnection itself.
        doAnswer(invocation -> {
            invocation.<BillingClientStateListener>getArgument(0).onBillingSetupFinished(billingResult(OK));
            return null;
        }).when(client).startConnection(any());
        // The listener is argument 1 for the two async calls and argument 2 for
        // launchExternalLink; each one is called back synchronously with the given code.
        doAnswer(invocation -> {
            invocation.<BillingProgramAvailabilityListener>getArgument(1)
                .onBillingProgramAvailabilityResponse(billingResult(availability), null);
            return null;
        }).when(client).isBillingProgramAvailableAsync(anyInt(), any());
        doAnswer(invocation -> {
            invocation.<BillingProgramReportingDetailsListener>getArgument(1)
                .onCreateBillingProgramReportingDetailsResponse(billingResult(tokenCode), details);
            return null;
        }).when(client).createBillingProgramReportingDetailsAsync(any(), any());
        doAnswer(invocation -> {
            invocation.<LaunchExternalLinkResponseListener>getArgument(2)
                .onLaunchExternalLinkResponse(billingResult(launch));
            return null;
        }).when(client).launchExternalLink(any(), any(), any());
        // Replaces the client the new singleton created, so every later billing call on it reaches
        // the double.
        field("billingClient").set(ExternalContentLinks.getInstance(activity), client);
        return client;
    }

    /** Launches one request through the engine's entry and returns its one result. */
    private JSONObject linkOut() throws Exception {
        // Clearing first lets the size check below prove that this one launch sent exactly one
        // message.
        messages.clear();
        ExternalContentLinkBridge.launch("{\"requestId\":\"r\",\"url\":\"https://example.com\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages.size());
        return result(0);
    }

    private JSONObject result(int index) throws Exception {
        String prefix = "external-content-link-result:";
        // Checks the prefix before stripping it, so a message of another kind fails here rather
        // than at JSON parsing.
        assertEquals(prefix, messages.get(index).substring(0, prefix.length()));
        return new JSONObject(messages.get(index).substring(prefix.length()));
    }

    private static BillingResult billingResult(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("test").build();
    }

    /**
     * Reflection reaches the private static INSTANCE and the private billingClient; setAccessible
     * is needed to write either one.
     */
    private static Field field(String name) throws Exception {
        Field field = ExternalContentLinks.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
