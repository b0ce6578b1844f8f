package tx.plugin.txremotenotificationplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static so that FCMMessageReceiverService can reach sendNotification and
 * isAppBackgrounded without a plugin instance.
 */
public class TXRemoteNotificationPlugin extends CordovaPlugin {

    // Callback cannot be returned as part of a resolve() - so save here
    private static String jsCallback = null;

    // Webview is required to send the callback
    private static CordovaWebView webViewInstance = null;

    // App background status
    private static boolean appBackgrounded = true;

    // Push received before a callback is registered is queued here
    private static List<JSONObject> pendingEvents = Collections.synchronizedList(new ArrayList<JSONObject>());

    // Plugin initialisation method
    @Override
    protected void pluginInitialize() {

        // Save a reference to webview
        webViewInstance = webView;

        // Set app as active/foreground
        appBackgrounded = false;

        // Initialize AWS Pinpoint
        AWSPinpointService.getInstance(webViewInstance.getContext());

        // Get the Intent
        final Intent intent = this.cordova.getActivity().getIntent();

        // Check if launched intent is for a push notification
        handleNotificationIntent(intent);
    }

    // Handle onNewIntent event when notification is received whilst suspended
    @Override
    public void onNewIntent(Intent intent) {
        // Pass the new intent to function handleNotificationIntent
        handleNotificationIntent(intent);
    }

    // Plugin functionality called from javascript object
    @Override
    public boolean execute(final String action, final CordovaArgs cordovaArgs, final CallbackContext callbackContext)
            throws JSONException {
        boolean validAction = true;
        if (action.equals("getDeviceToken")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    TXRemoteNotificationPlugin.this.getDeviceToken(callbackContext);
                }
            });
        } else if (action.equals("startMonitoringRemoteNotifications")) {
            // The first argument is a JavaScript function name; it is later concatenated into a
            // javascript: URL as name(json).
            jsCallback = cordovaArgs.getString(0);
            // Queued events are flushed on the thread pool, and success is returned at once
            // without waiting for them.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // fire any pending notify events that were saved
                    TXRemoteNotificationPlugin.this.firePendingEvents();
                }
            });
            callbackContext.success();
        } else if (action.equals("getPinpointEndpointId")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    TXRemoteNotificationPlugin.this.getPinpointEndpointId(callbackContext);
                }
            });
        } else if (action.equals("getPinpointAppId")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    TXRemoteNotificationPlugin.this.getPinpointAppId(callbackContext);
                }
            });
        } else {
            // Returning false tells Cordova the action is unknown.
            validAction = false;
        }
        return validAction;
    }

    // Handle lifecycle events to see if app is backgrounded or not
    @Override
    public void onPause(boolean multitasking) {
        // appBackgrounded follows Cordova pause and resume; it starts as true until
        // pluginInitialize sets it to false.
        appBackgrounded = true;
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        appBackgrounded = false;
        super.onResume(multitasking);
    }

    // Static method for other classes to see if app is backgrounded
    public static boolean isAppBackgrounded() {
        return appBackgrounded;
    }

    // Process any notification carried by the given intent
    private void handleNotificationIntent(Intent intent) {

        // Launches from notifications this plugin posted carry "RemoteNotification"; launches
        // carrying the FCM message id are treated the same way.
        if (intent.hasExtra("RemoteNotification") || intent.hasExtra("google.message_id")) {
            try {

                Bundle bundle = intent.getExtras();
                JSONObject data = new JSONObject();
                for (String key : bundle.keySet()) {
                    // Every extra on the intent is forwarded, including ones that did not come
                    // from the payload; wrap converts each value to a JSON-compatible form.
                    data.put(key, JSONObject.wrap(bundle.get(key)));
                }
                sendNotification(data);
            } catch (JSONException e) {
                // Unable to parse data
            }
        }
    }

    // Return device token
    private void getDeviceToken(CallbackContext callbackContext) {
        // getToken returns null until FCM registration finishes, so callers may get error 0 and
        // need to ask again later.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token == null) {
            callbackContext.error(0);
        } else {
            callbackContext.success(token);
        }
    }

    // Return pinpoint endpoint
    private void getPinpointEndpointId(CallbackContext callbackContext) {
        // webViewInstance is set in pluginInitialize, so this path requires the plugin to have
        // been initialized.
        String endpointId = AWSPinpointService.getInstance(webViewInstance.getContext()).getTargetingClient().currentEndpoint().getEndpointId();
        if (endpointId == null) {
            callbackContext.error(0);
        } else {
            callbackContext.success(endpointId);
        }
    }

    // Return pinpoint application id
    private void getPinpointAppId(CallbackContext callbackContext) {
        String applicationId = AWSPinpointService.getInstance(webViewInstance.getContext()).getTargetingClient().currentEndpoint().getApplicationId();
        if (applicationId == null) {
            callbackContext.error(0);
        } else {
            callbackContext.success(applicationId);
        }
    }

    // Function to send notification - either calls the registered callback or saves the notification if no callback is registered yet
    public synchronized static void sendNotification(JSONObject data) {
        if (jsCallback != null) {
            // For example, jsCallback "onPush" and data {"title":"Hi"} produce
            // onPush({"title":"Hi"}).
            final String jsFunc = jsCallback + "(" + data + ")";
            Runnable jsLoader = new Runnable() {
                @Override
                public void run() {
                    webViewInstance.loadUrl("javascript:" + jsFunc);
                }
            };
            try {
                // Post to the webview if it offers a post(Runnable) method
                Method postMethod = webViewInstance.getClass().getMethod("post", Runnable.class);
                postMethod.invoke(webViewInstance, jsLoader);
            } catch (Exception e) {
                // Fall back to running on the UI thread
                ((Activity) webViewInstance.getContext()).runOnUiThread(jsLoader);
            }
        } else {
            pendingEvents.add(data);
        }
    }

    // Method to fire any pending notify events
    private void firePendingEvents() {
        // jsCallback is already set when this runs, so each resent event goes to the webview and
        // none are queued again before clear(). The lock is sendNotification's, so no push is
        // queued during the flush and a second flush finds the list empty.
        synchronized (TXRemoteNotificationPlugin.class) {
            for (JSONObject e : pendingEvents) {
                TXRemoteNotificationPlugin.sendNotification(e);
            }
            pendingEvents.clear();
        }
    }

}
