/*
 * Checks the cloud API jobs from the Cordova host: setAPI stores the endpoint and credentials and
 * fetches this customer's peripherals, and changes to a mobmob peripheral post syncPeripheral
 * requests. Each test starts a CloudServer, an initialized host and one advertising
 * newer-generation device, and stops the server afterwards. The server's recorded requests are
 * read by route through sent, which polls because the posts arrive after the job has answered. The
 * last-but-one test starts a second host to show that a new plug-in fetches back what the first
 * one synced.
 */
package com.ralbebex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.ralbebex.stubs.CloudServer;
import com.ralbebex.stubs.PlusDevice;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The cloud API jobs, run from the Cordova host against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private CloudServer server;
    private CordovaHost host;
    private PlusDevice device;

    @Before
    public void start() throws Exception {
        server = CloudServer.start();
        host = CordovaHost.initialized();
        device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        // Advertising at -55 lets the running scan record the device before any job names its
        // dkey.
        device.advertise(-55);
    }

    @After
    public void stop() {
        // Stopped after every test so that no recorded requests carry over to the next test's
        // server.
        server.stop();
    }

    /**
     * Takes the host as a parameter so that a second host can be set up the same way; customer 7,
     * phone-1 and T0K are the values the fetch test reads back.
     */
    private void setAPI(CordovaHost on) {
        on.perform("{\"action\":\"setAPI\",\"API\":\"" + server.url() + "\",\"customer_id\":7,\"mobile_identify\":\"phone-1\",\"api_token\":\"T0K\"}");
    }

    /** The requests of one route, once the app's background posts have reached the server. */
    private List<Map<String, String>> sent(String route, int atLeast) throws InterruptedException {
        List<Map<String, String>> found = new ArrayList<>();
        // Polls at most 250 times with 20 ms sleeps, about five seconds, and idles the main looper
        // each pass so work queued there by the posts can run.
        for (int i = 0; i < 250 && found.size() < atLeast; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // Rebuilt on each pass so it holds only the matching requests seen so far, with no
            // duplicates.
            found.clear();
            // The list is read under its own monitor, the same one the clear in
            // syncPeripheralsSyncsEachMobmobPeripheral skips.
            synchronized (server.requests) {
                for (Map<String, String> request : server.requests) {
                    if (request.get("route").equals("api/" + route)) {
                        found.add(request);
                    }
                }
            }
        }
        // May hold fewer than atLeast when time runs out: synced asserts the count, while the
        // other callers index into the list and fail there.
        return found;
    }

    private JSONObject synced(int atLeast) throws Exception {
        List<Map<String, String>> syncs = sent("syncPeripheral", atLeast);
        assertTrue(syncs.size() >= atLeast);
        // Parses the data field of the latest sync, so a test sees the peripheral as it was last
        // sent.
        return new JSONObject(syncs.get(syncs.size() - 1).get("data"));
    }

    @Test
    public void setAPIFetchesThisCustomersPeripherals() throws Exception {
        setAPI(host);
        // get(0) fails with an index error if no fetch arrived within the polling time.
        Map<String, String> fetch = sent("fetchPeripherals", 1).get(0);
        assertEquals("7", fetch.get("customer_id"));
        assertEquals("phone-1", fetch.get("mobile_identify"));
        assertEquals("T0K", fetch.get("api_token"));
    }

    @Test
    public void changemobmobStoresAndSyncs() throws Exception {
        setAPI(host);
        // changemobmob answers success at once, and the sync post follows, carrying ismobmob 1 and
        // the device's dkey.
        String id = host.perform("{\"action\":\"changemobmob\",\"dkey\":\"" + device.dkey() + "\",\"ismobmob\":1}");
        assertEquals("success", host.answer(id).getString("result"));
        assertEquals(1, synced(1).getInt("ismobmob"));
        assertEquals(device.dkey(), sent("syncPeripheral", 1).get(0).get("dkey"));
    }

    @Test
    public void syncPeripheralsSyncsEachMobmobPeripheral() throws Exception {
        // A second peripheral advertises but is never marked mobmob, so it must not be synced.
        PlusDevice other = PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02");
        other.advertise(-60);
        setAPI(host);
        host.perform("{\"action\":\"updateData\",\"dkey\":\"" + device.dkey() + "\",\"data\":{\"ismobmob\":1}}");
        // Drops what setAPI and updateData sent, so that only the posts caused by syncPeripherals
        // are counted.
        server.requests.clear();
        host.perform("{\"action\":\"syncPeripherals\"}");
        List<Map<String, String>> syncs = sent("syncPeripheral", 1);
        // The extra 200 ms gives a second sync time to arrive before the count is checked to be
        // exactly one.
        Thread.sleep(200);
        assertEquals(1, sent("syncPeripheral", 1).size());
        assertEquals(device.dkey(), syncs.get(0).get("dkey"));
    }

    @Test
    public void aDirectOnOffOfAMobmobPeripheralSyncsItsNewChannels() throws Exception {
        setAPI(host);
        host.perform("{\"action\":\"updateData\",\"dkey\":\"" + device.dkey() + "\",\"data\":{\"ismobmob\":1}}");
        String id = host.perform("{\"action\":\"onOff\",\"dkey\":\"" + device.dkey() + "\",\"channel\":\"3\",\"value\":\"1\"}");
        // 6000 ms lets the connect and the write run on the host's timers before the answer is
        // read.
        host.advance(6000);
        assertEquals("success", host.answer(id).getString("result"));
        // Channel 3, switched to 1, must appear in the synced channels object.
        assertEquals(1, synced(1).getJSONObject("channels").getInt("3"));
    }

    @Test
    public void aNewPlugInFetchesWhatWasSynced() throws Exception {
        setAPI(host);
        // Channel 2 is switched on before the peripheral is marked mobmob, so the sync carries
        // both values.
        host.perform("{\"action\":\"onOff\",\"dkey\":\"" + device.dkey() + "\",\"channel\":\"2\",\"value\":\"1\"}");
        host.advance(6000);
        host.perform("{\"action\":\"changemobmob\",\"dkey\":\"" + device.dkey() + "\",\"ismobmob\":1}");
        synced(1);

        // A new host with its own plug-in runs initialize and setAPI; its fetch must return what
        // the server stored from the first host.
        CordovaHost later = CordovaHost.start();
        later.exec("initialize", "[]");
        setAPI(later);
        // Polls like sent, advancing the new host's looper 10 ms per pass until a showperipheral
        // for the dkey reaches its page.
        for (int i = 0; i < 250 && later.shown(device.dkey()) == null; i++) {
            Thread.sleep(20);
            later.advance(10);
        }
        JSONObject shown = later.shown(device.dkey());
        assertEquals(1, shown.getJSONObject("channels").getInt("2"));
        assertEquals(1, shown.getInt("ismobmob"));
        assertEquals("11:22:33:44:55:66", shown.getString("mac_address"));
    }

    @Test
    public void setAPIWithoutAnAPIThrowsBeforeFetching() throws Exception {
        // The request has no API field: the answer must be an error, and after 200 ms the server
        // must have received nothing.
        String id = host.perform("{\"action\":\"setAPI\",\"customer_id\":7}");
        assertTrue(host.result(id).startsWith("F"));
        Thread.sleep(200);
        assertTrue(server.requests.isEmpty());
    }
}
