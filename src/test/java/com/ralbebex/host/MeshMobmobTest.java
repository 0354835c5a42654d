/*
 * Tests switching a peer device by relaying through a connected hub of its mesh, and handing jobs
 * on another mobile's peripheral to the page. mesh() saves both records through addPeripheral,
 * with the peer's mesh_head set to the hub's mackey. It then advertises both devices and connects
 * the hub, after which the peer must be shown with meshState 1. Relayed outcomes are read from the
 * page: didError calls carrying "no_error" or "timeout", and the channels in the last
 * showperipheral data. The mobmob tests use setMobmobStatus instead and expect mobmobUpdate calls.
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

/** Switching a device through a meshed peer, or through another mobile. */
@RunWith(RobolectricTestRunner.class)
public class MeshMobmobTest {
    private static final String HUB_MAC = "11:22:33:44:55:66";
    private static final String PEER_MAC = "AA:BB:CC:DD:EE:01";
    private CordovaHost host;
    private PlusDevice hub;
    private PlusDevice peer;
    /** The hub's own advertised mesh size, when it differs from the mesh's. */
    private int hubMnSize;

    @Before
    public void start() throws Exception {
        host = CordovaHost.initialized();
        // The peer is generation N unless a test replaces it before mesh() runs.
        peer = PlusDevice.generationN(PEER_MAC, "PLUSDEVICE02");
    }

    /** Saved records link the two (the peer's mesh head is the hub), both are seen, the hub connected. */
    private void mesh(String hubFirmware, String peerRecord) throws Exception {
        // peerRecord is spliced after mesh_head, so it must start with a comma; for example ""
        // becomes ,"firmwareNo":60000, while a record that names its own firmwareNo is left as
        // given.
        if (!peerRecord.contains("firmwareNo")) {
            peerRecord = ",\"firmwareNo\":60000" + peerRecord;
        }
        hub = PlusDevice.withFirmware(HUB_MAC, "PLUSDEVICE01", hubFirmware);
        // The relay is set before either device advertises or the hub connects.
        hub.relayTo(peer);
        hub.mnSize = hubMnSize > 0 ? hubMnSize : hub.mnSize;
        host.perform("{\"action\":\"addPeripheral\",\"dkey\":\"" + hub.dkey() + "\",\"notsync\":\"\",\"data\":{\"mac_address\":\"" + HUB_MAC + "\"}}");
        host.perform("{\"action\":\"addPeripheral\",\"dkey\":\"" + peer.dkey() + "\",\"notsync\":\"\",\"data\":{\"mac_address\":\"" + PEER_MAC
                + "\",\"mesh_head\":\"" + hub.mackey + "\"" + peerRecord + "}}");
        hub.advertise(-55);
        peer.advertise(-70);
        assertEquals("success", host.job(hub.dkey(), "\"action\":\"connect\"", 6000).getString("result"));
        // The peer itself is never connected; meshState 1 shows that the plug-in now reaches it
        // through the hub.
        assertEquals(1, host.shown(peer.dkey()).getInt("meshState"));
    }

    private String onPeer(String request) {
        // Returns only the callback id without advancing time, so each test decides how long the
        // relayed command gets.
        return host.perform("{\"dkey\":\"" + peer.dkey() + "\"," + request + "}");
    }

    private int errors(String message) {
        int count = 0;
        for (String call : host.calls("didError(" + JSONObject.quote(peer.dkey()))) {
            // Only didError calls for the peer's dkey whose last argument is exactly the quoted
            // message are counted.
            count += call.endsWith(JSONObject.quote(message) + ");") ? 1 : 0;
        }
        return count;
    }

    private int relayed() {
        int count = 0;
        for (String write : hub.writes) {
            // Counts the hub writes whose payload starts with 02 followed by the peer's mackey,
            // each one a command relayed toward the peer.
            count += write.contains(" 02" + peer.mackey) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void onOffThroughTheHubIsConfirmedByItsMeshTable() throws Exception {
        peer.meshFlag = 0xb;
        mesh("6.0", "");
        String id = onPeer("\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"1\"");
        // The answer is read before any time passes, so "success" arrives before the device's
        // confirmation, which the assertions after the advance check.
        assertEquals("success", host.answer(id).getString("result"));
        host.advance(2000);
        assertEquals(0x02, peer.io);
        assertEquals(1, errors("no_error"));
        JSONObject shown = host.shown(peer.dkey());
        assertEquals(1, shown.getJSONObject("channels").getInt("1"));
        // The table entry's synthetic advertisement keeps the peer's own mesh flags.
        assertEquals(1, shown.getInt("mn_head_set"));
        assertEquals(0, shown.getInt("mn_tail_set"));
        // Forty more simulated seconds bring no timeout, so the confirmed command is not retried
        // into a failure.
        host.advance(40000);
        assertEquals(0, errors("timeout"));
    }

    @Test
    public void pwmOnOffThroughTheHubReachesItsLevelInTheDevicesRange() throws Exception {
        peer = PlusDevice.generationL(PEER_MAC, "PLUSDEVICE02");
        mesh("6.0", ",\"firmwareNo\":40000,\"pwm_min\":10,\"pwm_max\":200");
        String id = onPeer("\"action\":\"pwmOnOff\",\"channel\":\"8\",\"value\":\"128\"");
        assertEquals("success", host.answer(id).getString("result"));
        host.advance(2000);
        // A requested 128 lands on the device as 105, within the record's pwm_min 10 and pwm_max
        // 200, while the page shows 127 on channel 8.
        assertEquals(105, peer.pwm[0]);
        assertEquals(1, errors("no_error"));
        assertEquals(127, host.shown(peer.dkey()).getJSONObject("channels").getInt("8"));
        host.advance(40000);
        assertEquals(0, errors("timeout"));
    }

    @Test
    public void sendIRThroughTheHub() throws Exception {
        mesh("6.0", "");
        String id = onPeer("\"action\":\"sendIR\",\"data\":\"AABBCC\",\"learned\":0");
        assertEquals("success", host.answer(id).getString("result"));
        host.advance(3000);
        assertEquals("3000aabbcc61", peer.irCode);
    }

    @Test
    public void rescanResyncsTheHubsMeshTable() throws Exception {
        mesh("6.0", "");
        // The devices settle for 10.5 s before the peer changes by hand, and the rescan gets
        // another 10.5 s before channel 2 is checked.
        host.advance(10500);
        peer.switchByHand(0x04);
        host.perform("{\"action\":\"rescan\"}");
        host.advance(10500);
        assertEquals(1, host.shown(peer.dkey()).getJSONObject("channels").getInt("2"));
    }

    @Test
    public void aPeerThatLeavesTheMeshIsNoLongerReachedThroughIt() throws Exception {
        mesh("6.0", "");
        hub.peerLeaves(peer);
        host.advance(1000);
        // After the peer leaves and a second passes, the page shows it out of the mesh.
        assertEquals(0, host.shown(peer.dkey()).getInt("meshState"));
    }

    @Test
    public void eachUnconfirmedCommandGoesThroughAllThreeRounds() throws Exception {
        mesh("6.0", "");
        // With the peer removed from the hub's list, relayed commands reach nothing and can never
        // be confirmed.
        hub.peers.remove(peer);
        onPeer("\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"1\"");
        host.advance(40000);
        assertEquals(1, errors("timeout"));
        // The first command has already timed out here, giving one "timeout"; from this count, ten
        // seconds into the second command two more relays appear with no new verdict, and only
        // after 40 s in all does the second "timeout" come.
        int before = relayed();
        onPeer("\"action\":\"onOff\",\"channel\":\"2\",\"value\":\"1\"");
        // The first round resends, and no verdict comes yet.
        host.advance(10000);
        assertEquals(before + 2, relayed());
        assertEquals(1, errors("timeout"));
        host.advance(30000);
        assertEquals(2, errors("timeout"));
    }

    @Test
    public void anUnconfirmedDimLeavesTheStoredChannelsAlone() throws Exception {
        peer = PlusDevice.generationL(PEER_MAC, "PLUSDEVICE02");
        mesh("6.0", ",\"firmwareNo\":40000,\"pwm_min\":10,\"pwm_max\":200");
        hub.peers.remove(peer);
        onPeer("\"action\":\"pwmOnOff\",\"channel\":\"8\",\"value\":\"128\"");
        host.advance(40000);
        List<String> errors = host.calls("didError(" + JSONObject.quote(peer.dkey()));
        String last = errors.get(errors.size() - 1);
        assertTrue(last, last.endsWith("\"timeout\");"));
        // The didError data is the object from the first brace up to the last ", ", which comes
        // before the quoted message.
        JSONObject data = new JSONObject(last.substring(last.indexOf('{'), last.lastIndexOf(", ")));
        assertEquals(0, data.getJSONObject("channels").getInt("8"));
    }

    @Test
    public void aDirectSwitchAfterARelayedDimWorks() throws Exception {
        peer = PlusDevice.generationL(PEER_MAC, "PLUSDEVICE02");
        mesh("6.0", ",\"firmwareNo\":40000");
        onPeer("\"action\":\"pwmOnOff\",\"channel\":\"8\",\"value\":\"128\"");
        host.advance(2000);
        // Out of the mesh, the peer is switched directly.
        hub.peerLeaves(peer);
        host.perform("{\"action\":\"rescan\"}");
        host.advance(1000);
        String id = onPeer("\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"1\"");
        host.advance(6000);
        assertEquals("success", host.answer(id).getString("result"));
        // Only bit 0x02 is checked, so earlier changes to other bits do not matter.
        assertEquals(0x02, peer.io & 0x02);
    }

    @Test
    public void tableEntriesWhileTheHubsNotificationsAreLockedAreIgnored() throws Exception {
        // A hub that counts itself alone keeps ff85 on after its connect (no resync follows).
        hubMnSize = 1;
        mesh("4.0", "");
        peer.switchByHand(0x08);
        hub.reportPeer(peer);
        // The relay's ff83 write locks ff85 before that entry arrives; the CCCD answer unlocks it after.
        host.advance(30);
        onPeer("\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"1\"");
        host.advance(30);
        // The hand switch to 0x08 and the hub's table entry arrive while ff85 is locked, so
        // channel 3 must still read 0.
        assertEquals(0, host.shown(peer.dkey()).getJSONObject("channels").getInt("3"));
    }

    private void mobmob(boolean listed) {
        // A listed peer carries lockStatus "mobmob" and a name; an empty object drops every
        // peripheral from the other mobile.
        String peripherals = listed ? "{\"" + peer.dkey() + "\":{\"lockStatus\":\"mobmob\",\"data\":{\"name\":\"Hall\"}}}" : "{}";
        host.perform("{\"action\":\"setMobmobStatus\",\"mobile_identify\":\"phone-2\",\"peripherals\":" + peripherals + "}");
    }

    @Test
    public void jobsOnAPeripheralOfAnotherMobileGoToThePage() throws Exception {
        // Here no mesh is built and nothing is connected; the peer only advertises.
        peer.advertise(-70);
        mobmob(true);
        assertEquals(1, host.shown(peer.dkey()).getInt("mobmobState"));
        assertEquals("Hall", host.shown(peer.dkey()).getString("name"));
        onPeer("\"action\":\"onOff\",\"channel\":\"1\",\"value\":\"1\"");
        onPeer("\"action\":\"pwmOnOff\",\"channel\":\"8\",\"value\":\"128\"");
        onPeer("\"action\":\"sendIR\",\"data\":\"AABBCC\",\"learned\":0");
        List<String> updates = host.calls("mobmobUpdate(");
        assertEquals(3, updates.size());
        String dkey = JSONObject.quote(peer.dkey());
        assertTrue(updates.get(0), updates.get(0).contains(", " + dkey + ", \"1\", \"cloud_prepare|onOff|1|0\", {"));
        assertTrue(updates.get(1), updates.get(1).contains(", " + dkey + ", \"8\", \"cloud_prepare|pwmOnOff|128|0\", {"));
        // sendIR goes out on the channel "9999,10000", and each update carries the action and its
        // value in a "cloud_prepare" string.
        assertTrue(updates.get(2), updates.get(2).contains(", " + dkey + ", \"9999,10000\", \"cloud_prepare|sendIR|AABBCC|0\", {"));
        // None of the three jobs writes anything to the peer itself.
        assertTrue(peer.writes.isEmpty());
    }

    @Test
    public void aPeripheralNoLongerListedIsLostFromMobmob() throws Exception {
        peer.advertise(-70);
        mobmob(true);
        mobmob(false);
        // Once the peer is dropped from the list, its mobmobState returns to 0.
        assertEquals(0, host.shown(peer.dkey()).getInt("mobmobState"));
    }
}
