/*
 * The plug-in's start in its host, as a Cordova app's start does it, under Robolectric: an
 * activity, Cordova's CordovaInterfaceImpl and CordovaWebViewImpl over SystemWebViewEngine, the
 * plug-in's feature read from plugin.xml by Cordova's ConfigXmlParser, then PluginManager.exec.
 * What reaches the page is read back from Cordova's native-to-JS queue.
 */
package com.ralbebex.host;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.provider.Settings;
import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CordovaHost {

    /** The engine, opened up only to reach the queue that the page would drain. */
    static class Engine extends SystemWebViewEngine {
        Engine(Activity activity, ConfigXmlParser parser) {
            super(activity, parser.getPreferences());
        }

        NativeToJsMessageQueue queue() {
            return nativeToJsMessageQueue;
        }
    }

    public final Activity activity;
    public final CordovaWebViewImpl webView;
    private final Engine engine;
    /** Every message that has reached the page so far, in order. */
    public final List<String> page = new ArrayList<>();
    private int callbackCount = 0;

    private CordovaHost() throws Exception {
        // A phone with Bluetooth and location on, and the app's permissions granted.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = XmlPullParserFactory.newInstance().newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        engine = new Engine(activity, parser);
        webView = new CordovaWebViewImpl(engine);
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        activity.setContentView(webView.getView());
        cordova.onCordovaInit(webView.getPluginManager());
        // As cordova.js does when the page loads: keep the messages queued for the page to pull.
        engine.queue().setBridgeMode(0);
    }

    public static CordovaHost start() throws Exception {
        return new CordovaHost();
    }

    /** cordova.exec(ok, fail, "BLE", task, args) from the page; returns the callback id. */
    public String exec(String task, String argsJson) {
        String callbackId = "BLE" + (++callbackCount);
        webView.getPluginManager().exec("BLE", task, callbackId, argsJson);
        drain();
        return callbackId;
    }

    /** Started, with the plug-in initialized and its first scan running. */
    public static CordovaHost initialized() throws Exception {
        CordovaHost host = start();
        host.exec("initialize", "[]");
        host.advance(100);
        return host;
    }

    /** A perform request on one device's dkey, given time to run; its answer. */
    public JSONObject job(String dkey, String fields, long millis) throws JSONException {
        String id = perform("{\"dkey\":\"" + dkey + "\"," + fields + "}");
        advance(millis);
        return answer(id);
    }

    /** cordova.exec(ok, fail, "BLE", "perform", [request]). */
    public String perform(String requestJson) {
        return exec("perform", "[" + requestJson + "]");
    }

    /** Lets the app's timers and posted tasks run for the given time. */
    public void advance(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        drain();
    }

    /** Pulls what the page would receive: "<length> <message>" pairs. */
    public List<String> drain() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String packed = engine.queue().popAndEncode(false);
        int at = 0;
        while (packed != null && at < packed.length()) {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            page.add(packed.substring(space + 1, space + 1 + length));
            at = space + 1 + length;
        }
        return page;
    }

    /** The plug-in's answer to a callback id: "S" (success) or "F" (error) and its payload. */
    public String result(String callbackId) {
        drain();
        for (String message : page) {
            if ((message.startsWith("S") || message.startsWith("F")) && message.contains(" " + callbackId + " ")) {
                return message;
            }
        }
        return null;
    }

    /** The JSON payload of the answer to a callback id (null when none came yet). */
    public JSONObject answer(String callbackId) throws JSONException {
        String message = result(callbackId);
        return message == null ? null : new JSONObject(message.substring(message.indexOf('{')));
    }

    /** The data of the last showperipheral(dkey, data) that reached the page. */
    public JSONObject shown(String dkey) throws JSONException {
        List<String> shows = calls("showperipheral(" + JSONObject.quote(dkey));
        if (shows.isEmpty()) {
            return null;
        }
        String last = shows.get(shows.size() - 1);
        return new JSONObject(last.substring(last.indexOf('{'), last.lastIndexOf(')')));
    }

    /** The page messages that start with the given call, e.g. "showperipheral(". */
    public List<String> calls(String prefix) {
        drain();
        List<String> found = new ArrayList<>();
        for (String message : page) {
            if (message.startsWith("J" + prefix)) {
                found.add(message.substring(1));
            }
        }
        return found;
    }
}
