/*
 * Walks once through each plug-in feature in the order the engine would use it, printing what the
 * engine receives: a new push token and a push message, a token request, an external content link
 * launch, and the two-button bar's clicks. Purchasing and the BridgeMessage receiver come first,
 * because the link launch reads the Activity from Purchasing and results are sent to that
 * receiver.
 */
package telravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.splits.installer.R;
import com.torsara.app.widget.DlgTwoBtn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import telravik.billing.ExternalContentLinkBridge;
import telravik.pushnotification.MyFirebaseMessagingService;

/**
 * The start: does the part of the game engine, which this machine lacks, under Robolectric (the
 * Android host here). FCM's own calls are made here as FCM would. Inputs are -D properties, see
 * the README.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to standard output, so the service's log lines appear
        // next to the printed messages.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Purchasing(activity);
        BridgeMessage.setReceiver(message -> System.out.println("engine received: " + message));

        // Enabled before onNewToken so that the new token is also announced to the engine; without
        // it, only the stored preference changes.
        MyFirebaseMessagingService.enableBridgeTokenUpdates("");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onNewToken(input("token", "example-token"));
        service.onMessageReceived(new RemoteMessage.Builder("engine@fcm")
            .addData("twi_title", input("title", "Hello"))
            .addData("twi_body", input("body", "Your fleet is back"))
            .build());
        // The value printed below is whatever the preferences hold afterwards, which may still be
        // the token given to onNewToken.
        MyFirebaseMessagingService.requestCurrentToken("");
        System.out.println("stored token: " + activity
            .getSharedPreferences(MyFirebaseMessagingService.REGISTRATION_TOKEN_PREFERENCES_NAME, Context.MODE_PRIVATE)
            .getString(MyFirebaseMessagingService.REGISTRATION_TOKEN_PREFERENCES_KEY, null));

        ExternalContentLinkBridge.launch(new JSONObject()
            .put("requestId", input("requestId", "1"))
            .put("url", input("url", "https://example.com/offer"))
            .toString());
        // Runs the queued main-looper work so that the link result reaches the receiver before the
        // method ends.
        shadowOf(Looper.getMainLooper()).idle();

        DlgTwoBtn bar = (DlgTwoBtn) LayoutInflater.from(activity).inflate(R.layout.dlg_two_btn, null);
        bar.setCancelText(input("cancel", "Cancel"));
        bar.setSureText(input("sure", "Sure"));
        bar.setCancelClick(v -> System.out.println("cancel listener fired on " + ((TextView) v).getText()));
        bar.setSureClick(v -> System.out.println("sure listener fired on " + ((TextView) v).getText()));
        bar.findViewById(R.id.dlg_two_btn_cancel).performClick();
        bar.findViewById(R.id.dlg_two_btn_sure).performClick();
    }

    /**
     * Each input is read from a system property of the same name, so -Dtitle=... overrides the
     * fallback "Hello".
     */
    private static String input(String name, String fallback) {
        return System.getProperty(name, fallback);
    }
}
