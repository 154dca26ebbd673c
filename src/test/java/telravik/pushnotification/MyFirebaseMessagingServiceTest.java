/*
 * Runs MyFirebaseMessagingService under Robolectric, with the engine side replaced by a list that
 * collects BridgeMessage messages. Tokens are checked in the registration-token preferences of the
 * Activity context, whether they come from onNewToken or from requestCurrentToken.
 * requestCurrentToken is tested twice: once with FirebaseMessaging.getInstance mocked to return a
 * fixed task, and once with no mock at all. Received push messages are checked through the log.
 */
package telravik.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import telravik.BridgeMessage;
import telravik.Purchasing;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final List<String> messages = new ArrayList<>();
    private MyFirebaseMessagingService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Purchasing(activity);
        prefs = activity.getSharedPreferences(
            MyFirebaseMessagingService.REGISTRATION_TOKEN_PREFERENCES_NAME, Context.MODE_PRIVATE);
        BridgeMessage.setReceiver(messages::add);
    }

    @Test
    public void newTokenIsStoredAndTheEngineToldOnceEnabled() {
        service.onNewToken("first");
        assertEquals("first", storedToken());
        // Before enableBridgeTokenUpdates the token is stored, but the engine hears nothing.
        assertTrue(messages.isEmpty());

        // From here on each new token also sends one message; it announces the change without
        // carrying the token itself.
        MyFirebaseMessagingService.enableBridgeTokenUpdates("");
        service.onNewToken("second");
        assertEquals("second", storedToken());
        assertEquals(List.of("gcm-registration-token-changed"), messages);
    }

    @Test
    public void requestedTokenIsStoredOnlyOnSuccess() {
        requestToken(Tasks.forResult("current"));
        assertEquals("current", storedToken());

        // A failed task leaves the earlier token in place rather than clearing it.
        requestToken(Tasks.forException(new Exception("no network")));
        assertEquals("current", storedToken());
    }

    @Test
    public void missingFirebaseAppStoresNothing() {
        MyFirebaseMessagingService.requestCurrentToken("");
        // The main looper is idled so that any queued completion has run before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(storedToken());
    }

    @Test
    public void receivedMessageLogsTitleAndBody() {
        service.onMessageReceived(new RemoteMessage.Builder("engine@fcm")
            .addData("twi_title", "Raid")
            .addData("twi_body", "Boss is up")
            .build());

        // Any number of lines may be logged under this tag, so all of them are scanned for the
        // expected one.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyFirebaseMessagingService")) {
            logged |= item.msg.equals("onMessageReceived Title: Raid, Body: Boss is up");
        }
        assertTrue(logged);
    }

    private void requestToken(Task<String> answer) {
        FirebaseMessaging messaging = mock(FirebaseMessaging.class);
        when(messaging.getToken()).thenReturn(answer);
        // The static mock closes when the block ends, so it covers only the requestCurrentToken
        // call; the main looper is idled afterwards.
        try (MockedStatic<FirebaseMessaging> firebase = mockStatic(FirebaseMessaging.class)) {
            firebase.when(FirebaseMessaging::getInstance).thenReturn(messaging);
            MyFirebaseMessagingService.requestCurrentToken("");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null means no token was stored.
     */
    private String storedToken() {
        return prefs.getString(MyFirebaseMessagingService.REGISTRATION_TOKEN_PREFERENCES_KEY, null);
    }
}
