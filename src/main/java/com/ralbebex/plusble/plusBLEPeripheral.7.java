/*
 * Drives one BLE device through a queue of JSON actions such as connect, read, write, enable
 * notifications and callback, running them one at a time over an Android BluetoothGatt link.
 * doAction always works on the head of the actions list, and completeAction removes that head and
 * calls doAction again, so the two form a loop that runs until the queue is empty. A 15-second
 * timer guards each action and is cleared on completion. The data JSONObject is a shared state bag
 * that doAction writes into, for example reading/waiting flags, firmware number and channels, and
 * that later stages read back. After the final action, completeAction may trigger a mesh table
 * resync and tell every other peripheral in the manager that the mesh has finished.
 */
package com.ralbebex.plusble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the GATT link, the characteristic map, the action queue and per-device state for one entry
 * of plusBLEManager.peripherals.
 */
public class plusBLEPeripheral {
    
    /**
     * Alias for this, so the anonymous Runnables below can reach the peripheral's fields and
     * methods; inside them, this would mean the Runnable.
     */
    private final plusBLEPeripheral self = this;
    
    /**
     * Key of this peripheral in plusbleManager.peripherals and the prefix of every timer key it
     * sets, such as dkey + "-timeout".
     */
    public String dkey;
    /**
     * Used in write() to look up this device in plusbleManager.mesh_link when sizing the ff85
     * re-enable delay.
     */
    public String mackey;
    
    /**
     * Mutable state shared by all the methods here, with keys such as bleState, firmwareNo,
     * reading, waitNotify, channels and doingaction; most branches read it with getInt or
     * getString, which throw JSONException if a key is absent.
     */
    public JSONObject data;
    /**
     * Maps a short characteristic key such as "ff85" to true once its notifications have been
     * enabled; setnotify and mustnotify treat a missing key the same as false.
     */
    public JSONObject notifier;
    /**
     * FIFO of pending actions; index 0 is always the one in progress, and completeAction is the
     * only place shown that removes it.
     */
    public List<JSONObject> actions;
    public int actionCount;
    
    private plusBLEManager plusbleManager;
    private BluetoothGatt gatt;
    /**
     * Keyed by the full UUID that BLETool.getUuid builds from a short key, so every lookup
     * converts the action's "uuid" string first; an action whose key is missing here is completed
     * as success without touching the device.
     */
    private HashMap<UUID, BluetoothGattCharacteristic> characteristics;
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications or
     * indications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    
    
    /**
     * Runs the action at the head of the queue, so the queue must not be empty or get(0) throws.
     * Most branches only start the BLE operation and leave completion to completeAction, which is
     * called later, either from here or by other code, or to the timeout.
     */
    public void doAction() throws NumberFormatException, JSONException {
                
        
        // Arms the per-action watchdog; completeAction clears this same key, so an action that
        // never completes ends through onActionTimeout after 15 seconds.
        BLETool.setTimeout(self.dkey + "-timeout", new Runnable() {
                                @Override
                                public void run () {
                                    self.onActionTimeout();
                                }
                            }, 15000);
        
        
        // Delays the manager's rescan so that scanning does not run while this action is in
        // progress.
        self.plusbleManager.delayRescan();
        
        Boolean next = false;
        final JSONObject action = self.actions.get(0);
        
        // Any action other than callback or connect needs a live link. When bleState is not 1, a
        // "forremove" marker goes onto the tail of the queue and a connect starts, but the current
        // action is still dispatched below in the same call.
        if (action.getString("type").equalsIgnoreCase("callback") == false && action.getString("type").equalsIgnoreCase("connect") == false) {
            if (self.data.has("bleState") == false || self.data.getInt("bleState") != 1) {
                JSONObject tmp_action = new JSONObject();
                tmp_action.put("type", "forremove");
                self.actions.add(tmp_action);
                self.connect();
            }
        }
        
        // The next four checks skip an action that does not apply to this device. For example,
        // minFirmwareNo 38100 against firmwareNo 30000 sets next, and the action completes as
        // success without running. A check only applies when both the action and the data carry
        // the key.
        if (action.has("minFirmwareNo") && self.data.has("firmwareNo") && action.getInt("minFirmwareNo") > self.data.getInt("firmwareNo")) {
           next = true;
        }
        
        if (action.has("maxFirmwareNo") && self.data.has("firmwareNo") && action.getInt("maxFirmwareNo") < self.data.getInt("firmwareNo")) {
            next = true;
        }
        
        if (action.has("isBluegic") && self.data.has("isBluegic") && action.getBoolean("isBluegic") != self.data.getBoolean("isBluegic")) {
            next = true;
        }

        if (action.has("auth") && self.data.has("auth") && action.getBoolean("auth") != self.data.getBoolean("auth")) {
            next = true;
        }
        
        if (next == true) {
            self.completeAction("success");
        } else {
            // Dispatches on the action type, compared case-insensitively. A "disconnect" action
            // does nothing here, so its timer stays armed.
            if (action.getString("type").equalsIgnoreCase("connect")) {
                self.connect();
            } else if (action.getString("type").equalsIgnoreCase("disconnect")) {
                
            } else if (action.getString("type").equalsIgnoreCase("meshComplete")) {

                self.completeAction("success");
                
            } else if (action.getString("type").equalsIgnoreCase("waitNotify")) {
                
                // Only records the wait; nothing completes the action in this branch, so it stays
                // at the head until other code calls completeAction or the 15-second timer fires.
                self.data.put("waitNotify", action.getInt("time"));
                self.data.put("waitValue", action.getString("value"));
                
            } else if (action.getString("type").equalsIgnoreCase("read")) {
                
                if (self.characteristics.containsKey(BLETool.getUuid(action.getString("uuid")))) {
                    // Flags that a read is in flight for this short key, so that a later handler
                    // can match the result; completion is left to that handler or the timeout.
                    self.data.put("reading", true);
                    self.data.put("readingfor", action.getString("uuid"));
                    
                    if (action.has("delay") && action.getInt("delay") > 0) {
                        // The random suffix from 1 to 10000 gives each delayed read its own timer
                        // key. The Runnable does not read directly but hands a one-entry
                        // {"data":[{"action":"read","key":uuid}]} request to perform.
                        BLETool.setTimeout(self.dkey + "-delayread-" + ((int)(10000*Math.random()+1)), new Runnable() {
                                                    @Override
                                                    public void run () {
                                                        try {
                                                            JSONObject new_ref = new JSONObject();
                                                            JSONArray new_data = new JSONArray();
                                                            JSONObject new_data_set = new JSONObject();
                                                            new_data_set.put("action", "read");
                                                            new_data_set.put("key", action.getString("uuid"));
                                                            new_data.put(new_data_set);
                                                            new_ref.put("data", new_data);
                                                            
                                                            self.perform(new_ref);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, action.getInt("delay"));
                    } else {
                        self.read(self.characteristics.get(BLETool.getUuid(action.getString("uuid"))));
                    }
                    
                } else {
                    self.completeAction("success");
                }
                        
            } else if (action.getString("type").equalsIgnoreCase("write")) {
                
                // When the write needs notifications on its mustnotify characteristic and they are
                // not yet marked on in notifier, a setnotify action for that key is appended to
                // the tail and doAction runs again.
                if (action.has("mustnotify") && self.characteristics.containsKey(BLETool.getUuid(action.getString("mustnotify"))) && (self.notifier.has(action.getString("mustnotify")) == false || self.notifier.getBoolean(action.getString("mustnotify")) == false)) {
                    
                    JSONObject newaction = new JSONObject();
                    newaction.put("type", "setnotify");
                    newaction.put("uuid", action.getString("mustnotify"));
                    self.actions.add(newaction);
                    
                    self.doAction();
                    
                } else {
                    
                    if (self.characteristics.containsKey(BLETool.getUuid(action.getString("uuid")))) {
                        
                        // A delayed write completes its action at once with success, and the real
                        // write is issued later through perform. Later actions therefore do not
                        // wait for it.
                        if (action.has("delay") && action.getInt("delay") > 0) {
                            BLETool.setTimeout(self.dkey + "-delaywrite-" + ((int)(10000*Math.random()+1)), new Runnable() {
                                                        @Override
                                                        public void run () {
                                                            
                                                            try {
                                                                JSONObject new_ref = new JSONObject();
                                                                JSONArray new_data = new JSONArray();
                                                                JSONObject new_data_set = new JSONObject();
                                                                new_data_set.put("action", "write");
                                                                new_data_set.put("key", action.getString("uuid"));
                                                                new_data_set.put("value", action.getString("value"));
                                                                new_data.put(new_data_set);
                                                                new_ref.put("data", new_data);

                                                                self.perform(new_ref);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }, action.getInt("delay"));
                            
                            self.completeAction("success");
                        } else {
                            
                            // Copies the write's waitNotify/waitValue into data so a later handler
                            // can hold completion until the matching notification arrives.
                            if (action.has("waitNotify")) {
                                self.data.put("waitNotify", action.getInt("waitNotify"));
                                self.data.put("waitValue", action.getString("waitValue"));
                            }
                            
                            self.write(self.characteristics.get(BLETool.getUuid(action.getString("uuid"))), action.getString("value"));

                        }
                        
                    } else {
                        self.completeAction("success");
                    }
                    
                }
                
            } else if (action.getString("type").equalsIgnoreCase("notify")) {
                
                if (self.characteristics.containsKey(BLETool.getUuid(action.getString("uuid")))) {
                    // Only records which characteristic is awaited; completion is left to the code
                    // that sees the notification, or to the timeout.
                    self.data.put("waiting", true);
                    self.data.put("waitingfor", action.getString("uuid"));
                } else {
                    self.completeAction("success");
                }
                
            } else if (action.getString("type").equalsIgnoreCase("setnotify")) {
            
                // Skips the work when notifications for this key are already marked on, completing
                // as success. If gatt is null, no branch runs and the action waits for the
                // timeout.
                if (self.characteristics.containsKey(BLETool.getUuid(action.getString("uuid"))) && (self.notifier.has(action.getString("uuid")) == false || self.notifier.getBoolean(action.getString("uuid")) == false)) {
                    if (self.gatt != null) {
                        final BluetoothGattCharacteristic c = self.characteristics.get(BLETool.getUuid(action.getString("uuid")));
                        // Remembers which characteristic's descriptor write is in flight; the
                        // descriptor-write result is not handled in this method.
                        self.data.put("currnotifychar", action.getString("uuid"));
                        
                        // setCharacteristicNotification only enables local delivery; the device
                        // starts sending only after the configuration descriptor is written below.
                        if (self.gatt.setCharacteristicNotification(c, true)) {
                            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);

                            if (descriptor != null) {

                                // Notify is chosen over indicate when a characteristic supports
                                // both. When it supports neither, the descriptor is written with
                                // whatever value it already holds.
                                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                } else if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                }

                                BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] write descriptor of " + self.data.getString("currnotifychar"));


                                // When writeDescriptor is accepted, the action stays open and
                                // notifier is not updated here. When it is refused, the action
                                // ends as "timeout", which drops the queue up to the next
                                // callback.
                                if (self.gatt.writeDescriptor(descriptor) == false) {
                                    self.completeAction("timeout");
                                }

                            } else {
                                // With no configuration descriptor, local enablement is treated as
                                // enough, and the key is marked on right away.
                                self.notifier.put(action.getString("uuid"), true);
                                self.completeAction("success");
                            }
                        } else {
                            self.completeAction("timeout");
                        }
                        
                    }
                } else {
                    self.completeAction("success");
                }
            
            } else if (action.getString("type").equalsIgnoreCase("callback")) {
                
                // Decrements the count but never takes it below 1; completeAction resets it to 0
                // only when the queue empties.
                if (self.actionCount > 1) {
                    self.actionCount--;
                }

                // With a "dkey", the callback reports on another peripheral p from the manager's
                // map, syncing it, updating p's channels and using p's key for the delegate
                // callback. An unknown dkey skips all of this, but the completion timer below
                // still runs.
                if (action.has("dkey") == true) {
                    if (self.plusbleManager.peripherals.containsKey(action.getString("dkey"))) {
                        
                        plusBLEPeripheral p = self.plusbleManager.peripherals.get(action.getString("dkey"));
                        
                        if (action.has("target_activity_id")) {
                            try {
                                JSONObject d = new JSONObject();
                                d.put("activity_id", action.getInt("target_activity_id"));
                                d.put("activity_result", "success");
                                self.plusbleManager.syncPeripheral(action.getString("dkey"), d);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                self.plusbleManager.syncPeripheral(action.getString("dkey"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        if (action.getJSONObject("ref").getString("result").equalsIgnoreCase("success")) {
                            // Stores a copy of newchannels made by re-parsing its text, so later
                            // edits to the action's object do not change p's channels.
                            p.data.put("channels", new JSONObject(action.getJSONObject("newchannels").toString()));
                        }
                        
                        p.data.remove("newchannels");
                        p.data.remove("checkchannels");
                        
                        if (action.getJSONObject("ref").has("callbackId")) {
                            
                            if (action.getJSONObject("ref").has("result") == false) {
                                action.getJSONObject("ref").put("result", "success");
                            }
                            
                            self.plusbleManager.delegate.didCallback(action.getString("dkey"), action.getJSONObject("ref"));
                        } else {
                            p.show();
                        }
                    }
                    
                } else {
                    if (action.getJSONObject("ref").has("result") && action.getJSONObject("ref").getString("result").equalsIgnoreCase("success") && action.has("newchannels")) {
                        // Only keys "8" to "11" are processed. Each is clamped to [pwm_min,
                        // pwm_max], which default to 0 and 255, then rescaled. For example, with
                        // min 20 and max 220, a raw 120 gives floor(100 / 200 * 255) = 127, and a
                        // raw 10 clamps to 20 and gives 0.
                        for(int i = 0; i < 12; i++) {
                            if ( i > 7) {
                                int pwm = action.getJSONObject("newchannels").getInt(i + "");
                                
                                int pwm_min = 0;
                                int pwmMax = 255;
                                
                                if (self.data.has("pwm_min")) {
                                    pwm_min = self.data.getInt("pwm_min");
                                }
                                if (self.data.has("pwm_max")) {
                                    pwmMax = self.data.getInt("pwm_max");
                                }
                                
                                if (pwm < pwm_min) {
                                    pwm = pwm_min;
                                }
                                if (pwm > pwmMax) {
                                    pwm = pwmMax;
                                }
                                
                                // rescale the clamped value from [pwm_min, pwm_max] to [0, 255]
                                pwm = (int)Math.floor((pwm * 1.0 - pwm_min) / (pwmMax - pwm_min) * 255);
                                
                                
                                action.getJSONObject("newchannels").put(i + "", pwm);
                            }
                        }
                        // Saves a re-parsed copy of the adjusted channels as this peripheral's
                        // current channels.
                        self.data.put("channels", new JSONObject(action.getJSONObject("newchannels").toString()));
                    }
                    
                    // Only devices with ismobmob set to 1 are synced through the manager. With an
                    // activity_id, the sync carries that id marked as success.
                    if (self.data.has("ismobmob") && self.data.getInt("ismobmob") == 1) {
                        if (action.has("activity_id")) {
                            try {
                                JSONObject d = new JSONObject();
                                d.put("activity_id", action.getInt("activity_id"));
                                d.put("activity_result", "success");
                                self.plusbleManager.syncPeripheral(self.dkey, d);
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                self.plusbleManager.syncPeripheral(self.dkey);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                    }
                    
                    // A ref with a callbackId goes back to the delegate, with result defaulting to
                    // success. Without one, the device's show() runs instead.
                    if (action.getJSONObject("ref").has("callbackId")) {
                        
                        if (action.getJSONObject("ref").has("result") == false) {
                            action.getJSONObject("ref").put("result", "success");
                        }
                        
                        self.plusbleManager.delegate.didCallback(self.dkey, action.getJSONObject("ref"));
                    } else {
                        self.show();
                    }
                }
                
                // The callback action is completed 200 ms later with the result stored in its ref.
                // Because completeAction clears the 15-second timer, the callback stays at the
                // head until then.
                BLETool.setTimeout(self.dkey + "-readcharacteristic", new Runnable() {
                                            @Override
                                            public void run () {
                                                
                                                try {
                                                    self.completeAction(action.getJSONObject("ref").getString("result"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 200);
                
            }
                
        }
        
    }
    
    /**
     * Ends the head action with result. Any result other than "success" (case-insensitive) is a
     * failure. On failure every following non-callback action is dropped, so the next callback
     * reports the failure through its ref. When the queue empties, the action state is reset.
     */
    public void completeAction(String result) throws JSONException {
        
        // Cancels the watchdog armed in doAction, so a late timer cannot complete the next action
        // as well.
        BLETool.clearTimeout(self.dkey + "-timeout");
        
        Boolean need_fresh_ff85 = false;
        
        if (self.actions.size() > 0) {
            
            // A mesh resync is wanted only when the action being removed is the last one, it
            // succeeded, it lacks ignore_refresh_ff85, firmwareNo is at least 38100 and mnSize is
            // above 1. If the queue was already empty on entry, no resync happens.
            if (self.actions.size() == 1 && self.actions.get(0).has("ignore_refresh_ff85") == false) {
                if (result.equalsIgnoreCase("success")) {
                    
                    if (self.data.has("firmwareNo") && self.data.getInt("firmwareNo") >= 38100) {
                        
                        if (self.data.has("mnSize") && self.data.getInt("mnSize") > 1) {
                            need_fresh_ff85 = true;
                        }
                    }
                }
            }
            
            self.actions.remove(0);
        }
        
        if (self.actions.size() > 0) {
            
            try {
                if (result.equalsIgnoreCase("success") == false) {
                    // For example, a queue of [read, write, callback, write] after a failed read
                    // becomes [callback, write]. The callback's ref.result then gets the failure
                    // text, and doAction runs it.
                    while(self.actions.size() > 0 && self.actions.get(0).getString("type").equalsIgnoreCase("callback") == false) {
                        self.actions.remove(0);
                    }
                }
                
                if (self.actions.size() > 0) {
                    if (self.actions.get(0).getString("type").equalsIgnoreCase("callback")) {
                        self.actions.get(0).getJSONObject("ref").put("result", result);
                    }
                    self.doAction();
                } else {
                    try {
                        self.data.put("doingaction", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    self.data.remove("newchannels");
                    self.data.remove("checkchannels");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        } else {
            try {
                self.data.put("doingaction", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            self.actionCount = 0;
            self.data.remove("newchannels");
            self.data.remove("checkchannels");
            
            // After the final action, the mesh table is resynced, with next_sync_mesh first set to
            // 10000. Every other peripheral known to the manager then gets meshComplete with this
            // device's key.
            if (need_fresh_ff85) {
                
                self.next_sync_mesh = 10000;
                self.syncMeshTable();
                
                for (final String dkey : self.plusbleManager.peripherals.keySet()) {
                    if (self.dkey.equalsIgnoreCase(dkey) == false) {
                        self.plusbleManager.peripherals.get(dkey).meshComplete(self.dkey);
                    }
                }
            }
            
            self.latestChannels = new JSONObject();
            
        }
        
    }
    
    /**
     * Starts or confirms a connection. bleState 1 completes at once as success, bleState 2 does
     * nothing, and no bleState at all completes with "noscanned". Any other value opens a GATT
     * link.
     */
    public void connect() {
        try {
            if (self.data.has("bleState")) {
                if (self.data.getInt("bleState") == 1) {
                    self.completeAction("success");
                } else if (self.data.getInt("bleState") != 2) {
                    
                    
                    BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] connect with status = " + self.plusbleManager.bluetoothManager.getConnectionState(self.peripheral, BluetoothProfile.GATT));
                    
                    // Opens a new GATT connection only when the system reports this device as
                    // disconnected. Otherwise the existing gatt is kept, and only the state label
                    // changes.
                    if (self.plusbleManager.bluetoothManager.getConnectionState(self.peripheral, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
                        
                        if (Build.VERSION.SDK_INT < 23) {
                            // autoConnect is false, which asks for a direct connection. From API
                            // 23 the overload with transport 0 (TRANSPORT_AUTO) is used, letting
                            // the system pick the transport.
                            self.gatt = self.peripheral.connectGatt(self.activity.getApplicationContext(), false, self.mGattCallback);
                        } else{
                            self.gatt = self.peripheral.connectGatt(self.activity.getApplicationContext(), false, self.mGattCallback, 0);
                        }
                        
                    }
                    
                    // Runs whenever bleState is neither 1 nor 2, even when no new connectGatt call
                    // was made.
                    self.updateConnectionState("CONNECTING");
                }
            } else {
                self.completeAction("noscanned");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        
    }
    
    /**
     * Sets manual_disconnect before disconnecting so that later handling can tell a requested drop
     * from an unexpected one. For bleState 1 or 2 it asks gatt to disconnect; otherwise it reports
     * DISCONNECTED directly.
     */
    public void disconnect() {
        try {
            
            // The name is read before the flag is set, so data without a name goes straight to the
            // catch, skipping the flag and gatt.disconnect and only reporting DISCONNECTED.
            BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] disconnect");
            
            self.data.put("manual_disconnect", true);
            
            if (self.data.getInt("bleState") == 1) {
                
                self.gatt.disconnect();
                
            } else if (self.data.getInt("bleState") == 2) {
                
                self.gatt.disconnect();
                
            } else {
                self.updateConnectionState("DISCONNECTED");
            }
        } catch (JSONException e) {
            // A missing key still leaves the peripheral reported as DISCONNECTED.
            e.printStackTrace();
            self.updateConnectionState("DISCONNECTED");
        }
    }
    
    /**
     * Starts a read only when gatt exists and the characteristic is one of this device's known
     * ones. The boolean from readCharacteristic is ignored, and any exception is swallowed, so a
     * failed start shows up only as the action timeout.
     */
    private void read(final BluetoothGattCharacteristic characteristic) {
        
        try {
            // substring(4, 8) of a UUID in the standard base form gives the short 16-bit key, for
            // example "ff83" from "0000ff83-...".
            BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] read " + characteristic.getUuid().toString().substring(4, 8));
            
            if (self.gatt != null) {
                
                if (self.characteristics.containsKey(characteristic.getUuid())) {
                    self.gatt.readCharacteristic(characteristic);
                }
                
            }
        } catch (Exception e) {

        }
    }
    
    /**
     * Converts the hex string to bytes and chooses the write type by characteristic. It then
     * either writes at once, writes after a delay (ff83), or also completes the action (ffc1).
     * Only JSONException is caught.
     */
    private void write(final BluetoothGattCharacteristic characteristic, final String value) {
        
        try {
            
            if (self.gatt != null) {
                if (self.characteristics.containsKey(characteristic.getUuid())) {
                    byte[] data = BLETool.convertHexToData(value);

                    characteristic.setValue(data);

                    // These five characteristics are written without response; all others use the
                    // default acknowledged write.
                    if (characteristic.getUuid().equals(BLETool.getUuid("ff94")) || characteristic.getUuid().equals(BLETool.getUuid("ff91")) || characteristic.getUuid().equals(BLETool.getUuid("ffc1")) || characteristic.getUuid().equals(BLETool.getUuid("fff2")) || characteristic.getUuid().equals(BLETool.getUuid("ff83"))) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else{
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    }

                    // Like the fff2 and default branches, this branch writes immediately, but only
                    // once services have been discovered (getServices not empty); otherwise
                    // nothing is sent, and the action waits for the timeout.
                    if (characteristic.getUuid().equals(BLETool.getUuid("fe02")) || characteristic.getUuid().equals(BLETool.getUuid("fe03")) || characteristic.getUuid().equals(BLETool.getUuid("fe04")) || characteristic.getUuid().equals(BLETool.getUuid("fe05")) || characteristic.getUuid().equals(BLETool.getUuid("fe06")) || characteristic.getUuid().equals(BLETool.getUuid("fe01")) || characteristic.getUuid().equals(BLETool.getUuid("ff71")) || characteristic.getUuid().equals(BLETool.getUuid("ffb2"))) {
                        if (self.gatt != null && self.gatt.getServices().size() > 0) {

                            BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] write " + characteristic.getUuid().toString().substring(4, 8) + " with value = " + value);

                            self.gatt.writeCharacteristic(characteristic);
                        }
                    } else if (characteristic.getUuid().equals(BLETool.getUuid("ff83"))) {
                        // Before ff83 is written, ff85 notifications that are marked on are turned
                        // off. The key leaves notifier and notify_lock is set, then notifications
                        // are disabled both locally and in the descriptor.
                        if (self.notifier.has("ff85")) {
                            self.notifier.remove("ff85");
                            self.data.put("notify_lock", true);

                            self.gatt.setCharacteristicNotification(self.characteristics.get(BLETool.getUuid("ff85")), false);
                            BluetoothGattDescriptor descriptor = self.characteristics.get(BLETool.getUuid("ff85")).getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                self.gatt.writeDescriptor(descriptor);
                                try {
                                    BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] disableff85 ff85");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // The re-enable delay grows with the mesh size looked up through mesh_link
                        // for this device's mackey. For example, a network of 3 gives 6000 ms, and
                        // an unknown network gives 0.
                        int networksize = 0;
                        if (self.plusbleManager.mesh_size.containsKey(self.plusbleManager.mesh_link.get(self.mackey).toString())) {
                            networksize = self.plusbleManager.mesh_size.get(self.plusbleManager.mesh_link.get(self.mackey).toString());
                        }

                        int time = networksize * 2000;

                        // re-enable ff85 notifications once the mesh has had time to settle
                        BLETool.setTimeout(self.dkey + "-resetff85", new Runnable() {
                                                    @Override
                                                    public void run () {
                                                        try {

                                                            // Clears the notifier entry again, so the queued
                                                            // setnotify below is never skipped as already on.
                                                            self.notifier.remove("ff85");

                                                            JSONObject action = new JSONObject();
                                                            action.put("type", "setnotify");
                                                            action.put("uuid", "ff85");

                                                            self.actions.add(action);

                                                            JSONObject action1 = new JSONObject();
                                                            action1.put("type", "write");
                                                            action1.put("uuid", "ff85");
                                                            action1.put("value", "ff");

                                                            self.actions.add(action1);

                                                            // Appends a setnotify for ff85 and a write of "ff"
                                                            // to ff85, then calls startAction so that the
                                                            // re-enable runs through the normal queue.
                                                            self.startAction();

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }, time);


                        // ff83 itself is written 500 ms later. Android's BluetoothGatt runs one
                        // operation at a time, so this delay gives any descriptor write issued
                        // above time to finish first. The services check repeats at send time.
                        BLETool.setTimeout(self.dkey + "-writeCharacteristic-" + ((int)(10000*Math.random()+1)), new Runnable() {
                                                    @Override
                                                    public void run () {

                                                        if (self.gatt.getServices().size() > 0) {
                                                            try {
                                                                BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] write " + characteristic.getUuid().toString().substring(4, 8) + " with value = " + value);
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }

                                                            self.gatt.writeCharacteristic(characteristic);
                                                        }
                                                    }
                                                }, 500);

                    } else if (characteristic.getUuid().equals(BLETool.getUuid("fff2"))) {

                        if (self.gatt != null && self.gatt.getServices().size() > 0) {

                            BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] write " + characteristic.getUuid().toString().substring(4, 8) + " with value = " + value);

                            self.gatt.writeCharacteristic(characteristic);
                        }

                    } else {
                        if (self.gatt != null && self.gatt.getServices().size() > 0) {

                            BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] write " + characteristic.getUuid().toString().substring(4, 8) + " with value = " + value);

                            self.gatt.writeCharacteristic(characteristic);
                        }

                        // Completes the action as soon as an ffc1 write is issued, without waiting
                        // for any callback. Other characteristics leave completion to later
                        // handling or the timeout.
                        if (characteristic.getUuid().equals(BLETool.getUuid("ffc1"))) {
                            self.completeAction("success");
                        }

                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    
    
    /**
     * Stores the firmware bytes as text, and firmwareNo as its digits and dots times 10000. For
     * example, "V2.5" becomes "2.5" and then 25000, the scale used by the 38100 check in
     * completeAction and by minFirmwareNo/maxFirmwareNo.
     */
    private void onReadFirmware(String result) {
        
        try {
            self.data.put("firmware", BLETool.convertHexToChar(result));
            
            self.data.put("firmwareNo", Float.parseFloat(BLETool.convertHexToChar(result).replaceAll("[^0-9.]+", "")) * 10000);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Accepts only a 24-hex-digit (12-byte) value, lowercased, and keeps its first 12 digits as
     * mesh_head before resyncing the mesh table. Any other length is ignored.
     */
    private void onReadMNHead(String result) {
        result = result.toLowerCase();
        
        if (result.length() == 24) {
            try {
                self.data.put("mesh_head", result.substring(0, 12));
                
                self.syncMeshTable();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same rule as onReadMNHead: only a 24-hex-digit value is used, and its first 12 lowercase
     * digits become mesh_tail before the mesh table is resynced.
     */
    private void onReadMNTail(String result) {
        
        result = result.toLowerCase();
        
        if (result.length() == 24) {
            try {
                self.data.put("mesh_tail", result.substring(0, 12));
                
                self.syncMeshTable();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
}
