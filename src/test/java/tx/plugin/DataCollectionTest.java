package tx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telbefen.app.App;

import discovery.MSJson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import printer.SnmpPrinter;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {
    /**
     * The argument names the address to read and the template tags whose keys to fetch.
     */
    private static final String PRINTER = "{\"ipaddress\":\"127.0.0.1\",\"tags\":[\"discovery\",\"discoveryExt\",\"pdlTypeData\"]}";
    private SnmpPrinter printer;
    private App app;

    @Before
    public void setUp() throws Exception {
        serve(Paths.get("stubs/printer/printer.txt"));
        app = new App();
        // setWifi needs app to exist, because it shadows the activity's ConnectivityManager.
        setWifi(true);
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
    }

    private void serve(Path data) throws Exception {
        if (printer != null) {
            printer.stop();
        }
        printer = new SnmpPrinter(data);
        printer.start("127.0.0.1/161");
    }

    private void setWifi(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Builds a Wi-Fi NetworkInfo that is always marked available, so only its CONNECTED or
        // DISCONNECTED state changes.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private PluginResult call(String args) throws Exception {
        return app.exec("TXDataCollectionPlugin", "get", "[" + JSONObject.quote(args) + "]").next();
    }

    private JSONObject get(String args) throws Exception {
        PluginResult result = call(args);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // On OK, the message is the JSON text of the result object.
        return new JSONObject(result.getMessage());
    }

    @Test
    public void getReadsThePrinter() throws Exception {
        JSONObject values = get(PRINTER);
        assertEquals("127.0.0.1", values.get("ipaddress"));
        assertEquals("1.3.6.1.4.1.2435.2.3.9.1", values.get("DeviceOEMIdentifier"));
        assertEquals("Brother HL-L2350DW series", values.get("DeviceModelIdentifier"));
        // Hex bytes become text and the trailing NUL is dropped.
        assertEquals("E12345A6N", values.get("DeviceUniqueIdentifier"));
        assertEquals("00", values.get("PrinterDetectedState"));
        // The Brother template adds its own keys, whose colons become spaces.
        assertEquals("82 01 04 00 00 00 64 ff", values.get("BRInfoMaintenance"));
        assertEquals("00 00 00 02", values.get("BRInfoJamCount"));
        // The star OID is walked, each entry keyed by its index.
        assertEquals("PCL 6 Emulation", values.get("pdlType1"));
        assertEquals("BR-Script Level3", values.get("pdlType2"));
        // Plain PCL is settled by pdlExt's level "6".
        assertEquals("application/vnd.hp-PCLXL", values.get("PDLs"));
        // Keys the stub gives no answer for come back as empty strings rather than being left out.
        assertEquals("", values.get("UPnPDict"));
        assertEquals("", values.get("QueueName"));
    }

    @Test
    public void pdlsAreMatchedFromTheInterpreters() throws Exception {
        Path data = Files.createTempFile("printer", ".txt");
        String oem = "1.3.6.1.2.1.1.2.0 = oid:1.3.6.1.4.1.2435.2.3.9.1";
        Files.write(data, Arrays.asList(oem, "1.3.6.1.2.1.43.15.1.1.5.1.1 = PostScript Level3"));
        serve(data);
        // With only a PostScript interpreter line, PDLs maps to application/postscript.
        assertEquals("application/postscript", get(PRINTER).get("PDLs"));

        String deviceId = "MFG:Brother;CMD:PCL3GUI;";
        Files.write(data, Arrays.asList(oem, "1.3.6.1.2.1.43.15.1.1.5.1.1 = PCL3GUI",
                "1.3.6.1.4.1.2435.2.3.9.1.1.7.0 = " + deviceId));
        serve(data);
        JSONObject values = get(PRINTER);
        // The device-id line under the OEM subtree settles PDLs as PCL3, and it is also returned
        // whole as UPnPDict.
        assertEquals("PCL3", values.get("PDLs"));
        assertEquals(deviceId, values.get("UPnPDict"));
    }

    @Test
    public void noAnswerOrNoWifiGivesOnlyTheAddress() throws Exception {
        // No stub listens on .2, so no SNMP answer arrives and only the address is echoed.
        JSONObject values = get("{\"ipaddress\":\"127.0.0.2\",\"tags\":[\"discovery\",\"pdlTypeData\"]}");
        assertEquals("{\"ipaddress\":\"127.0.0.2\"}", values.toString());

        setWifi(false);
        // With Wi-Fi disconnected, the result holds only the address even though the stub is
        // running.
        assertEquals("{\"ipaddress\":\"127.0.0.1\"}", get(PRINTER).toString());

        // An address with a port fails after the socket listens; the socket is closed all the same.
        setWifi(true);
        assertEquals("{\"ipaddress\":\"127.0.0.1:161\"}", get("{\"ipaddress\":\"127.0.0.1:161\",\"tags\":[\"discovery\"]}").toString());
        assertEquals(0, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("DefaultUDPTransportMapping_0.0.0.0")).count());
    }

    @Test
    public void uniqueIdentifierTextWithAColonIsKept() throws Exception {
        Path data = Files.createTempFile("printer", ".txt");
        Files.write(data, Arrays.asList("1.3.6.1.2.1.1.2.0 = oid:1.3.6.1.4.1.2435.2.3.9.1",
                "1.3.6.1.2.1.43.5.1.1.17.1 = SN:E12345"));
        serve(data);
        // The colon-bearing value is passed through as text, not split or converted.
        assertEquals("SN:E12345", get(PRINTER).get("DeviceUniqueIdentifier"));
    }

    @Test
    public void badArgumentsAnswerError200() throws Exception {
        // Without an ipaddress key, the plug-in answers ERROR with the message "200".
        PluginResult result = call("{\"tags\":[]}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("200", result.getMessage());
    }

    @Test
    public void templatesAreChosenByOemAndModel() {
        MSJson json = new MSJson(app.activity);
        String brother = "1.3.6.1.4.1.2435.2.3.9.1";
        // Matching trims the OEM id and, where an entry names a model, needs that model text to be
        // contained in the model id. The same OEM with another model falls to an entry that names
        // "default", and an unknown or null OEM gives null.
        assertEquals("brother", json.getTemplateForDeviceOEMId(brother, "Brother HL-L2350DW series"));
        assertEquals("default", json.getTemplateForDeviceOEMId(brother, "Brother MFC-L2710DW series"));
        assertNull(json.getTemplateForDeviceOEMId("1.3.6.1.4.1.11", "HP LaserJet"));
        assertNull(json.getTemplateForDeviceOEMId(null, null));
        // A tag the chosen template lacks comes from the default template.
        assertEquals(json.getJsonForTagName("pdlTypeData", null), json.getJsonForTagName("pdlTypeData", "brother"));
        // getJsonForTagName fills a LinkedHashMap in the order JSONObject.keys() yields, and this
        // assertion pins the brother template's discoveryExt key order.
        assertEquals(Arrays.asList("DeviceOEMIdentifier", "DeviceModelIdentifier", "PrinterDetectedState",
                "BRInfoMaintenance", "BRInfoJamCount"), Arrays.asList(json.getJsonForTagName("discoveryExt", "brother").keySet().toArray()));
    }
}
