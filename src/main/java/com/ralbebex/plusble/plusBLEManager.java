/*
 * Keeps a registry of peripherals keyed by dkey, filled both from scan results and from cloud
 * records, and passes app commands on to them. Scanning runs as a timed loop of ten seconds on and
 * four seconds off. A one-shot timer set ten seconds after the first scan picks a peripheral and
 * calls perform on it. When a peripheral's data has mobmobState 1, its commands go to the delegate
 * as pipe-delimited strings. refreshMesh groups peripherals into numbered networks by their
 * mesh_head and mesh_tail links. The cloud calls need updateAPI to run first, because it builds
 * the URL and parameter strings they use.
 */
package com.ralbebex.plusble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state sits in public fields and maps that the callbacks and timers below read and write
 * directly, so any method can see a half-updated registry if it runs between steps.
 */
public class plusBLEManager {

    /**
     * Alias for this, so the anonymous Runnables and callbacks below can reach the manager's
     * members without writing plusBLEManager.this.
     */
    private final plusBLEManager self = this;
    /**
     * Request code passed with the Bluetooth enable prompt; the location settings prompt in
     * checkResume uses 4.
     */
    private final int REQUEST_ENABLE_BT = 3;

    public Activity activity;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    private Boolean b_only_plusble;
    /**
     * True while a scan is running; startScan, pauseScan and the adapter-state branch keep it in
     * step with the adapter.
     */
    public Boolean b_scanning;
    /**
     * While true, restartScan keeps cycling the scan; startScan sets it and stopScan clears it.
     */
    public Boolean b_scanloop;
    /**
     * Set once the checkConnect timer has been armed, so later startScan calls do not arm it
     * again; findConnect also sets it after finding a target.
     */
    public Boolean b_checkconnect;
    public Boolean b_waiting_mobmob = false;

    /**
     * Each prompt flag makes checkResume open its settings screen at most once, since no shown
     * code sets them back to false.
     */
    public Boolean b_checkble = false;
    public Boolean b_checklocation = false;

    /**
     * Registry of peripheral objects by dkey; scan callbacks, addPeripheral and addPeripherals are
     * the only shown code that adds entries, and nothing here removes them.
     */
    public HashMap<String, plusBLEPeripheral> peripherals = new HashMap<String, plusBLEPeripheral>();
    /**
     * Maps a mackey to the network id that refreshMesh assigns; it is cleared and rebuilt on every
     * refresh.
     */
    public HashMap<String, Integer> mesh_link = new HashMap<String, Integer>();
    /**
     * Network id, as a decimal string, to the number of mackeys in mesh_link that carry that id.
     */
    public HashMap<String, Integer> mesh_size = new HashMap<String, Integer>();
    /**
     * mackey to dkey lookup filled by refreshMesh; unlike mesh_link it is never cleared, so
     * entries from earlier refreshes stay.
     */
    public HashMap<String, String> mackey2dkey = new HashMap<String, String>();

    /**
     * Limit on peripherals with bleState 1; getConnectingDevice disconnects idle ones once the
     * count reaches it.
     */
    public int MAX_BLE_CONN = 3;

    /**
     * Base request URL ending in route=api/, to which a route name such as fetchPeripherals is
     * appended; empty until updateAPI runs.
     */
    public String API;
    public String API_PARAS;

    public int customer_id;
    public String mobile_identify;
    public String api_token;

    public plusBLEManagerDelegate delegate;

    /**
     * The receiver is registered before the adapter is read, so a state change during construction
     * still reaches bleStateChangeReceiver; checkResume at the end may start scanning straight
     * away.
     */
    public plusBLEManager(Activity p_activity) {
        self.activity = p_activity;
        self.activity.getApplicationContext().registerReceiver(self.bleStateChangeReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        self.bluetoothManager = (BluetoothManager) self.activity.getSystemService(Context.BLUETOOTH_SERVICE);
        self.bluetoothAdapter = self.bluetoothManager.getAdapter();
        self.b_only_plusble = true;
        self.b_scanning = false;
        self.b_checkconnect = false;
        self.peripherals = new HashMap<String, plusBLEPeripheral>();
        self.mesh_link = new HashMap<String, Integer>();
        self.mesh_size = new HashMap<String, Integer>();
        self.mackey2dkey = new HashMap<String, String>();
        self.API = "";
        self.API_PARAS = "";
        self.customer_id = 0;
        self.mobile_identify = "";
        self.api_token = "";

        checkResume();
    }

    /**
     * Checks location first, then Bluetooth, and starts scanning only when both are on. Each call
     * opens at most one prompt. Because of the flags, a repeat call while location is still off
     * does nothing, instead of opening the settings screen again.
     */
    public void checkResume() {
        if (!self.isLocationEnabled(self.activity.getApplicationContext())) {
            if (!b_checklocation) {
                Intent enableLocationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                self.activity.startActivityForResult(enableLocationIntent, 4);
                b_checklocation = true;
            }
        } else if (self.bluetoothAdapter == null || !self.bluetoothAdapter.isEnabled()) {
            if (!b_checkble) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                self.activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                b_checkble = true;
            }
        } else {
            self.startScan();
        }
    }

    /**
     * Stores the flag, then runs the normal start path.
     */
    public void startScan(Boolean b_only_plusble) {
        self.b_only_plusble = b_only_plusble;
        self.startScan();
    }

    /**
     * Called both for the first start and from the restart timers. On the first call it arms a
     * one-shot checkConnect after 10000 ms. If a scan is already running, the scan is cycled
     * through restartScan instead of a second scan being started. Otherwise the adapter state
     * decides what happens. STATE_TURNING_ON matches no case, so nothing happens then.
     */
    public void startScan() {
        self.b_scanloop = true;

        if (!self.b_checkconnect) {
            self.b_checkconnect = true;
            BLETool.setTimeout("checkConnect", new Runnable() {
                @Override
                public void run() {
                    try {
                        self.checkConnect();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, 10000);
        }

        if (self.b_scanning) {
            self.restartScan();
        } else {

            switch (self.bluetoothAdapter.getState()) {
                // This asks the adapter to turn on but starts no scan in this call; the receiver's
                // STATE_ON branch only notifies the delegate.
                case BluetoothAdapter.STATE_OFF:
                    self.b_scanning = false;
                    self.bluetoothAdapter.enable();
                    break;
                case BluetoothAdapter.STATE_ON:
                    // Below Lollipop the legacy callback API is used. Otherwise the scanner runs
                    // in low-latency mode with an empty filter list. Every advertisement is
                    // therefore reported, and the callbacks keep only the ones that
                    // BLETool.isPlusBLEPeripheral accepts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        self.bluetoothAdapter.startLeScan(mLeScanCallback);
                    } else {
                        ScanSettings settings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                .build();
                        List<ScanFilter> filters = new ArrayList<ScanFilter>();

                        self.bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
                    }
                    self.b_scanning = true;
                    // This timer makes the loop work. After 10000 ms restartScan pauses the scan
                    // and sets a 4000 ms timer that calls startScan, which sets this timer again.
                    // A scan started at 0 s is therefore paused at 10 s, resumed at 14 s and
                    // paused again at 24 s.
                    BLETool.setTimeout("restartScan", new Runnable() {
                        @Override
                        public void run() {
                            self.restartScan();
                        }
                    }, 10000);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    self.b_scanning = false;
                    // While the adapter is turning off, this retries after one second until it
                    // reports STATE_OFF or STATE_ON.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            self.startScan();
                        }
                    }, 1000);
                    break;
            }
        }

    }

    /**
     * Clears the pending restartScan timeout first, so a paused scan is not restarted by an
     * earlier timer.
     */
    public void pauseScan() {
        BLETool.clearTimeout("restartScan");
        // Stopping is skipped when the adapter is off or missing, since the scanner cannot be
        // reached then; b_scanning is cleared only when a stop was actually issued.
        if (self.b_scanning && self.bluetoothAdapter != null && self.bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                self.bluetoothAdapter.stopLeScan(mLeScanCallback);
            } else {
                self.bluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            self.b_scanning = false;
        }
    }

    /**
     * Does nothing once stopScan has cleared b_scanloop. If a scan is running, it pauses it and
     * resumes it 4000 ms later; if not, it starts one at once.
     */
    public void restartScan() {
        if (self.b_scanloop) {
            if (self.b_scanning) {
                self.pauseScan();
                BLETool.setTimeout("restartScan", new Runnable() {
                    @Override
                    public void run() {
                        self.startScan();
                    }
                }, 4000);
            } else {
                self.startScan();
            }
        }
    }

    /**
     * Clearing the loop flag first means any restartScan call still on its way does nothing; a
     * later startScan turns the loop back on.
     */
    public void stopScan() {
        self.b_scanloop = false;
        self.pauseScan();
    }

    /**
     * Like the other per-dkey commands, this returns 1 when the dkey is known and the call was
     * passed on, and 0 when it is not. A JSONException from the peripheral reaches the caller.
     */
    public int connect(String dkey, JSONObject dict) throws JSONException {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            self.peripherals.get(dkey).connect(dict);
        }
        return task;
    }

    public int loadInfo(String dkey, JSONObject dict) throws JSONException {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            self.peripherals.get(dkey).loadInfo(dict);
        }
        return task;
    }

    /**
     * If the peripheral is reached through mobmob (mobmobState 1), nothing is sent to the
     * peripheral object. The delegate gets "cloud_prepare|onOff|value|lastfor" for the given
     * channel instead. For value "1" with no lastfor that is "cloud_prepare|onOff|1|0". A missing
     * channel, value or callbackId is caught and printed, and 1 is still returned.
     */
    public int onOff(String dkey, JSONObject dict) {
        int task = 1;
        try {
            if (!self.peripherals.containsKey(dkey)) {
                task = 0;
            } else {
                plusBLEPeripheral p = self.peripherals.get(dkey);
                if (p.data.has("mobmobState") && p.data.getInt("mobmobState") == 1) {
                    self.delegate.didMobmobUpdate(dkey, dict.getString("channel"), "cloud_prepare|onOff|" + dict.getString("value") + "|" + (dict.has("lastfor") ? dict.getInt("lastfor") : 0), dict.get("callbackId").toString());
                } else {
                    self.peripherals.get(dkey).onOff(dict);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Same routing as onOff, except that the last field of the mobmob string is always "0".
     */
    public int pwmOnOff(String dkey, JSONObject dict) {
        int task = 1;
        try {
            if (!self.peripherals.containsKey(dkey)) {
                task = 0;
            } else {
                plusBLEPeripheral p = self.peripherals.get(dkey);
                if (p.data.has("mobmobState") && p.data.getInt("mobmobState") == 1) {
                    self.delegate.didMobmobUpdate(dkey, dict.getString("channel"), "cloud_prepare|pwmOnOff|" + dict.getString("value") + "|" + "0", dict.get("callbackId").toString());
                } else {
                    self.peripherals.get(dkey).pwmOnOff(dict);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return task;
    }

    /**
     * Removes "action" from the caller's object before it is used. A new dkey is built from the
     * dict, updated with it, and then the mesh is recomputed; a known dkey is only updated and the
     * mesh is left as it is.
     */
    public int addPeripheral(String dkey, JSONObject dict) throws JSONException {
        int task = 1;
        dict.remove("action");

        if (!self.peripherals.containsKey(dkey)) {
            self.peripherals.put(dkey, new plusBLEPeripheral(self.activity, self, dkey, dict));
            self.peripherals.get(dkey).update(dict);

            self.refreshMesh();
        } else {
            self.peripherals.get(dkey).update(dict);
        }

        return task;
    }

    /**
     * Each record in "data" is wrapped as {"notsync": "", "dkey": ..., "data": record} before it
     * is passed on. The mesh is recomputed once, on a timer of 100 ms per record: 12 records give
     * 1200 ms, and an empty array gives 0. A record without "dkey" throws and ends the loop before
     * the timer is set.
     */
    public int addPeripherals(JSONObject dict) throws JSONException {
        int task = 1;
        dict.remove("action");
        JSONArray data = dict.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            String dkey = data.getJSONObject(i).getString("dkey");
            JSONObject ref2 = new JSONObject();
            ref2.put("notsync", "");
            ref2.put("dkey", dkey);
            ref2.put("data", data.getJSONObject(i));
            if (!self.peripherals.containsKey(dkey)) {
                self.peripherals.put(dkey, new plusBLEPeripheral(self.activity, self, dkey, ref2));
                self.peripherals.get(dkey).update(ref2);


            } else {
                self.peripherals.get(dkey).update(ref2);
            }
        }

            BLETool.setTimeout("refreshMesh", new Runnable() {
                @Override
                public void run() {
                    try {
                        self.refreshMesh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, data.length() * 100);

        return task;
    }

    public int perform(String dkey, JSONObject dict) throws JSONException {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            self.peripherals.get(dkey).perform(dict);
        }
        return task;
    }

    /**
     * Any exception from the peripheral is printed and swallowed, so 1 is returned for every known
     * dkey.
     */
    public int changemobmob(String dkey, JSONObject dict) {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            try {
                self.peripherals.get(dkey).changemobmob(dict);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return task;
    }

    /**
     * Expects "peripherals" (an object keyed by dkey) and "mobile_identify". Only dkeys already in
     * the registry are visited; dkeys that appear only in the dict are ignored. A listed
     * peripheral is marked found from mobmob after its update, and an unlisted one is marked lost.
     */
    public int setMobmobStatus(JSONObject dict) throws JSONException, Exception {
        int task = 1;

        for (String dkey : self.peripherals.keySet()) {
            plusBLEPeripheral p = self.peripherals.get(dkey);
            if (dict.getJSONObject("peripherals").has(dkey)) {
                // A lockStatus of "mobmob", in any letter case, applies the record and then the
                // lock status.
                if (dict.getJSONObject("peripherals").getJSONObject(dkey).has("lockStatus") && dict.getJSONObject("peripherals").getJSONObject(dkey).getString("lockStatus").equalsIgnoreCase("mobmob")) {
                    p.update(dict.getJSONObject("peripherals").getJSONObject(dkey));
                    p.updateLockStatus("mobmob");
                } else  {

                    // If the peripheral can be reached here (rssilv above 0, bleState 1 or
                    // meshState 1), the cloud "channels" are removed from the caller's dict first,
                    // so the update leaves the local channel state alone.
                    if (((p.data.has("rssilv") && p.data.getInt("rssilv") > 0) || (p.data.has("bleState") && p.data.getInt("bleState") == 1) || (p.data.has("meshState") && p.data.getInt("meshState") == 1)) && dict.getJSONObject("peripherals").getJSONObject(dkey).has("data") && dict.getJSONObject("peripherals").getJSONObject(dkey).getJSONObject("data").has("channels")) {
                        dict.getJSONObject("peripherals").getJSONObject(dkey).getJSONObject("data").remove("channels");
                    }

                    p.update(dict.getJSONObject("peripherals").getJSONObject(dkey));
                }

                p.foundFromMobmob(dict.getString("mobile_identify"));
            } else {
                p.lostFromMobmob(dict.getString("mobile_identify"));
            }
        }

        return task;
    }

    /**
     * JSONException from the peripheral is printed and swallowed; the result is 1 for any known
     * dkey.
     */
    public int updateData(String dkey, JSONObject dict) {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            try {
                self.peripherals.get(dkey).updateData(dict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return task;
    }

    /**
     * Under mobmob the command goes to the delegate with the fixed channel string "9999,10000" and
     * "cloud_prepare|sendIR|data|learned". If "data", "learned" or "callbackId" is missing, the
     * error is caught and 1 is returned.
     */
    public int sendIR(String dkey, JSONObject dict) throws JSONException {
        int task = 1;
        try {
            if (!self.peripherals.containsKey(dkey)) {
                task = 0;
            } else {
                plusBLEPeripheral p = self.peripherals.get(dkey);
                if (p.data.has("mobmobState") && p.data.getInt("mobmobState") == 1) {
                    self.delegate.didMobmobUpdate(dkey, "9999,10000", "cloud_prepare|sendIR|" + dict.getString("data") + "|" + dict.getInt("learned"), dict.get("callbackId").toString());
                } else {
                    self.peripherals.get(dkey).sendIR(dict);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return task;
    }

    public int learnIR(String dkey, JSONObject dict) throws JSONException {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            self.peripherals.get(dkey).learnIR(dict);
        }
        return task;
    }

    /**
     * JSONException is swallowed here, so only an unknown dkey gives 0.
     */
    public int loadTimers(String dkey, JSONObject dict) {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            try {
                self.peripherals.get(dkey).loadTimers(dict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return task;
    }

    public int setIRToButton(String dkey, JSONObject dict) {
        int task = 1;
        if (!self.peripherals.containsKey(dkey)) {
            task = 0;
        } else {
            try {
                self.peripherals.get(dkey).setIRToButton(dict);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return task;
    }

    /**
     * customer_id, mobile_identify and api_token each keep their previous value when their key is
     * absent. With "API" set to "X?a=1" and token "t", API becomes "X?a=1&api_token=t&route=api/".
     * A missing "API" key throws before the fetch starts, and a failing fetch is only printed.
     */
    public void updateAPI(JSONObject dict) throws JSONException {
        if (dict.has("customer_id")) {
            self.customer_id = dict.getInt("customer_id");
        }
        if (dict.has("mobile_identify")) {
            self.mobile_identify = dict.getString("mobile_identify");
        }
        if (dict.has("api_token")) {
            self.api_token = dict.getString("api_token");
        }
        self.API_PARAS = "customer_id=" + self.customer_id + "&mobile_identify=" + self.mobile_identify;
        self.API = dict.getString("API") + "&api_token=" + self.api_token + "&route=api/";

        try {
            self.fetchPeripherals();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the cloud API for this customer's peripherals; the reply's "data" array of records goes
     * to addPeripherals.
     */
    public void fetchPeripherals() throws Exception {
        BLETool.sendRequest(self.API + "fetchPeripherals", self.API_PARAS, new BLEHttpCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    self.addPeripherals(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only peripherals whose data has ismobmob 1 are posted. An exception from one post leaves
     * this method, so the peripherals after it in map order are not synced.
     */
    public void syncPeripherals() throws Exception {
        for (String dkey : self.peripherals.keySet()) {
            plusBLEPeripheral p = self.peripherals.get(dkey);
            if (p.data.has("ismobmob") && p.data.getInt("ismobmob") == 1) {
                self.syncPeripheral(dkey);
            }
        }
    }

    /**
     * Posts with no extra parameters.
     */
    public void syncPeripheral(String dkey) throws Exception {
        self.syncPeripheral(dkey, new JSONObject());
    }

    /**
     * Posts the peripheral's data to the cloud API, with each additional para beside it.
     */
    public void syncPeripheral(String dkey, JSONObject additionalParas) throws Exception {
        // dkey and the data JSON are URL-encoded, but the extra keys are appended as they are and
        // only their values are encoded: {"action": "on"} adds "&action=on". An unknown dkey fails
        // on the get before any request is sent. The null callback means the reply is not read.
        String paras = self.API_PARAS + "&dkey=" + URLEncoder.encode(dkey, "UTF-8")
                + "&data=" + URLEncoder.encode(self.peripherals.get(dkey).data.toString(), "UTF-8");
        Iterator<String> keys = additionalParas.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            paras += "&" + key + "=" + URLEncoder.encode(additionalParas.get(key).toString(), "UTF-8");
        }
        BLETool.sendRequest(self.API + "syncPeripheral", paras, null);
    }

    /**
     * Rebuilds mesh_link and mesh_size from every peripheral that has a non-empty mackey and both
     * mesh_head and mesh_tail; all other peripherals are left out. Network ids are numbered from 0
     * in map order. A head or tail that is already in another network makes that whole network
     * take this one's id.
     */
    public void refreshMesh() throws JSONException {
        self.mesh_link.clear();
        int new_network_id = 0;
        Set<String> keys = self.peripherals.keySet();
        for (String dkey : keys) {
            plusBLEPeripheral p = self.peripherals.get(dkey);
            if (!p.mackey.equalsIgnoreCase("") && p.mackey != null && p.data.has("mesh_head") && p.data.has("mesh_tail")) {
                self.mackey2dkey.put(p.mackey, p.dkey);
                String mesh_head_mackey = p.data.getString("mesh_head");
                String mesh_tail_mackey = p.data.getString("mesh_tail");
                int network_id;
                // The network id is taken from the peripheral's own mackey (already linked as
                // another's head or tail), then the head, then the tail, so a peripheral joins
                // whichever known mesh it is linked to before a new id is opened; the merges below
                // join the others to it.
                if (self.mesh_link.containsKey(p.mackey)) {
                    network_id = self.mesh_link.get(p.mackey);
                } else if (self.mesh_link.containsKey(mesh_head_mackey)) {
                    network_id = self.mesh_link.get(mesh_head_mackey);
                } else if (self.mesh_link.containsKey(mesh_tail_mackey)) {
                    network_id = self.mesh_link.get(mesh_tail_mackey);
                } else {
                    network_id = new_network_id ++;
                }
                // The peripheral's own mackey is stored lower-cased, while head and tail mackeys
                // are stored as given.
                self.mesh_link.put(p.mackey.toLowerCase(), network_id);
                // A head that is empty or twelve zeros is skipped, so it creates no entry and
                // merges nothing.
                if (!mesh_head_mackey.equalsIgnoreCase("") && !mesh_head_mackey.equalsIgnoreCase("000000000000") && mesh_head_mackey != null) {
                    // Example: A (head b) takes id 0, giving a and b id 0, and D (no links) takes
                    // id 1. E then has head a (id 0) and tail d (id 1). E takes id 0 through its
                    // head, and its tail relabels every id-1 entry to 0.
                    if (self.mesh_link.containsKey(mesh_head_mackey) && self.mesh_link.get(mesh_head_mackey) != network_id) {
                        int need_replace_network_id = self.mesh_link.get(mesh_head_mackey);
                        for (String key : self.mesh_link.keySet()) {
                            if (self.mesh_link.get(key) == need_replace_network_id) {
                                self.mesh_link.put(key, network_id);
                            }
                        }
                    } else {
                        self.mesh_link.put(mesh_head_mackey, network_id);
                    }
                }
                if (!mesh_tail_mackey.equalsIgnoreCase("") && !mesh_tail_mackey.equalsIgnoreCase("000000000000") && mesh_tail_mackey != null) {
                    if (self.mesh_link.containsKey(mesh_tail_mackey) && self.mesh_link.get(mesh_tail_mackey) != network_id) {
                        int need_replace_network_id = self.mesh_link.get(mesh_tail_mackey);
                        for (String key : self.mesh_link.keySet()) {
                            if (self.mesh_link.get(key) == need_replace_network_id) {
                                self.mesh_link.put(key, network_id);
                            }
                        }
                    } else {
                        self.mesh_link.put(mesh_tail_mackey, network_id);
                    }
                }
            }
         }
        self.mesh_size.clear();
        // Counts entries per id from 0 up to the last id handed out. An id emptied by a merge gets
        // no entry, so mesh_size can skip numbers. In the example above it ends as {"0": 5}: a, b,
        // d, e and the peripheral D itself under its own mackey.
        for (Integer i = 0; i < new_network_id; i ++) {
            for (String key: self.mesh_link.keySet()) {
                if (self.mesh_link.get(key) == i) {
                    int count = 1;
                    if (self.mesh_size.containsKey(i.toString())) {
                        count = self.mesh_size.get(i.toString()) + 1;
                    }
                    self.mesh_size.put(i.toString(), count);
                }
            }
        }
    }

    public void getMesh(String p_mackey) {
    }

    /**
     * Cancels the pending checkConnect and returns the dkey to connect through, or "" if none
     * qualifies. Peripherals with rssilv 0 are skipped. A peripheral in a mesh larger than 1 with
     * connectedSize above 0 and bleState 1 or 2 is taken at once. Otherwise the candidates need
     * rssi of at least -90, connectedSize below 3 and mnSize of at least 2. A missing rssilv,
     * mnSize or connectedSize throws JSONException.
     */
    public String findConnect() throws JSONException {
        BLETool.clearTimeout("checkConnect");

        String targetDkey = "";
        for (String dkey : self.peripherals.keySet()) {
            if (self.peripherals.get(dkey).data.getInt("rssilv") == 0) {
                continue;
            }
            if (self.peripherals.get(dkey).data.getInt("mnSize") > 1 && self.peripherals.get(dkey).data.getInt("connectedSize") > 0 && self.peripherals.get(dkey).data.has("bleState") && (self.peripherals.get(dkey).data.getInt("bleState") == 1 || self.peripherals.get(dkey).data.getInt("bleState") == 2)) {
                targetDkey = dkey;
                break;
            }
            if (self.peripherals.get(dkey).data.has("rssi") && self.peripherals.get(dkey).data.getInt("rssi") >= -90 && self.peripherals.get(dkey).data.getInt("connectedSize") < 3 && self.peripherals.get(dkey).data.getInt("mnSize") >= 2) {
                if (targetDkey.equalsIgnoreCase("")) {
                    targetDkey = dkey;
                } else if (self.peripherals.get(dkey).data.getInt("mnSize") > self.peripherals.get(targetDkey).data.getInt("mnSize")) {
                    targetDkey = dkey;
                } else if (self.peripherals.get(dkey).data.getInt("mnSize") == self.peripherals.get(targetDkey).data.getInt("mnSize")) {
                    if (self.peripherals.get(dkey).data.getInt("connectedSize") < self.peripherals.get(targetDkey).data.getInt("connectedSize")) {
                        targetDkey = dkey;
                    } else if (self.peripherals.get(dkey).data.getInt("connectedSize") == self.peripherals.get(targetDkey).data.getInt("connectedSize")) {
                        if (self.peripherals.get(dkey).data.getInt("rssi") > self.peripherals.get(targetDkey).data.getInt("rssi")) {
                            targetDkey = dkey;
                        }
                    }
                }
            }
        }
        if (!targetDkey.equalsIgnoreCase("")) {
            BLETool.clearTimeout("checkConnect");
            // Marks the check as done, so startScan does not arm checkConnect again after a target
            // was found here.
            self.b_checkconnect = true;
        }
        return targetDkey;
    }

    /**
     * Pauses any running scan and sets restartScan for 30000 ms later. With b_scanning false at
     * that point, restartScan calls startScan directly, which gives a 30-second quiet period as
     * long as the loop flag is still set.
     */
    public void delayRescan() {
        if (self.b_scanning) {
            self.pauseScan();
        }
        BLETool.setTimeout("restartScan", new Runnable() {
            @Override
            public void run() {
                self.restartScan();
            }
        }, 30000);
    }

    /**
     * From KitKat on this reads LOCATION_MODE. If the setting is missing, the mode stays 0, which
     * is LOCATION_MODE_OFF, and the result is false. Earlier releases count location as on when
     * the allowed-providers list is non-empty.
     */
    public boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;
        boolean isEnabled = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
        }else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            isEnabled = !TextUtils.isEmpty(locationProviders);
        }
        return isEnabled;
    }

    /**
     * Runs once, from the timer that startScan sets 10000 ms after the first scan, and does not
     * set itself again. It picks a peripheral using the same candidate rules and ranking as
     * findConnect, but with no early pick, and calls perform with an empty object on it. Nothing
     * happens when no peripheral qualifies. rssi is read without a has check, so a peripheral that
     * has rssilv but no rssi throws.
     */
    public void checkConnect() throws JSONException {
        String targetDkey = "";
        for (String dkey : self.peripherals.keySet()) {
            plusBLEPeripheral ref_peripheral = self.peripherals.get(dkey);

            if (ref_peripheral.data.getInt("rssilv") == 0) {
                continue;
            }

            if (ref_peripheral.data.getInt("rssi") >= -90 && ref_peripheral.data.getInt("connectedSize") < 3 && ref_peripheral.data.getInt("mnSize") > 1) {
                if (targetDkey.equalsIgnoreCase("")) {
                    targetDkey = dkey;
                } else {

                    plusBLEPeripheral target_peripheral = self.peripherals.get(targetDkey);

                    if (ref_peripheral.data.getInt("mnSize") > target_peripheral.data.getInt("mnSize")) {
                        targetDkey = dkey;
                    } else if (ref_peripheral.data.getInt("mnSize") == target_peripheral.data.getInt("mnSize")) {
                        if (ref_peripheral.data.getInt("connectedSize") < target_peripheral.data.getInt("connectedSize")) {
                            targetDkey = dkey;
                        } else if (ref_peripheral.data.getInt("connectedSize") == target_peripheral.data.getInt("connectedSize")) {
                            if (ref_peripheral.data.getInt("rssi") > target_peripheral.data.getInt("rssi")) {
                                targetDkey = dkey;
                            }
                        }
                    }
                }
            }
        }

        if (!targetDkey.equalsIgnoreCase("")) {
            JSONObject ref = new JSONObject();
            self.peripherals.get(targetDkey).perform(ref);
        }
    }

    /**
     * Counts the other peripherals that are busy: connecting (bleState 2), or disconnected
     * (bleState 0) with queued actions. If the ones with bleState 1 reach MAX_BLE_CONN, it adds
     * one more and disconnects idle connected peripherals until the count drops below the limit.
     * Example: 2 connecting and 3 connected with a limit of 3 gives i = 3 and one disconnect, so
     * the result is 15. Peripherals that have queued actions are never disconnected, so the limit
     * can stay reached. A peripheral without bleState throws.
     */
    public int getConnectingDevice(String selfdkey) throws JSONException {
        int i = 0;
        int connected = 0;
        plusBLEPeripheral peripheral = self.peripherals.get(selfdkey);
        for (String dkey : self.peripherals.keySet()) {
            if (dkey.equalsIgnoreCase(selfdkey)) {
                continue;
            }
            plusBLEPeripheral p = self.peripherals.get(dkey);
            if (p.actions.size() > 0 && p.data.getInt("bleState") == 0) {
                i ++;
                continue;
            }
            if (p.data.getInt("bleState") == 2) {
                i ++;
                continue;
            }
            if (p.data.getInt("bleState") == 1) {
                connected ++;
                continue;
            }
        }
        if (connected >= self.MAX_BLE_CONN) {
            //disconnect some others peripheral
            i ++;
            for (String dkey : self.peripherals.keySet()) {
                if (dkey.equalsIgnoreCase(selfdkey)) {
                    continue;
                }
                if (self.peripherals.get(dkey).data.getInt("bleState") == 1 && self.peripherals.get(dkey).actions.size() <= 0) {
                    self.peripherals.get(dkey).disconnect();
                    connected --;
                }
                if (connected < self.MAX_BLE_CONN) {
                    break;
                }
            }
        }
        // The result is five per busy peripheral.
        return i * 5;
    }

    /**
     * Legacy scan callback. The work is moved to the UI thread, so registry changes from this path
     * happen there.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice peripheral, final int rssi, final byte[] scanRecord) {
            self.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String dkey = BLETool.isPlusBLEPeripheral(peripheral, scanRecord);
                    if (!dkey.equalsIgnoreCase("")) {
                        if (self.peripherals.containsKey(dkey)) {
                            try {
                                // Known peripherals are updated at most about every four seconds.
                                // The age is divided as whole seconds and must be above 3: 3.9 s
                                // rounds to 3 and is skipped, 4.0 s gives 4 and updates.
                                // lastDiscoverDate must hold a Date object, or the cast fails.
                                if (!self.peripherals.get(dkey).data.has("lastDiscoverDate") || ((new Date().getTime() - ((Date) self.peripherals.get(dkey).data.get("lastDiscoverDate")).getTime()) / 1000 > 3)) {
                                    self.peripherals.get(dkey).update(peripheral, rssi, scanRecord, false);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // A new dkey is created from the advertisement, updated once, and
                                // then the mesh is recomputed so its links are counted.
                                self.peripherals.put(dkey, new plusBLEPeripheral(self.activity, self, dkey, peripheral, rssi, scanRecord));
                                self.peripherals.get(dkey).update(peripheral, rssi, scanRecord, false);
                                self.refreshMesh();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            });
        }
    };

    /**
     * Lollipop-and-later callback with the same throttle and registry rules as the legacy one. It
     * runs on the thread that delivers the scan result, without moving to the UI thread.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice peripheral = result.getDevice();

            // isPlusBLEPeripheral returns "" for advertisements it does not accept; those are
            // ignored.
            String dkey = BLETool.isPlusBLEPeripheral(peripheral, result.getScanRecord().getBytes());
            if (!dkey.equalsIgnoreCase("")) {
                if (self.peripherals.containsKey(dkey)) {
                    try {
                        if (!self.peripherals.get(dkey).data.has("lastDiscoverDate") || ((new Date().getTime() - ((Date) self.peripherals.get(dkey).data.get("lastDiscoverDate")).getTime()) / 1000 > 3)) {
                            self.peripherals.get(dkey).update(peripheral, result.getRssi(), result.getScanRecord().getBytes(), false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        self.peripherals.put(dkey, new plusBLEPeripheral(self.activity, self, dkey, peripheral, result.getRssi(), result.getScanRecord().getBytes()));
                        self.peripherals.get(dkey).update(peripheral, result.getRssi(), result.getScanRecord().getBytes(), false);

                        self.refreshMesh();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    self.peripherals.get(dkey).update(peripheral, result.getRssi(), result.getScanRecord().getBytes(), false);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                BluetoothDevice peripheral = result.getDevice();

                String dkey = BLETool.isPlusBLEPeripheral(peripheral, result.getScanRecord().getBytes());
                if (dkey.equalsIgnoreCase("")) {
                    continue;
                }
                if (self.peripherals.containsKey(dkey)) {
                    try {
                        if (!self.peripherals.get(dkey).data.has("lastDiscoverDate") || ((new Date().getTime() - ((Date) self.peripherals.get(dkey).data.get("lastDiscoverDate")).getTime()) / 1000 > 3)) {
                            self.peripherals.get(dkey).update(peripheral, result.getRssi(), result.getScanRecord().getBytes(), false);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        self.peripherals.put(dkey, new plusBLEPeripheral(self.activity, self, dkey, peripheral, result.getRssi(), result.getScanRecord().getBytes()));
                        self.peripherals.get(dkey).update(peripheral, result.getRssi(), result.getScanRecord().getBytes(), false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    self.peripherals.get(dkey).update(peripheral, result.getRssi(), result.getScanRecord().getBytes(), false);
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    /**
     * Follows adapter power changes. Turning off clears each peripheral's signal, connection and
     * mobmob fields and redraws it. Turning on only tells the delegate and does not restart
     * scanning.
     */
    private final BroadcastReceiver bleStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives -1, which matches no case and is ignored.
                final int state        = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BLETool.log("SmartSwitch", "[plusBLEManager][bleManager] CBCentralManagerStatePoweredOff");
                        self.delegate.bleManagerDidUpdateState(BluetoothAdapter.STATE_OFF);

                        // A JSONException on one peripheral skips only that peripheral; the others
                        // are still reset.
                        for (String dkey : self.peripherals.keySet()) {
                            try {
                                plusBLEPeripheral p = self.peripherals.get(dkey);
                                p.data.put("rssi", 0);
                                p.data.put("rssilv", 0);
                                p.data.put("mnSize", 0);
                                p.data.put("connectedSize", 0);
                                p.data.put("mobmobState", 0);
                                p.data.put("bleState", 0);
                                p.data.put("fromMesh", new JSONObject());

                                p.show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BLETool.log("SmartSwitch", "[plusBLEManager][bleManager] CBCentralManagerStatePoweredOn");
                        self.delegate.bleManagerDidUpdateState(BluetoothAdapter.STATE_ON);

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };
}
