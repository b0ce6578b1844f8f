/*
 * Turns each incoming Firebase data message into a system notification that opens the app's launch
 * activity. onMessageReceived flattens the payload into a JSONObject holding title, message,
 * optional image and the full payload under "data". sendNotification hands that object to a new
 * thread, where postToNotificationTray builds the notification in one of three ways by API level
 * and posts it. Tapping the notification starts the launcher activity with RemoteNotification=true
 * and every payload entry as a string extra, which is what
 * TXRemoteNotificationPlugin.handleNotificationIntent looks for.
 */
package tx.plugin.txremotenotificationplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Covers the single-argument Notification.Builder and NotificationCompat.Builder constructors used
 * below.
 */
@SuppressWarnings("deprecation")

public class FCMMessageReceiverService extends FirebaseMessagingService {
    /**
     * Channel id given to API 26+ notifications and to the channel created just before each of
     * them is posted.
     */
    public static final String ANDROID_CHANNEL_ID = "com.telbefen.app";
    public static final String ANDROID_CHANNEL_NAME = "ANDROID CHANNEL";

    /**
     * Function called when FCM receives message
     *
     * @param remoteMessage Received message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // payload will contain the Push Message
        final Map<String, String> payload = remoteMessage.getData();
        // Example: {"NotificationDetails":"{\"Title\":\"Hi\",\"Message\":\"Yo\"}"} becomes
        // {"title":"Hi","message":"Yo","data":{"NotificationDetails":"..."}}.
        final JSONObject data = new JSONObject();

        try {
            // The notification details may arrive as a JSON string; parse it
            if (payload.containsKey("NotificationDetails")) {

                final JSONObject notificationDetails  =  new JSONObject(payload.get("NotificationDetails"));
                // getString throws if Title or Message is absent, which skips the catch-all below
                // and posts nothing.
                data.put("title", notificationDetails.getString("Title"));
                data.put("message", notificationDetails.getString("Message"));

                if (notificationDetails.has("Image")){
                    data.put("image", notificationDetails.get("Image"));
                }
            } else {
                // org.json drops a key whose value is null, so a missing Pinpoint title or body
                // leaves that key out and the later getString fails, showing no notification.
                data.put("title", payload.get("pinpoint.notification.title"));
                data.put("message", payload.get("pinpoint.notification.body"));
            }

            // The whole payload is kept so every key reaches the launch intent as an extra.
            data.put("data", new JSONObject(payload));
            // Reached only when every put above succeeded.
            sendNotification(data);
        } catch (JSONException exception) {
        }

    }

    /**
     * Posts the notification on a background thread
     *
     * @param data Received message
     */
    private void sendNotification (final JSONObject data) {
        // Builds and posts the notification on its own thread instead of the thread that called
        // onMessageReceived.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                postToNotificationTray(data);
            }
        });
        t.start();

    }

    /**
     *
     * Function to display Push message
     *
     * @param data the parsed JSONObject data from message
     */
    private void postToNotificationTray(final JSONObject data) {

        try {

            String title = data.getString("title");
            String message = data.getString("message");
            // On Android the separator is "\n", so "Line1\nLine2" is shown as "Line1Line2".
            if (message.contains(System.getProperty("line.separator"))) {
                message = message.replace(System.getProperty("line.separator"), "");
            }


            if (data.has("image")) {
                String imgURL = data.getString("image");
                int imageID = getResources().getIdentifier(imgURL, "drawable", getPackageName());
                BitmapFactory.decodeResource(getResources(), imageID);
            }

            // for >= Android O
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // API 26+ notifications must name a channel, and the channel carries the
                // importance, so no priority or defaults are set here.
                Notification.Builder mBuilder = new Notification.Builder(this)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                        .setChannelId(ANDROID_CHANNEL_ID)
                        .setAutoCancel(true)
                        .setStyle(new Notification.BigTextStyle().
                                bigText(message).setBigContentTitle(title));
                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // This flag, or Firebase's google.message_id, is what makes the plugin forward the
                // launch intent's extras to JavaScript.
                resultIntent.putExtra("RemoteNotification", true);

                JSONObject meta = data.getJSONObject("data");

                // The payload map holds only strings, so each key becomes a String extra; a key
                // that fails to read is skipped and the loop continues.
                Iterator<String> iter = meta.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        resultIntent.putExtra(key, meta.getString(key));
                    } catch (JSONException e) {
                    }
                }
                // Each notification gets its own request code, so FLAG_UPDATE_CURRENT cannot
                // overwrite the extras of an earlier, still-visible notification's PendingIntent.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, ((int) System.currentTimeMillis()),
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Create the notification channel.
                final NotificationChannel mChannel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                // The channel must exist before notify, so it is created on every post.
                mNotificationManager.createNotificationChannel(mChannel);
                // Using the current time as the id puts each message in its own slot; two posted
                // within the same truncated millisecond share an id and the later one replaces the
                // earlier.
                mNotificationManager.notify(((int) System.currentTimeMillis()), mBuilder.build());
            } else {
                // below Android O

                NotificationCompat.Builder mBuilder = null;

                // API 23 to 25 use the ic_notification icon; older levels use
                // ic_notification_colored. Both set high priority with default sound and lights.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().
                                    bigText(message).setBigContentTitle(title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                    mBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(getResources().getIdentifier("ic_notification_colored", "drawable", getPackageName()))
                            .setAutoCancel(true)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().
                                    bigText(message).setBigContentTitle(title))
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
                }

                // Creates an explicit intent for an Activity in your app
                Intent resultIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // Same extras as the API 26+ branch, so the plugin receives the payload the same
                // way on every API level.
                resultIntent.putExtra("RemoteNotification", true);

                JSONObject meta = data.getJSONObject("data");

                Iterator<String> iter = meta.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        resultIntent.putExtra(key, meta.getString(key));
                    } catch (JSONException e) {
                    }
                }

                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, ((int) System.currentTimeMillis()),
                        resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(resultPendingIntent);

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Same time-based id scheme as the API 26+ branch; no channel is created, since
                // channels exist only from API 26.
                mNotificationManager.notify(((int) System.currentTimeMillis()), mBuilder.build());
            }


        } catch (JSONException e) {
            // Unable to handle the message
        }
    }

}
