/*
 * Keeps the state of one BLE peripheral in the JSON map data, which is fed from two sources.
 * update(BluetoothDevice, ...) parses advertising packets into flag bits, IO bits, PWM levels and
 * a smoothed signal level. update(JSONObject) copies stored settings from a JSON record. Both
 * paths write channel values through changeIo and changePwm, which also check whether a pending
 * target in waitingChannels has been reached; if so they clear the waiting keys and report
 * "no_error" to the manager's delegate. show and hide form a keyed 30-second timer loop, and
 * connect queues callback actions spaced 200 ms apart.
 */
package com.ralbebex.plusble;

import android.bluetooth.BluetoothDevice;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {
	/**
	 * Lets the anonymous Runnables below reach this instance, since inside them this would mean
	 * the Runnable.
	 */
	private final plusBLEPeripheral self = this;

	/**
	 * Prefix of every timer key (-hide, -meshtimeout, ...) and the id passed to the manager and
	 * its delegate.
	 */
	public String dkey;
	private plusBLEManager plusbleManager;
	/**
	 * changeIo, changePwm and checkIO expect nested "channels" and "checkchannels" objects to
	 * exist here already.
	 */
	public JSONObject data; // all data of peripheral
	/**
	 * Counts connect calls that passed the busy check; each one delays its queued action a further
	 * 200 ms, and nothing here lowers it.
	 */
	public int actionCount;

	public JSONObject latestChannels;
	public List<JSONObject> actions;

	public void update(BluetoothDevice peripheral, int rssi, byte[] scanRecord, Boolean focus) {
		try {
			// Any record too short for the substrings below throws, and the catch only logs it.
			String temp = BLETool.convertDataToHex(scanRecord);
			String manufactureData;
			// Two layouts are accepted. A record starting with 0aff has the nine manufacturer
			// bytes at chars 4–22. One starting with a 0201 flags block has the 0aff header at
			// chars 18–22 and the payload at 22–40. Anything else returns before data is touched.
			if (temp.substring(0, 4).equalsIgnoreCase("0aff") && temp.substring(33, 36).equalsIgnoreCase("0ff")) {
				manufactureData = temp.substring(4, 22);
			} else if (temp.substring(0, 4).equalsIgnoreCase("0201") && temp.substring(18, 22).equalsIgnoreCase("0aff")) {
				manufactureData = temp.substring(22, 40);
			} else {
				return;
			}
			// Payload by hex char: 0–2 mnSize, 2 flag nibble, 3 connectedSize nibble, 4–12 four
			// PWM bytes, 16–18 IO byte.
			if (manufactureData.length() == 18) {
				if (BLETool.convertHexToInt(manufactureData.substring(3, 4)) > 40
						|| BLETool.convertHexToInt(manufactureData.substring(3, 4)) > 4) {
					// A connectedSize nibble above 4 drops the whole packet, so MAC, seenState and
					// rssi are not refreshed either.
					return;
				}

				self.data.put("mnSize", BLETool.convertHexToInt(manufactureData.substring(0, 2)));
				self.data.put("connectedSize", BLETool.convertHexToInt(manufactureData.substring(3, 4)));

				// The flag nibble is peeled from the top: 8 tail connected, 4 tail set, 2 head
				// connected, 1 head set. Example 0xB (11): tail_connected 1, tail_set 0,
				// head_connected 1, head_set 1. A zero nibble skips the block and keeps the
				// defaults: both ends connected but not set.
				int mn_flag = BLETool.convertHexToInt(manufactureData.substring(2, 3));
				int mn_head_set = 0;
				int mn_tail_set = 0;
				int mn_head_connected = 1;
				int mn_tail_connected = 1;

				if (mn_flag > 0) {
					if (mn_flag >= 8) {
						mn_tail_connected = 1;
						mn_flag -= 8;
					} else {
						mn_tail_connected = 0;
					}
					if (mn_flag >= 4) {
						mn_tail_set = 1;
						mn_flag -= 4;
					} else {
						mn_tail_set = 0;
					}
					if (mn_flag >= 2) {
						mn_head_connected = 1;
						mn_flag -= 2;
					} else {
						mn_head_connected = 0;
					}
					if (mn_flag >= 1) {
						mn_head_set = 1;
						mn_flag -= 1;
					} else {
						mn_head_set = 0;
					}
				}


				self.data.put("mn_head_set", mn_head_set);
				self.data.put("mn_head_connected", mn_head_connected);
				self.data.put("mn_tail_set", mn_tail_set);
				self.data.put("mn_tail_connected", mn_tail_connected);

				// The _succ keys just mirror the connected bits.
				self.data.put("mn_head_succ", mn_head_connected);
				self.data.put("mn_tail_succ", mn_tail_connected);

				/* ONLY DO THIS IF DONT HAVE ACTION TO DO */
				/* OR ITS A DEMAND FROM DEVICE */
				if (focus || !self.data.has("bleState") ||
						(
								self.data.has("bleState") && self.data.getInt("bleState") != 1 && self.data.has("meshState") &&
										self.data.getInt("meshState") != 1
						) ||
						(
								self.data.has("bleState") && self.data.getInt("bleState") == 1 &&
										(!self.data.has("doingaction") || !self.data.getBoolean("doingaction"))
						)) {
					// Reached when focus is set, when no bleState is stored, when both bleState
					// and meshState are stored and neither is 1, or when bleState is 1 and
					// doingaction is absent or false.
					String PWM = manufactureData.substring(4, 12);
					String IO = manufactureData.substring(16, 18);

					self.changeIo(IO);
					self.changePwm(PWM);
				} /* ONLY DO THIS IF DONT HAVE ACTION TO DO */
			}

			self.peripheral = peripheral;
			self.macAddress = peripheral.getAddress();
			// The MAC with byte order reversed and colons removed: AA:BB:CC:DD:EE:FF becomes
			// ffeeddccbbaa. This expects the 17-char colon form.
			self.mackey = self.macAddress.substring(15, 17) + self.macAddress.substring(12, 14) + self.macAddress.substring(9, 11) + self.macAddress.substring(6, 8) + self.macAddress.substring(3, 5) + self.macAddress.substring(0, 2);
			self.mackey = self.mackey.toLowerCase();


			self.data.put("macAddress", self.macAddress);
			self.data.put("mac_address", self.macAddress);
			self.data.put("mackey", self.mackey);
			self.data.put("seenState", 1);
			self.data.put("lastDiscoverDate", new Date());

			// An rssi of 0 means no new reading. Otherwise the new value is averaged with the
			// stored one and rounded up: stored -70 and new -81 give ceil(-75.5) = -75.
			if (rssi != 0) {
				if (self.data.has("rssi")) {
					int temprssi = self.data.getInt("rssi");
					rssi = (int) Math.ceil((temprssi + rssi) / 2.0);
				}
				self.data.put("rssi", rssi);
			}

			// Maps the value to levels 1–5 in 10 dBm bands, so -75 gives level 3. getInt throws if
			// no rssi was ever stored; the catch logs that.
			if (self.data.getInt("rssi") < -90) {
				self.data.put("rssilv", 1);
			} else if (self.data.getInt("rssi") < -80) {
				self.data.put("rssilv", 2);
			} else if (self.data.getInt("rssi") < -70) {
				self.data.put("rssilv", 3);
			} else if (self.data.getInt("rssi") < -60) {
				self.data.put("rssilv", 4);
			} else {
				self.data.put("rssilv", 5);
			}

			// Notifies the delegate and pushes the hide deadline back.
			self.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys absent from ref's "data" keep their current values; only mesh_head and mesh_tail get a
	 * twelve-zero default.
	 */
	public void update(JSONObject ref) throws JSONException {
		JSONObject data = ref.getJSONObject("data");

		self.data.put("seenState", 1);

		if (data.has("mac_address")) {
			self.data.put("mac_address", data.getString("mac_address"));
			self.data.put("macAddress", data.getString("mac_address"));
			try {
				// getRemoteDevice throws IllegalArgumentException for an address it rejects. That
				// is swallowed, the old peripheral stays, and macAddress is still overwritten
				// below.
				self.peripheral = self.plusbleManager.bluetoothAdapter.getRemoteDevice(data.getString("mac_address").toUpperCase());
			} catch (IllegalArgumentException e) {
			}
			self.macAddress = data.getString("mac_address");
		}

		// Needs macAddress from this record or an earlier update; with neither it is null and this
		// throws.
		self.mackey = self.macAddress.substring(15, 17) + self.macAddress.substring(12, 14) + self.macAddress.substring(9, 11) + self.macAddress.substring(6, 8) + self.macAddress.substring(3, 5) + self.macAddress.substring(0, 2);
		self.mackey = self.mackey.toLowerCase();
		self.data.put("mackey", self.mackey);

		if (data.has("firmware")) {
			self.data.put("firmware", data.getString("firmware"));
		}
		if (data.has("mesh_head")) {
			self.data.put("mesh_head", data.getString("mesh_head"));
		} else if (!self.data.has("mesh_head")) {
			self.data.put("mesh_head", "000000000000");
		}
		if (data.has("mesh_tail")) {
			self.data.put("mesh_tail", data.getString("mesh_tail"));
		} else if (!self.data.has("mesh_tail")) {
			self.data.put("mesh_tail", "000000000000");
		}
		if (data.has("password")) {
			self.data.put("password", data.getString("password"));
		}
		if (data.has("name")) {
			self.data.put("name", data.getString("name"));
		}
		if (data.has("layout_id")) {
			self.data.put("layout_id", data.getInt("layout_id"));
		}
		if (data.has("ismobmob")) {
			self.data.put("ismobmob", data.getInt("ismobmob"));
		}
		if (data.has("product_id")) {
			self.data.put("product_id", data.getInt("product_id"));
		}
		if (data.has("firmwareNo")) {
			self.data.put("firmwareNo", data.getInt("firmwareNo"));
		}
		if (data.has("delay")) {
			self.data.put("delay", data.getInt("delay"));
		}
		if (data.has("lastfor")) {
			self.data.put("lastfor", data.getInt("lastfor"));
		}
		if (data.has("settings") && data.get("settings") instanceof JSONObject) {
			self.data.put("settings", data.getJSONObject("settings"));
		}
		if (data.has("date_modified")) {
			self.data.put("date_modified", data.getString("date_modified"));
		}
		if (data.has("pwm_min")) {
			// Needs firmwareNo in data, set above if the record has it. Firmware numbers of 60000
			// or more ignore the record's range and use the full 0–255.
			if (self.data.getInt("firmwareNo") >= 60000) {
				self.data.put("pwm_min", 0);
			} else {
				self.data.put("pwm_min", data.getInt("pwm_min"));
			}
		}
		if (data.has("pwm_max")) {
			if (self.data.getInt("firmwareNo") >= 60000) {
				self.data.put("pwm_max", 255);
			} else {
				self.data.put("pwm_max", data.getInt("pwm_max"));
			}
		}
		if (data.has("pwm_freq")) {
			self.data.put("pwm_freq", data.getInt("pwm_freq"));
		}
		if (data.has("pwm_change_time")) {
			self.data.put("pwm_change_time", data.getInt("pwm_change_time"));
		}
		if (data.has("pwm_interval")) {
			self.data.put("pwm_interval", data.getInt("pwm_interval"));
		}

		// Without a notsync key, the manager syncs and show is not called here. With it, the
		// record's channel values are applied locally.
		if (!ref.has("notsync")) {
			// sync all data
			try {
				plusbleManager.syncPeripheral(self.dkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (data.has("channels") && !ref.has("notneedchannel")) {
				/* ONLY DO THIS IF DONT HAVE ACTION TO DO */
				JSONObject channels = new JSONObject();
				JSONArray values = data.getJSONArray("channels");
				// Requires at least 12 entries: 0–7 are IO bits and 8–11 PWM levels. They are
				// round-tripped through hex, so changePwm clamps and rescales them like advertised
				// values.
				for (int i = 0; i < 12; i++) {
					channels.put(i + "", values.getInt(i));
				}

				self.changeIo(
						self.convertChannelsToHexIO(channels)
				);

				self.changePwm(
						self.convertChannelsToHexPWM(channels)
				);
				/* ONLY DO THIS IF DONT HAVE ACTION TO DO */
			}
			self.show();
		}
	}

	public void show() throws JSONException {
		/* DELAY TO HIDE DEVICE IF NO RESPONSE */
		BLETool.clearTimeout(self.dkey + "-hide"); // REMOVE OLD TIMEOUT

		// Called on every show, including from hide after rssi has dropped to 0.
		this.plusbleManager.delegate.didFoundPlusBLEPeripheral(self.dkey);

		/* check waitingchannel from action */
		if (self.data.has("waitingChannels")) {
			// Only IO targets are checked here; PWM targets are checked in changePwm.
			Boolean isSuccess = false;

			if (self.data.has("waitingIO")) {
				String tc = self.convertChannelsToHexIO(self.data.getJSONObject("waitingChannels"));
				String cc = self.convertChannelsToHexIO(self.data.getJSONObject("channels"));
				if (self.checkIO(tc, cc)) {
					isSuccess = true;
				}
			}

			if (isSuccess) {
				BLETool.clearTimeout(self.dkey + "-meshtimeout"); // CANCEL PERVOUSE ERROR TIMEOUT
				self.plusbleManager.delegate.didError(self.dkey, "no_error");

				// Resetting latestChannels and removing every waiting key marks the pending action
				// as done for later calls.
				self.latestChannels = new JSONObject();
				self.data.remove("waitingTarget");
				self.data.remove("waitingNewRef");
				self.data.remove("waitingRetryTime");
				self.data.remove("waitingChannels");
				self.data.remove("waitingIO");
				self.data.remove("waitingPWM");
				self.data.remove("waitingRef");
				self.data.remove("waitingAlready");
			}
		}
		
		// Each show moves the hide deadline 30 s later, so a device stays reported while packets
		// keep arriving.
		BLETool.setTimeout(self.dkey + "-hide", new Runnable() {
			public void run() {
				self.hide(); // Hide device if no response
			}
		}, 30000);
	}

	public void hide() {
		try {
			// While scanning is off nothing is hidden; the timer is re-armed for another 30 s.
			if (!this.plusbleManager.b_scanning) {
				BLETool.setTimeout(self.dkey + "-hide", new Runnable() {
					public void run() {
						self.hide(); // Hide device if no response
					}
				}, 30000);
			} else if (self.data.has("bleState") && self.data.getInt("bleState") != 0) {
				// disabled hide for connected device
			} else {
				// A device with a nonzero bleState is left alone and gets no new timer. Otherwise
				// rssi and rssilv drop to 0 and show re-reports it and re-arms the timer, so an
				// unseen device is re-reported every 30 s.
				self.data.put("rssi", 0);
				self.data.put("rssilv", 0);
				self.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void changeIo(String IO) {
		try {
			// IO is one hex byte; bit i becomes channel i. For "a5" (10100101), channel 0 = 1,
			// channel 1 = 0, channel 2 = 1 and channel 7 = 1.
			String bStr = new BigInteger(IO, 16).toString(2);
			while (bStr.length() < 8) {
				bStr = "0" + bStr;
			}

			for (int i = 0; i <= 7; i++) {
				// A missing channels object or a non-hex IO throws here, and the empty catch below
				// hides it.
				self.data.getJSONObject("channels").put("" + i, Integer.parseInt(bStr.substring(7 - i, 8 - i)));
			}

			if (self.data.has("waitingChannels") && self.data.has("waitingIO")) {
				String tc = self.convertChannelsToHexIO(self.data.getJSONObject("waitingChannels"));
				String cc = IO;
				// The target is compared with the raw advertised IO byte; a match completes the
				// pending action as show does.
				if (self.checkIO(tc, cc)) {
					BLETool.clearTimeout(self.dkey + "-meshtimeout"); // CANCEL PERVOUSE ERROR TIMEOUT
					this.plusbleManager.delegate.didError(self.dkey, "no_error");

					self.latestChannels = new JSONObject();
					self.data.remove("waitingTarget");
					self.data.remove("waitingNewRef");
					self.data.remove("waitingRetryTime");
					self.data.remove("waitingChannels");
					self.data.remove("waitingIO");
					self.data.remove("waitingPWM");
					self.data.remove("waitingRef");
					self.data.remove("waitingAlready");
				}
			}
		} catch (Exception e) {
		}
	}

	public void changePwm(String PWM) {
		try {
			// Pads or truncates to eight hex chars, one byte per PWM channel 8–11.
			while (PWM.length() < 8) {
				PWM = "0" + PWM;
			}
			if (PWM.length() > 8) {
				PWM = PWM.substring(0, 8);
			}

			for (int i = 1; i <= 4; i++) {
				int pwm = BLETool.convertHexToInt(PWM.substring((i - 1) * 2, i * 2));
				int pwm_min = 0;
				if (self.data.has("pwm_min")) {
					pwm_min = self.data.getInt("pwm_min");
				}
				int pwm_max = 255;
				if (self.data.has("pwm_max")) {
					pwm_max = self.data.getInt("pwm_max");
				}

				if (pwm < pwm_min) pwm = pwm_min;
				if (pwm > pwm_max) pwm = pwm_max;

				// Clamps to pwm_min..pwm_max and stretches that range onto 0–255. With min 20, max
				// 220 and byte 0x78 (120): (120 − 20) / 200 × 255 = 127.5, stored as 127.
				pwm = (int) Math.floor(1.0 * (pwm - pwm_min) / (pwm_max - pwm_min) * 255);
				self.data.getJSONObject("channels").put("" + (7 + i), pwm);
			}

			if (self.data.has("waitingChannels") && self.data.has("waitingPWM")) {
				int pwm = Integer.parseInt(self.data.getJSONObject("channels").getString("8"));
				int pwm_min = 0;
				if (self.data.has("pwm_min")) {
					pwm_min = self.data.getInt("pwm_min");
				}
				int pwm_max = 255;
				if (self.data.has("pwm_max")) {
					pwm_max = self.data.getInt("pwm_max");
				}

				// Maps channel 8 back into the device range: 127 × 200 / 255 = 99.6, floored to
				// 99, plus 20 gives 119. The target must equal this round-tripped value to count
				// as reached.
				pwm = (int) Math.floor(1.0 * pwm / 255 * (pwm_max - pwm_min)) + pwm_min;

				BLETool.log("TEMP", "[plusblePeripheral][" + self.data.getString("name") + "] 2. Target PWM=" + self.data.getJSONObject("waitingChannels").getInt("8") + ", actual PWM=" + pwm);

				if (self.data.getJSONObject("waitingChannels").getInt("8") == pwm) {
					BLETool.clearTimeout(self.dkey + "-meshtimeout"); // CANCEL PERVOUSE ERROR TIMEOUT
					this.plusbleManager.delegate.didError(self.dkey, "no_error");

					self.latestChannels = new JSONObject();
					self.data.remove("waitingTarget");
					self.data.remove("waitingNewRef");
					self.data.remove("waitingRetryTime");
					self.data.remove("waitingChannels");
					self.data.remove("waitingIO");
					self.data.remove("waitingPWM");
					self.data.remove("waitingRef");
					self.data.remove("waitingAlready");
				}
			}
		} catch (Exception e) {
		}
	}

	private String convertChannelsToHexIO(JSONObject array) {
		String hex;
		try {
			String IO = "";

			// Reads channels 7 down to 0, so channel 0 becomes the low bit. Values must be "0" or
			// "1"; a missing key or bad digit gives "00".
			for (int i = 0; i <= 7; i++) {
				IO += String.valueOf(array.getString(7 - i + ""));
			}

			hex = new BigInteger(IO, 2).toString(16);
			while (hex.length() < 2) {
				hex = "0" + hex;
			}
		} catch (Exception e) {
			hex = "00";
		}

		return hex;
	}

	private String convertChannelsToHexPWM(JSONObject array) {
		String hex;
		try {
			hex = "";

			// Concatenates channels 8–11 as two-digit hex bytes, reversing changePwm's split
			// before rescaling. A missing or non-integer value gives "00000000".
			for (int i = 1; i <= 4; i++) {
				String pwmbyte = Integer.toHexString(array.getInt((7 + i) + ""));
				if (pwmbyte.length() == 1) {
					pwmbyte = "0" + pwmbyte;
				}
				hex = hex + pwmbyte;
			}
			while (hex.length() < 8) {
				hex = "0" + hex;
			}
		} catch (Exception e) {
			hex = "00000000";
		}

		return hex;
	}

	/**
	 * Bits 4 down to 0 of each value are spread into maps of "1"/"0" strings. Only channels listed
	 * as keys in data's checkchannels are tested. A listed channel 5–7 always gives false because
	 * the maps lack those keys, and the loop stops at the first failure. Throws if checkchannels
	 * is absent.
	 */
	public boolean checkIO(String IO1, String IO2) throws JSONException {
		boolean result = true;

		// only bits 0-4 are compared; bits 5-7 are cleared
		int io1 = BLETool.convertHexToInt(IO1);
		if (io1 >= 128) {
			io1 = io1 - 128;
		}
		if (io1 >= 64) {
			io1 = io1 - 64;
		}
		if (io1 >= 32) {
			io1 = io1 - 32;
		}
		int io2 = BLETool.convertHexToInt(IO2);
		if (io2 >= 128) {
			io2 = io2 - 128;
		}
		if (io2 >= 64) {
			io2 = io2 - 64;
		}
		if (io2 >= 32) {
			io2 = io2 - 32;
		}

		JSONObject __channels1 = new JSONObject();
		JSONObject __channels2 = new JSONObject();
		for (Integer i = 4; i >= 0; i--) {
			if (io1 >= Math.pow(2, i)) {
				__channels1.put(i.toString(), "1");
				io1 -= Math.pow(2, i);
			} else {
				__channels1.put(i.toString(), "0");
			}

			if (io2 >= Math.pow(2, i)) {
				__channels2.put(i.toString(), "1");
				io2 -= Math.pow(2, i);
			} else {
				__channels2.put(i.toString(), "0");
			}
		}

		for (Integer i = 0; i <= 7; i++) {

			if (self.data.getJSONObject("checkchannels").has(i.toString())) {
				if (!__channels1.has(i.toString()) || !__channels2.has(i.toString()) ||
						__channels1.getString(i.toString()) != __channels2.getString(i.toString())) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	public void connect(final JSONObject ref) throws JSONException {
		// Requires bleState in data. A disconnected device (bleState 0) for which
		// getConnectingDevice returns above 0 retries after 1 ms, since the random term is
		// truncated away, until that count clears.
		if (self.data.getInt("bleState") == 0 && this.plusbleManager.getConnectingDevice(self.dkey) > 0) {
			BLETool.setTimeout(self.dkey + "-recheck-" + (int) (Math.random() * 10000 + 1), new Runnable() {
				public void run() {
					try {
						self.connect(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, (int) (Math.random() * 1 + 1));
			return;
		}

		// The callback is queued after (actionCount − 1) × 200 ms, so the third call waits 400 ms.
		self.actionCount++;
		// The random suffix keeps this timer key distinct from other pending ones.
		BLETool.setTimeout(self.dkey + "-" + (int) (Math.random() * 10000 + 1), new Runnable() {
			public void run() {
				try {
					// prependAction and appendAction run first, then the callback action carrying
					// ref is added last, and startAction runs the list.
					self.prependAction();
					self.appendAction();
					JSONObject action = new JSONObject();
					action.put("ref", ref);
					action.put("type", "callback");
					self.actions.add(action);
					self.startAction();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, (self.actionCount - 1) * 200);
	}

}
