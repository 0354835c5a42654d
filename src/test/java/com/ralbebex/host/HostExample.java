/*
 * The README's example: the plug-in started in its Cordova host, initialize, then startscan, with
 * one stand-in device advertising; prints what reaches the page.
 */
package com.ralbebex.host;

import static org.junit.Assert.assertFalse;

import com.ralbebex.stubs.PlusDevice;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void initializeThenStartscan() throws Exception {
        CordovaHost host = CordovaHost.start();
        PlusDevice device = PlusDevice.generationN("11:22:33:44:55:66", "PLUSDEVICE01");
        host.exec("initialize", "[]");
        host.exec("perform", "[{\"action\":\"startscan\"}]");
        host.advance(4100);
        device.advertise(-55);
        host.advance(100);
        for (String message : host.page) {
            System.out.println("page <- " + message);
        }
        assertFalse(host.calls("showperipheral(").isEmpty());
    }
}
