/*
 * Tests IR sending and learning, storing a code on a button, timer loading, and the button and
 * power reports that reach the page, each run through CordovaHost against a PlusDevice. Every test
 * gets a fresh initialized host, connects its device first, then runs one perform job with ten
 * seconds of simulated time. It then checks both the JSON answer and what the device recorded. The
 * tests that cover both generations use two MAC addresses and loop over the devices on the same
 * host.
 */
package com.ralbebex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralbebex.stubs.PlusDevice;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IR, timers, buttons and power data, run from the Cordova host against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IrTimerTest {
    private CordovaHost host;

    @Before
    public void start() throws Exception {
        // Each test gets its own host, so page messages and callback ids never carry over between
        // tests.
        host = CordovaHost.initialized();
    }

    /** Seen and connected, so that the firmware is known before the job. */
    private PlusDevice connected(PlusDevice device) throws Exception {
        device.advertise(-55);
        // The connect gets 6000 ms of simulated time, and a result other than "success" stops the
        // test before its job is sent.
        assertEquals("success", host.job(device.dkey(), "\"action\":\"connect\"", 6000).getString("result"));
        return device;
    }

    private JSONObject job(PlusDevice device, String request) throws Exception {
        // host.job reads the answer after 10000 ms; if none came, answer is null and the getString
        // that follows throws a NullPointerException.
        return host.job(device.dkey(), request, 10000);
    }

    /** Slot port ss mm hh DD MM Ylo Yhi repeat action enable: 07:30 on 2099-01-15, enabled. */
    private static final String ONE_TIMER = "0001001e070f013308000101";
    /** 20:16 every day of the week. */
    private static final String TWO_TIMER = "0502001014010133087f0001";

    @Test
    public void sendIRSendsAShortCodeWithItsChecksum() throws Exception {
        PlusDevice device = connected(PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"));
        // The code goes in as upper case "AABBCC", but the device is expected to hold the
        // lower-case "3000aabbcc61".
        JSONObject answer = job(device, "\"action\":\"sendIR\",\"data\":\"AABBCC\",\"learned\":0");
        assertEquals("success", answer.getString("result"));
        assertEquals("3000aabbcc61", device.irCode);
    }

    @Test
    public void sendIRCutsTheLongestZeroRunOutOfALearnedCode() throws Exception {
        PlusDevice device = connected(PlusDevice.generationL("11:22:33:44:55:66", "PLUSDEVICE01"));
        JSONObject answer = job(device, "\"action\":\"sendIR\",\"data\":\"30aa0000bb\",\"learned\":1");
        assertEquals("success", answer.getString("result"));
        // Each entry in writes is a characteristic and a hex payload separated by a space; the
        // full list is passed as the message so that a failure shows every write.
        assertTrue(device.writes.toString(), device.writes.contains("ff71 0030030302aabb98"));
        assertEquals("3003aa0000bb98", device.irCode);
    }

    @Test
    public void sendIRFailsWhenTheDeviceReportsFailure() throws Exception {
        PlusDevice device = connected(PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"));
        // irFails is set only after connected, so the connect still succeeds and only the IR job
        // is answered "fail".
        device.irFails = true;
        assertEquals("fail", job(device, "\"action\":\"sendIR\",\"data\":\"AABBCC\",\"learned\":0").getString("result"));
    }

    @Test
    public void learnIRCollectsTheLearnedCode() throws Exception {
        PlusDevice device = connected(PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"));
        JSONObject answer = job(device, "\"action\":\"learnIR\"");
        assertEquals("success", answer.getString("result"));
        // new char[13] turns into 13 NUL characters, and replacing each with "a1b2c3" gives that
        // pattern 13 times, 78 hex characters in all.
        assertEquals(new String(new char[13]).replace("\0", "a1b2c3"), answer.getJSONObject("peripheral").getString("learnedCode"));
    }

    @Test
    public void learnIRFailsOnAFrameOutOfSequence() throws Exception {
        PlusDevice device = connected(PlusDevice.generationL("11:22:33:44:55:66", "PLUSDEVICE01"));
        // With lostFrame set to 7 on a generation-L device, the learn job must answer "fail"
        // rather than return a partial code.
        device.lostFrame = 7;
        assertEquals("fail", job(device, "\"action\":\"learnIR\"").getString("result"));
    }

    @Test
    public void setIRToButtonStoresTheCodeOnTheButton() throws Exception {
        PlusDevice device = connected(PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"));
        JSONObject answer = job(device, "\"action\":\"setIRToButton\",\"data\":\"AABBCC\",\"learned\":0,\"button_id\":3");
        assertEquals("success", answer.getString("result"));
        // The button is expected to hold the same bytes that sendIR sends for "AABBCC" with
        // learned 0.
        assertEquals("3000aabbcc61", device.buttons.get(3));
    }

    @Test
    public void loadTimersBringsBackEveryStoredTimerOnBothGenerations() throws Exception {
        PlusDevice[] devices = {PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"),
            PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02")};
        // Only the second device is advertised here, at -60; connected advertises each device
        // again at -55.
        devices[1].advertise(-60);
        for (PlusDevice device : devices) {
            device.timers.add(ONE_TIMER);
            device.timers.add(TWO_TIMER);
            connected(device);
            JSONObject timers = job(device, "\"action\":\"loadTimers\"").getJSONObject("peripheral").getJSONObject("timers");
            // The keys "0" and "5" match the slot bytes 00 and 05 at the start of ONE_TIMER and
            // TWO_TIMER.
            assertEquals("07:30:00", timers.getJSONObject("0").getString("time"));
            assertEquals("1", timers.getJSONObject("0").getString("enable"));
            assertEquals("20:16:00", timers.getJSONObject("5").getString("time"));
            // The repeat byte 7f comes back as the days listed from 7 down to 1, each preceded by
            // a comma.
            assertEquals(",7,6,5,4,3,2,1", timers.getJSONObject("5").getString("repeatweek"));
        }
    }

    @Test
    public void loadTimersReadsTheEmptySlotsOfOldFirmware() throws Exception {
        // Firmware "3.0" with no timers stored still answers "success", and slot 0 reports
        // "_never" as its next run.
        PlusDevice device = connected(PlusDevice.withFirmware("11:22:33:44:55:66", "PLUSDEVICE01", "3.0"));
        JSONObject answer = job(device, "\"action\":\"loadTimers\"");
        assertEquals("success", answer.getString("result"));
        assertEquals("_never", answer.getJSONObject("peripheral").getJSONObject("timers").getJSONObject("0").getString("next"));
        // An empty slot with a time but no date (07:10:30, hex 07 0a 1e) is never due either.
        device.timers.add("001e0a070000000002000000");
        answer = job(device, "\"action\":\"loadTimers\"");
        assertEquals("success", answer.getString("result"));
        assertEquals("_never", answer.getJSONObject("peripheral").getJSONObject("timers").getJSONObject("0").getString("next"));
    }

    @Test
    public void aButtonPressReachesThePage() throws Exception {
        PlusDevice device = connected(PlusDevice.generationL("11:22:33:44:55:66", "PLUSDEVICE01"));
        device.pressButton(2);
        // One simulated second is enough for the press to reach the page as exactly one
        // notifyButtonClick call.
        host.advance(1000);
        List<String> clicks = host.calls("notifyButtonClick(");
        assertEquals(1, clicks.size());
        assertTrue(clicks.get(0), clicks.get(0).startsWith("notifyButtonClick(\"" + device.dkey() + "\", 2, \"01\", {"));
    }

    @Test
    public void powerDataReachesThePageOnBothGenerations() throws Exception {
        PlusDevice[] devices = {PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01"),
            PlusDevice.generationL("AA:BB:CC:DD:EE:01", "PLUSDEVICE02")};
        devices[1].advertise(-60);
        for (PlusDevice device : devices) {
            connected(device);
            // A pulse width of 400 puts 0x90 in the top byte of a 32-bit field.
            device.reportPower(500, 400, 300);
            host.advance(1000);
        }
        List<String> reports = host.calls("didFoundPvi(");
        assertEquals(2, reports.size());
        // 500 * 2.0 / 1000.0 = 1.0, 1.0 / 1.0 = 1.0 and 1.0 / 0.1209 ≈ 8.2713, which %.3g prints
        // as "8.27", followed by the line separator from %n. JSONObject.quote escapes that
        // separator, and the replaceAll strips the surrounding quotes, so the check looks for 8.27
        // followed by the escaped separator, between bars.
        String p = String.format("%.3g%n", 1.0 / (500 * 2.0 / 1000.0) / 0.1209);
        assertTrue(reports.get(0), reports.get(0).contains("|" + JSONObject.quote(p).replaceAll("^\"|\"$", "") + "|"));
    }
}
