/*
 * Drives TXAnalyticsPlugin's sendAnalytics action through the bridge and reads the hit it leaves
 * on the default analytics Tracker, and checks that TXFacebookAdsPlugin's initializeFacebookAds
 * answers. setUp builds a fresh App and takes the tracker from AnalyticsHelper with the activity.
 * The tests rely on this being the tracker the plug-in sends through. send wraps the JSON text as
 * a one-string JSON array and waits for the first result.
 */
package tx.plugin;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.analytics.Tracker;
import com.telbefen.app.App;

import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tx.plugin.txanalyticsplugin.AnalyticsHelper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAdsTest {
    private App app;
    private Tracker tracker;

    @Before
    public void setUp() {
        app = new App();
        tracker = AnalyticsHelper.getDefaultTracker(app.activity, 0);
    }

    private PluginResult send(String params) throws Exception {
        // JSONObject.quote escapes the payload into a JSON string literal, so the argument is an
        // array holding one string, not an object: {"Event":...} becomes ["{\"Event\":...}"].
        return app.exec("TXAnalyticsPlugin", "sendAnalytics", "[" + JSONObject.quote(params) + "]").next();
    }

    private Map<String, String> lastHit() {
        List<Map<String, String>> hits = tracker.getSentHits();
        // The newest hit is last in the list; if no hit was sent, get(-1) throws.
        return hits.get(hits.size() - 1);
    }

    @Test
    public void sendAnalyticsSendsScreenViews() throws Exception {
        PluginResult result = send("{\"Event\":\"ScreenView\",\"ScreenName\":\"Home\",\"MobileDeviceId\":\"device-1\"}");
        // PluginResult.getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        Map<String, String> hit = lastHit();
        assertEquals("screenview", hit.get("&t"));
        assertEquals("Home", hit.get("&cd"));
        assertEquals("device-1", hit.get("&uid"));
        // The tracker is built from res/xml/gaconfiguration.
        assertEquals("UA-00000000-0", hit.get("&tid"));
    }

    @Test
    public void sendAnalyticsSendsButtonClicks() throws Exception {
        PluginResult result = send("{\"Event\":\"buttonclick\",\"ButtonName\":\"Print\",\"Category\":\"Printing\","
                + "\"Action\":\"Tap\",\"MobileDeviceId\":\"device-2\"}");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        Map<String, String> hit = lastHit();
        assertEquals("event", hit.get("&t"));
        assertEquals("Printing", hit.get("&ec"));
        assertEquals("Tap", hit.get("&ea"));
        assertEquals("Print", hit.get("&el"));
        assertEquals("device-2", hit.get("&uid"));
    }

    @Test
    public void aMissingKeyAnswersError0() throws Exception {
        // Counting hits first lets the test show that the failed call sent nothing new.
        int sent = tracker.getSentHits().size();
        PluginResult result = send("{\"Event\":\"ScreenView\",\"ScreenName\":\"Home\"}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // A payload without MobileDeviceId answers ERROR with the message "0".
        assertEquals("0", result.getMessage());
        assertEquals(sent, tracker.getSentHits().size());
    }

    @Test
    public void initializeFacebookAdsAnswersLaunched() throws Exception {
        PluginResult result = app.exec("TXFacebookAdsPlugin", "initializeFacebookAds", "[]").next();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The message is the JSON form of the string, hence the quotes.
        assertEquals("\"launched\"", result.getMessage());
    }
}
