/*
 * Exercises TXMonitoringPlugin: periodic network triggers, BSSID and network queries, last-known
 * location, reverse-geocoded country, default locale, and starting location updates after the
 * permission result. Two shadows apply to the whole class. GeocoderShadow hands every Geocoder the
 * static address list, which setUp resets to empty. LocationShadow makes location calls throw
 * SecurityException until ACCESS_FINE_LOCATION is granted. Wi-Fi state is set through connect on
 * the application WifiManager, and errors are checked as ERROR results whose message is the
 * numeric code as text.
 */
package tx.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telbefen.app.App;

import java.util.concurrent.TimeUnit;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MonitoringTest.GeocoderShadow.class, MonitoringTest.LocationShadow.class})
public class MonitoringTest {
    private static final String BSSID = "aa:bb:cc:dd:ee:ff";
    // These are the codes the tests expect as the ERROR message text.
    private static final int ERROR_PERMISSIONS = 300;
    private static final int ERROR_RETRY = 400;
    private App app;
    private LocationManager locationManager;

    /** Geocoder results for every Geocoder that the plug-in makes. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * The list is static so a test can set it before the plug-in creates its Geocoder; setUp
         * resets it because the field outlives each test.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return addresses;
        }
    }

    /** Location calls throw without the location permission, as on a device. */
    @Implements(LocationManager.class)
    public static class LocationShadow extends ShadowLocationManager {
        private static void checkPermission() {
            // Checks the application's permission, which grantLocation changes, so granting
            // mid-test takes effect on the very next call.
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no location permission");
            }
        }

        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            checkPermission();
            // Once the check passes, the base shadow returns whatever setLastKnownLocation stored
            // for that provider.
            return super.getLastKnownLocation(provider);
        }

        @Implementation
        @Override
        protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
            checkPermission();
            super.requestLocationUpdates(provider, minTime, minDistance, listener);
        }
    }

    @Before
    public void setUp() {
        app = new App();
        locationManager = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
        GeocoderShadow.addresses = Collections.emptyList();
    }

    private void connect(String bssid, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        // The info is set on the WifiManager reached through the application context.
        shadowOf((WifiManager) app.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private PluginResult call(String action, String rawArgs) throws Exception {
        return app.exec("TXMonitoringPlugin", action, rawArgs).next();
    }

    // Status is compared by ordinal because PluginResult.getStatus returns an int.
    private static void assertError(int code, PluginResult result) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(String.valueOf(code), result.getMessage());
    }

    private void grantLocation() {
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void monitoringSendsPeriodicTriggersUntilStopped() throws Exception {
        connect(BSSID, SupplicantState.COMPLETED);
        // The Call from setJSCallback stays open and collects the events the plug-in pushes later.
        App.Call events = app.exec("TXMonitoringPlugin", "setJSCallback", "[]");
        assertEquals(PluginResult.Status.OK.ordinal(),
                call("startMonitoringNetwork", "[" + JSONObject.quote("{\"bssid\":\"" + BSSID + "\"}") + "]").getStatus());

        // Fifty-nine minutes bring no event and two more bring one, so the first trigger falls
        // between 59 and 61 minutes after the start.
        ShadowLooper.idleMainLooper(59, TimeUnit.MINUTES);
        assertTrue(events.isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        JSONObject event = new JSONObject(events.next().getMessage());
        assertEquals("periodicTrigger", event.get("action"));
        assertEquals(BSSID, event.get("bssid"));

        // A recurring job fires again, but not for another network.
        connect("11:22:33:44:55:66", SupplicantState.COMPLETED);
        // With another BSSID connected, the next hour's run sends nothing, so triggers reach only
        // the monitored network.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        assertTrue(events.isEmpty());

        connect(BSSID, SupplicantState.COMPLETED);
        assertEquals(PluginResult.Status.OK.ordinal(), call("stopMonitoringNetwork", "[\"" + BSSID + "\"]").getStatus());
        // After stopMonitoringNetwork, three hours pass with no event, showing the recurring job
        // no longer sends.
        ShadowLooper.idleMainLooper(3, TimeUnit.HOURS);
        assertTrue(events.isEmpty());
    }

    @Test
    public void getBssidNeedsACompletedConnection() throws Exception {
        connect(BSSID, SupplicantState.COMPLETED);
        // On success the message is the BSSID as a JSON string, hence the quotes.
        assertEquals("\"" + BSSID + "\"", call("getBSSID", "[]").getMessage());
        connect(BSSID, SupplicantState.ASSOCIATING);
        // ASSOCIATING is not COMPLETED, so the same BSSID now gives ERROR_RETRY.
        assertError(ERROR_RETRY, call("getBSSID", "[]"));
        // IP address and network need a completed connection and a wlan interface.
        assertError(ERROR_RETRY, call("getIPAddress", "[]"));
        assertError(ERROR_RETRY, call("getNetworkInfo", "[]"));
    }

    @Test
    public void getGpsLocationPrefersTheNetworkProvider() throws Exception {
        // Without the permission the answer is ERROR_PERMISSIONS; once the permission is granted
        // but no location is stored, it is ERROR_RETRY.
        assertError(ERROR_PERMISSIONS, call("getGpsLocation", "[]"));
        grantLocation();
        assertError(ERROR_RETRY, call("getGpsLocation", "[]"));

        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 1.5, 2.5));
        JSONObject location = new JSONObject(call("getGpsLocation", "[]").getMessage());
        assertEquals(1.5, location.getDouble("latitude"), 0);
        assertEquals(2.5, location.getDouble("longitude"), 0);

        // Once both providers hold a location, the network provider's latitude of 48.1 wins over
        // the GPS value of 1.5.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 48.1, 11.6));
        location = new JSONObject(call("getGpsLocation", "[]").getMessage());
        assertEquals(48.1, location.getDouble("latitude"), 0);
    }

    @Test
    public void getLocationInfoGivesTheCountry() throws Exception {
        assertError(ERROR_PERMISSIONS, call("getLocationInfo", "[]"));
        grantLocation();
        assertError(ERROR_RETRY, call("getLocationInfo", "[]"));
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 48.1, 11.6));
        // A location alone is not enough: with the geocoder's empty list, the answer is still
        // ERROR_RETRY.
        assertError(ERROR_RETRY, call("getLocationInfo", "[]"));

        Address address = new Address(Locale.GERMANY);
        address.setCountryCode("DE");
        GeocoderShadow.addresses = Collections.singletonList(address);
        // The address's country code becomes the answer's country field.
        assertEquals("DE", new JSONObject(call("getLocationInfo", "[]").getMessage()).get("country"));
    }

    @Test
    public void getLocaleInfoGivesTheDefaultLocale() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        // The answer reads the default Locale, so setting JAPAN yields language "ja" and country
        // "JP".
        JSONObject locale = new JSONObject(call("getLocaleInfo", "[]").getMessage());
        assertEquals("ja", locale.get("language"));
        assertEquals("JP", locale.get("country"));
    }

    @Test
    public void grantedLocationPermissionStartsLocationUpdates() {
        // Setting up the activity has already asked for ACCESS_FINE_LOCATION; the test reuses that
        // request's code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // No listener is registered before the permission result arrives.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        grantLocation();
        // Replaying the grant through the activity reaches the plug-in, which then registers
        // itself as the only location listener.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList(app.plugins.getPlugin("TXMonitoringPlugin")),
                shadowOf(locationManager).getLocationUpdateListeners());
    }
}
