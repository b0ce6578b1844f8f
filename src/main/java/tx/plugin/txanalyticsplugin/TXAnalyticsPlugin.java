/*
 * Forwards analytics events from the Cordova web layer to Google Analytics. pluginInitialize looks
 * up the "gaconfiguration" XML resource and primes the shared tracker in AnalyticsHelper. execute
 * accepts only "sendAnalytics", parses its first argument as a JSON string and hands it to a pool
 * thread. There processAnalyticsEvent dispatches on the "Event" field to the screen-view or
 * button-click sender, and each sender tags the shared tracker with the device id, sends one hit
 * and reports success on the callback.
 */
package tx.plugin.txanalyticsplugin;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TXAnalyticsPlugin extends CordovaPlugin
{
    Context  appContext = null;
    Activity appActivity = null;
    int   trackerResId;
    
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext ) throws JSONException
    {
		boolean bRetStatus = false;
        final TXAnalyticsPlugin plugin = this;
		if (action.equals("sendAnalytics"))
		{
	        appContext = cordova.getActivity().getApplicationContext();
			appActivity = cordova.getActivity();
			// The first argument is JSON text, not an object; if it does not parse, the
			// JSONException leaves execute before any work is queued.
			String argString = args.getString(0);
			final JSONObject params = new JSONObject(argString);
			cordova.getThreadPool().execute(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						plugin.processAnalyticsEvent(callbackContext, params);
					}
					catch (JSONException exception)
					{
						// Missing fields such as ScreenName or Category surface here as a
						// JSONException, and the call is answered with error code 0.
						callbackContext.error(0);
					}
				}
			});

			// True only means the action was accepted; the outcome arrives later through
			// callbackContext.
			bRetStatus = true;
		}

		return bRetStatus;
    }

    @Override
    protected void pluginInitialize()
    {
    	appActivity = cordova.getActivity();
        appContext = appActivity.getApplicationContext();
        // The id is resolved once here, but AnalyticsHelper keeps whatever tracker it built from
        // the first id it received.
        trackerResId = appActivity.getResources().getIdentifier("gaconfiguration", "xml", appActivity.getPackageName());
        AnalyticsHelper.getDefaultTracker(appContext,trackerResId);
    }

    private void processAnalyticsEvent(CallbackContext callbackContext, JSONObject params) throws JSONException
    {
    	String event = params.getString("Event");
    	// Event names are compared ignoring case; any other value sends no hit and leaves the
    	// callback without a result.
    	if (event.equalsIgnoreCase("ScreenView"))
    	{
    		String screenName = params.getString("ScreenName");
    		String mobileDeviceId = params.getString("MobileDeviceId");
        	sendScreenViewEvent(callbackContext,screenName,mobileDeviceId);
    	}
    	else if (event.equalsIgnoreCase("ButtonClick"))
    	{
        	sendButtonClickEvent(callbackContext,params);
    	}
	}

	private void sendScreenViewEvent(CallbackContext callbackContext, String screenName,String mobileDeviceId) throws JSONException
    {
    	if (screenName != null)
    	{
            Tracker mTracker = AnalyticsHelper.getDefaultTracker(appContext,trackerResId);
            mTracker.setScreenName(screenName);
            // The user id is set on the shared tracker, so it stays attached to later hits until
            // another call overwrites it.
            mTracker.set("&uid", mobileDeviceId);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            callbackContext.success();
    	}
    	else
    	{
    		callbackContext.error(0);
    	}
	}

    private void sendButtonClickEvent(CallbackContext callbackContext, JSONObject params) throws JSONException
	{
        String eventName = params.getString("ButtonName");
        String category = params.getString("Category");
        String action = params.getString("Action");
        String mobileDeviceId = params.getString("MobileDeviceId");

		if (eventName != null)
		{
			Tracker mTracker = AnalyticsHelper.getDefaultTracker(appContext,trackerResId);
			mTracker.set("&uid", mobileDeviceId);
        	mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(eventName).build());
	        callbackContext.success();
		}
    	else
    	{
    		callbackContext.error(0);
    	}
	}
}
