/*
 * Keeps the Firebase Cloud Messaging registration token in private SharedPreferences and can tell
 * the bridge when it changes. A token arrives either through onNewToken or through an explicit
 * request (requestCurrentToken, then getCurrentTokenAsync). Both paths end in saveToken. The
 * bridge is notified only after enableBridgeTokenUpdates has been called. Incoming messages are
 * only logged.
 */
package telravik.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import telravik.BridgeMessage;
import telravik.Purchasing;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMessagingService";

    public static final String REGISTRATION_TOKEN_PREFERENCES_KEY = "gcm_registration_token";
    public static final String REGISTRATION_TOKEN_PREFERENCES_NAME = "elritec_registration_token_prefs";

    /**
     * Static and never persisted, so it is false again in each new process until
     * enableBridgeTokenUpdates runs.
     */
    private static boolean bridgeTokenUpdatesEnabled;

    /**
     * Returns at once. The token is saved later in the completion listener, or only a log entry is
     * written when Firebase is unavailable or the request fails.
     */
    public static void getCurrentTokenAsync() {
        // FirebaseMessaging.getInstance() may throw IllegalStateException

        FirebaseMessaging messaging;

        try {
            messaging = FirebaseMessaging.getInstance();
        } catch (IllegalStateException ex) {
            Log.e(TAG, "FirebaseMessaging unavailable, skipping token request", ex);
            return;
        }

        messaging.getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        Log.i(TAG, "getToken: " + task.getResult());

                        // Needs Purchasing.activeInstance and its activity when the task
                        // completes. It writes to the same preferences file as onNewToken.
                        SharedPreferences prefs = Purchasing.activeInstance.activity
                                .getSharedPreferences(REGISTRATION_TOKEN_PREFERENCES_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        MyFirebaseMessagingService.saveToken(task.getResult(), prefsEditor);
                    }
                });
    }

    /**
     * The params argument is ignored, and an empty string is returned as the bridge reply.
     */
    public static String enableBridgeTokenUpdates(String params) {
        bridgeTokenUpdatesEnabled = true;
        return "";
    }

    public static String requestCurrentToken(String params) {
        getCurrentTokenAsync();
        return "";
    }

    /**
     * Only logs the twi_title and twi_body data entries; a missing key logs as null. No
     * notification is shown.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        String title = data.get("twi_title");
        String message = data.get("twi_body");

        Log.d(TAG, "onMessageReceived Title: " + title + ", Body: " + message);
    }

    @Override
    public void onNewToken(String registrationToken) {
        Log.d(TAG, "onNewToken: " + registrationToken);

        SharedPreferences prefs = getSharedPreferences(REGISTRATION_TOKEN_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        MyFirebaseMessagingService.saveToken(registrationToken, prefsEditor);
    }

    /**
     * apply writes asynchronously. The bridge message carries only the event name, not the token
     * itself.
     */
    public static void saveToken(String registrationToken, SharedPreferences.Editor prefsEditor)
    {
        prefsEditor.putString(REGISTRATION_TOKEN_PREFERENCES_KEY, registrationToken);
        prefsEditor.apply();

        if (bridgeTokenUpdatesEnabled) {
            BridgeMessage.send("gcm-registration-token-changed");
        }
    }
}
