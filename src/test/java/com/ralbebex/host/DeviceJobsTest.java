/*
 * Drives the scan, connect, loadInfo, switching, dimming, perform, rescan and record jobs through
 * the Cordova host against PlusDevice objects of the two generations, made by generationN and
 * generationL. A test makes a device advertise so the running scan sees it, sends a perform
 * request naming its dkey, and advances the main looper so the plug-in's timers and connection
 * steps run. It then checks the answer, the last showperipheral that reached the page, and the
 * device's recorded writes and its io and pwm state. Whether a scan runs is read from the LE
 * scanner shadow as the number of registered scan callbacks.
 */
package com.ralbebex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import com.ralbebex.stubs.PlusDevice;
import java.util.HexFormat;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scan, connect, switch and dim jobs, run from the Cordova host against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        // initialized runs initialize and then 100 ms, so exactly one scan callback is registered
        // when each test starts.
        host = CordovaHost.initialized();
    }

    private int scanning() {
        // 1 means a scan is running and 0 that none is.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size();
    }

    /** The device is seen, then connected (or loaded) by the job given; returns the answer. */
    private JSONObject run(PlusDevice device, String action) throws Exception {
        // Advertising first lets the scan record the device before the job looks up its dkey; 6000
        // ms covers a connect or a load.
        device.advertise(-55);
        return host.job(device.dkey(), "\"action\":\"" + action + "\"", 6000);
    }

    private JSONObject job(PlusDevice device, String request) throws Exception {
        // For jobs on a device that run has already connected or loaded, 3000 ms is given.
        return host.job(device.dkey(), request, 3000);
    }

    @Test
    public void startscanShowsEachAdvertisingDeviceWithItsChannels() throws Exception {
        PlusDevice first = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        // 0x05 sets bits 0 and 2, so the shown channels below expect 0 and 2 on and 1 off; pwm[0]
        // at 128 is expected on channel 8.
        first.io = 0x05;
        first.pwm[0] = 128;
        PlusDevice second = PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02");
        String id = host.perform("{\"action\":\"startscan\"}");
        // startscan leaves no scan running at first; after 4100 ms the cycle registers a scan
        // callback again, and the results below are fed to it.
        host.advance(4100);
        // Another device's name AD ends at its 0x12 marker, without the three bytes a key needs.
        ScanRecord cut = ScanRecord.parseFromBytes(HexFormat.of().parseHex("0201060e09504c5553444556494345303112"));
        ScanResult other = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("22:33:44:55:66:77"), cut, -60, 0);
        // The short record goes straight to the registered callback, and the assertions below need
        // the two devices advertised after it still to be shown.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next().onScanResult(1, other);
        first.advertise(-55);
        second.advertise(-70);
        // The startscan answer is read only after the results, so it may have come at any point
        // before.
        assertTrue(host.result(id).startsWith("S01 " + id));
        JSONObject shown = host.shown("504c5553444556494345303112020001");
        // Channels 0 to 2 follow io's bits, and channel 8 carries the pwm value.
        assertEquals(1, shown.getJSONObject("channels").getInt("0"));
        assertEquals(0, shown.getJSONObject("channels").getInt("1"));
        assertEquals(1, shown.getJSONObject("channels").getInt("2"));
        assertEquals(128, shown.getJSONObject("channels").getInt("8"));
        assertEquals("PLUSDEVICE01", shown.getString("name"));
        // An advertisement at -55 is expected to show as level 5.
        assertEquals(5, shown.getInt("rssilv"));
        // The second device, advertised at -70, is shown as well.
        assertNotNull(host.shown(second.dkey()));
    }

    @Test
    public void stopscanEndsTheScanCycle() {
        assertEquals(1, scanning());
        // stopscan removes the callback at once, and 30 seconds of timers must not bring it back,
        // so no scan restart is left pending.
        host.perform("{\"action\":\"stopscan\"}");
        assertEquals(0, scanning());
        host.advance(30000);
        assertEquals(0, scanning());
    }

    @Test
    public void resumeStartsScanningAgain() {
        host.perform("{\"action\":\"stopscan\"}");
        // resume registers a scan again without any time passing.
        host.perform("{\"action\":\"resume\"}");
        assertEquals(1, scanning());
    }

    @Test
    public void rescanZeroesTheCountersShowsAgainAndResyncsAConnectedDevice() throws Exception {
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        assertEquals("success", run(device, "connect").getString("result"));
        // Cleared after connect so that only the writes that follow the rescan are seen.
        device.writes.clear();
        String id = host.perform("{\"action\":\"rescan\"}");
        assertTrue(host.result(id).startsWith("S01 " + id));
        JSONObject shown = host.shown(device.dkey());
        // rescan shows the device again at once, with rssi and mnSize at 0.
        assertEquals(0, shown.getInt("rssi"));
        assertEquals(0, shown.getInt("mnSize"));
        // After 10500 ms the still-connected device must receive this exact characteristic and hex
        // value again.
        host.advance(10500);
        assertTrue(device.writes.toString(), device.writes.contains("ff81 8501ff"));
    }

    @Test
    public void adapterOffResetsThePeripheralsAndOnIsReported() throws Exception {
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        assertEquals("success", run(device, "connect").getString("result"));
        for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            // OFF and then ON are broadcast as adapter state changes, each followed by 10 ms so
            // the receiver runs.
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
            host.advance(10);
        }
        // Each state is reported to the page exactly once.
        assertEquals(1, host.calls("onbluetoothupdate(false);").size());
        assertEquals(1, host.calls("onbluetoothupdate(true);").size());
        JSONObject shown = host.shown(device.dkey());
        // After the off, the connected device is shown with bleState and rssilv at 0, and the
        // later on does not restore them.
        assertEquals(0, shown.getInt("bleState"));
        assertEquals(0, shown.getInt("rssilv"));
    }

    @Test
    public void connectAuthenticatesTheNewerGeneration() throws Exception {
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        JSONObject answer = run(device, "connect");
        assertEquals("success", answer.getString("result"));
        // The newer generation reports firmwareNo 60000 and auth true after connect, and its
        // recorded writes must hold this exact write.
        assertEquals(60000, answer.getJSONObject("peripheral").getInt("firmwareNo"));
        assertTrue(answer.getJSONObject("peripheral").getBoolean("auth"));
        assertTrue(device.writes.contains("ff81 82303030303030303030303030"));
    }

    @Test
    public void loadInfoReadsTheOlderGenerationsSettings() throws Exception {
        PlusDevice device = PlusDevice.generationL("11:22:33:44:55:66", "PLUSDEVICE01");
        // These settings on the older device must come back in the answer; pwm_freq is not set by
        // the test but must read 100.
        device.pwmMin = 20;
        device.pwmMax = 220;
        device.lastfor = 3;
        JSONObject answer = run(device, "loadInfo");
        assertEquals("success", answer.getString("result"));
        JSONObject data = answer.getJSONObject("peripheral");
        // The older generation reports firmwareNo 40000.
        assertEquals(40000, data.getInt("firmwareNo"));
        assertEquals(20, data.getInt("pwm_min"));
        assertEquals(220, data.getInt("pwm_max"));
        assertEquals(3, data.getInt("lastfor"));
        assertEquals(100, data.getInt("pwm_freq"));
        assertTrue(device.writes.contains("ffc1 303030303030303030303030"));
    }

    @Test
    public void aDifferentPasswordIsRefusedOnBothGenerations() throws Exception {
        PlusDevice newer = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        PlusDevice older = PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02");
        newer.password = "123456";
        older.password = "123456";
        // The older device advertises before the first connect, since its job would pause the
        // scan.
        older.advertise(-60);
        assertEquals("wrongpassword", run(newer, "connect").getString("result"));
        assertEquals("wrongpassword", run(older, "connect").getString("result"));
        // BLE3 is the second connect's id, after BLE1 for initialize and BLE2 for the first
        // connect; a refused password is sent as an F09 error.
        assertTrue(host.result("BLE3").startsWith("F09 BLE3"));
    }

    @Test
    public void onOffSwitchesTwoChannelsOnBothGenerations() throws Exception {
        PlusDevice[] devices = {PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"),
            PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02")};
        // Both are seen before the first job pauses the scan.
        devices[1].advertise(-60);
        for (PlusDevice device : devices) {
            run(device, "connect");
            // Channels 1 and 2 set to 1 give io 0x06, bits 1 and 2, while channel 0 stays off on
            // both generations.
            JSONObject answer = job(device, "\"action\":\"onOff\",\"channel\":\"1,2\",\"value\":\"1\"");
            assertEquals("success", answer.getString("result"));
            assertEquals(0x06, device.io);
            JSONObject channels = host.shown(device.dkey()).getJSONObject("channels");
            assertEquals(1, channels.getInt("1"));
            assertEquals(1, channels.getInt("2"));
            assertEquals(0, channels.getInt("0"));
        }
    }

    @Test
    public void onOffIsWrittenAgainAfterTheLinkDropsOnIt() throws Exception {
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        run(device, "connect");
        // The device drops the link when a write to ff81 arrives; the job must still succeed, with
        // io at 0x02, the bit for channel 1.
        device.dropOn = "ff81";
        JSONObject answer = job(device, "\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"1\"");
        assertEquals("success", answer.getString("result"));
        assertEquals(0x02, device.io);
    }

    @Test
    public void pwmOnOffDimsOnBothGenerations() throws Exception {
        PlusDevice[] devices = {PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"),
            PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02")};
        // Both are seen before the first job pauses the scan.
        devices[1].advertise(-60);
        for (PlusDevice device : devices) {
            // loadInfo is run here instead of connect; channel 8 at 128 must reach pwm[0] and be
            // echoed in the answer's channels.
            run(device, "loadInfo");
            JSONObject answer = job(device, "\"action\":\"pwmOnOff\",\"channel\":\"8\",\"value\":\"128\"");
            assertEquals("success", answer.getString("result"));
            assertEquals(128, device.pwm[0]);
            assertEquals(128, answer.getJSONObject("peripheral").getJSONObject("channels").getInt("8"));
        }
    }

    @Test
    public void performWritesReadsAndSwitchesTheNewState() throws Exception {
        PlusDevice device = PlusDevice.generationL("11:22:33:44:55:66", "PLUSDEVICE01");
        run(device, "connect");
        // Four items run in one job and in this order: a raw write, a read of ffb3, an onoff and a
        // pwmonoff.
        JSONObject answer = job(device, "\"action\":\"perform\",\"data\":["
                + "{\"action\":\"write\",\"key\":\"fe02\",\"value\":\"03\"},"
                + "{\"action\":\"read\",\"key\":\"ffb3\"},"
                + "{\"action\":\"onoff\",\"key\":\"1\",\"value\":\"1\"},"
                + "{\"action\":\"pwmonoff\",\"key\":\"8\",\"value\":\"255\"}]");
        assertEquals("success", answer.getString("result"));
        assertTrue(device.writes.contains("fe02 03"));
        // pwm_freq 100 is expected in the answer after the read.
        assertEquals(100, answer.getJSONObject("peripheral").getInt("pwm_freq"));
        // The onoff and pwmonoff items write the state they set, not the old one.
        assertEquals(0x02, device.io);
        assertEquals(255, device.pwm[0]);
    }

    @Test
    public void performDisconnectDropsTheLinkAndSucceeds() throws Exception {
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        run(device, "connect");
        // A disconnect item inside perform: after 2000 ms the answer is success and the device
        // reports no link.
        String id = host.perform("{\"action\":\"perform\",\"dkey\":\"" + device.dkey() + "\",\"data\":[{\"action\":\"disconnect\"}]}");
        host.advance(2000);
        assertEquals("success", host.answer(id).getString("result"));
        assertFalse(device.connected());
    }

    @Test
    public void onOffKeepsTheDimmedChannelsItDoesNotSet() throws Exception {
        PlusDevice device = PlusDevice.generationL("11:22:33:44:55:66", "PLUSDEVICE01");
        // The device is only seen, not connected, before its record is added.
        device.advertise(-55);
        // Channel 9 at 120 in the range 20..220 is 127 on the page's 0..255.
        host.perform("{\"action\":\"addPeripheral\",\"dkey\":\"" + device.dkey() + "\",\"notsync\":\"\",\"data\":{"
                + "\"firmwareNo\":40000,\"pwm_min\":20,\"pwm_max\":220,\"channels\":[0,0,0,0,0,0,0,0,0,120,0,0]}}");
        // Switching channel 1 on and then off must leave channel 9 at 127 in both answers, which
        // matches (120-20)*255/(220-20) = 127.5 with the fraction dropped.
        for (String value : new String[] {"1", "0"}) {
            JSONObject answer = job(device, "\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"" + value + "\"");
            assertEquals(127, answer.getJSONObject("peripheral").getJSONObject("channels").getInt("9"));
        }
    }

    @Test
    public void updateDataChangesOnlyKnownKeys() throws Exception {
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        device.advertise(-55);
        // name is a known key and is stored, while unknown is left out of the peripheral.
        JSONObject answer = job(device, "\"action\":\"updateData\",\"data\":{\"name\":\"Kitchen\",\"unknown\":1}");
        assertEquals("success", answer.getString("result"));
        assertEquals("Kitchen", answer.getJSONObject("peripheral").getString("name"));
        assertFalse(answer.getJSONObject("peripheral").has("unknown"));
    }

    /**
     * Two stored records with different dkeys and MAC addresses; ONE has channel 0 on and TWO has
     * channel 1 on.
     */
    private static final String ONE = "{\"dkey\":\"504c5553444556494345303112020001\",\"mac_address\":\"11:22:33:44:55:66\","
            + "\"mesh_head\":\"012233445566\",\"mesh_tail\":\"000000000000\",\"channels\":[1,0,0,0,0,0,0,0,0,0,0,0]}";
    private static final String TWO = "{\"dkey\":\"504c5553444556494345303212020001\",\"mac_address\":\"66:55:44:33:22:01\","
            + "\"mesh_head\":\"665544332211\",\"mesh_tail\":\"000000000000\",\"channels\":[0,1,0,0,0,0,0,0,0,0,0,0]}";

    @Test
    public void addedRecordsAreShown() throws Exception {
        // addPeripheral takes one record under its own dkey and addPeripherals takes a list; each
        // record is shown on the page at once.
        host.perform("{\"action\":\"addPeripheral\",\"dkey\":\"504c5553444556494345303112020001\",\"notsync\":\"\",\"data\":" + ONE + "}");
        assertEquals(1, host.shown("504c5553444556494345303112020001").getJSONObject("channels").getInt("0"));
        host.perform("{\"action\":\"addPeripherals\",\"data\":[" + TWO + "]}");
        assertEquals(1, host.shown("504c5553444556494345303212020001").getJSONObject("channels").getInt("1"));
    }

    @Test
    public void addPeripheralsDuringTheScanPauseLeavesTheCycleRunning() {
        // startscan leaves no callback at first; adding records during that pause must not stop
        // the cycle, so a scan runs again after 4100 ms.
        host.perform("{\"action\":\"startscan\"}");
        assertEquals(0, scanning());
        host.perform("{\"action\":\"addPeripherals\",\"data\":[" + TWO + "]}");
        host.advance(4100);
        assertEquals(1, scanning());
    }

    @Test
    public void addPeripheralsJoinsTheMeshEvenWhenAScanStartsMeanwhile() throws Exception {
        host.perform("{\"action\":\"addPeripherals\",\"data\":[" + ONE + "," + TWO + "]}");
        host.perform("{\"action\":\"startscan\"}");
        // The records are added and a scan starts straight after; once the scan's 4100 ms have
        // passed, only the first device advertises and connects, while the second never
        // advertises.
        host.advance(4100);
        // Connecting the first shows the second as reached through its mesh.
        assertEquals("success", run(PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"), "connect").getString("result"));
        // meshState 1 on the second record comes only from the first device's connect.
        assertEquals(1, host.shown("504c5553444556494345303212020001").getInt("meshState"));
    }
}
