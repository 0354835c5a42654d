/*
 * Holds the live state of one BLE peripheral and drives it through a queue of JSON actions.
 * Connection, mesh and mobmob events update the shared data object and republish it through
 * show(), while the connect, read, notify and write steps a session needs are appended to actions
 * and run by startAction and doAction. Timers keyed by dkey plus a suffix schedule mesh-table
 * resyncs, reconnects and timeouts. Peripherals reach one another through the manager's
 * peripherals, mesh_link and mackey2dkey maps, so a disconnect here also updates the mesh state of
 * linked devices.
 */
package com.ralbebex.plusble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {
	
	/**
	 * State shown to callers; bleState is 0 when disconnected, 1 when connected and 2 while
	 * connecting, and auth, authing, doingaction and firmwareNo steer which actions get queued.
	 */
	public JSONObject data;
	/**
	 * Key of this peripheral in the manager's peripherals map and prefix of every timer name it
	 * sets.
	 */
	public String dkey;
	public String mackey;
	/**
	 * Ordered queue of pending steps; the head is the current step and "callback" entries carry a
	 * ref object that receives the result.
	 */
	public List<JSONObject> actions;
	public JSONObject latestChannels;
	/**
	 * Records which characteristic UUIDs currently have notifications on; syncMeshTable checks it
	 * for ff85 and a disconnect resets it to empty.
	 */
	public JSONObject notifier;
	private HashMap<UUID, BluetoothGattCharacteristic> characteristics;
	private BluetoothGatt gatt;
	private plusBLEManager plusbleManager;
	
	/**
	 * Needed because inside the anonymous Runnables below, this would refer to the Runnable rather
	 * than the peripheral.
	 */
	private final plusBLEPeripheral self = this;
	/**
	 * Delay in milliseconds before a mesh-table resync runs; reset to 10000 on every connect.
	 */
	private Integer next_sync_mesh = 10000;
	/**
	 * Seconds added to the mesh action timeout in meshComplete.
	 */
	private Integer target_lastfor = 0;
	
	/**
	 * Standard Client Characteristic Configuration descriptor, written to turn notifications off.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	
	
	/**
	 * Schedules a mesh-table resync after next_sync_mesh ms. Firmware 60000 and up gets one write
	 * to ff81; older firmware that exposes ff85 has its notification turned off now, then
	 * re-enabled with a write of "ff" when the timer fires. Older firmware without ff85 gets
	 * nothing.
	 */
	public void syncMeshTable() throws JSONException {
		
		if (self.data.has("firmwareNo") && self.data.getInt("firmwareNo") >= 60000) {
			
			BLETool.setTimeout(self.dkey + "-resetff85", new Runnable() {public void run() {
				
				try {
					JSONObject action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ff81");
					action.put("value", "8501ff");
					action.put("ignore_refresh_ff85", "ignore_refresh_ff85");
					// The marker field travels with the action so the runner can tell this write
					// apart from ordinary writes.
					self.actions.add(action);
					self.startAction();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}}, self.next_sync_mesh);
		} else if (self.characteristics.containsKey(BLETool.getUuid("ff85"))) {
			
			if (self.notifier.has("ff85")) {
				// Turns notification off on the local side first; the descriptor write then tells
				// the device.
				self.gatt.setCharacteristicNotification(self.characteristics.get(BLETool.getUuid("ff85")), false);
				BluetoothGattDescriptor descriptor = self.characteristics.get(BLETool.getUuid("ff85")).getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
					self.gatt.writeDescriptor(descriptor);
					self.notifier.remove("ff85");
				}
			}
			
			BLETool.setTimeout(self.dkey + "-resetff85", new Runnable() {public void run() {
				
				try {
					// Cleared again so the queued setnotify is not skipped as already enabled,
					// even when the descriptor was missing above.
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
					self.startAction();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}}, self.next_sync_mesh);
		}
	}
	
	/**
	 * Runs only when the finished mesh command came from the waitingTarget device. Timeout is 3 s
	 * per mesh node plus target_lastfor seconds plus 3 s: a mesh of 4 nodes with target_lastfor 2
	 * gives 12000 + 2000 + 3000 = 17000 ms before onMeshActionTimeout.
	 */
	public void meshComplete(String source_dkey) throws JSONException {
		
		if (self.data.has("waitingTarget") && source_dkey.equalsIgnoreCase(self.data.getString("waitingTarget"))) {
			int netsize = 0;
			// mesh_size is keyed by the mesh id as a string; an unknown mesh leaves netsize at 0,
			// giving the 3000 ms minimum.
			if (self.plusbleManager.mesh_size.containsKey(self.plusbleManager.mesh_link.get(self.mackey).toString())) {
				netsize = self.plusbleManager.mesh_size.get(self.plusbleManager.mesh_link.get(self.mackey).toString());
			}
			int time = (netsize * 3000) + (self.target_lastfor * 1000) + 3000;
			
			BLETool.setTimeout(self.dkey + "-meshtimeout", new Runnable() {public void run() {
				try {
					self.onMeshActionTimeout();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}}, time);
		}
	}
	
	/**
	 * Maps a connection event onto bleState and queue handling. Any state other than CONNECTED,
	 * CONNECTING or DISCONNECTED only closes the GATT and refreshes the cache, leaving bleState
	 * unchanged.
	 */
	public void updateConnectionState(String newState) {
		
		try {
			if (newState.equalsIgnoreCase("CONNECTED")) {
				
				self.next_sync_mesh = 10000;
				
				// cancel hiding timer
				BLETool.clearTimeout(self.dkey + "-hide");
				
				BLETool.log("Yoswit", "[plusblePeripheral][" + self.data.getString("name") + "] connected");
				
				// Without discovered services the pending action cannot run yet, so discovery is
				// started after 100 ms; with services already present the head action, usually the
				// connect, is completed at once.
				if (self.gatt.getServices().size() <= 0) {
					BLETool.setTimeout(self.dkey + "-discoverServices", new Runnable() {public void run() {
						
						self.gatt.discoverServices();
					}}, 100);
				} else {
					self.completeAction("success");
				}
				
				try {
					self.data.put("bleState", 1);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				self.show();
			} else if (newState.equalsIgnoreCase("CONNECTING")) {
				
				BLETool.clearTimeout(self.dkey + "-hide");
				self.data.put("bleState", 2);
				self.show();
			} else if (newState.equalsIgnoreCase("DISCONNECTED")) {
				
				BLETool.log("Yoswit", "[plusblePeripheral][" + self.data.getString("name") + "] disconnected");
				
				// Dropping authing lets appendAction queue the notification setup again on the
				// next session.
				self.data.remove("authing");
				
				BLETool.clearTimeout(self.dkey + "-resetff85");
				self.notifier = new JSONObject();
				
				self.data.put("auth", false);
				self.data.put("bleState", 0);
				
				if (self.gatt != null) {
					self.gatt.close();
				}
				
				// refresh device cache
				self.refreshDeviceCache(self.gatt);
				
				// reconnect while actions are still pending, unless the disconnect was manual
				if (self.data.has("manual_disconnect")) {
					self.data.remove("manual_disconnect");
				} else {
					// A pending callback at the head means the work is done, so no reconnect is
					// needed.
					if (self.actions.size() > 0 && !self.actions.get(0).getString("type").equalsIgnoreCase("callback")) {
						
						BLETool.setTimeout(self.dkey + "-reconnecttry", new Runnable() {public void run() {
							try {
								JSONObject newaction = new JSONObject();
								newaction.put("type", "connect");
								// The connect step is appended at the tail, behind whatever was
								// still pending.
								self.actions.add(newaction);
								
								self.connect();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}}, 1000);
						
						// Returning early skips show and the mesh cleanup below, since the device
						// is expected back within a second.
						return;
					}
				}
				
				self.show();
				
				// if the first action is disconnect, complete it
				
				if (self.actions.size() > 0 && self.actions.get(0).getString("type").equalsIgnoreCase("disconnect")) {
					
					// first remove all items up to the callback
					while (self.actions.size() > 0 && !self.actions.get(0).getString("type").equalsIgnoreCase("callback")) {
						// Every step before the first callback is dropped, so the disconnect
						// counts as success for the whole batch.
						self.actions.remove(0);
					}
					if (self.actions.size() > 0 && self.actions.get(0).getString("type").equalsIgnoreCase("callback")) {
						self.actions.get(0).getJSONObject("ref").put("result", "success");
					}
					
					self.doAction();
				}
				
				// Each mnItems key starts with a 12-character MAC; every other peripheral with
				// that mackey loses this device as a mesh source. A key shorter than 12 characters
				// would throw here.
				if (self.data.has("mnItems")) {
					Iterator<?> iter = self.data.getJSONObject("mnItems").keys();
	     			while (iter.hasNext()) {
	     				String key = iter.next().toString();
	     				String mac = key.substring(0, 12);
	     				
	     				// mac >> dkey
	     				for (String k : self.plusbleManager.peripherals.keySet()) {
	     					if (!k.equalsIgnoreCase(self.dkey)) {
	     						plusBLEPeripheral peripheral = self.plusbleManager.peripherals.get(k);
	     						if (peripheral.mackey.equalsIgnoreCase(mac)) {
	     							peripheral.lostFromMesh(self.dkey);
	     							peripheral.show();
	     						}
	     					}
	     				}
	     			}
				}
				
				// Every other known peripheral sharing this device's mesh id also loses it as a
				// mesh source.
				if (self.plusbleManager.mesh_link.containsKey(self.mackey)) {
					int mesh_id = self.plusbleManager.mesh_link.get(self.mackey);
					
					for (String link_mac : self.plusbleManager.mesh_link.keySet()) {
						if (!link_mac.equalsIgnoreCase(self.mackey)) {
							if (self.plusbleManager.mesh_link.get(link_mac) == mesh_id) {
								if (self.plusbleManager.mackey2dkey.containsKey(link_mac)) {
									String linked_dkey = self.plusbleManager.mackey2dkey.get(link_mac); 
									if (self.plusbleManager.peripherals.containsKey(linked_dkey)) {
										plusBLEPeripheral p = self.plusbleManager.peripherals.get(linked_dkey);
										p.lostFromMesh(self.dkey);
										try {
											p.show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
				
			} else {
				if (self.gatt != null) {
					self.gatt.close();
				}
				// refresh device cache
				self.refreshDeviceCache(self.gatt);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * States other than CONNECTED and DISCONNECTED leave mobmobState unchanged but still republish
	 * the data.
	 */
	public void updateMobmobState(String newState) {
		try {
			if (newState.equalsIgnoreCase("CONNECTED")) {
				self.data.put("mobmobState", 1);
			} else if (newState.equalsIgnoreCase("DISCONNECTED")) {
				self.data.put("mobmobState", 0);
			}
			self.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// remote mobmob being discovered
	public void foundFromMobmob(String source_mobile) throws JSONException {
		// fromMobmob is a set keyed by source id, so repeated reports from the same source are
		// harmless.
		if (!self.data.has("fromMobmob")) {
			self.data.put("fromMobmob", new JSONObject());
		}
		self.data.getJSONObject("fromMobmob").put(source_mobile, source_mobile);
		
		self.updateMobmobState("CONNECTED");
	}
	
	// remote mobmob is no longer reachable
	public void lostFromMobmob(String source_mobile) throws JSONException {
		if (!self.data.has("fromMobmob")) {
			self.data.put("fromMobmob", new JSONObject());
		}
		if (self.data.getJSONObject("fromMobmob").has(source_mobile)) {
			self.data.getJSONObject("fromMobmob").remove(source_mobile);
		}
		// mobmobState stays 1 while any source remains; only the last removal turns it off.
		if (self.data.getJSONObject("fromMobmob").length() <= 0) {
			self.updateMobmobState("DISCONNECTED");
		}
	}
	
	// found mesh hub in range
	public void foundFromMesh(String source_dkey) {
		try {
			if (!self.data.has("fromMesh")) {
				self.data.put("fromMesh", new JSONObject());
			}
			self.data.getJSONObject("fromMesh").put(source_dkey, source_dkey);
			self.data.put("meshState", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// lost mesh hub in range (turned off or out of range)
	public void lostFromMesh(String source_dkey) {
		try {
			if (!self.data.has("fromMesh")) {
				self.data.put("fromMesh", new JSONObject());
			} else {
				if (self.data.getJSONObject("fromMesh").has(source_dkey)) {
					self.data.getJSONObject("fromMesh").remove(source_dkey);
				}
			}
			// When fromMesh was absent it is created empty, so meshState is set to 0 right away.
			if (self.data.getJSONObject("fromMesh").length() <= 0) {
				self.data.put("meshState", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	// == locking
	private String lockStatus = "";
	
	/**
	 * Copies the current value of channels 0 to 11 into each existing latestChannels entry and
	 * stamps it, then holds the given status for 5000 ms. Each index present in latestChannels
	 * must also exist in data.channels, or the JSONException stops the loop.
	 */
	public void updateLockStatus(String lockStatus) throws JSONException {
		// update to latest channels
		for (Integer ci = 0; ci < 12; ci++) {
			if (self.latestChannels.has(ci.toString())) {
				self.latestChannels.getJSONObject(ci.toString()).put("date_updated", new Date());
				self.latestChannels.getJSONObject(ci.toString()).put("value", self.data.getJSONObject("channels").getInt(ci.toString()));
			}
		}
		self.lockStatus = lockStatus;
		
		BLETool.setTimeout(self.dkey + "-lockStatus", new Runnable() {public void run() {
			
			self.lockStatus = "";
		}}, 5000);
	}
	
	
	// append connect and auth action
	public void prependAction() {
		try {
			JSONObject action = new JSONObject();
			if (!self.data.has("bleState") || self.data.getInt("bleState") != 1) {
				
				// connect
				action.put("type", "connect");
				self.actions.add(action);
				
			}
			
			if (!self.data.has("firmwareNo")) {
				
				// read version
				action = new JSONObject();
				action.put("type", "read");
				action.put("uuid", "2a26");
				self.actions.add(action);
				
				// read software revision
				action = new JSONObject();
				action.put("type", "read");
				action.put("uuid", "2a28");
				self.actions.add(action);
			}
			
			
			if (!self.data.has("auth") || !self.data.getBoolean("auth")) {
				
				action = new JSONObject();
				action.put("type", "setnotify");
				action.put("uuid", "ff82");
				self.actions.add(action);
				
				action = new JSONObject();
				action.put("type", "read");
				action.put("uuid", "ffb2");
				// Each step carries firmware bounds, a device-type flag and an auth flag so one
				// queue can serve all firmware generations.
				action.put("maxFirmwareNo", 25000);
				action.put("isBluegic", true);
				action.put("auth", false);
				self.actions.add(action);
				
				if (!self.data.getString("password").equalsIgnoreCase("000000")) {
					
					action = new JSONObject();
					action.put("type", "setnotify");
					action.put("uuid", "ffc2");
					action.put("minFirmwareNo", 32000);
					action.put("maxFirmwareNo", 55000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
					
					action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ffc1");
					action.put("mustnotify", "ffc2");
					// The password is sent twice over, so "123456" becomes the hex of
					// "123456123456".
					action.put("value", BLETool.convertCharToHex(self.data.getString("password") + self.data.getString("password")));
					action.put("minFirmwareNo", 32000);
					action.put("maxFirmwareNo", 55000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
					
					action = new JSONObject();
					action.put("type", "notify");
					action.put("uuid", "ffc2");
					action.put("minFirmwareNo", 32000);
					action.put("maxFirmwareNo", 55000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
					
					// password auth for firmware 60000 and up
					action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ff81");
					action.put("value", "82" + BLETool.convertCharToHex(self.data.getString("password") + self.data.getString("password")));
					action.put("minFirmwareNo", 60000);
					action.put("isBluegic", false);
					action.put("auth", false);
					// Expects a notification with value "02" before the step counts as done.
					action.put("waitNotify", 1);
					action.put("waitValue", "02");
					self.actions.add(action);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// append auth and notification setup actions
	public void appendAction() {
		try {
			JSONObject action = new JSONObject();
			if (!self.data.has("auth") || !self.data.getBoolean("auth")) {
				
				if (self.data.getString("password").equalsIgnoreCase("000000")) {
					
					action = new JSONObject();
					action.put("type", "setnotify");
					action.put("uuid", "ffc2");
					action.put("minFirmwareNo", 32000);
					action.put("maxFirmwareNo", 55000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
					
					action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ffc1");
					action.put("value", BLETool.convertCharToHex(self.data.getString("password") + self.data.getString("password")));
					action.put("minFirmwareNo", 32000);
					action.put("maxFirmwareNo", 55000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
					
					action = new JSONObject();
					action.put("type", "notify");
					action.put("uuid", "ffc2");
					action.put("minFirmwareNo", 32000);
					action.put("maxFirmwareNo", 55000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
					
					// password auth for firmware 60000 and up
					action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ff81");
					action.put("value", "82" + BLETool.convertCharToHex(self.data.getString("password") + self.data.getString("password")));
					action.put("minFirmwareNo", 60000);
					action.put("isBluegic", false);
					action.put("auth", false);
					action.put("waitNotify", 1);
					action.put("waitValue", "02");
					self.actions.add(action);
				}
				if (!self.data.has("authing")) {
					self.data.put("authing", true);
					
					action = new JSONObject();
					action.put("type", "setnotify");
					action.put("uuid", "fff3");
					action.put("maxFirmwareNo", 55000);
					self.actions.add(action);
					
					
					action = new JSONObject();
					action.put("type", "setnotify");
					action.put("uuid", "ff9c");
					action.put("minFirmwareNo", 38100);
					action.put("maxFirmwareNo", 55000);
					self.actions.add(action);
					
					action = new JSONObject();
					action.put("type", "setnotify");
					action.put("uuid", "ff85");
					action.put("minFirmwareNo", 38100);
					action.put("maxFirmwareNo", 55000);
					self.actions.add(action);
					
					action = new JSONObject();
					action.put("type", "setnotify");
					action.put("uuid", "ffd1");
					action.put("minFirmwareNo", 38100);
					action.put("maxFirmwareNo", 55000);
					self.actions.add(action);
					
					
					
					action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ff99");
					action.put("value", "a0");
					action.put("minFirmwareNo", 38100);
					action.put("maxFirmwareNo", 55000);
					self.actions.add(action);
					
					// throws when mnSize is missing, which skips the request below
					self.data.getInt("mnSize");
					
					action = new JSONObject();
					action.put("type", "write");
					action.put("uuid", "ff81");
					action.put("value", "810201");
					action.put("minFirmwareNo", 60000);
					action.put("isBluegic", false);
					action.put("auth", false);
					self.actions.add(action);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * The doingaction flag keeps a second run from starting while one is active; a call while it
	 * is true does nothing, so callers append to actions first and then call this.
	 */
	public void startAction() {
		
		try {
			if (!self.data.has("doingaction") || !self.data.getBoolean("doingaction")) {
				
				self.data.put("doingaction", true);
				self.doAction();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
