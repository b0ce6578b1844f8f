/*
 * Tests TXRemoteNotificationPlugin and FCMMessageReceiverService. It covers device tokens,
 * pinpoint ids, delivery of payloads to a named JavaScript callback, notifications built from
 * incoming messages, and the tap path through BackgroundLauncherActivity back to MainActivity.
 * awaitScript polls the engine view's last loaded URL, idling the main looper between 50 ms
 * sleeps, because pushes reach the page as javascript: URLs posted from other threads. receive
 * builds the service, hands it a RemoteMessage and polls the NotificationManager shadow for the
 * newest post.
 */
package tx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.telbefen.app.App;
import com.telbefen.app.MainActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.chromium.BackgroundLauncherActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tx.plugin.txremotenotificationplugin.FCMMessageReceiverService;
import tx.plugin.txremotenotificationplugin.TXRemoteNotificationPlugin;

@RunWith(RobolectricTestRunner.class)
public class RemoteNotificationTest {
    private App app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = new App();
        notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private PluginResult call(String action) throws Exception {
        return app.exec("TXRemoteNotificationPlugin", action, "[]").next();
    }

    /** The JavaScript that the page was last given, once it contains the text. */
    private static String awaitScript(App app, String text) throws InterruptedException {
        WebView view = app.activity.findViewById(100);
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.contains(text)) {
                // Returns the whole URL, javascript: prefix included, once it contains the text;
                // it tries up to 100 times, about 50 ms apart.
                return url;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no script with " + text + ", last: " + shadowOf(view).getLastLoadedUrl());
    }

    private Notification receive(Map<String, String> payload) throws InterruptedException {
        FCMMessageReceiverService service = Robolectric.buildService(FCMMessageReceiverService.class).create().get();
        service.onMessageReceived(new RemoteMessage(payload));
        for (int i = 0; i < 100; i++) {
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            if (!posted.isEmpty()) {
                return posted.get(posted.size() - 1);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing posted");
    }

    @Test
    public void getDeviceTokenNeedsRegistration() throws Exception {
        // With no token set, getDeviceToken answers ERROR "0"; after setToken, the message is the
        // token as a JSON string.
        FirebaseInstanceId.getInstance().setToken(null);
        PluginResult result = call("getDeviceToken");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("0", result.getMessage());
        FirebaseInstanceId.getInstance().setToken("token-1");
        assertEquals("\"token-1\"", call("getDeviceToken").getMessage());
    }

    @Test
    public void pinpointIdsComeFromTheEndpoint() throws Exception {
        // The message is a JSON string literal, so wrapping it in an object parses out the raw id,
        // whose length must be 36.
        String endpointId = new JSONObject("{\"id\":" + call("getPinpointEndpointId").getMessage() + "}").getString("id");
        assertEquals(36, endpointId.length());
        assertEquals("\"00000000000000000000000000000000\"", call("getPinpointAppId").getMessage());
    }

    @Test
    public void pushesReachTheJavaScriptCallback() throws Exception {
        JSONObject queued = new JSONObject().put("title", "queued");
        // A notification sent before any callback is registered is held, then delivered once
        // startMonitoringRemoteNotifications names onPush.
        TXRemoteNotificationPlugin.sendNotification(queued);
        assertEquals(PluginResult.Status.OK.ordinal(),
                app.exec("TXRemoteNotificationPlugin", "startMonitoringRemoteNotifications", "[\"onPush\"]").next().getStatus());
        // The payload is inlined as the call's argument: javascript:onPush({...}).
        assertEquals("javascript:onPush(" + queued + ")", awaitScript(app, "queued"));

        TXRemoteNotificationPlugin.sendNotification(new JSONObject().put("title", "later"));
        assertEquals("javascript:onPush({\"title\":\"later\"})", awaitScript(app, "later"));

        // A tap on a posted notification opens the app through the launcher, with the payload.
        Map<String, String> payload = new HashMap<>();
        // Title and message come from the NotificationDetails JSON; the \n in the message is
        // dropped, so the text reads "Replacethe black cartridge".
        payload.put("NotificationDetails", "{\"Title\":\"Ink low\",\"Message\":\"Replace\\nthe black cartridge\"}");
        payload.put("printer", "HL-L2350DW");
        Notification notification = receive(payload);
        assertEquals("Ink low", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Replacethe black cartridge", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FCMMessageReceiverService.ANDROID_CHANNEL_ID, notification.getChannelId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent targets BackgroundLauncherActivity, not MainActivity.
        assertEquals(BackgroundLauncherActivity.class.getName(), tap.getComponent().getClassName());

        // Starting that activity with the saved intent makes it start MainActivity; that intent is
        // then handed to the running activity as a new intent.
        Robolectric.buildActivity(BackgroundLauncherActivity.class, tap).setup();
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        app.controller.newIntent(launch);
        // The regex strips "javascript:onPush(" and the closing parenthesis to leave the JSON
        // payload, which carries RemoteNotification true and the original printer key.
        JSONObject forwarded = new JSONObject(awaitScript(app, "HL-L2350DW").replaceAll("^javascript:onPush\\((.*)\\)$", "$1"));
        assertEquals(true, forwarded.get("RemoteNotification"));
        assertEquals("HL-L2350DW", forwarded.get("printer"));
    }

    @Test
    public void pinpointPushesArePostedAndUntitledOnesAreNot() throws Exception {
        Map<String, String> payload = new HashMap<>();
        payload.put("NotificationDetails", "{\"Message\":\"no title\"}");
        Robolectric.buildService(FCMMessageReceiverService.class).create().get().onMessageReceived(new RemoteMessage(payload));
        // A fixed wait is used because nothing is expected: a NotificationDetails payload without
        // a Title posts nothing.
        Thread.sleep(200);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        payload.clear();
        // Payloads under pinpoint.notification keys are posted with their title and body, and the
        // tap intent keeps those keys as extras.
        payload.put("pinpoint.notification.title", "Paper jam");
        payload.put("pinpoint.notification.body", "Open tray 1");
        Notification notification = receive(payload);
        assertEquals("Paper jam", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open tray 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pinpoint.notification.title"));
    }
}
