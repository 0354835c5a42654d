/*
 * A Cordova plugin that passes JavaScript requests to a plusBLEManager and sends the manager's
 * events back to the page. execute handles two tasks: "initialize" creates the manager once,
 * attaches the delegate and restarts StarterService, and "perform" dispatches on the "action"
 * field of its first argument. Most actions forward the request to the manager with the caller's
 * CallbackContext stored in it. Results arrive later through the delegate. The delegate either
 * answers that stored context or posts a JavaScript call built from a copy of the peripheral's
 * data, with live channel values merged in. Permission actions probe overlay and write-settings
 * access, and store an enabled flag in Prefs.
 */
package com.ralbebex.ble;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.ralbebex.plusble.BLETool;
import com.ralbebex.plusble.plusBLEManager;
import com.ralbebex.plusble.plusBLEManagerDelegate;
import com.ralbebex.plusble.plusBLEPeripheral;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLE extends CordovaPlugin {
    /**
     * Alias of this, so the anonymous delegate and Runnable below can reach the plugin's fields
     * through one name.
     */
    private final BLE self = this;
    /**
     * Keys are CallbackContext.toString() values. A new map is built on every initialize, so
     * contexts registered before a re-initialize can no longer be found by didCallback.
     */
    private HashMap<String, CallbackContext> cbcid2cbc;
    private HashMap<String, String> models = new HashMap<String, String>();
    /**
     * Created only once, on the first initialize; later initialize calls keep the same manager and
     * its peripherals.
     */
    private plusBLEManager plusbleManager = null;

    private HashMap<String, String> mobmob = new HashMap<String, String>();
    public HashMap<String, Integer> numBackgroundService = new HashMap<String, Integer>();

    public int numFriend = 0;
    public int refreshInterval = 0;

    /**
     * Any task other than "initialize" or "perform" does nothing and still returns true, so
     * Cordova never reports an invalid action. A perform whose action matches no branch is
     * registered but gets no answer here.
     */
    @Override
    public boolean execute(String task, JSONArray args, CallbackContext cbc)
            throws JSONException {
        if (task.equals("initialize")) {
            if(plusbleManager==null) {
                self.plusbleManager = new plusBLEManager(self.cordova.getActivity());
            }
            // Set on every initialize, so manager events are always routed to this plugin
            // instance's delegate.
            self.plusbleManager.delegate = delegate;
            self.cbcid2cbc = new HashMap<String, CallbackContext>();
            // Success is sent before the service restart, so the page does not wait on the
            // service.
            cbc.success();
            Intent starterServiceIntent = new Intent(this.cordova.getActivity(), StarterService.class);
            // Stopping first means the service is destroyed and created again, rather than only
            // receiving another start command.
            self.cordova.getActivity().stopService(starterServiceIntent);
            self.cordova.getActivity().startService(starterServiceIntent);
        } else if (task.equals("perform")) {
            // These checks only log; execution continues either way.
            if( self.cbcid2cbc == null ) BLETool.log("Yoswit", "cbcid2cbc null");
            if( cbc.toString() == null ) BLETool.log("Yoswit", "cbc null");
            // Every perform call is registered by its toString key so that didCallback can find it
            // later by a string callbackId. This requires initialize to have run first, because
            // cbcid2cbc is created there. Contexts already answered are dropped first, so the map
            // keeps only those still waiting.
            Iterator<CallbackContext> registered = self.cbcid2cbc.values().iterator();
            while (registered.hasNext()) {
                if (registered.next().isFinished()) {
                    registered.remove();
                }
            }
            self.cbcid2cbc.put(cbc.toString(), cbc);
            // args[0] must be an object with a string "action". If either is missing, getString
            // throws JSONException out of execute.
            JSONObject ref = args.getJSONObject(0);
            String action = ref.getString("action");
            if (action.equalsIgnoreCase("resume")) {
                self.plusbleManager.checkResume();
            } else if (action.equalsIgnoreCase("startscan")) {
                this.scan("play", cbc);
            } else if (action.equalsIgnoreCase("stopscan")) {
                this.scan("stop", cbc);
            } else if (action.equalsIgnoreCase("rescan")) {
                // Resets each peripheral's signal and mesh counters to 0 and redraws it with show.
                // Mesh tables are resynced only for peripherals whose bleState is 1. Scanning then
                // restarts. A JSONException on one peripheral is logged and the loop goes on to
                // the next.
                for (String dkey : self.plusbleManager.peripherals.keySet()) {
                    try {
                        plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
                        p.data.put("rssi", 0);
                        p.data.put("rssilv", 0);
                        p.data.put("mnSize", 0);
                        p.data.put("connectedSize", 0);
                        p.data.put("mobmobState", 0);
                        // latestChannels is kept while a command is still waiting for its target,
                        // so the values it is waiting on are not lost. Otherwise it is emptied.
                        if (!p.data.has("waitingTarget"))
                            p.latestChannels = new JSONObject();
                        p.show();
                        // If bleState is absent, getInt throws. The catch below then skips the
                        // sync for that peripheral only.
                        if (p.data.getInt("bleState") == 1) {
                            p.syncMeshTable();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // scan answers cbc with success right away; the rescan itself continues in the
                // manager.
                this.scan("play", cbc);
                return true;
            } else if (action.equalsIgnoreCase("loadInfo")) {
                // The CallbackContext object itself is stored under "callbackId". JSONObject.put
                // accepts any object, and didCallback casts it back when the manager returns it in
                // the result.
                ref.put("callbackId", cbc);
                this.loadInfo(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("connect")) {
                ref.put("callbackId", cbc);
                this.connect(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("onOff")) {
                ref.put("callbackId", cbc);
                this.onOff(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("pwmOnOff")) {
                ref.put("callbackId", cbc);
                this.pwmOnOff(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("addPeripheral")) {
                ref.put("callbackId", cbc);
                this.addPeripheral(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("addPeripherals")) {
                ref.put("callbackId", cbc);
                this.addPeripherals(ref);
            } else if (action.equalsIgnoreCase("perform")) {
                ref.put("callbackId", cbc);
                this.perform(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("changemobmob")) {
                ref.put("callbackId", cbc);
                this.changemobmob(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("setMobmobStatus")) {
                ref.put("callbackId", cbc);
                try {
                    this.setMobmobStatus(ref);
                } catch (Exception e) {
                    e.printStackTrace();
                    cbc.error(e.toString());
                }
            } else if (action.equalsIgnoreCase("updateData")) {
                ref.put("callbackId", cbc);
                this.updateData(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("sendIR")) {
                ref.put("callbackId", cbc);
                this.sendIR(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("learnIR")) {
                ref.put("callbackId", cbc);
                this.learnIR(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("loadTimers")) {
                ref.put("callbackId", cbc);
                this.loadTimers(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("setAPI")) {
                // setAPI, fetchPeripherals, syncPeripherals and resume do not answer cbc here.
                // Their contexts stay in cbcid2cbc while unanswered.
                self.plusbleManager.updateAPI(ref);
            } else if (action.equalsIgnoreCase("fetchPeripherals")) {
                // Exceptions are only logged, so the caller receives no error for a failed fetch.
                try {
                    BLETool.log("Yoswit", "Call fetchPeripherals");
                    self.plusbleManager.fetchPeripherals();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equalsIgnoreCase("syncPeripherals")) {
                try {
                    self.plusbleManager.syncPeripherals();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equalsIgnoreCase("setIRToButton")) {
                ref.put("callbackId", cbc);
                this.setIRToButton(ref.getString("dkey"), ref);
            } else if (action.equalsIgnoreCase("enable-mob-mob")) {
                // The feature is enabled only if both the overlay permission and the
                // write-settings permission are available.
                Boolean overtop = true;
                Context c = this.cordova.getActivity();

                // From API 23 the overlay permission can be queried directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this.cordova.getActivity())) {
                        overtop = false;
                    }
                } else {
                    // Probe the overlay permission by adding and removing a dummy system window
                    try {

                        Button go = new Button(c);
                        go.setText("test");
                        go.setEnabled(true);

                        // On older releases, adding a TYPE_SYSTEM_ERROR window fails without the
                        // overlay permission. That exception is what the catch turns into overtop
                        // = false.
                        WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                PixelFormat.TRANSLUCENT
                        );
                        FrameLayout frameLayout = new FrameLayout(c) {
                            @Override
                            public boolean dispatchKeyEvent(KeyEvent event) {
                                return super.dispatchKeyEvent(event);
                            }
                        };
                        frameLayout.setBackgroundColor(Color.BLACK);
                        frameLayout.setForegroundGravity(Gravity.CENTER);
                        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).addView(frameLayout, myParams);
                        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).removeView(frameLayout);
                        go.setVisibility(View.INVISIBLE);
                        overtop = true;
                    } catch (Exception e1) {
                        overtop = false;
                    }
                }

                // Stays true unless Utils.isAndroidNewerThanM() is true and
                // Settings.System.canWrite reports no access.
                Boolean systemwrite = true;
                if (Utils.isAndroidNewerThanM()) {
                    if (!Settings.System.canWrite(c)) {
                        systemwrite = false;
                    }
                }

                Intent starterServiceIntent = new Intent(this.cordova.getActivity(), StarterService.class);
                // The ENABLED flag is saved as true only when both checks pass. Any failure saves
                // false.
                Prefs sharedPref = new Prefs(this.cordova.getActivity());
                sharedPref.apply();
                if (overtop == true && systemwrite == true) {
                    sharedPref.setBool(Prefs.KEYS.ENABLED.toString(), true);
                    NotificationManager nMgr = (NotificationManager) this.cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // Clears all notifications this app has posted before the service is
                    // restarted.
                    nMgr.cancelAll();
                    self.cordova.getActivity().stopService(starterServiceIntent);
                    self.cordova.getActivity().startService(starterServiceIntent);
                    cbc.success();
                } else {
                    BLETool.log("Yoswit", "YYY");
                    sharedPref.setBool(Prefs.KEYS.ENABLED.toString(), false);
                    self.cordova.getActivity().stopService(starterServiceIntent);
                    // The error carries no message. Check-permission must be called to learn which
                    // permission is missing.
                    cbc.error("");
                }
            } else if (action.equalsIgnoreCase("disable-mob-mob")) {
                Intent starterServiceIntent = new Intent(this.cordova.getActivity(), StarterService.class);
                Prefs sharedPref = new Prefs(this.cordova.getActivity());
                sharedPref.apply();
                sharedPref.setBool(Prefs.KEYS.ENABLED.toString(), false);
                self.cordova.getActivity().stopService(starterServiceIntent);
                cbc.success();
            } else if (action.equalsIgnoreCase("request-overtop")) {
                // Opens the system overlay-permission screen for this package. Success means only
                // that the screen was launched, not that the permission was granted.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + self.webView.getContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                self.cordova.getActivity().startActivityForResult(intent, 1);
                cbc.success();
            } else if (action.equalsIgnoreCase("request-systemwrite")) {
                // Same pattern for the write-settings screen. It is started without waiting for a
                // result.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + self.webView.getContext().getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                self.cordova.getActivity().startActivity(intent);
                cbc.success();
            } else if (action.equalsIgnoreCase("check-permission")) {
                Boolean overtop = true;
                Context c = this.cordova.getActivity();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this.cordova.getActivity())) {
                        overtop = false;
                    }
                } else {
                    // Probe the overlay permission by adding and removing a dummy system window
                    try {

                        Button go = new Button(c);
                        go.setText("test");
                        go.setEnabled(true);

                        WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.WRAP_CONTENT,
                                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                                PixelFormat.TRANSLUCENT
                        );
                        FrameLayout frameLayout = new FrameLayout(c) {
                            @Override
                            public boolean dispatchKeyEvent(KeyEvent event) {
                                return super.dispatchKeyEvent(event);
                            }
                        };
                        frameLayout.setBackgroundColor(Color.BLACK);
                        frameLayout.setForegroundGravity(Gravity.CENTER);
                        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).addView(frameLayout, myParams);
                        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).removeView(frameLayout);
                        go.setVisibility(View.INVISIBLE);
                        overtop = true;
                    } catch (Exception e1) {
                        overtop = false;
                    }
                }

                Boolean systemwrite = true;
                if (Utils.isAndroidNewerThanM()) {
                    if (!Settings.System.canWrite(c)) {
                        systemwrite = false;
                    }
                }

                JSONObject result = new JSONObject();
                result.put("overtop", overtop);
                result.put("systemwrite", systemwrite);
                cbc.success(result);
            }
        }
        // Always reports the call as handled. Failures are reported only through cbc.
        return true;
    }

    /**
     * Any signal other than play, stop or restart starts nothing, but cbc still receives success.
     * execute passes only "play" and "stop".
     */
    private void scan(String signal, CallbackContext cbc) {
        BLETool.log("", "scan");
        if (signal.equalsIgnoreCase("play")) {
            BLETool.log("", "play scan");
            self.plusbleManager.startScan();
        } else if (signal.equalsIgnoreCase("stop")) {
            BLETool.log("", "stop scan");
            self.plusbleManager.stopScan();
        } else if (signal.equalsIgnoreCase("restart")) {
            BLETool.log("", "restart scan");
            self.plusbleManager.restartScan();
        }
        cbc.success();
    }

    /**
     * A JSONException from the manager is sent as an error to the CallbackContext that execute
     * stored in ref under "callbackId". loadInfo, perform and learnIR follow the same pattern.
     */
    private void connect(String dkey, JSONObject ref) {
        try {
            self.plusbleManager.connect(dkey, ref);
        } catch (JSONException e) {
            e.printStackTrace();
            ((CallbackContext) ref.opt("callbackId")).error(e.toString());
        }
    }

    private void loadInfo(String dkey, JSONObject ref) {
        try {
            self.plusbleManager.loadInfo(dkey, ref);
        } catch (JSONException e) {
            e.printStackTrace();
            ((CallbackContext) ref.opt("callbackId")).error(e.toString());
        }
    }

    /**
     * No exception handling here; whatever the manager throws reaches execute.
     */
    private void onOff(String dkey, JSONObject ref) {
        self.plusbleManager.onOff(dkey, ref);
    }

    private void pwmOnOff(String dkey, JSONObject ref) {
        self.plusbleManager.pwmOnOff(dkey, ref);
    }

    /**
     * A JSONException is only logged, so the JavaScript caller gets no error callback from this
     * path. addPeripherals and sendIR behave the same way.
     */
    private void addPeripheral(String dkey, JSONObject ref) {
        try {
            BLETool.log("", "hahahahahahahahahahahahahahahahah");
            self.plusbleManager.addPeripheral(dkey, ref);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addPeripherals(JSONObject ref) {
        try {
            self.plusbleManager.addPeripherals(ref);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void perform(String dkey, JSONObject ref) {
        try {
            self.plusbleManager.perform(dkey, ref);
        } catch (JSONException e) {
            e.printStackTrace();
            ((CallbackContext) ref.opt("callbackId")).error(e.toString());
        }
    }

    private void changemobmob(String dkey, JSONObject ref) {
        self.plusbleManager.changemobmob(dkey, ref);
    }

    /**
     * Exceptions are propagated; execute catches and logs them, and answers the caller with an
     * error.
     */
    private void setMobmobStatus(JSONObject ref) throws JSONException, Exception {
        self.plusbleManager.setMobmobStatus(ref);
    }

    private void updateData(String dkey, JSONObject ref) {
        self.plusbleManager.updateData(dkey, ref);
    }

    private void sendIR(String dkey, JSONObject ref) {
        try {
            self.plusbleManager.sendIR(dkey, ref);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void learnIR(String dkey, JSONObject ref) {
        try {
            self.plusbleManager.learnIR(dkey, ref);
        } catch (JSONException e) {
            e.printStackTrace();
            ((CallbackContext) ref.opt("callbackId")).error(e.toString());
        }
    }

    private void loadTimers(String dkey, JSONObject ref) {
        self.plusbleManager.loadTimers(dkey, ref);
    }

    private void setIRToButton(String dkey, JSONObject ref) {
        self.plusbleManager.setIRToButton(dkey, ref);
    }

    // Quotes a value as a JavaScript string literal so it cannot break out of the generated call
    private static String jsQuote(String value) {
        // String.valueOf turns null into the text null before quoting. For example, the input a"b
        // becomes "a\"b" with its quotes escaped.
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Receives manager events. Each handler turns one event into a JavaScript call sent through
     * sendJavascriptCB, or into an answer on a stored CallbackContext.
     */
    private plusBLEManagerDelegate delegate = new plusBLEManagerDelegate() {
        @Override
        public void bleManagerDidUpdateState(int state) {
            // Only STATE_ON reports true. Transitional states such as turning on report false.
            if (state == BluetoothAdapter.STATE_ON) {
                self.sendJavascriptCB(
                        "onbluetoothupdate(true);");
            } else {
                self.sendJavascriptCB(
                        "onbluetoothupdate(false);");
            }
        }

        @Override
        public void didFoundPlusBLEPeripheral(String dkey) {
            // If dkey is unknown, p is null, and the resulting NullPointerException is caught and
            // logged below.
            plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
            try {
                // The data is copied by serialising and re-parsing it, so the channel edits below
                // never change p.data.
                JSONObject data = new JSONObject(p.data.toString());
                JSONObject channels = new JSONObject(p.data.getJSONObject("channels").toString());
                // Channel keys run from "0" to "11". Channels 0-7 copy their latest value as a
                // string. Channels 8-11 clamp an integer to [pwm_min, pwm_max] and rescale it to
                // 0-255. With min 10 and max 200, a value of 105 gives floor(95/190*255) = 127,
                // 250 clamps to 200 and gives 255, and 5 clamps to 10 and gives 0.
                for (int i = 0; i < 12; i++) {
                    if (p.latestChannels.has(i + "")) {
                        JSONObject l = p.latestChannels.getJSONObject(i + "");
                        if (i < 8) {
                            channels.put(i + "", l.getString("value"));
                        } else {
                            // A non-integer value throws NumberFormatException, which the catch
                            // (Exception) below logs.
                            int pwm = Integer.parseInt(l.getString("value"));
                            int pwm_min = 0;
                            if (p.data.has("pwm_min")) {
                                pwm_min = p.data.getInt("pwm_min");
                            }
                            int pwm_max = 255;
                            if (p.data.has("pwm_max")) {
                                pwm_max = p.data.getInt("pwm_max");
                            }
                            if (pwm < pwm_min) pwm = pwm_min;
                            if (pwm > pwm_max) pwm = pwm_max;
                            // If pwm_min equals pwm_max, 0.0/0.0 is NaN and the int cast yields 0.
                            double pc = Math.floor(((pwm * 1.0 - pwm_min) / (pwm_max - pwm_min)) * 255);
                            channels.put(i + "", (int) pc);
                        }
                    }
                }
                data.put("channels", channels);
                // data is inserted as a JSON literal, which JavaScript reads as an object.
                self.sendJavascriptCB("showperipheral(" + jsQuote(dkey) + ", " + data.toString() + ");");
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @Override
        public void didNotifyButtonClick(String dkey, String result) {
            // Builds the same merged copy of the channels as didFoundPlusBLEPeripheral.
            plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
            try {
                JSONObject data = new JSONObject(p.data.toString());
                JSONObject channels = new JSONObject(p.data.getJSONObject("channels").toString());
                for (int i = 0; i < 12; i++) {
                    if (p.latestChannels.has(i + "")) {
                        JSONObject l = p.latestChannels.getJSONObject(i + "");

                        if (i < 8) {
                            channels.put(i + "", l.getString("value"));
                        } else {
                            int pwm = Integer.parseInt(l.getString("value"));
                            int pwm_min = 0;
                            if (p.data.has("pwm_min")) {
                                pwm_min = p.data.getInt("pwm_min");
                            }
                            int pwm_max = 255;
                            if (p.data.has("pwm_max")) {
                                pwm_max = p.data.getInt("pwm_max");
                            }
                            if (pwm < pwm_min) pwm = pwm_min;
                            if (pwm > pwm_max) pwm = pwm_max;

                            double pc = Math.floor(((pwm * 1.0 - pwm_min) / (pwm_max - pwm_min)) * 255);

                            channels.put(i + "", (int) pc);
                        }
                    }
                }
                data.put("channels", channels);
                // The first two characters of result are passed through BLETool.convertHexToInt
                // and reduced by 100, so 107 is sent as 7. The remaining characters are sent as a
                // quoted string. A result shorter than two characters throws, and the exception is
                // logged.
                self.sendJavascriptCB(
                        "notifyButtonClick(" + jsQuote(dkey) + ", " +
                                (BLETool.convertHexToInt(result.substring(0, 2)) - 100) + ", " +
                                jsQuote(result.substring(2)) + ", " + data.toString() + ");");
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        @Override
        public void didCallback(String dkey, JSONObject result) {
            plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
            try {
                CallbackContext cbc;
                if (result.get("callbackId") instanceof String) {
                    String key = (String) result.get("callbackId");
                    cbc = self.cbcid2cbc.get(key);
                } else {
                    cbc = (CallbackContext) result.get("callbackId");
                }
                JSONObject data = new JSONObject(p.data.toString());
                JSONObject channels = new JSONObject(p.data.getJSONObject("channels").toString());

                // The waiting* bookkeeping keys are removed only from the copy sent back, so
                // p.data keeps its pending-command state.
                data.remove("waitingChannels");
                data.remove("waitingIO");
                data.remove("waitingNewRef");
                data.remove("waitingRef");
                data.remove("waitingRetryTime");
                data.remove("waitingTarget");
                data.remove("waitingAlready");

                for (int i = 0; i < 12; i++) {
                    if (p.latestChannels.has(i + "")) {
                        JSONObject l = p.latestChannels.getJSONObject(i + "");
                        if (i < 8) {
                            channels.put(i + "", l.getString("value"));
                        } else {
                            int pwm = Integer.parseInt(l.getString("value"));
                            int pwm_min = 0;
                            if (p.data.has("pwm_min")) {
                                pwm_min = p.data.getInt("pwm_min");
                            }
                            int pwm_max = 255;
                            if (p.data.has("pwm_max")) {
                                pwm_max = p.data.getInt("pwm_max");
                            }
                            if (pwm < pwm_min) pwm = pwm_min;
                            if (pwm > pwm_max) pwm = pwm_max;
                            double pc = Math.floor(((pwm * 1.0 - pwm_min) / (pwm_max - pwm_min)) * 255);
                            channels.put(i + "", (int) pc);
                        }
                    }
                }
                data.put("channels", channels);
                result.put("peripheral", data);
                // "success" is matched ignoring case. It clears the page's error display for this
                // peripheral and then succeeds. Any other result, such as "timeout", is copied
                // into "message" and sent as an error.
                if (result.getString("result").equalsIgnoreCase("success")) {
                    self.sendJavascriptCB("removeErrorMessage(" + jsQuote(dkey) + ");");
                    cbc.success(result);
                } else {
                    result.put("message", result.getString("result"));
                    cbc.error(result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void didMobmobUpdate(String dkey, String channel, String status, String callbackId) {
            plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
            try {
                JSONObject data = new JSONObject(p.data.toString());
                JSONObject channels = new JSONObject(p.data.getJSONObject("channels").toString());
                for (int i = 0; i < 12; i++) {
                    if (p.latestChannels.has(i + "")) {
                        JSONObject l = p.latestChannels.getJSONObject(i + "");
                        if (i < 8) {
                            channels.put(i + "", l.getString("value"));
                        } else {
                            int pwm = Integer.parseInt(l.getString("value"));
                            int pwm_min = 0;
                            if (p.data.has("pwm_min")) {
                                pwm_min = p.data.getInt("pwm_min");
                            }
                            int pwm_max = 255;
                            if (p.data.has("pwm_max")) {
                                pwm_max = p.data.getInt("pwm_max");
                            }
                            if (pwm < pwm_min) pwm = pwm_min;
                            if (pwm > pwm_max) pwm = pwm_max;
                            double pc = Math.floor(((pwm * 1.0 - pwm_min) / (pwm_max - pwm_min)) * 255);
                            channels.put(i + "", (int) pc);
                        }
                    }
                }
                data.put("channels", channels);
                self.sendJavascriptCB("mobmobUpdate(" + jsQuote(callbackId) + ", " + jsQuote(dkey) + ", " + jsQuote(channel) + ", " + jsQuote(status) + ", " + data.toString() + ");");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sends p.data as it is, without the channel merge, so the waiting fields are included.
        @Override
        public void didError(String dkey, String message) {
            plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
            self.sendJavascriptCB("didError(" + jsQuote(dkey) + ", " + p.data.toString() + ", " + jsQuote(message) + ");");
        }

        @Override
        public void didSceneSet(int index) {
            BLETool.log("", "click_scene_set(" + index + ");");
            self.sendJavascriptCB("click_scene_set(" + index + ");");
        }

        @Override
        public void didRoomOnOff(int index, int value) {
            self.sendJavascriptCB("_room_onoff(" + index + ", " + value + ");");
        }

        // Both strings are quoted with jsQuote before being written into the call.
        @Override
        public void didFoundPVI(String dkey, String pvi) {
            self.sendJavascriptCB(
                    "didFoundPvi(" + jsQuote(dkey) + ", " + jsQuote(pvi) + ")");
        }
    };

    /**
     * Scripts are posted to the WebView's view thread, because delegate events may arrive on other
     * threads and WebView calls must run on the UI thread. From KitKat onward sendJavascript is
     * used; earlier releases load a javascript: URL instead.
     */
    public void sendJavascriptCB(final String cb) {
        self.webView.getView().post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    self.webView.sendJavascript(cb);
                } else {
                    self.webView.loadUrl("javascript:" + cb);
                }
            }
        });
    }

    /**
     * Deletes depth-first: files first, then each subdirectory recursively, and finally the folder
     * itself. A null or missing folder, or one that is not a directory, returns with nothing
     * deleted. layer is incremented on each recursion but never read.
     */
    private void delFile(int layer, File folder) {
        if (folder == null || !folder.exists()) return;
        if (!folder.isDirectory()) return;
        for (File item : folder.listFiles()) {
            if (item.isDirectory()) {
                delFile(layer + 1, item);
            } else {
                item.delete();
            }
        }
        folder.delete();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        android.os.Process.killProcess(android.os.Process.myPid());
    }


}
