/*
 * Exposes Wi-Fi, IP, location and locale queries to JavaScript, and schedules recurring per-BSSID
 * jobs through Firebase JobDispatcher. execute maps each action name to a private method, most of
 * which run on Cordova's thread pool. Every method answers through its CallbackContext with either
 * a value or one of the numeric ERROR_ codes. Scheduled jobs run PeriodicTriggerService: when
 * Wi-Fi is connected to a BSSID contained in the job tag, it hands an intent to the shared static
 * event handler, which parks the intent in pendingIntents and later turns it into a message
 * carrying the BSSID. From pluginInitialize to onDestroy the instance keeps a location
 * registration alive, while the location queries read only the last known fix.
 */
package tx.plugin.txmonitoringplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.chromium.BackgroundEventHandler;
import org.chromium.BackgroundEventInfo;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin is its own LocationListener. Its listener callbacks only switch the registration
 * between the network and GPS providers.
 */
public class TXMonitoringPlugin extends CordovaPlugin implements LocationListener {

    /**
     * Static so that PeriodicTriggerService can reach it through getEventHandler without a plugin
     * instance. It is created on the first call and reused after that.
     */
    private static BackgroundEventHandler<TXMonitoringPlugin> eventHandler;
    /**
     * Keyed by the full intent action. PeriodicTriggerService makes each action unique by
     * appending Math.random() to PERIODIC_TRIGGER_EVENT, so two triggers for the same BSSID get
     * separate entries.
     */
    private static HashMap<String, Intent> pendingIntents = new HashMap<>();
    /**
     * Static and replaced on each pluginInitialize. startMonitoringNetwork and
     * stopMonitoringNetwork dereference it, so initialization must run before either one.
     */
    private static FirebaseJobDispatcher dispatcher = null;
    /**
     * Passed to cordova.requestPermission and matched again in onRequestPermissionResult. It
     * shares the value 100 with ERROR_START_MONITORING_FAILED, but the two are never compared.
     */
    private static int LOCATION_PERMISSION_INTENT_REQUEST_CODE = 100;
    private static String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Handlers test this with contains rather than equals, so a suffixed action such as
     * "periodicTrigger0.42" still matches.
     */
    public static final String PERIODIC_TRIGGER_EVENT = "periodicTrigger";

    /**
     * Values sent to callbackContext.error. 400 covers every no-data or transient case, and 300 is
     * sent only when a SecurityException reaches a location query.
     */
    private static final int ERROR_START_MONITORING_FAILED = 100;
    private static final int ERROR_STOP_MONITORING_FAILED = 200;
    private static final int ERROR_PERMISSIONS_NOT_GRANTED = 300;
    private static final int ERROR_INTERNAL_RETRY = 400;

    /**
     * In seconds. startMonitoringNetwork adds INTERVAL_HOUR and INTERVAL_FIVE_MINUTES to form an
     * execution window of 3600 to 3900 seconds.
     */
    private static final int INTERVAL_HOUR = 3600;
    private static final int INTERVAL_MINUTE = 60;
    private static final int INTERVAL_FIVE_MINUTES = 300;

    /**
     * Minimum time in milliseconds between location updates. Both provider registrations pass it
     * together with a minimum distance of 0.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 10000;

    /**
     * Application context set in pluginInitialize. Every system-service lookup below reads it, so
     * none of those methods may run before initialization.
     */
    private Context context = null;


    //Handling Background Thread Plugin Compatibility
    // Event handler that runs in UI process and runs queued up events when UI process resumes.
    public static BackgroundEventHandler<TXMonitoringPlugin> getEventHandler() {
        if (eventHandler == null) {
            eventHandler = createEventHandler();
        }
        return eventHandler;
    }


    /**
     * Builds the handler subclass that turns periodic-trigger broadcasts into JavaScript messages.
     */
    private static BackgroundEventHandler<TXMonitoringPlugin> createEventHandler() {

        return new BackgroundEventHandler<TXMonitoringPlugin>() {
            @Override
            public boolean pluginExecute(
                    TXMonitoringPlugin instance, String action, CordovaArgs args, CallbackContext callbackContext)
                    throws JSONException {
                boolean result = false;
                // Only setJSCallback is handled: it is passed to the base class under the action
                // name "messageChannel". Any other action yields false.
                if ("setJSCallback".equals(action)) {
                    // Register the callback via messageChannel plugin.
                    super.pluginExecute(instance, "messageChannel", args, callbackContext);
                    result = true;
                }
                return result;
            }

            @Override
            protected BackgroundEventInfo mapBroadcast(Context context, Intent intent) {
                // Stores the intent before delegating, so that mapEventToMessage can later find it
                // under the same action string.
                if (intent.getAction().contains(PERIODIC_TRIGGER_EVENT)) {
                    pendingIntents.put(intent.getAction(), intent);
                }
                return super.mapBroadcast(context, intent);
            }

            @Override
            protected void mapEventToMessage(BackgroundEventInfo event, JSONObject message) throws JSONException {
                // Example: the action "periodicTrigger0.73" gives a message with action
                // "periodicTrigger" (the suffix dropped) and the BSSID from the intent's "data"
                // extra. If no pending entry is found, neither field is added.
                if (event.action != null && event.action.contains(PERIODIC_TRIGGER_EVENT)) {
                    // Each event is rendered once, so its intent is released here.
                    Intent intent = pendingIntents.remove(event.action);
                    if (intent != null) {
                        message.put("action", "periodicTrigger");
                        message.put("bssid", intent.getStringExtra("data"));
                    }
                }
            }
        };

    }

    /**
     * Sets the application context, initializes the job dispatcher and
     * requests location updates.
     */
    @Override
    protected void pluginInitialize() {
        // The context must be set before the dispatcher and requestLocationUpdates, because both
        // read it.
        getEventHandler().pluginInitialize(this);
        context = this.cordova.getActivity().getApplicationContext();
        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // If permission is not yet granted, the SecurityException is swallowed inside
        // requestLocationUpdates, and registration is retried from onRequestPermissionResult.
        requestLocationUpdates();
    }


    @Override
    public void onStart() {
        // Prompts for fine location on every activity start while the permission is still missing.
        requestLocationPermissions();
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // A page reload or a new activity starts a new instance, which registers itself again.
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }


    /**
     * Central execution point for monitoring operations triggered from
     * JavaScript calls.
     *
     * @param action Operation from JavaScript.
     * @param data Data passed from JavaScript.
     * @param callbackContext Used when calling back into JavaScript.
     *
     * @return True if the action was valid, or false if not.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs data, final CallbackContext callbackContext)
            throws JSONException {

        // Starts true, so every recognised action is reported as accepted at once while its real
        // result arrives later on the callback. Only the final else sets it to false.
        boolean result = true;

        if(action.equals("startMonitoringNetwork")){
            // Expects args[0] to be a JSON string such as {"bssid":"aa:bb:cc:dd:ee:ff"}. A parse
            // error is thrown out of execute before any work is queued.
            String args = data.getString(0);
            JSONObject json = new JSONObject(args);
            final String bssid = json.getString("bssid");
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    startMonitoringNetwork(bssid, callbackContext);
                }
            });

        } else if(action.equals("stopMonitoringNetwork")){
            // Unlike the start action, this takes the bare BSSID as args[0]. It must be the same
            // text, so that createJobTag rebuilds the tag that was scheduled.
            final String bssid = data.getString(0);
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    stopMonitoringNetwork(bssid, callbackContext);
                }
            });
        } else if(action.equals("setJSCallback")){
            // Runs synchronously on the calling thread, unlike the other actions.
            getEventHandler().pluginExecute(this, action, data, callbackContext);

        } else if (action.equals("getGpsLocation")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getGpsLocation(callbackContext);
                }
            });

        } else if (action.equals("getBSSID")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getBSSID(callbackContext);
                }
            });

        } else if (action.equals("getIPAddress")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getIPAddress(callbackContext);
                }
            });

        } else if (action.equals("getNetworkInfo")) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    getNetworkInfo(callbackContext);
                }
            });

        } else if (action.equals("getLocaleInfo")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getLocaleInfo(callbackContext);
                }
            });

        } else if (action.equals("getLocationInfo")) {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    getLocationInfo(callbackContext);
                }
            });

        }else {
            result = false;
        }

        return result;
    }

    /**
     * Fixes delivered here are ignored. getGpsLocation and getLocationInfo read
     * getLastKnownLocation instead.
     */
    @Override
    public void onLocationChanged(Location location) { }

    @Override
    public void onProviderEnabled(String provider) {
        // When the network provider returns, every registration for this listener is removed,
        // including a GPS one added by onProviderDisabled. A single network registration is then
        // made again.
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(this);
            requestLocationUpdates();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

            try {
                // Adds a GPS registration alongside whatever is already registered. Any failure,
                // including missing permission, is swallowed and nothing reaches JavaScript.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        LOCATION_UPDATE_INTERVAL,
                        0,
                        this);
            } catch (SecurityException ex) {
                // Wait
            } catch (Exception ex) {
                // Wait
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    // Retrieves the user's phones configuration and returns the country code and language
    private void getLocaleInfo(CallbackContext callbackRef) {
        // Sends language and country codes, for example {"language":"en","country":"US"}, taken
        // from the device's default Locale.
        JSONObject dictionary = new JSONObject();
        Locale locale = Locale.getDefault();

        try {
            dictionary.put("language", locale.getLanguage());
            dictionary.put("country", locale.getCountry());
            callbackRef.success(dictionary);
        } catch (JSONException ex) {
        }
    }

    private void startMonitoringNetwork(String bssid, CallbackContext callbackRef) {
        try {
            // The tag combines the package, the service name and the BSSID. With
            // setReplaceCurrent(true), starting twice for the same BSSID replaces the earlier job
            // instead of adding a second one.
            Job myJob = dispatcher.newJobBuilder()
                    .setService(PeriodicTriggerService.class) // the JobService that will be called
                    .setTag(createJobTag(bssid))
                    .setRecurring(true)
                    .setLifetime(2)
                    .setReplaceCurrent(true)
                    .setTrigger(Trigger.executionWindow(
                            INTERVAL_HOUR,
                            INTERVAL_HOUR + INTERVAL_FIVE_MINUTES))
                    .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                    .setConstraints(1)
                    .build();

            // mustSchedule throws ScheduleFailedException rather than returning a code, and that
            // exception maps to error 100.
            dispatcher.mustSchedule(myJob);
            callbackRef.success();
        } catch (FirebaseJobDispatcher.ScheduleFailedException ex) {
            callbackRef.error(ERROR_START_MONITORING_FAILED);
        }
    }

    private void stopMonitoringNetwork(String bssid, CallbackContext callbackRef) {
        // Only a result of 0 counts as success; any other code is reported as 200.
        int error = dispatcher.cancel(createJobTag(bssid));
        if (error == 0) {
            callbackRef.success();
        } else {
            callbackRef.error(ERROR_STOP_MONITORING_FAILED);
        }
    }

    private String createJobTag(String bssid) {
        // Example: package "app.pkg", service name "Monitor" and BSSID "aa:bb:cc:dd:ee:ff" give
        // "app.pkg.Monitor.aa:bb:cc:dd:ee:ff". PeriodicTriggerService matches this with
        // tag.contains(bssid).
        return cordova.getActivity().getPackageName()
                .concat("." + getServiceName())
                .concat("." + bssid);
    }

    private void getGpsLocation(CallbackContext callbackRef) {
        JSONObject location = new JSONObject();
        try {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Tries the network provider's cached fix first, and falls back to GPS only when there
            // is none.
            Location result =
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (result != null) {
                location.put("latitude", result.getLatitude());
                location.put("longitude", result.getLongitude());
                callbackRef.success(location);
            } else {
                result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (result != null) {
                    location.put("latitude", result.getLatitude());
                    location.put("longitude", result.getLongitude());
                    callbackRef.success(location);
                } else {
                    // Neither provider has a cached fix, so 400 is sent and the caller may try
                    // again later.
                    callbackRef.error(ERROR_INTERNAL_RETRY);
                }
            }
        } catch (SecurityException ex) {
            // Thrown by getLastKnownLocation when the location permission is missing.
            callbackRef.error(ERROR_PERMISSIONS_NOT_GRANTED);
        } catch (JSONException ex) {
            callbackRef.error(ERROR_INTERNAL_RETRY);
        } catch (Exception ex) {
            callbackRef.error(ERROR_INTERNAL_RETRY);
        }
    }

    private void getLocationInfo(CallbackContext callbackRef) {
        JSONObject location = new JSONObject();
        try {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Location result =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (result != null) {
                try {
                    Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
                    // Asks for at most one address and reports only its ISO country code, for
                    // example {"country":"US"}. A null or empty list, a null code, or an
                    // IOException all map to 400.
                    List<Address> addresses =
                            geocoder.getFromLocation(result.getLatitude(), result.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        String countryISO = addresses.get(0).getCountryCode();
                        if (countryISO != null) {
                            location.put("country", countryISO);
                            callbackRef.success(location);
                        } else {
                            callbackRef.error(ERROR_INTERNAL_RETRY);
                        }
                    } else {
                        callbackRef.error(ERROR_INTERNAL_RETRY);
                    }
                } catch (IOException ex) {
                    callbackRef.error(ERROR_INTERNAL_RETRY);
                }
            } else {
                // Same reverse-geocoding steps as the network branch, applied to the cached GPS
                // fix.
                result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (result != null) {
                    try {
                        Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());
                        List<Address> addresses =
                                geocoder.getFromLocation(result.getLatitude(), result.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            String countryISO = addresses.get(0).getCountryCode();
                            if (countryISO != null) {
                                location.put("country", countryISO);
                                callbackRef.success(location);
                            } else {
                                callbackRef.error(ERROR_INTERNAL_RETRY);
                            }
                        } else {
                            callbackRef.error(ERROR_INTERNAL_RETRY);
                        }
                    } catch (IOException ex) {
                        callbackRef.error(ERROR_INTERNAL_RETRY);
                    }
                } else {
                    callbackRef.error(ERROR_INTERNAL_RETRY);
                }
            }
        } catch (SecurityException ex) {
            callbackRef.error(ERROR_PERMISSIONS_NOT_GRANTED);
        } catch (JSONException ex) {
            callbackRef.error(ERROR_INTERNAL_RETRY);
        } catch (Exception ex) {
            callbackRef.error(ERROR_INTERNAL_RETRY);
        }
    }


    private void getBSSID(CallbackContext callbackRef) {
        // Stays null unless the supplicant state is COMPLETED. Even then getBSSID may return null,
        // which is reported as 400.
        String BSSID = null;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager.getConnectionInfo();
        if (connection.getSupplicantState() == SupplicantState.COMPLETED) {
            BSSID = connection.getBSSID();
        }

        if (BSSID != null) {
            callbackRef.success(BSSID);
        } else {
            callbackRef.error(ERROR_INTERNAL_RETRY);
        }
    }

    private void getIPAddress(CallbackContext callbackRef) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager.getConnectionInfo();
        // Without a completed Wi-Fi association, no interface is inspected and the method goes
        // straight to the error at the end.
        if (connection.getSupplicantState() == SupplicantState.COMPLETED) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface nInterface = interfaces.nextElement();

                    // Interfaces are chosen by "wlan" in their display name. The first such
                    // interface holding a usable address wins, and an interface with none is
                    // skipped.
                    if (nInterface.getDisplayName().contains("wlan")) {
                        Enumeration<InetAddress> enumIP4 = nInterface.getInetAddresses();

                        // IPv4 is preferred: a full IPv4 pass over this interface runs before a
                        // second pass looks for IPv6.
                        while (enumIP4.hasMoreElements()) {
                            InetAddress inetAddress = enumIP4.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                String myIP4Address = inetAddress.getHostAddress();
                                callbackRef.success(myIP4Address);
                                return;
                            }
                        }

                        // If we still don't have an address, try for IP V6
                        Enumeration<InetAddress> enumIP6 = nInterface.getInetAddresses();
                        while (enumIP6.hasMoreElements()) {
                            InetAddress inetAddress = enumIP6.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet6Address) {
                                String ip6Address = inetAddress.getHostAddress();
                                // Strip the scope suffix ("%...") when present
                                int scopeIndex = ip6Address.indexOf('%');
                                // Example: "fe80::1%wlan0" becomes "fe80::1", and an address
                                // without '%' is returned unchanged.
                                String myIP6Address = scopeIndex >= 0 ? ip6Address.substring(0, scopeIndex) : ip6Address;
                                callbackRef.success(myIP6Address);
                                return;
                            }
                        }
                    }

                }
            } catch (SocketException ex) {
                //Fall through
            }
        }

        // Reached when Wi-Fi is not associated, when no wlan interface has a matching address, or
        // after a SocketException.
        callbackRef.error(ERROR_INTERNAL_RETRY);
    }

    private void getNetworkInfo(CallbackContext callbackRef) {
        JSONObject network = new JSONObject();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = wifiManager.getConnectionInfo();
        if (connection.getSupplicantState() == SupplicantState.COMPLETED) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface nInterface = interfaces.nextElement();

                    if (nInterface.getDisplayName().contains("wlan")) {
                        List<InterfaceAddress> interfaceAddresses = nInterface.getInterfaceAddresses();
                        for (InterfaceAddress address : interfaceAddresses) {
                            InetAddress inetAddress = address.getAddress();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                String ipAddress = inetAddress.getHostAddress();
                                String broadcast = address.getBroadcast().getHostAddress();
                                int prefixLength = address.getNetworkPrefixLength();
                                network.put("ipAddress", ipAddress);
                                network.put("broadcast", broadcast);
                                network.put("prefixLength", prefixLength);
                                callbackRef.success(network);
                                return;
                            }
                        }
                    }
                }
            } catch (SocketException | JSONException ex) {
                //Fall through
            }
        }

        // Reached when Wi-Fi is not associated, when no IPv4 entry is found, or after a
        // SocketException or JSONException.
        callbackRef.error(ERROR_INTERNAL_RETRY);
    }


    // Location based service runtime permissions
    private void requestLocationPermissions() {
        // Prompts only when the permission is not already held. The answer comes back in
        // onRequestPermissionResult under request code 100.
        if (!hasLocationPermissions()) {
            cordova.requestPermission(this, LOCATION_PERMISSION_INTENT_REQUEST_CODE, LOCATION_PERMISSION);
        }
    }

    private boolean hasLocationPermissions() {
        return cordova.hasPermission(LOCATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        if (requestCode == LOCATION_PERMISSION_INTENT_REQUEST_CODE) {
            // Only the first result is checked because a single permission is requested. After a
            // denial nothing is registered, and later location queries can fail with 300.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            }
        }
    }

    /**
     * Registers this listener with the network provider. Every exception is swallowed, so callers
     * never see a failure; registration is retried from onProviderEnabled and
     * onRequestPermissionResult.
     */
    private void requestLocationUpdates() {
        try {
            LocationManager locationManager =
                    (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    LOCATION_UPDATE_INTERVAL,
                    0,
                    this);

        } catch (SecurityException ex) {
            // Wait
        } catch (Exception ex) {
            // Wait
        }
    }


}
