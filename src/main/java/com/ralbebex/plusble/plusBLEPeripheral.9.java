/*
 * Holds the state of one BLE peripheral in a JSON map and decodes the hex strings it sends,
 * choosing a handler by the first byte of each. Button, mesh-table, PVI, password and IR messages
 * update the shared data map, report through the manager's delegate, or finish a pending action
 * with completeAction. Mesh messages reach other peripherals in the manager's peripherals map,
 * either rebuilding their scan records or marking them lost. Pending mesh control is tracked by
 * waiting* keys in data and checked by onMeshActionTimeout in up to three rounds, each scheduled
 * with BLETool.setTimeout under a timer name that starts with dkey.
 */
package com.ralbebex.plusble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {
	
	/**
	 * Cleared to an empty object after the final mesh check; the first check stamps date_updated
	 * on entries keyed "0" to "11".
	 */
	public JSONObject latestChannels;
	
	/**
	 * Alias of this so the anonymous Runnables below can reach the instance; every member is
	 * accessed through it.
	 */
	final private plusBLEPeripheral self = this;
	
	private Activity activity = null;
	
	/**
	 * Limits PVI reports to one per second: set when a report is sent and cleared by a 1000 ms
	 * timer.
	 */
	private Boolean is_pvi_notify = false;
	/**
	 * Last values derived from a PVI message; they are reported raw next to the derived current,
	 * voltage and power.
	 */
	private double pvi_cf1_0 = 0.0;
	private double pvi_cf1_1 = 0.0;
	private double pvi_cf = 0.0;
	private Integer next_sync_mesh = 10000;
	/**
	 * Adds whole seconds to every mesh timeout, as target_lastfor * 1000.
	 */
	private Integer target_lastfor = 0;
	private plusBLEManager plusbleManager;
	/**
	 * Shared state map read and written by every handler, including auth, bleState, password,
	 * channels, mnItems, waitNotify/waitValue and the waiting* keys.
	 */
	public JSONObject data;
	/**
	 * Key of this instance in the manager's peripherals map; used to skip itself in loops and to
	 * name its timers.
	 */
	public String dkey;
	private BluetoothDevice peripheral;
	/**
	 * Compared case-insensitively with the first 12 hex characters of mesh entries.
	 */
	public String mackey;
	
	/**
	 * Forwards only payloads longer than 2 characters; a payload of 2 characters or fewer is
	 * dropped.
	 */
	private void onNotifyButtonClick(String result) {
		if(result.length() != 2) {
			if(result.length() > 2) {
				self.plusbleManager.delegate.didNotifyButtonClick(self.dkey, result);
			}
		}
	}
	
	
	/**
	 * A 2-character payload starts a mesh resync; a payload of 14 or more characters holds a
	 * 12-character MAC followed by a one-byte PWM value, which is stored in mnItems and passed to
	 * the peripheral that has that MAC.
	 */
	private void onNotifyMeshTable(String result) throws JSONException {
		if(self.data.has("mesh_notify_lock") && self.data.getBoolean("mesh_notify_lock")) return;
		if(result.length() == 2) {
			self.next_sync_mesh = 10000;
			self.syncMeshTable();
		} else if(result.length() >= 14) {
			// Skips an all-zero payload and entries that carry this device's own MAC.
			if(!result.equalsIgnoreCase("0000000000000000") && !result.substring(0, 12).equalsIgnoreCase(self.mackey)) {
				if(!self.data.has("mnItems"))
					self.data.put("mnItems", new JSONObject());
				String connectedSize = "0";
				// Decimal to hex with no padding, for example 3 becomes "3" and 12 becomes "c".
				if(self.data.has("connectedSize"))
					connectedSize = new BigInteger(String.valueOf(self.data.getInt("connectedSize")).toString(), 10).toString(16);
						
				String mn_flag = "0";
				if(self.data.has("mn_flag"))
					mn_flag = new BigInteger(String.valueOf(self.data.getInt("mn_flag")).toString(), 10).toString(16);
				
				String mnSize = "00";
				if(self.data.has("mnSize")) {
					mnSize = new BigInteger(String.valueOf(self.data.getInt("mnSize")).toString(), 10).toString(16);
					// Padded to two hex digits, so 5 becomes "05".
					if(mnSize.length() == 1)
						mnSize = "0" + mnSize;
				}
				
					// Entry layout is mnSize(2) + mn_flag(1) + connectedSize(1) + PWM(2) + ten
					// zeros + PWM(2); with mnSize 5, flag 1, size 2 and PWM "80" it gives
					// "051280000000000080".
					self.data.getJSONObject("mnItems").put(result.substring(0, 12) + "0000", mnSize + mn_flag + connectedSize +result.substring(12, 14) + "0000000000" + result.substring(12, 14));
				
				String key = result.substring(0, 12);
				// The entry is 18 characters long only when flag and connectedSize are single hex
				// digits (0-15) and mnSize is at most 255; otherwise the method stops before
				// touching any other peripheral.
				if(self.data.getJSONObject("mnItems").getString(result.substring(0, 12) + "0000").length() != 18) return;
				
				for (String dkey: self.plusbleManager.peripherals.keySet()){
					if(dkey.equalsIgnoreCase(self.dkey)) { continue; }
					plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
					
					// From here the local size and flag values are replaced with those of the
					// matching peripheral p.
					if(p.mackey.equalsIgnoreCase(key)) {
						connectedSize = "0";
						if(p.data.has("connectedSize"))
							connectedSize = new BigInteger(String.valueOf(p.data.getInt("connectedSize")).toString(), 10).toString(16);
								
						mn_flag = "0";
						if(p.data.has("mn_flag"))
							mn_flag = new BigInteger(String.valueOf(p.data.getInt("mn_flag")).toString(), 10).toString(16);
						
						mnSize = "00";
						if(p.data.has("mnSize")) {
							mnSize = new BigInteger(String.valueOf(p.data.getInt("mnSize")).toString(), 10).toString(16);
							if(mnSize.length() == 1)
								mnSize = "0" + mnSize;
						}
						
						int pwm = BLETool.convertHexToInt(result.substring(12, 14));
						int pwm_min = 0;
						if(p.data.has("pwm_min")) {
							pwm_min = p.data.getInt("pwm_min");
						}
						int pwm_max = 255;
						if(p.data.has("pwm_max")) {
							pwm_max = p.data.getInt("pwm_max");
						}
						
						// Clamps the raw PWM to p's range; the defaults are 0 and 255.
						if(pwm < pwm_min) pwm = pwm_min;
						if(pwm > pwm_max) pwm = pwm_max;
						
						
						// Rescales to 0-255; with min 20, max 220 and raw 120 this gives
						// floor(100/200*255) = 127.
						pwm = (int) Math.floor((pwm * 1.0 - pwm_min) / (pwm_max - pwm_min) * 255);
						String hexPWM = new BigInteger(String.valueOf(pwm).toString(), 10).toString(2);
						while(hexPWM.length() < 2) {
							hexPWM = "0" + hexPWM;
						}
						
						// Rewrites the entry, this time with p's mnSize, flag and connectedSize.
						self.data.getJSONObject("mnItems").put(result.substring(0, 12) + "0000", mnSize + mn_flag + connectedSize +result.substring(12, 14) + "0000000000" + result.substring(12, 14));
						
						
						// Wraps the 18-character entry into a synthetic scan record, which is
						// handed to p.update with p's last rssi.
						String _scanRecord = "0aff" + self.data.getJSONObject("mnItems").getString(result.substring(0, 12) + "0000") +"0000000000f0ff";
						p.foundFromMesh(self.dkey);
						p.update(p.peripheral, p.data.getInt("rssi"), BLETool.convertHexToData(_scanRecord), true);
											
						p.show();
						
						// Only the first peripheral with a matching MAC is updated.
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Needs at least 24 characters; multi-byte fields are little-endian, so byte pairs are
	 * reversed before parsing, for example "10270000" becomes "00002710", which is 10000.
	 */
	private void onNotifyPVI(String result) {
		if(result.length() < 24) return;
		int temp_p = BLETool.convertHexToInt(result.substring(6, 8) + result.substring(4, 6) + result.substring(2, 4) + result.substring(0, 2));
		
		// Only this first value is guarded against zero.
		if(temp_p == 0)
			self.pvi_cf = 0;
		else
			self.pvi_cf = 1.0 / (temp_p/(1000.0 * 1000.0));
		self.pvi_cf1_0 = 1.0 / (BLETool.convertHexToInt(result.substring(14, 16) + result.substring(12, 14) + result.substring(10, 12) + result.substring(8, 10))/(1000.0 * 1000.0));
		self.pvi_cf1_1 = 1.0 / (BLETool.convertHexToInt(result.substring(22, 24) + result.substring(20, 22) + result.substring(18, 20) + result.substring(16, 18))/(1000.0 * 1000.0));
		// These three lines replace the values above with 16-bit fields from characters 2-5, 6-9
		// and 10-13, each computed as 1/(n*2/1000); for example n=250 gives 2.0.
		self.pvi_cf =	1.0 /	(BLETool.convertHexToInt(result.substring(4, 6) + result.substring(2, 4)) * (2.0) / (1000.0));
		self.pvi_cf1_0 = 1.0 / (BLETool.convertHexToInt(result.substring(8, 10) + result.substring(6, 8)) * (2.0) / (1000.0));
		self.pvi_cf1_1 = 1.0 / (BLETool.convertHexToInt(result.substring(12, 14) + result.substring(10, 12)) * (2.0) / (1000.0));
		// Values are still recomputed on every message, but the delegate hears from it at most
		// once per gate period.
		if(!self.is_pvi_notify) {
			self.is_pvi_notify = true;
			double p = self.pvi_cf / 0.1209;
			double v = self.pvi_cf1_0 * 2.43 * 512.0 * 1880.0 / 7.158E06;
			double i = self.pvi_cf1_1 * 2.43 * 512.0 / (21474.0 * 4.0);
			// Below 5, current is taken as p/v instead of its own formula.
			if(p < 5) {
				i = p / v;
			}
			double kwh =  0;
			
			// Energy is present only in a 32-character message: bytes 12-15, little-endian,
			// divided by 1e8.
			if(result.length() == 32) {
				kwh = BLETool.convertHexToInt(result.substring(30, 32) + result.substring(28, 30) + result.substring(26, 28) + result.substring(24, 26))/(1000.0 * 100.0 * 1000.0);
			}
			// Sends the pipe-joined fields i|v|p|cf1_1|cf1_0|cf|kwh, each formatted to 3
			// significant digits (kwh to 5) and each followed by a line separator from %n.
			self.plusbleManager.delegate.didFoundPVI(self.dkey, 
					String.format("%.3g%n", i) + "|" +
					String.format("%.3g%n", v) + "|" +
					String.format("%.3g%n", p) + "|" +
					String.format("%.3g%n", self.pvi_cf1_1) + "|" + String.format("%.3g%n", self.pvi_cf1_0) + "|" + String.format("%.3g%n", self.pvi_cf) + "|" + String.format("%.5g%n", kwh));
			
			self.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	
                	BLETool.setTimeout(self.dkey + "-reset_piv_notify", new Runnable() {
        				@Override
        				public void run() {
        					// Reopens the PVI gate 1000 ms after the report.
        					self.is_pvi_notify = false;
        				}
        			}, 1000);
                	
                }
            });
			
		}
	}
	
	/**
	 * Accepts only an 8-character reply whose characters 2-5 match the stored password, ignoring
	 * case; any other reply disconnects and then reports "01". A missing password key is caught
	 * and printed, and nothing else happens.
	 */
	private void onReadBluegicPassword(String result) {
		try {
			if(result.length() == 8) {
				if(self.data.getString("password").equalsIgnoreCase(result.substring(2, 6))) {
					self.onPasswordNotify("00");
					return;
				}
			}
			self.disconnect();					
			self.onPasswordNotify("01");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * "00" means authenticated and success, "01" means wrong password; any other code sets auth
	 * true without completing the action.
	 */
	private void onPasswordNotify(String result) {
		try {
			if(result.equalsIgnoreCase("00")) {
				self.data.put("auth", true);
				
				self.completeAction("success");
			} else if(result.equalsIgnoreCase("01")) {
				self.data.put("auth", false);
				
				self.completeAction("wrongpassword");
			} else {
				self.data.put("auth", true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Clears notifier and auth, then either records the disconnected state or disconnects, and
	 * finishes with "timeout"; a missing name key throws before any of this runs.
	 */
	private void onActionTimeout() {
		try {
			BLETool.log("Valtiro", "[plusblePeripheral][" + self.data.getString("name") + "] action timeout");
			self.notifier = new JSONObject();
			
			self.data.put("auth", false);
			if(self.plusbleManager.bluetoothManager.getConnectionState(self.peripheral, BluetoothGatt.GATT) == BluetoothProfile.STATE_DISCONNECTED 
					|| self.plusbleManager.bluetoothManager.getConnectionState(self.peripheral, BluetoothGatt.GATT) == BluetoothProfile.STATE_DISCONNECTING) {
				self.data.put("bleState", BluetoothProfile.STATE_DISCONNECTED);
				self.show();
			} else {
				self.disconnect();
			}
			
			self.completeAction("timeout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A three-round check that does nothing without waitingChannels: round one (no flag) schedules
	 * the next check and may resend waitingNewRef, round two asks the target to sync its mesh
	 * table, and round three (waitingAlready2) compares target with actual state and reports.
	 */
	private void onMeshActionTimeout() throws JSONException {
		if(self.data.has("waitingChannels")) {
			if(self.data.has("waitingAlready2")) {
				BLETool.log("Valtiro", "[plusblePeripheral][" + self.data.getString("name") + "] mesh control final check at " + new Date());
				Boolean isSuccess = false;
				if(self.data.has("waitingIO")) {
					String tc = self.convertChannelsToHexIO(self.data.getJSONObject("waitingChannels"));
					String cc = self.convertChannelsToHexIO(self.data.getJSONObject("channels"));
					if(self.checkIO(tc, cc)) {
						isSuccess = true;
						BLETool.clearTimeout(self.dkey + "-meshtimeout");
						// Clears the retry timers numbered 0 to waitingRetryTime-1.
						int time = self.data.getInt("waitingRetryTime");
						for(int i = 0; i < time; i ++) {
							BLETool.clearTimeout(self.dkey + "-waiting_retry-" + i);
						}
						
					}
				}
				if(self.data.has("waitingPWM")) {
					int pwm = Integer.parseInt(self.data.getJSONObject("channels").getString("8"));
					
					int pwm_min = 0;
					if(self.data.has("pwm_min")) {
						pwm_min = self.data.getInt("pwm_min");
					}
					int pwm_max = 255;
					if(self.data.has("pwm_max")) {
						pwm_max = self.data.getInt("pwm_max");
					}
					
					
					// Maps channel "8" back into the device range; 128 with min 20 and max 220
					// gives floor(128/255*200)+20 = 120.
					pwm = (int) Math.floor(pwm * 1.0 / 255 * (pwm_max - pwm_min)) + pwm_min;
					BLETool.log("TEMP", "[plusblePeripheral][" + self.data.getString("name") + "] 1. Target PWM=" + self.data.getJSONObject("waitingChannels").getInt("8") + ", actual PWM=" + pwm);
					
					if(self.data.getJSONObject("waitingChannels").getInt("8") == pwm) {
						isSuccess = true;
						BLETool.clearTimeout(self.dkey + "-meshtimeout");
						int time = self.data.getInt("waitingRetryTime");
						// Here the retry timers are numbered in steps of 4, starting at 4.
						for(int i = 4; i < time; i += 4) {
							BLETool.clearTimeout(self.dkey + "-waiting_retry-" + i);
						}
					}
					
					
				}
				if(isSuccess) {
					// Success is also reported through didError, with the code "no_error".
					self.plusbleManager.delegate.didError(self.dkey, "no_error");
				} else {
					self.plusbleManager.delegate.didError(self.dkey, "timeout");
				}
				self.latestChannels = new JSONObject();
				self.data.remove("waitingTarget");
				self.data.remove("waitingNewRef");
				self.data.remove("waitingRetryTime");
				self.data.remove("waitingChannels");
				self.data.remove("waitingIO");
				self.data.remove("waitingPWM");
				self.data.remove("waitingRef");
				self.data.remove("waitingAlready");
			} else if(!self.data.has("waitingAlready")) {
				BLETool.log("Valtiro", "[plusblePeripheral][" + self.data.getString("name") + "] mesh control first check at " + new Date());
				self.data.put("waitingAlready", "waitingAlready");
				Integer item = 0;
				while(item < 12) {
					if(self.latestChannels.has(item.toString())) {
						self.latestChannels.getJSONObject(item.toString()).put("date_updated", new Date());
					}
					item = item + 1;
				}
				
				int networksize = 0;
				
				if(self.plusbleManager.mesh_size.containsKey(self.plusbleManager.mesh_link.get(self.mackey).toString())) {
					networksize = self.plusbleManager.mesh_size.get(self.plusbleManager.mesh_link.get(self.mackey).toString());
				}
				
				// For example, a network size of 4 and target_lastfor 2 gives 12000+2000+3000 =
				// 17000 ms.
				int time = (networksize) * 3000 + self.target_lastfor * 1000 + 3000;
				BLETool.setTimeout(self.dkey + "-meshtimeout", new Runnable() {
					@Override
					public void run() {
						try {
							self.onMeshActionTimeout();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, time);
				
				// Only the first round resends the pending command to the target peripheral.
				if(self.data.has("waitingNewRef"))
					self.plusbleManager.peripherals.get(self.data.getString("waitingTarget")).perform(self.data.getJSONObject("waitingNewRef"));
			} else {
				BLETool.log("Valtiro", "[plusblePeripheral][" + self.data.getString("name") + "] mesh control second check at " + new Date());
				self.data.remove("waitingAlready");
				self.data.put("waitingAlready2", "waitingAlready2");
				// The second round refreshes the target's mesh table so the third round compares
				// against current channel state.
				self.plusbleManager.peripherals.get(self.data.getString("waitingTarget")).syncMeshTable();
				
				int networksize = 0;
				if(self.plusbleManager.mesh_size.containsKey(self.plusbleManager.mesh_link.get(self.mackey).toString())) {
					networksize = self.plusbleManager.mesh_size.get(self.plusbleManager.mesh_link.get(self.mackey).toString());
				}
				
				int time = (networksize ) * 3000 + self.target_lastfor * 1000 + 3000;
				BLETool.setTimeout(self.dkey + "-meshtimeout", new Runnable() {
					@Override
					public void run() {
						try {
							self.onMeshActionTimeout();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, time);
			}
		}
	}
	
	private String convertOldIOToNewIO(String result, boolean delay, boolean lastfor) {
		// Shifts right one bit, keeps the low nibble and sets the high nibble; "1e" gives 0x0f |
		// 0xf0 = "ff", for a 22-character result.
		int bitio = BLETool.convertHexToInt(result);
		
		bitio = (bitio >> 1 & 0x0f | 0xf0);
		String IO = "8000" + String.format("%02x",bitio) + "00000000";
		if(lastfor) {
			IO = IO + "ffff";
		} else {
			IO = IO + "0000";
		}
		IO = IO + "0000";
		return IO;
	}
	
	
	/**
	 * The first byte chooses the handler and result is the rest in lower case; notify tells a
	 * pushed notification apart from a read reply for 0x80.
	 */
	private void onUpdateInformation(String info, boolean notify) throws JSONException {
		if(info.length() < 2) return;
		String infoIndex = info.substring(0, 2).toLowerCase();
		
		String result = info.substring(2).toLowerCase();
		if(infoIndex.equalsIgnoreCase("80")) {
			int bitio = BLETool.convertHexToInt(result);
			// The reverse of the old-to-new shift: "0f" becomes 0x1e, "1e", with bit 0 dropped and
			// the value kept to 8 bits.
			bitio = ((bitio << 1) & 0xfe);
			result = String.format("%02x",bitio);
			// A notification updates the IO and refreshes; a read reply completes the pending
			// action.
			if(notify) {
				self.changeIo(result);
				self.show();
			} else {
				self.completeAction("success");
			}
			
		} else if(infoIndex.equalsIgnoreCase("81")) {
			// 81 carries nothing to handle
		} else if(infoIndex.equalsIgnoreCase("82")) {
			try {
				// A password reply is used only while waitNotify is 1 and waitValue is "02";
				// otherwise it is ignored.
				if(self.data.has("waitNotify") && self.data.has("waitValue")) {
					if(self.data.getInt("waitNotify") == 1 && self.data.getString("waitValue").equalsIgnoreCase("02")) {
						self.data.remove("waitNotify");
						self.data.remove("waitValue");
						self.onPasswordNotify(result);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		} else if(infoIndex.equalsIgnoreCase("84") && info.length() >= 4) {
			if(info.substring(2, 4).equalsIgnoreCase("02")) {
				try {
					// "02ff" acknowledges a pending write; any other reply of 28 or more
					// characters is treated as timer data.
					if(result.equalsIgnoreCase("02ff") && self.data.has("waitNotify") && self.data.has("waitValue")
							&& self.data.getInt("waitNotify") == 1 && self.data.getString("waitValue").equalsIgnoreCase("02")) {
						self.data.remove("waitNotify");
						self.data.remove("waitValue");
						self.completeAction("success");
					} else if(result.length() >= 28) {
						String timerResult = "";
						// Keeps characters 2-21, drops 22-23, and appends bytes 26-27 before
						// 24-25, which swaps the last two bytes.
						timerResult += result.substring(2, 22);
						timerResult += result.substring(26, 28);
						timerResult += result.substring(24, 26);
						
						self.onReadFE03(timerResult);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
				
				
			}
		} else if(infoIndex.equalsIgnoreCase("85") && info.length() >= 4) {
			String secondInfoIndex = info.substring(2, 4);
			
			if(secondInfoIndex.equalsIgnoreCase("01")) {
				// A payload of exactly 6 characters passes an empty string, which matches neither
				// branch of onNotifyMeshTable.
				if(info.length() < 6) return;
				try {
					self.onNotifyMeshTable(info.substring(6));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
			} else if(secondInfoIndex.equalsIgnoreCase("00")) {
				// A device left the mesh: the peripheral whose MAC equals the first 12 characters
				// is marked lost, and the loop stops at the first match.
				if(result.length() >= 12 && !result.substring(0, 12).equalsIgnoreCase("000000000000")) {
					String key = result.substring(0, 12);
					for (String dkey: self.plusbleManager.peripherals.keySet()){
						
						if(dkey.equalsIgnoreCase(self.dkey)) continue;
						if(!self.plusbleManager.peripherals.containsKey(dkey)) continue;
						plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
						if(p.mackey.equalsIgnoreCase(key)) {
							
							p.lostFromMesh(self.dkey);
							p.show();
							break;
						}
					}
				}
				
				
				// Then every peripheral listed in mnItems is marked lost too, except entries whose
				// key ends in "01"; keys written by onNotifyMeshTable end in "0000", so they all
				// qualify.
				try {
					if(self.data.has("mnItems")) {
						
						Iterator<?> keys = self.data.getJSONObject("mnItems").keys();
						
						while( keys.hasNext() ) {
						    String sdkey = (String)keys.next();
						    if(sdkey.substring(14, 16).equalsIgnoreCase("01")) continue;
						    String key = sdkey.substring(0, 12);
							for (String dkey: self.plusbleManager.peripherals.keySet()){
								
								if(dkey.equalsIgnoreCase(self.dkey)) continue;
								if(!self.plusbleManager.peripherals.containsKey(dkey)) continue;
								plusBLEPeripheral p = self.plusbleManager.peripherals.get(dkey);
								if(p.mackey.equalsIgnoreCase(key)) {
									
									p.lostFromMesh(self.dkey);
									p.show();
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
		} else if(infoIndex.equalsIgnoreCase("87")) {
			self.onNotifyPVI(result);
		} else if(infoIndex.equalsIgnoreCase("89") && info.length() >= 4) {
			String secondInfoIndex = info.substring(2, 4);
			
			
			if(self.data.has("waitNotify") && self.data.has("waitValue")) {
				// IR learning: waitNotify counts the code frames still expected; a bare "8900"
				// reports "04", and each other frame is forwarded and counted down, so with 3 the
				// action completes after the third frame.
				if(self.data.getInt("waitNotify") > 0 && self.data.getString("waitValue").equalsIgnoreCase("8901")) {
					if(secondInfoIndex.equalsIgnoreCase("00") && info.length() == 4) {
						self.onNotifyIRResult("04");
					} else {
						self.onNotifyIRCode(result);
						if(self.data.getInt("waitNotify") > 0) {
							int kkk = (self.data.getInt("waitNotify") - 1);
							self.data.put("waitNotify", kkk);
							if(kkk == 0) {
								self.data.remove("waitNotify");
								self.data.remove("waitValue");
								self.completeAction("success");
							}
						}
					}
				}
			}
		} else if(infoIndex.equalsIgnoreCase("90") && info.length() >= 4) {
			String secondInfoIndex = info.substring(2, 4);
			
			if(self.data.has("waitNotify") && self.data.has("waitValue")) {
				// Expects a single reply: subtype "00" reports "00" and anything else "04"; the
				// wait keys are cleared, but completeAction is not called here.
				if(self.data.getInt("waitNotify") == 1 && self.data.getString("waitValue").equalsIgnoreCase("9000")) {
					if(secondInfoIndex.equalsIgnoreCase("00"))
						self.onNotifyIRResult("00");
					else
						self.onNotifyIRResult("04");
					
					self.data.remove("waitNotify");
					self.data.remove("waitValue");
				}
			}
		}
		
		
	}
	
    
    // Calls the hidden BluetoothGatt.refresh() to clear the cached services; failures are ignored
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
		try {
			BluetoothGatt localBluetoothGatt = gatt;
			// getMethod throws when refresh is missing; the catch below turns that into false.
			Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
			if (localMethod != null) {
				// A null result would fail when unboxed, which the catch also turns into false.
				boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
				return bool;
			}
		} catch (Exception localException) {
		}
		return false;
	}
			
}
