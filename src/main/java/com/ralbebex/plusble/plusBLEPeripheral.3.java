/*
 * Models one BLE device and turns requests into ordered action queues. loadInfo queues reads and
 * onOff queues channel writes into the shared actions list. Both then hand the queue to
 * startAction, which is given a callback entry last so the caller hears back after the other
 * steps. If the device is still connecting, both methods retry after a random one to three
 * seconds. Spaced timers keep one device's queue builds apart. onOff can instead send its write
 * through another meshed peripheral and track the pending result in data.
 */
package com.ralbebex.plusble;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {

	/**
	 * Anonymous Runnables below use self because plain this inside them would refer to the
	 * Runnable, not to this peripheral.
	 */
	private final plusBLEPeripheral self = this;
	private plusBLEManager plusbleManager;

	/**
	 * Used in timer keys, in manager lookups for connection state and as the key of this device's
	 * entries in waitingRef.
	 */
	public String dkey;
	/**
	 * Holds the device state read below: bleState, firmwareNo, channels, mesh fields and the
	 * waiting* entries written by onOff.
	 */
	public JSONObject data;
	/**
	 * Filled by loadInfo and onOff between prependAction and startAction; order in the list is the
	 * order the steps are queued.
	 */
	public List<JSONObject> actions;
	/**
	 * Each call raises this before scheduling, so pending builds start 200 ms apart: the third
	 * waits (3 - 1) * 200 = 400 ms.
	 */
	public int actionCount;
	/**
	 * Per channel key, the last value requested through onOff plus the Date it was set.
	 */
	public JSONObject latestChannels;

	/**
	 * Seconds the new channel state lasts, set from ref.lastfor on each mesh onOff and reset to 0
	 * first.
	 */
	private Integer target_lastfor = 0;
	/**
	 * Inserted as hex into every mesh write value built in onOff and used to find this device's
	 * mesh size.
	 */
	public String mackey;
	
	/**
	 * The random 1001 to 3000 ms retry delay lets an in-progress connection finish before queuing;
	 * the random key suffix keeps timer names distinct between calls.
	 */
	public void loadInfo(final JSONObject ref) throws JSONException { 
		if (self.data.getInt("bleState") == 0 && plusbleManager.getConnectingDevice(self.dkey) > 0) {
			// This is already connecting, wait
			BLETool.setTimeout(self.dkey + "-recheck-" + (int)(Math.random()*10000 + 1), new Runnable() {            
				public void run() {
					try {
						self.loadInfo(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, (int)(Math.random()*2000 + 1001));
			return;			
		} 
		self.actionCount++;
		BLETool.setTimeout(self.dkey + "-" + (int)(Math.random()*10000 + 1), new Runnable() {            
			public void run() {
				try {
					// Reads are queued after appendAction's entries; each read from ff96 onward is
					// tagged with firmware bounds 38100 to 55000, and the notify entry only with a
					// maximum.
					self.prependAction();
					self.appendAction();
					JSONObject action1 = new JSONObject();
					JSONObject action2 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "2a26");
					self.actions.add(action1);
					action2.put("type", "read");
					action2.put("uuid", "2a28");
					self.actions.add(action2);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ff96");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ff97");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ffb3");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ffb4");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ffb5");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ffb6");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ff81");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);
					action1 = new JSONObject();
					action1.put("type", "read");
					action1.put("uuid", "ff82");
					action1.put("minFirmwareNo", 38100);
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);

					action1 = new JSONObject();
					action1.put("type", "setnotify");
					action1.put("uuid", "fff3");
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);

					// The callback goes last so it follows every queued read, carrying ref back to
					// the caller.
					action2 = new JSONObject();
					action2.put("ref", ref);
					action2.put("type", "callback");
					self.actions.add(action2);
					self.startAction();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, (self.actionCount - 1) * 200);	
	}
	
	public void onOff(final JSONObject ref) throws JSONException {
		try {
			// Route through a mesh peer when this device is meshed and not directly connected
			String fromMesh = "";
			// Mesh routing applies when the device reports more than one mesh node or meshState 1,
			// and is not directly connected (bleState missing or not 1).
			if ((self.data.has("mnSize") && self.data.getInt("mnSize") > 1 || self.data.has("meshState") && self.data.getInt("meshState") == 1) && (!self.data.has("bleState") || self.data.getInt("bleState") != 1)) {
				if (self.data.has("fromMesh")) {
					// Gets the best mesh one to connect
					Iterator<?> mshkeys = self.data.getJSONObject("fromMesh").keys();
					if (mshkeys.hasNext()) {
						// Takes whichever key the iterator yields first from fromMesh; later keys
						// are ignored.
						fromMesh = (String)mshkeys.next();
					}
				}
				// If there's no such mesh one then take the most suitable (distance) nearby one
				if (fromMesh.equalsIgnoreCase("")) fromMesh = plusbleManager.findConnect();
			}
			// A peer equal to this device, or none found, falls through to the direct path below;
			// any JSONException in this block is printed and also falls through.
			if (!fromMesh.equalsIgnoreCase("") && !fromMesh.equalsIgnoreCase(self.dkey)) {
				// Send the write through the mesh peer
				plusBLEPeripheral p = self.plusbleManager.peripherals.get(fromMesh);
				if (!self.data.has("newchannels")) {
					// The toString round trip makes an independent copy, so edits to newchannels
					// leave channels unchanged until updated elsewhere.
					self.data.put("newchannels", new JSONObject(self.data.getJSONObject("channels").toString()));
				}
				if (!self.data.has("checkchannels")) {
					self.data.put("checkchannels", new JSONObject());
				}
				int i = 0;
				String[] channelsArray = ref.getString("channel").split(",");
				String[] valuesArray = ref.getString("value").split(",");
				for (String s: channelsArray) {
					// Values cycle over channels by index: channel "1,2,3" with value "1,0" sets
					// 1, 0, 1.
					self.data.getJSONObject("newchannels").put("" + s, valuesArray[i%valuesArray.length]);
					self.data.getJSONObject("checkchannels").put("" + s, valuesArray[i%valuesArray.length]);

					JSONObject latestChannel = new JSONObject();
					latestChannel.put("date_updated", new Date());
					latestChannel.put("value", valuesArray[i%valuesArray.length]);
					self.latestChannels.put("" + s, latestChannel);

					i++;
				}
				target_lastfor = 0;
				if (ref.has("lastfor") && ref.getInt("lastfor") > 0) target_lastfor = ref.getInt("lastfor");
				String uuidHex = "ff83";
				// The characteristic depends on the peer's firmware, while the value format below
				// depends on this device's firmware.
				if (p.data.getInt("firmwareNo") >= 60000) uuidHex = "ff81";

				String valueHex = "02" + mackey + "00" + convertChannelsToHexIO(self.data.getJSONObject("newchannels")); // old
				// Firmware below 38100 uses an ff prefix without the 00 byte; 60000 and up uses
				// the converted IO form, with the last flag set when lastfor is positive.
				if (self.data.has("firmwareNo") && self.data.getInt("firmwareNo") < 38100) {
					valueHex = "ff" + mackey + convertChannelsToHexIO(self.data.getJSONObject("newchannels"));
				} else if (self.data.getInt("firmwareNo") >= 60000) {
					if (target_lastfor > 0) {
						valueHex = "02" + mackey + convertOldIOToNewIO(convertChannelsToHexIO(self.data.getJSONObject("newchannels")), false, true); // new
					} else {
						valueHex = "02" + mackey + convertOldIOToNewIO(convertChannelsToHexIO(self.data.getJSONObject("newchannels")), false, false); // new
					}
				}

				// Sends the command to the mesh one
				JSONObject ref2 = new JSONObject();
				JSONArray actions2 = new JSONArray();
				JSONObject action2 = new JSONObject();
				action2.put("action", "write");
				action2.put("key", uuidHex);
				action2.put("value", valueHex);
				actions2.put(action2);
				if (target_lastfor > 0) {
					if (self.data.getInt("firmwareNo") >= 40000) {
						action2 = new JSONObject();
						action2.put("action", "write");
						action2.put("key", uuidHex);
						// Firmware 40000 and up gets this fixed follow-up write; older firmware
						// instead gets the same value with its last byte set to 00 and a lastfor
						// delay in ms.
						action2.put("value", "02" + mackey + "3382");
						actions2.put(action2);
					} else {
						action2 = new JSONObject();
						action2.put("action", "write");
						action2.put("key", "ff83");
						// E.g. a value ending in 05 is sent again ending in 00.
						action2.put("value", valueHex.substring(0, valueHex.length() - 2) + "00");
						action2.put("lastfor", target_lastfor * 1000);
						actions2.put(action2);
					}
				}
				action2 = new JSONObject();
				action2.put("action", "meshComplete");
				action2.put("dkey", self.dkey);
				// Tells the peer which device the batch was for, with lastfor converted to
				// milliseconds.
				action2.put("lastfor", target_lastfor * 1000);
				actions2.put(action2);
				ref2.put("data", actions2);
				self.plusbleManager.peripherals.get(fromMesh).perform(ref2);

				// --------------------------------------
				// Have a timeout on sending from mesh one
				// --------------------------------------
				int meshsize = 0;
				// Mesh size is found through mesh_link by mackey; if absent it stays 0, so the
				// timeout is only 3000 ms plus lastfor.
				if (self.plusbleManager.mesh_size.containsKey(self.plusbleManager.mesh_link.get(mackey).toString())) {
					meshsize = self.plusbleManager.mesh_size.get(self.plusbleManager.mesh_link.get(mackey).toString());
				}				
				// E.g. mesh size 2 and lastfor 5 give 6000 + 5000 + 3000 = 14000 ms.
				int timeout = meshsize * 3000 + target_lastfor * 1000 + 3000;
				// The key is fixed per device, unlike the random keys used for queue timers.
				BLETool.setTimeout(self.dkey + "-meshtimeout", new Runnable() {            
					public void run() {
						try {
							self.onMeshActionTimeout();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, timeout);
				// Records the peer, the sent batch, the timeout and a pending-IO flag in data
				// while the mesh timer runs.
				self.data.put("waitingTarget", fromMesh);
				self.data.put("waitingNewRef", ref2);
				self.data.put("waitingRetryTime", timeout);
				self.data.put("waitingIO", 1);
				// --------------------------------------

				if (target_lastfor > 0) {
					// With lastfor, the expected final state has keys 0 to 7 forced to 0;
					// otherwise it is the requested newchannels.
					JSONObject turnOffChannels = new JSONObject(self.data.getJSONObject("channels").toString());
					for (Integer j = 0; j <= 7; j++) {
						turnOffChannels.put(j.toString(), 0);
					}
					self.data.put("waitingChannels", turnOffChannels);
				} else {
					self.data.put("waitingChannels", new JSONObject(self.data.getJSONObject("newchannels").toString()));
				}
				if (!self.data.has("waitingRef")) {
					self.data.put("waitingRef", new JSONObject());
				}
				// Each call adds ref under a random suffix, so several pending requests can be
				// held at once.
				self.data.getJSONObject("waitingRef").put(self.dkey + "-" + (Math.random()*10000), ref);
				self.data.remove("waitingAlready");
				// Success is reported as soon as the batch is handed to the peer, before the
				// timeout or any peer reply.
				ref.put("result", "success");
				self.plusbleManager.delegate.didCallback(self.dkey, ref);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Direct path: the same connecting check and random retry as loadInfo.
		if (self.data.getInt("bleState") == 0 && plusbleManager.getConnectingDevice(self.dkey) > 0) {
			// This is already connecting, wait
			BLETool.setTimeout(self.dkey + "-recheck-" + (int)(Math.random()*10000 + 1), new Runnable() {            
				public void run() {
					try {
						self.onOff(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, (int)(Math.random()*2000 + 1001));
			return;			
		} 
		self.actionCount++;
		BLETool.setTimeout(self.dkey + "-" + (int)(Math.random()*10000 + 1), new Runnable() {            
			public void run() {
				try {
					self.prependAction();
					
					JSONObject action1 = new JSONObject();
					JSONObject action2 = new JSONObject();
					// Unlike the mesh branch, checkchannels is reset only when newchannels is
					// first created.
					if (!self.data.has("newchannels")) {
						self.data.put("newchannels", new JSONObject(self.data.getJSONObject("channels").toString()));
						self.data.put("checkchannels", new JSONObject());
					}
					int i = 0;
					String[] channelsArray = ref.getString("channel").split(",");
					String[] valuesArray = ref.getString("value").split(",");
					for (String s: channelsArray) {
						self.data.getJSONObject("newchannels").put("" + s, valuesArray[i%valuesArray.length]);
						self.data.getJSONObject("checkchannels").put("" + s, valuesArray[i%valuesArray.length]);

						JSONObject latestChannel = new JSONObject();
						latestChannel.put("date_updated", new Date());
						latestChannel.put("value", valuesArray[i%valuesArray.length]);
						self.latestChannels.put("" + s, latestChannel);

						i++;
					}

					action1.put("type", "write");
					action1.put("uuid", "fff2");
					// Old-format write for firmware up to 55000; the ff81 write below covers 60000
					// and up.
					action1.put("value", convertChannelsToHexIO(self.data.getJSONObject("newchannels")));
					action1.put("maxFirmwareNo", 55000);
					self.actions.add(action1);

					if (ref.has("lastfor") && ref.getInt("lastfor") > 0) {
						action2 = new JSONObject();
						action2.put("type", "write");
						action2.put("uuid", "fff2");
						action2.put("value", "00");
						// Turns the old-format output off after lastfor seconds, e.g. lastfor 3
						// gives a 3000 ms delay.
						action2.put("delay", ref.getInt("lastfor") * 1000);
						action2.put("maxFirmwareNo", 55000);
						self.actions.add(action2);

						action1 = new JSONObject();
						action1.put("type", "write");
						action1.put("uuid", "ff81");
						action1.put("value", convertOldIOToNewIO(convertChannelsToHexIO(self.data.getJSONObject("newchannels")), false, true));
						action1.put("minFirmwareNo", 60000);
						self.actions.add(action1);
					} else {
						action1 = new JSONObject();
						action1.put("type", "write");
						action1.put("uuid", "ff81");
						action1.put("value", convertOldIOToNewIO(convertChannelsToHexIO(self.data.getJSONObject("newchannels")), false, false));
						action1.put("minFirmwareNo", 60000);
						self.actions.add(action1);
					}

					// appendAction runs after the writes but before the callback, so its entries
					// sit between them.
					self.appendAction();

					action2 = new JSONObject();
					action2.put("ref", ref);
					action2.put("newchannels", self.data.getJSONObject("newchannels"));
					// The callback carries newchannels and sync true so the result reflects the
					// state just written.
					action2.put("sync", true);
					if (ref.has("activity_id")) action2.put("activity_id", ref.getInt("activity_id"));
					action2.put("type", "callback");
					self.actions.add(action2);
					self.startAction();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, (self.actionCount - 1) * 200);
	}
	
}
