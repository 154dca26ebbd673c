/*
 * Runs Google Play's external content link flow for requests from the bridge. Every launch is
 * posted to the main thread, where one lazily built BillingClient with the EXTERNAL_CONTENT_LINK
 * program enabled is connected on demand. Requests that arrive before setup completes wait in a
 * queue. A ready request passes through three asynchronous steps in order: an availability check,
 * creation of a reporting token, then launchExternalLink. The outcome of each request, whether a
 * failure at any step or the final launch result, becomes JSON built by ExternalContentLinkBridge
 * and is passed to BridgeMessage.send.
 */
package telravik.billing;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingProgramAvailabilityDetails;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetails;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.EnableBillingProgramParams;
import com.android.billingclient.api.LaunchExternalLinkParams;
import com.android.billingclient.api.LaunchExternalLinkResponseListener;

import java.util.ArrayDeque;

import telravik.BridgeMessage;

public final class ExternalContentLinks implements BillingClientStateListener {
    private static final String TAG = "ExternalContentLinks";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile ExternalContentLinks INSTANCE;
    private final Context app;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds requests made while the client is not ready. onBillingSetupFinished drains it in
     * insertion order, whether setup succeeded or failed.
     */
    private final ArrayDeque<PendingRequest> pendingRequests = new ArrayDeque<>();
    private BillingClient billingClient;
    /**
     * Set only by a successful setup and cleared on disconnect. It is checked together with
     * isReady before a request bypasses the queue.
     */
    private boolean isSetupFinished = false;
    /**
     * Stops a second startConnection while one is in flight. For example, two launches before
     * setup are both queued, but only one connection is started.
     */
    private boolean isConnecting = false;

    private ExternalContentLinks(Context app) {
        this.app = app;
    }

    /**
     * Only the first call's context is used, and only its application context is kept. An Activity
     * passed here is therefore not retained by the singleton.
     */
    public static ExternalContentLinks getInstance(Context app) {
        if (INSTANCE == null) {
            synchronized (ExternalContentLinks.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ExternalContentLinks(app.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    /**
     * May be called from any thread. Posting to the main looper serialises access to the client,
     * the flags and the queue across launchOnMainThread calls.
     */
    public void launch(final ExternalContentLinkBridge.Request request, final Activity activity) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                launchOnMainThread(request, activity);
            }
        });
    }

    private void launchOnMainThread(ExternalContentLinkBridge.Request request, Activity activity) {
        // The client is built on the first launch and reused afterwards, including after a failed
        // setup.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(app)
                .enableBillingProgram(EnableBillingProgramParams.newBuilder()
                    .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
                    .build())
                .enableAutoServiceReconnection()
                .build();
        }

        if (isSetupFinished && billingClient.isReady()) {
            runLinkOut(request, activity);
            return;
        }

        // Reached when setup has not finished, has failed, or the service has disconnected. In
        // each case the request waits for the next onBillingSetupFinished.
        pendingRequests.add(new PendingRequest(request, activity));
        if (!isConnecting) {
            isConnecting = true;
            Log.d(TAG, "Starting external links billing connection");
            billingClient.startConnection(this);
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Cleared whatever the outcome, so a launch after a failed setup or a disconnect starts a
        // new connection instead of waiting forever.
        isConnecting = false;
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            isSetupFinished = true;
            while (!pendingRequests.isEmpty()) {
                PendingRequest pending = pendingRequests.poll();
                runLinkOut(pending.request, pending.activity);
            }
        } else {
            isSetupFinished = false;
            // On failure every queued request gets a result with step "setup" and the failing
            // response code, and nothing is launched.
            while (!pendingRequests.isEmpty()) {
                PendingRequest pending = pendingRequests.poll();
                sendResult(pending.request, "setup", billingResult, null);
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.w(TAG, "onBillingServiceDisconnected");
        // Later launches are queued until setup completes again, and a new connection starts if
        // none is in flight.
        isSetupFinished = false;
    }

    /**
     * First step of the flow. Only the response code is used; the availability details are
     * ignored.
     */
    private void runLinkOut(final ExternalContentLinkBridge.Request request, final Activity activity) {
        Log.d(TAG, "Checking external content links availability for request " + request.requestId);
        billingClient.isBillingProgramAvailableAsync(
            BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK,
            new BillingProgramAvailabilityListener() {
                @Override
                public void onBillingProgramAvailabilityResponse(
                    BillingResult billingResult,
                    BillingProgramAvailabilityDetails details
                ) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        sendResult(request, "availability", billingResult, null);
                        return;
                    }

                    createTokenAndLaunch(request, activity);
                }
            }
        );
    }

    /**
     * Second step: requests an external transaction token for the program. It only proceeds to
     * launchLink when the response is OK and a non-empty token is present.
     */
    private void createTokenAndLaunch(final ExternalContentLinkBridge.Request request, final Activity activity) {
        BillingProgramReportingDetailsParams params = BillingProgramReportingDetailsParams.newBuilder()
            .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
            .build();
        billingClient.createBillingProgramReportingDetailsAsync(
            params,
            new BillingProgramReportingDetailsListener() {
                @Override
                public void onCreateBillingProgramReportingDetailsResponse(
                    BillingResult billingResult,
                    BillingProgramReportingDetails details
                ) {
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        sendResult(request, "token", billingResult, null);
                        return;
                    }

                    String token = details == null ? null : details.getExternalTransactionToken();
                    // An OK response with a null details object or an empty token is reported as
                    // status "missing-token" at step "token", and nothing is launched.
                    if (token == null || token.isEmpty()) {
                        String json = ExternalContentLinkBridge.buildResultJson(
                            request.requestId,
                            "missing-token",
                            "token",
                            billingResult.getResponseCode(),
                            "Play returned no external transaction token",
                            null
                        );
                        BridgeMessage.send(ExternalContentLinkBridge.buildMessage(json));
                        return;
                    }

                    launchLink(request, activity, token);
                }
            }
        );
    }

    /**
     * Final step. CALLER_WILL_LAUNCH_LINK means this class never opens the URL itself. The launch
     * result carries the token so the receiver of the bridge message can proceed.
     */
    private void launchLink(
        final ExternalContentLinkBridge.Request request,
        final Activity activity,
        final String token
    ) {
        LaunchExternalLinkParams params = LaunchExternalLinkParams.newBuilder()
            .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK)
            .setLinkUri(Uri.parse(request.url))
            .setLinkType(LaunchExternalLinkParams.LinkType.LINK_TO_DIGITAL_CONTENT_OFFER)
            .setLaunchMode(LaunchExternalLinkParams.LaunchMode.CALLER_WILL_LAUNCH_LINK)
            .setExternalTransactionToken(token)
            .build();
        billingClient.launchExternalLink(
            activity,
            params,
            new LaunchExternalLinkResponseListener() {
                @Override
                public void onLaunchExternalLinkResponse(BillingResult billingResult) {
                    sendResult(request, "launch", billingResult, token);
                }
            }
        );
    }

    /**
     * Maps the response code to a status through ExternalContentLinkBridge. The token goes into
     * the JSON only when that status is "ok", so a failed step never exposes it.
     */
    private void sendResult(
        ExternalContentLinkBridge.Request request,
        String step,
        BillingResult billingResult,
        String token
    ) {
        int responseCode = billingResult.getResponseCode();
        String status = ExternalContentLinkBridge.statusForResponseCode(responseCode);
        Log.d(TAG, "External link " + step + " for request " + request.requestId + ": "
            + status + " (" + responseCode + " " + billingResult.getDebugMessage() + ")");
        String json = ExternalContentLinkBridge.buildResultJson(
            request.requestId,
            status,
            step,
            responseCode,
            billingResult.getDebugMessage(),
            status.equals("ok") ? token : null
        );
        BridgeMessage.send(ExternalContentLinkBridge.buildMessage(json));
    }

    /**
     * Keeps the Activity reference alive until the queued request is drained.
     */
    private static final class PendingRequest {
        final ExternalContentLinkBridge.Request request;
        final Activity activity;

        PendingRequest(ExternalContentLinkBridge.Request request, Activity activity) {
            this.request = request;
            this.activity = activity;
        }
    }
}
