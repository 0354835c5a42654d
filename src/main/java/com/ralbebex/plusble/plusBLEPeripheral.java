/*
 * Wraps one BLE device for plusBLEManager, keeping its state in the JSON object data and handling
 * Android GATT callbacks. A constructor fills data from a scanned device or a saved record, then
 * initialization adds defaults derived from dkey. Every callback runs on the activity's UI thread,
 * updates data, the characteristics map and notifier, and usually ends by calling completeAction,
 * which moves the action queue on. The data keys waiting/waitingfor, reading/readingfor,
 * descriptors, notify_lock and currnotifychar let a pending action tell which callback ends it.
 * After service discovery, peers in the same mesh network in the manager's maps are told via
 * foundFromMesh and show.
 */
package com.ralbebex.plusble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {
	private plusBLEManager plusbleManager;
	private BluetoothDevice peripheral;
	private BluetoothGatt gatt;
	/**
	 * Keyed by the full UUID that BLETool.getUuid builds from a short key, so every lookup
	 * converts the action's "uuid" string first; an action whose key is missing here is completed
	 * as success without touching the device.
	 */
	private HashMap<UUID, BluetoothGattCharacteristic> characteristics;
	
	/**
	 * The anonymous callback classes use self to reach this peripheral's fields, since this inside
	 * them means the callback object.
	 */
	private final plusBLEPeripheral self = this;
	private Activity activity = null;		
	
	private static final int TIMEOUT_ACTION = 15000; // 15 seconds
	private static final int TIMEOUT_HIDE = 30000; // 30 seconds
	private static final int ACTION_GAP = 200; // .2 seconds
	
	/**
	 * Values stored under bleState, meshState, mobmobState and ismobmob in data.
	 */
	private static final int DISCONNECTED = 0;
	private static final int CONNECTED = 1;
	private static final int CONNECTING = 2;
	private static final int DISABLE = 0;
	private static final int ENABLE = 1;
	
	/**
	 * Standard Client Characteristic Configuration descriptor, written to turn notifications or
	 * indications on or off.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * Filled by loadInfo and onOff between prependAction and startAction; order in the list is the
	 * order the steps are queued.
	 */
	public List<JSONObject> actions;
	/**
	 * Counts connect calls that passed the busy check; each one delays its queued action a further
	 * 200 ms, and nothing here lowers it.
	 */
	public int actionCount;
	public String macAddress;
	/**
	 * Records which characteristic UUIDs currently have notifications on; syncMeshTable checks it
	 * for ff85 and a disconnect resets it to empty.
	 */
	public JSONObject notifier;
	/**
	 * Per-channel last commanded value with a date_updated stamp, refreshed whenever a channel
	 * value is computed.
	 */
	public JSONObject latestChannels;
	/**
	 * Inserted as hex into every mesh write value built in onOff and used to find this device's
	 * mesh size.
	 */
	public String mackey;
	/**
	 * Prefix of every timer key (-hide, -meshtimeout, ...) and the id passed to the manager and
	 * its delegate.
	 */
	public String dkey;
	/**
	 * Peripheral state as JSON: connection flags (bleState, meshState, mnSize), firmwareNo, the
	 * pwm range, channels, and the transient newchannels, checkchannels and waiting keys written
	 * below.
	 */
	public JSONObject data;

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
	/**
	 * Delay in milliseconds before a mesh-table resync runs; reset to 10000 on every connect.
	 */
	private Integer next_sync_mesh = 10000;
	/**
	 * Seconds the new channel state lasts, set from ref.lastfor on each mesh onOff and reset to 0
	 * first.
	 */
	private Integer target_lastfor = 0;
	private Boolean prev3382 = false;
	private String lockStatus = "";
		
	/**
	 * Builds the peripheral from a scan result. The address must have the colon-separated
	 * 17-character form, or the substring calls throw.
	 */
	public plusBLEPeripheral(Activity activity, plusBLEManager plusbleManager, String dkey, BluetoothDevice peripheral, int rssi, byte[] scanRecord) throws JSONException {
		
		this.activity = activity;
		this.plusbleManager = plusbleManager;
		this.data = new JSONObject();
		this.dkey = dkey;
		this.peripheral = peripheral;
		this.macAddress = peripheral.getAddress();
		// Reverses the address byte by byte: AA:BB:CC:DD:EE:FF gives ffeeddccbbaa after
		// lowercasing.
		this.mackey = "" + this.macAddress.substring(15,17) + this.macAddress.substring(12,14) + this.macAddress.substring(9,11) 
							+ this.macAddress.substring(6,8) + this.macAddress.substring(3,5) + this.macAddress.substring(0,2);
		this.mackey = this.mackey.toLowerCase();
		this.data.put("macAddress", this.macAddress);
		this.data.put("mac_address", this.macAddress);
		this.data.put("mackey", this.mackey);
		this.data.put("seenState", 1);
		
		this.initialization();
	}

	/**
	 * Rebuilds a peripheral from a saved record whose data object holds mac_address. If that key
	 * is missing, the JSONException is printed and macAddress, mackey and peripheral stay null,
	 * yet initialization still runs.
	 */
	public plusBLEPeripheral(Activity activity, plusBLEManager plusbleManager, String dkey, JSONObject ref) {
		
		this.activity = activity;
		this.plusbleManager = plusbleManager;
		this.dkey = dkey;
		this.data = new JSONObject();
		
		try {
			JSONObject data = ref.getJSONObject("data");
			this.data.put("mac_address", data.getString("mac_address"));
			this.data.put("macAddress", data.getString("mac_address"));
			try {
				// getRemoteDevice is given the upper-case address. An invalid address throws
				// IllegalArgumentException, which is swallowed and leaves peripheral null.
				this.peripheral = this.plusbleManager.bluetoothAdapter.getRemoteDevice(data.getString("mac_address").toUpperCase());
			} catch (IllegalArgumentException e) {}
			this.macAddress = data.getString("mac_address");
			this.mackey = "" + this.macAddress.substring(15,17) + this.macAddress.substring(12,14) + this.macAddress.substring(9,11)
								+ this.macAddress.substring(6,8) + this.macAddress.substring(3,5) + this.macAddress.substring(0,2);
			this.mackey = this.mackey.toLowerCase();
			this.data.put("mackey", this.mackey);
			this.data.put("seenState", 1);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.initialization();
	}
	
	/**
	 * Resets the action queue, notifier and channel state, then fills data with fields taken from
	 * fixed positions in dkey. dkey needs at least 32 characters: a shorter key throws inside the
	 * try, and every put after that point is skipped silently.
	 */
	private void initialization() {
		try {
			this.actions = new ArrayList<JSONObject>();
			this.notifier = new JSONObject();
			this.latestChannels = new JSONObject();
			this.prev3382 = false;
			this.target_lastfor = 0;
			this.next_sync_mesh = 10000;
			this.actionCount = 0;
			// Characters 0 to 23 are converted to the name, 26 to 29 give hexid and 30 to 31 give
			// batchNo.
			this.data.put("name", BLETool.convertHexToChar(this.dkey.substring(0,24)));
			this.data.put("batchNo", this.dkey.substring(30,32).toUpperCase());
			this.data.put("hexid", this.dkey.substring(26,30).toUpperCase());
			this.data.put("isBluegic", BLETool.isFromBluegic(this.dkey.substring(26,30)));
			this.data.put("connectedSize", 0);
			this.data.put("mnSize", 0);
			// The default password depends on the isBluegic flag set just above, so this must
			// follow that put.
			if(this.data.getBoolean("isBluegic"))
				this.data.put("password", "ffff");
			else
				this.data.put("password", "000000");
			// Creates twelve channels set to 0: keys 8 to 11 first, then 0 to 7. The toString
			// round trip stores a separate copy in data.
			JSONObject channels = new JSONObject();
			for(int i = 1; i <= 4; i++)
				channels.put("" + (i+7), 0);
			for(int i = 0; i <= 7; i++)
				channels.put("" + i, 0);
			this.data.put("channels", new JSONObject(channels.toString()));
			
			this.characteristics = new HashMap<UUID, BluetoothGattCharacteristic>();
			
			this.data.put("mn_head_set", 0);
			this.data.put("mn_head_connected", 0);
			this.data.put("mn_tail_set", 0);
			this.data.put("mn_tail_connected", 0);
			this.data.put("mn_head_succ", 1);
			this.data.put("mn_tail_succ", 1);
			
			// Both constructors start data as a new object, so at construction these defaults are
			// always written.
			if(!this.data.has("bleState"))
				this.data.put("bleState", plusBLEPeripheral.DISCONNECTED);
			if(!this.data.has("meshState"))
				this.data.put("meshState", plusBLEPeripheral.DISCONNECTED);
			if(!this.data.has("mobmobState"))
				this.data.put("mobmobState", plusBLEPeripheral.DISCONNECTED);
			if(!this.data.has("ismobmob"))
				this.data.put("ismobmob", plusBLEPeripheral.DISCONNECTED);
			if(!this.data.has("rssilv"))
				this.data.put("rssilv", 0);
			if(!this.data.has("rssi"))
				this.data.put("rssi", 0);
			this.data.put("seenState", 1);
			
		} catch (Exception e) {}
	}
	
	/**
	 * Each callback copies its arguments into a Runnable on the UI thread, so GATT events are
	 * handled one at a time on the same thread as the rest of the UI.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {
				
					self.gatt = gatt;
	
					// A disconnecting state is handled like a full disconnect: the gatt is closed
					// before updateConnectionState.
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						self.updateConnectionState("CONNECTED");
					}
	
					else if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_DISCONNECTING) {
						if (gatt!=null)
							gatt.close();
						self.updateConnectionState("DISCONNECTED");
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {

					self.gatt = gatt;
					
					// On failure, discovery is started again on the same gatt, with no retry
					// limit.
					if(status == BluetoothGatt.GATT_SUCCESS) {
						try {
							BLETool.log("Yoswit", "[plusblePeripheral][" + self.data.getString("name") + "] onServicesDiscovered");
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
						try {
							// If getServices throws, the empty list is kept and no characteristics
							// are cached.
							services = self.gatt.getServices();
						} catch (Exception e) {
							// JUST A ERROR CATCH
						}
				       for(BluetoothGattService s:services){
				    	   List<BluetoothGattCharacteristic> chars=s.getCharacteristics();
				    	   for(BluetoothGattCharacteristic c:chars){
				    		   self.characteristics.put(c.getUuid(), c);
				    	   }
				       }
						try {
							// Discovery ends the pending action, normally the connect step, before
							// the mesh pass below.
							self.completeAction("success");
						} catch (JSONException e) {
							e.printStackTrace();
						}
		
						/*
						 * MESH SCANNING BETWEEN CENTRALS
						 */
						if (self.plusbleManager.mesh_link.containsKey(self.mackey)) {
							int network_id = self.plusbleManager.mesh_link.get(self.mackey);
							for (String mackey : self.plusbleManager.mesh_link.keySet()) {
								if (!mackey.equalsIgnoreCase(self.mackey)) {
									if (self.plusbleManager.mesh_link.get(mackey) == network_id) {
										if (self.plusbleManager.mackey2dkey.containsKey(mackey)) {
											String dkey = self.plusbleManager.mackey2dkey.get(mackey);
											if (self.plusbleManager.peripherals.containsKey(dkey)) {
												plusBLEPeripheral p= self.plusbleManager.peripherals.get(dkey);
												p.foundFromMesh(self.dkey);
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
						self.gatt.discoverServices();
					}

				}
			});


		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

			// The value is taken here, before a later notification on the same characteristic can
			// overwrite it.
			final byte[] value = characteristic.getValue();
			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {

					try {
						// The value comes in as a hex string, two characters per byte, and each
						// handler below parses it by position.
						String result = BLETool.convertDataToHex(value);
						
						Double firmwareNo = 0.0;
						if(self.data.has("firmwareNo")) {
							firmwareNo = self.data.getDouble("firmwareNo");
						}
						
						BLETool.log("Yoswit", "[plusblePeripheral][" + self.data.getString("name") + "] on notify " +
								characteristic.getUuid().toString().substring(4, 8) + " with result = " + result);
						
						// A fff3 notification that a pending action waits for ends that action.
						// Any other fff3 notification is taken as a channel change from the device
						// and shown.
						if(characteristic.getUuid().equals(BLETool.getUuid("fff3"))) {
							if(self.data.has("waiting") && self.data.getBoolean("waiting") == true &&
									characteristic.getUuid().equals(BLETool.getUuid(self.data.getString("waitingfor")))) {
								self.data.put("waiting", false);
								self.completeAction("success");
								
							} else {
								self.changeIo(result);
								self.show();
							}
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ffc2")) || characteristic.getUuid().equals(BLETool.getUuid("ff62"))) {
							if(self.data.has("waiting") && self.data.getBoolean("waiting") == true &&
									characteristic.getUuid().equals(BLETool.getUuid(self.data.getString("waitingfor")))) {
								self.data.put("waiting", false);
							}
							self.onPasswordNotify(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff72"))) { // IRCode
							self.onNotifyIRCode(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff9c"))) {
							self.onNotifyButtonClick(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff85"))) { // MeshTable
							self.onNotifyMeshTable(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff81"))) {
							// Hex characters 22 and 23 are the twelfth byte. When it is 01 the
							// link is dropped; otherwise the value is parsed as the mesh head.
							if(result.substring(22, 24).equalsIgnoreCase("01")) {
								self.disconnect();
							} else {
								self.onReadMNHead(result);
							}
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff82"))) {
							// The second argument to onUpdateInformation is false when this
							// notification answers a waiting action and true when it is
							// unsolicited.
							if(self.data.has("waiting") && self.data.getBoolean("waiting") == true &&
									characteristic.getUuid().equals(BLETool.getUuid(self.data.getString("waitingfor")))) {
								self.data.put("waiting", false);
								self.onUpdateInformation(result, false);
							} else {
								self.onUpdateInformation(result, true);
							}
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff73"))) {
							if(self.data.has("waiting") && self.data.getBoolean("waiting") == true &&
									characteristic.getUuid().equals(BLETool.getUuid(self.data.getString("waitingfor")))) {
								self.data.put("waiting", false);
							}
							self.onNotifyIRResult(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff85"))) {
							self.onNotifyMeshTable(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ffd1"))) {
							self.onNotifyPVI(result);
						}
								
					} catch(Exception e) {}
				}
			});
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			
			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {

					if(status == BluetoothGatt.GATT_SUCCESS) {
						String result = BLETool.convertDataToHex(characteristic.getValue());
	
						Double firmwareNo = 0.0;
						// If firmwareNo has not been stored yet, the exception is printed and 0.0
						// is kept, so ff82 reads go to onReadMNTail.
						try {
							firmwareNo = self.data.getDouble("firmwareNo");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						// The first chain parses the value by UUID. The block below then ends the
						// pending read, so one callback can do both.
						if(characteristic.getUuid().equals(BLETool.getUuid("2a26"))) {
							self.onReadFirmware(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("2a28"))) {
							self.onReadFirmware(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff81"))) {
							self.onReadMNHead(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff82")) && firmwareNo < 60000.0) {
							self.onReadMNTail(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff96"))) {
							self.onReadDelay(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ff97"))) {
							self.onReadLastfor(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ffb5"))) {
							self.onReadPWMMinMax(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ffb3"))) {
							self.onReadPWMFreq(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ffb4"))) {
							self.onReadPWMChangeTime(result);
						} else if(characteristic.getUuid().equals(BLETool.getUuid("ffb6"))) {
							self.onReadPWMInterval(result);
						}

						try {
							// Only a read matching readingfor clears reading and moves the queue
							// on. Reads for other characteristics stop after the parsing above.
							if(self.data.has("reading") && self.data.getBoolean("reading") == true &&
									characteristic.getUuid().equals(BLETool.getUuid(self.data.getString("readingfor")))) {
								self.data.put("reading", false);
								// A matched ffb2 read does not call completeAction here; for
								// Bluegic devices it goes to onReadBluegicPassword.
								if(characteristic.getUuid().equals(BLETool.getUuid("ffb2"))) {
									if(self.data.getBoolean("isBluegic") == true) {
										self.onReadBluegicPassword(result);
									}
								} else if(characteristic.getUuid().equals(BLETool.getUuid("fff3"))) {
									self.completeAction("success");
								} else if(characteristic.getUuid().equals(BLETool.getUuid("fe03"))) {
									self.onReadFE03(result);
								} else if(characteristic.getUuid().equals(BLETool.getUuid("fe05"))) {
									self.onReadFE05(result);
								} else if(characteristic.getUuid().equals(BLETool.getUuid("ff82"))) {
									// With firmwareNo at 60000 or more, an awaited ff82 read is
									// parsed by onUpdateInformation instead of ending the action
									// here.
									if(firmwareNo < 60000.0) {
										self.completeAction("success");
									} else {
										self.onUpdateInformation(result, false);
									}
								} else {
									self.completeAction("success");
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			
			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {

					if(status == BluetoothGatt.GATT_SUCCESS) {
						// A successful write to ffc1 does not end the action in this callback.
						if(!characteristic.getUuid().equals(BLETool.getUuid("ffc1"))) {
							if(characteristic.getUuid().equals(BLETool.getUuid("ff83"))) {
								// Writes to ff83 wait 400 ms before completing and other writes
								// wait 100 ms, which gives the device time between queued
								// operations. The random suffix gives each timer its own name.
								BLETool.setTimeout(self.dkey + "-writeC-success-" + ((int)(Math.random()*10000 + 1)), new Runnable() {
									
									public void run() {
										try {
											self.completeAction("success");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, 400);
							} else {
								BLETool.setTimeout(self.dkey + "-writeC-success-" + ((int)(Math.random()*10000 + 1)), new Runnable() {
									
									public void run() {
										try {
											self.completeAction("success");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, 100);
							}
						}
					} else {
						// On a failed write the queue still moves on, unless data holds
						// waitNotify.
						if(!self.data.has("waitNotify")) {
							try {
								self.completeAction("success");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
		};

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {

			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {

					if(status == BluetoothGatt.GATT_SUCCESS) {
						try {
							// descriptors works as a queue: the head entry is removed once its
							// write succeeds.
							if(self.data.has("descriptors") && self.data.getJSONArray("descriptors").length() > 0) {
								self.data.getJSONArray("descriptors").remove(0);
							}
			
							// When notify_lock is present, this write only clears the lock and
							// does not complete the action.
							if(self.data.has("notify_lock")) {
								self.data.remove("notify_lock");
							} else {
								if(self.data.has("currnotifychar")) {
									// Marks the characteristic named in currnotifychar as
									// subscribed in notifier, then clears the key so a later
									// descriptor write cannot mark it again.
									self.notifier.put(self.data.getString("currnotifychar"), true);
									self.data.remove("currnotifychar");
								}
								
								// completeAction runs 200 ms after the descriptor write succeeds.
								BLETool.setTimeout(self.dkey + "-writeD-success-" + ((int)(Math.random()*10000 + 1)) 
										+ ((int)(Math.random()*10000 + 1)), new Runnable() {
									
									public void run() {
										try {
											self.completeAction("success");
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}, ACTION_GAP);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							try {
								// A JSON error while updating this state ends the action with
								// timeout, not success.
								self.completeAction("timeout");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});
			
		};
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		};
	};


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
				self.data.put("mn_flag", mn_flag);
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
								self.data.has("bleState") && self.data.getInt("bleState") != plusBLEPeripheral.CONNECTED && self.data.has("meshState") &&
										self.data.getInt("meshState") != plusBLEPeripheral.CONNECTED
						) ||
						(
								self.data.has("bleState") && self.data.getInt("bleState") == plusBLEPeripheral.CONNECTED &&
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
				self.data.remove("waitingAlready2");
			}
		}
		
		// Each show moves the hide deadline 30 s later, so a device stays reported while packets
		// keep arriving.
		BLETool.setTimeout(self.dkey + "-hide", new Runnable() {
			public void run() {
				self.hide(); // Hide device if no response
			}
		}, TIMEOUT_HIDE);
	}

	public void hide() {
		try {
			// While scanning is off nothing is hidden; the timer is re-armed for another 30 s.
			if (!this.plusbleManager.b_scanning) {
				BLETool.setTimeout(self.dkey + "-hide", new Runnable() {
					public void run() {
						self.hide(); // Hide device if no response
					}
				}, TIMEOUT_HIDE);
			} else if (self.data.has("bleState") && self.data.getInt("bleState") != plusBLEPeripheral.DISCONNECTED) {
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
					self.data.remove("waitingAlready2");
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

				// Maps the device-range target onto 0..255 the way channel 8 was stored above:
				// with min 20 and max 220, a target of 120 gives floor(100 / 200 × 255) = 127. The
				// channel must equal this value to count as reached.
				int target = (int) Math.floor((self.data.getJSONObject("waitingChannels").getInt("8") - pwm_min) * 1.0 / (pwm_max - pwm_min) * 255);

				BLETool.log("TEMP", "[plusblePeripheral][" + self.data.getString("name") + "] 2. Target PWM=" + target + ", actual PWM=" + pwm);

				if (target == pwm) {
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
					self.data.remove("waitingAlready2");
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
				IO += array.getString(7 - i + "");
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
		if (self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && this.plusbleManager.getConnectingDevice(self.dkey) > 0) {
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
		}, (self.actionCount - 1) * ACTION_GAP);
	}

	/**
	 * The random 1001 to 3000 ms retry delay lets an in-progress connection finish before queuing;
	 * the random key suffix keeps timer names distinct between calls.
	 */
	public void loadInfo(final JSONObject ref) throws JSONException { 
		if (self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && plusbleManager.getConnectingDevice(self.dkey) > 0) {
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
		}, (self.actionCount - 1) * ACTION_GAP);	
	}
	
	public void onOff(final JSONObject ref) throws JSONException {
		try {
			// Route through a mesh peer when this device is meshed and not directly connected
			String fromMesh = "";
			// Mesh routing applies when the device reports more than one mesh node or meshState 1,
			// and is not directly connected (bleState missing or not 1).
			if ((self.data.has("mnSize") && self.data.getInt("mnSize") > 1 || self.data.has("meshState") && self.data.getInt("meshState") == plusBLEPeripheral.CONNECTED) && (!self.data.has("bleState") || self.data.getInt("bleState") != plusBLEPeripheral.CONNECTED)) {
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
				self.data.remove("waitingAlready2");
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
		if (self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && plusbleManager.getConnectingDevice(self.dkey) > 0) {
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
		}, (self.actionCount - 1) * ACTION_GAP);
	}

/**
 * Sets PWM levels for the comma-separated channels in ref.channel from ref.value, scaled from
 * 0-255 into the pwm_min to pwm_max range. Uses the mesh relay when it applies; otherwise, or if
 * the relay code throws JSONException (caught and printed), execution falls through to the direct
 * queued write.
 */
public void pwmOnOff(final JSONObject ref) throws JSONException{
            		try{
            			String targetDkey = "";
            			// Relay only when the device belongs to a mesh (mnSize above 1 or
            			// meshState 1) and is not itself connected (bleState not 1); a missing
            			// bleState counts as not connected.
            			if(((self.data.has("mnSize") && self.data.getInt("mnSize")>1) || (self.data.has("meshState") && self.data.getInt("meshState")==plusBLEPeripheral.CONNECTED)) && !(self.data.has("bleState") && self.data.getInt("bleState")==plusBLEPeripheral.CONNECTED)){
            				// The relay target is the first key of fromMesh; if there is none, the
            				// manager's findConnect chooses one.
            				if(self.data.has("fromMesh")){
            					Iterator<?> keys = self.data.getJSONObject("fromMesh").keys();
            					if(keys.hasNext()){
            						targetDkey = keys.next().toString();
            					}
            				}

                			if(targetDkey.equalsIgnoreCase("")){
                				targetDkey = self.plusbleManager.findConnect();
                			}
            			}

            			// An empty target or this device's own dkey skips the relay and uses the
            			// direct path below.
            			if(!targetDkey.equalsIgnoreCase("") && !targetDkey.equalsIgnoreCase(self.dkey)){

            				final plusBLEPeripheral p = self.plusbleManager.peripherals.get(targetDkey);
            				JSONObject new_ref;

            				// newchannels is seeded only when absent, so channel values set by
            				// earlier calls stay in place.
            				if(!self.data.has("newchannels")){
            					self.data.put("newchannels",new JSONObject(self.data.getJSONObject("channels").toString()));
            				}
            				if(!self.data.has("checkchannels")){
            					self.data.put("checkchannels",new JSONObject());
            				}
            				final String[] array = ref.getString("channel").split(",");
            				String[] vArray = ref.getString("value").split(",");
            				int i = 0;
            				for (String v : array) {
            					// Values are reused cyclically: channel "1,2,3" with value "50"
            					// gives all three channels 50, and values beyond the channel count
            					// are ignored.
            					int pwm = Integer.parseInt(vArray[i%vArray.length]);
            					int pwm_min = 0;
            					if(self.data.has("pwm_min")){
            						pwm_min = self.data.getInt("pwm_min");
            					}
            				    // Maps 0-255 onto the pwm_min to pwm_max range and floors the
            				    // result. With pwm_min 10 and pwm_max 200, input 128 gives
            				    // floor(128/255*190)=95, plus 10 = 105; input 0 gives 10 and input
            				    // 255 gives 200. With the defaults of 0 and 255, values pass
            				    // through unchanged.
            				    pwm = (int)Math.floor((pwm *1.0/255*((self.data.has("pwm_max")?self.data.getInt("pwm_max"):255)-pwm_min)))+pwm_min;
            				    self.data.getJSONObject("newchannels").put(v+"", pwm);
            				    self.data.getJSONObject("checkchannels").put(v+"", pwm);
            				    JSONObject l = new JSONObject();
            				    l.put("date_updated", new Date());
            				    l.put("value", pwm);
            				    self.latestChannels.put(v+"", l);
            				   i++;
            				}

            				// The payload addresses this device by mackey but is written by the
            				// relay peripheral p, so p's firmwareNo picks the format. Below 60000
            				// it is ff83 with the full PWM hex; at 60000 or above it is ff81 with
            				// 8900 and only the first two hex characters.
            				String uuid = "ff83";
            				String data = "02"+self.mackey+"61"+self.convertChannelsToHexPWM(self.data.getJSONObject("newchannels"));
            				if(p.data.getInt("firmwareNo") >= 60000){
            					uuid = "ff81";
            					data = "02"+self.mackey+"8900"+self.convertChannelsToHexPWM(self.data.getJSONObject("newchannels")).substring(0,2);
            				}

            				// The relay request has the shape perform expects: a write, then a
            				// meshComplete naming this dkey, with lastfor in milliseconds.
            				new_ref = new JSONObject();
            				JSONArray new_data = new JSONArray();
            				JSONObject new_data_set = new JSONObject();
            				new_data_set.put("action", "write");
            				new_data_set.put("key", uuid);
            				new_data_set.put("value", data);
            				new_data.put(new_data_set);
            				new_data_set = new JSONObject();
            				new_data_set.put("action", "meshComplete");
            				new_data_set.put("dkey", self.dkey);
            				new_data_set.put("lastfor", self.target_lastfor*1000);
            				new_data.put(new_data_set);
            				new_ref.put("data", new_data);

            				self.plusbleManager.peripherals.get(targetDkey).perform(new_ref);

            				int networksize = 0;

            				// Mesh size is looked up through the mesh that this mackey is linked
            				// to; an unknown mesh counts as size 0.
            				if(self.plusbleManager.mesh_size.containsKey(self.plusbleManager.mesh_link.get(self.mackey).toString())){
            					networksize = self.plusbleManager.mesh_size.get(self.plusbleManager.mesh_link.get(self.mackey).toString());
            				}
            				// Allows 3 s per mesh node, plus the lastfor time, plus 3 s: 4 nodes
            				// with lastfor 2 give 12000+2000+3000 = 17000 ms.
            				int time = networksize * 3000 + self.target_lastfor*1000 + 3000;

            			    // Arms a timer named after this dkey that calls onMeshActionTimeout
            			    // once the computed time has passed.
            			    BLETool.setTimeout(self.dkey + "-meshtimeout",
            			    new Runnable() {
            			    @Override
            			    public void run() {
            			    		try {
            							self.onMeshActionTimeout();
            						} catch (JSONException e) {
            							e.printStackTrace();
            						}

            			    }
            			},time);

            			// Records the relay target, the request sent, the retry time and the
            			// expected channels for later handling of this relay.
            			self.data.put("waitingTarget",targetDkey);
            			self.data.put("waitingNewRef", new_ref);
            			self.data.put("waitingRetryTime", time);
            			self.data.put("waitingPWM",1);
            			// Copied through toString, so later edits to newchannels do not change
            			// this snapshot.
            			self.data.put("waitingChannels",new JSONObject(self.data.getJSONObject("newchannels").toString()));
            			if(!self.data.has("waitingRef")){
            				self.data.put("waitingRef", new JSONObject());
            			}
            			// Each caller ref is stored under dkey plus a random suffix, so repeated
            			// calls add entries instead of overwriting one.
            			self.data.getJSONObject("waitingRef").put(self.dkey+"-"+Math.random()*10000, ref);

            			// Success is reported as soon as the relay request is handed over, before
            			// the target device confirms anything.
            			ref.put("result", "success");
                		self.plusbleManager.delegate.didCallback(self.dkey, ref);
                		self.data.remove("checkchannels");
                		self.data.remove("newchannels");
                		self.data.remove("waitingAlready");
                		self.data.remove("waitingAlready2");

            			return;
            			}
            		}catch (JSONException e) {
            			e.printStackTrace();
            		}


            		// While bleState is 0 and the manager reports this device as connecting, the
            		// whole call is retried after a random 1001-3000 ms; the random suffix gives
            		// each retry timer its own key.
            		if(self.data.getInt("bleState")==plusBLEPeripheral.DISCONNECTED && self.plusbleManager.getConnectingDevice(self.dkey)>0){
            			BLETool.setTimeout(self.dkey+"-recheck-"+((int)(Math.random()*10000+1)),
            					new Runnable() {
            					        @Override
            					        public void run() {
            					        		try {
            											pwmOnOff(ref);
            										} catch (JSONException e) {
            											e.printStackTrace();
            										}
            					        }
            					},(int)(Math.random()*2000+1001));
            			return;
            		}

            		self.actionCount++;

            		// The job is staggered by actionCount so that back-to-back calls queue their
            		// actions 200 ms apart.
            		BLETool.setTimeout(self.dkey+"-"+((int)(Math.random()*10000+1)),
            				new Runnable() {
            					        @Override
            					        public void run() {

            								try {
            									// New actions go between prependAction and
            									// appendAction, followed by a callback, and then
            									// startAction runs the queue.
            									self.prependAction();
            									JSONObject action = new JSONObject();
            									// On this path newchannels is a deep copy of
            									// channels, and checkchannels is reset only when
            									// newchannels is absent.
            									if(!self.data.has("newchannels")){
            										self.data.put("newchannels",new JSONObject(self.data.getJSONObject("channels").toString()));
            										self.data.put("checkchannels", new JSONObject());
            				            		}

                        				final String[] array = ref.getString("channel").split(",");
            			        				String[] vArray = ref.getString("value").split(",");
            				        				int i = 0;
                    				for (String v : array) {
            							int pwm = Integer.parseInt(vArray[i%vArray.length]);
            							int pwm_min = 0;
            							if(self.data.has("pwm_min")){
            								pwm_min = self.data.getInt("pwm_min");
            							}
            						    pwm = (int)Math.floor((pwm *1.0/255*((self.data.has("pwm_max")?self.data.getInt("pwm_max"):255)-pwm_min)))+pwm_min;
            						    self.data.getJSONObject("newchannels").put(v+"", pwm);
                            				     self.data.getJSONObject("checkchannels").put(v+"", pwm);
            						    JSONObject l = new JSONObject();
            						    l.put("date_updated", new Date());
            						    l.put("value", pwm);
            						    self.latestChannels.put(v+"", l);
            							i++;
            			    	}
            					// Both firmware variants are queued, tagged maxFirmwareNo 55000
            					// and minFirmwareNo 60000, so the code that runs the queue decides
            					// which one applies.
            					action.put("type", "write");
            					  action.put("uuid", "ffb2");
            					  action.put("maxFirmwareNo", 55000);
                				  action.put("value", self.convertChannelsToHexPWM(self.data.getJSONObject("newchannels")));

            					self.actions.add(action);

            					action = new JSONObject();
            					  action.put("type", "write");
            					  action.put("uuid", "ff81");
            					  action.put("minFirmwareNo", 60000);
                				  action.put("value", "8900"+self.convertChannelsToHexPWM(self.data.getJSONObject("newchannels")).substring(0,2));

            					self.actions.add(action);

            					self.appendAction();

            					// The callback carries the request, the expected channels, sync
            					// true, and activity_id when the request has one.
            					action = new JSONObject();
            					action.put("ref", ref);
                                action.put("newchannels",self.data.getJSONObject("newchannels"));
                                action.put("sync",true);
                                if(ref.has("activity_id")){
                                	action.put("activity_id",ref.getInt("activity_id"));
                                }
                                action.put("type", "callback");
                                self.actions.add(action);

                           		self.startAction();
            								} catch (JSONException e) {
            									e.printStackTrace();
            								}
            					        }
            					},(self.actionCount-1)*ACTION_GAP);
}

/**
 * Stores ref.ismobmob in data, asks the manager to sync this peripheral, then reports success; a
 * missing or non-integer ismobmob throws before anything changes.
 */
public void changemobmob(final JSONObject ref) throws Exception{
                		self.data.put("ismobmob", ref.getInt("ismobmob"));
    					self.plusbleManager.syncPeripheral(self.dkey);
    					ref.put("result", "success");
    					self.plusbleManager.delegate.didCallback(self.dkey, ref);
}
            	/**
            	 * Runs a generic command: each entry of ref.data that has an action becomes a
            	 * queued action, entries without one are skipped, and the caller's ref comes back
            	 * through a final callback. Uses the same connecting retry and 200 ms stagger as
            	 * pwmOnOff.
            	 */
            	public void perform(final JSONObject ref) throws JSONException{

            				 if(self.data.getInt("bleState")==plusBLEPeripheral.DISCONNECTED && self.plusbleManager.getConnectingDevice(self.dkey)>0){
            					 BLETool.setTimeout(self.dkey+"-recheck-"+((int)(Math.random()*10000+1)),
            							 new Runnable() {
            							 	@Override
            					        	public void run() {
            							 			try {
            														perform(ref);
            												} catch (JSONException e) {
            														e.printStackTrace();
            												}
            									}
            										},(int)(Math.random()*2000+1001));
            					 return;
            				 }

            				 self.actionCount++;
            				 BLETool.setTimeout(self.dkey+"-"+((int)(Math.random()*10000+1)),
            						 new Runnable() {
            						 		@Override
            							 	public void run() {
            						 			try {
													self.prependAction();
													JSONArray data = new JSONArray();
													JSONObject action = new JSONObject();
													// A ref without data still queues the final
													// callback.
													if(ref.has("data")){
														data = ref.getJSONArray("data");
													}

													for (int i = 0; i<data.length(); i++) {
														JSONObject item = data.getJSONObject(i);
														if(item.has("action")){
															action = new JSONObject();
															if(item.getString("action").equalsIgnoreCase("write")){
															  action.put("type", "write");
															  action.put("uuid", item.getString("key"));
															  action.put("value", item.getString("value"));
															  if(item.has("minFirmwareNo")){
																  action.put("minFirmwareNo", item.getInt("minFirmwareNo"));
															  }
															  // A positive lastfor is copied as both lastfor and
															  // delay; a zero or negative value is dropped.
															  if(item.has("lastfor") && item.getInt("lastfor")>0){
																  action.put("lastfor", item.getInt("lastfor"));
																  action.put("delay",item.getInt("lastfor"));
															  }
															}else if(item.getString("action").equalsIgnoreCase("write_after_read")){
															// Queued as a read that carries the value to write
															// afterwards.
															action.put("type", "read");
															action.put("uuid", item.getString("key"));
															action.put("updatevalue", item.getString("updatevalue"));
															}else if(item.getString("action").equalsIgnoreCase("read")){
																action.put("type", "read");
																action.put("uuid", item.getString("key"));
																if(item.has("updatenext")){
																	action.put("updatenext", item.getString("updatenext"));
																}
	                                                            if(item.has("evt")){
	                                                            	action.put("evt", item.getString("evt"));
	                                                            }
															}else if(item.getString("action").equalsIgnoreCase("disconnect")){
																  action.put("type", "disconnect");
															}else if(item.getString("action").equalsIgnoreCase("onoff")){

												            		String[] array;
												            		// no channel given: skip without queuing an action
												            		if(!item.has("key") || item.getString("key").equalsIgnoreCase("-1")){
												            			continue;
												            		}

												            			// Values are stored as raw strings, without the PWM
												            			// scaling that pwmonoff applies.
												            			if(!self.data.has("newchannels")){
												            				self.data.put("newchannels",new JSONObject(self.data.getJSONObject("channels").toString()));
												            			}

												            			array = item.getString("key").split(",");
												        				String[] vArray = item.getString("value").split(",");
												        				int j = 0;
												        				for (String v : array) {
												        					self.data.getJSONObject("newchannels").put(v+"", vArray[j%vArray.length]);
												        					JSONObject l = new JSONObject();
												        				    l.put("date_updated", new Date());
												        				    l.put("value", vArray[j%vArray.length]);
												        					self.latestChannels.put(v+"", l);
												        				   j++;
												        				}

	        															  // The payload is the IO hex of newchannels.
	        															  action.put("type", "write");
	                                                            		  action.put("uuid", "fff2");
	                                                            		  action.put("value", self.convertChannelsToHexIO(self.data.getJSONObject("newchannels")));

															}else if(item.getString("action").equalsIgnoreCase("pwmonoff")){
                                                                // Same skip rule as onoff: a missing key or key -1
                                                                // queues nothing.
                                                                if(!item.has("key") || item.getString("key").equalsIgnoreCase("-1")){
                                                                	continue;
                                                                }

                      	  			  		  					if(!self.data.has("newchannels")){
                        											self.data.put("newchannels",new JSONObject(self.data.getJSONObject("channels").toString()));
                        										}

                      	  			            				String[] array = item.getString("key").split(",");
                      	  			            				String[] vArray = item.getString("value").split(",");
                      	  			            				int j = 0;
                      	  			            				for (String v : array) {
                          								    				    int pwm = Integer.parseInt(vArray[j%vArray.length]);
                                    								    		int pwm_min = 0;
                                    								    		if(self.data.has("pwm_min")){
                                    								    			pwm_min = self.data.getInt("pwm_min");
                                    								    		}
                                    								    		// Same scaling as pwmOnOff: with pwm_min 10 and
                                    								    		// pwm_max 200, input 128 becomes 105.
                                    								    		pwm = (int)Math.floor((pwm *1.0/255*((self.data.has("pwm_max")?self.data.getInt("pwm_max"):255)-pwm_min)))+pwm_min;
                                    								    		self.data.getJSONObject("newchannels").put(v+"", pwm);
                                    								    		JSONObject l = new JSONObject();
                                    								    		l.put("date_updated", new Date());
                                    								    		l.put("value", pwm);
                                    								    		self.latestChannels.put(v+"", l);
                                    								    		 j++;
                                    								    	}
																  
																  action.put("type", "write");
					                                              action.put("uuid", "ffb2");
					                                              action.put("value", self.convertChannelsToHexPWM(self.data.getJSONObject("newchannels")));

                                                            }else if(item.getString("action").equalsIgnoreCase("callback")){
															  // A relayed callback keeps the originating dkey, its
															  // ref, its newchannels and an optional
															  // target_activity_id.
															  action.put("type", "callback");
															  action.put("dkey", item.getString("dkey"));
			                                                  if(item.has("target_activity_id")){
			                                                	action.put("target_activity_id",item.getInt("target_activity_id"));
			                                                  }
															  action.put("ref", item.getJSONObject("ref"));
															  action.put("newchannels",item.getJSONObject("newchannels"));
															}else if(item.getString("action").equalsIgnoreCase("setnotify")){
																  action.put("type", "setnotify");
																  action.put("uuid", item.getString("key"));
																  if(item.has("minFirmwareNo")){
																	  action.put("minFirmwareNo", item.getInt("minFirmwareNo"));
																  }
															}else if(item.getString("action").equalsIgnoreCase("meshComplete")){
																  // Stored as targetDkey, the device whose relayed
																  // command this action completes.
																  action.put("type", "meshComplete");
																  action.put("targetDkey", item.getString("dkey"));
															}

															self.actions.add(action);
														}
													}
													self.appendAction();

													action = new JSONObject();
													action.put("ref", ref);
					                                action.put("type", "callback");
					                                self.actions.add(action);

							 						self.startAction();

            						 			} catch (JSONException e) {
            											e.printStackTrace();
            									}
            						 }
            					},(self.actionCount-1)*ACTION_GAP);

            }
            /**
             * Merges ref.data into data, but only for keys data already has: if data holds
             * bleState, then ref.data {bleState:1, foo:2} updates bleState and ignores foo.
             * Success is reported even when no key matched.
             */
            public void updateData(JSONObject ref) throws JSONException{
            			JSONObject data = ref.getJSONObject("data");
            			Iterator<?> keys = data.keys();
            	        while(keys.hasNext()){
            	            String key = (String)keys.next();
            	            if(this.data.has(key)){
            	                this.data.put(key, data.get(key));
            	            }
            	        }
            	        ref.put("result", "success");
            	        this.plusbleManager.delegate.didCallback(this.dkey, ref);
            }

	/**
	 * Sends the IR code in ref.data, with ref.learned telling whether it was learned. When the
	 * device counts as reached over the mesh (mnSize over 1 or meshState 1) and bleState is not 1,
	 * the code is relayed through another peripheral and success is reported at once. A
	 * JSONException on that path is printed, and the call falls through to the direct send below.
	 */
	public void sendIR(final JSONObject ref) throws JSONException
	{
		try {
			String targetDkey = "";
			// A missing bleState counts as not directly connected here.
			if(((self.data.has("mnSize") && self.data.getInt("mnSize") > 1) || (self.data.has("meshState") && self.data.getInt("meshState") == plusBLEPeripheral.CONNECTED)) && (!self.data.has("bleState") || self.data.getInt("bleState") != plusBLEPeripheral.CONNECTED))
			{
				//try to use the peripheral who have sent to this;
				if(self.data.has("fromMesh"))
				{
					// Only the first key of fromMesh is used; its order is whatever the JSONObject
					// iterator gives.
					Iterator<?> keys = self.data.getJSONObject("fromMesh").keys();
					while( keys.hasNext() ) {
						targetDkey = (String)keys.next();
						break;
					}
				}
				if(targetDkey.equalsIgnoreCase(""))
				{
					// No mesh sender is recorded, so the manager is asked for a connected
					// peripheral instead.
					targetDkey = self.plusbleManager.findConnect();
				}
			}

			// An empty target or this device's own dkey means no relay, so the direct path below
			// is used.
			if(!targetDkey.equalsIgnoreCase("") && !targetDkey.equalsIgnoreCase(self.dkey))
			{
				// send through the connected mesh peripheral
				plusBLEPeripheral p = self.plusbleManager.peripherals.get(targetDkey);
				String irdata = ref.getString("data");
				int learned = ref.getInt("learned");
				// When learned is 1, the first byte (two hex chars) of the data is replaced by the
				// 3003 header. Otherwise 3001 is used for codes over 7 bytes (14 hex chars) and
				// 3000 for shorter ones; "AABBCC" becomes "3000AABBCC".
				if(learned == 1)
				{
					irdata = "3003" + irdata.substring(2);
				}
				else
				{
					if(irdata.length() > 14)
					{
						irdata = "3001" + irdata;
					}
					else
					{
						irdata = "3000" + irdata;
					}
				}
				byte[] multi = BLETool.convertHexToData(irdata);
				byte[] multi_new = new byte[multi.length+1];
				// Appends a one-byte checksum whose sum wraps modulo 256: bytes 30 00 AB give
				// 0xDB, and 30 03 FF 02 give 0x34.
				byte checksum = 0;
				for(int i = 0; i < multi.length; i++)
				{
					checksum += multi[i];
					multi_new[i] = multi[i];
				}
				multi_new[multi.length] = checksum;
				irdata = BLETool.convertDataToHex(multi_new);
				
				// Zero-run compression applies only to learned codes and only when this device's
				// firmware is 39500 or higher.
				if(self.data.getInt("firmwareNo") >= 39500)
    			{
    				if(irdata.substring(0, 4).equalsIgnoreCase("3003"))
    				{
    					// find the longest run of "00" bytes and cut it out
    					int maxRepeat = 0;
    					int maxRepeatPosition = 0;
    					int checkingRepeat = 0;
    					int checkingRepeatPosition = 0;
						// Walks the hex string one byte (two chars) per pass; positions are byte
						// indexes in the full string, header included. The strict greater-than
						// keeps the earliest of equally long runs.
						for ( int i = 0; i < irdata.length(); i ++, i ++) {
							String code = irdata.substring(i, i + 2);
							if( code.equalsIgnoreCase( "00" ) ) {
    							if( checkingRepeat == 0 ) {
    								checkingRepeatPosition = i / 2;
    							}
    							checkingRepeat ++;
    						}else {
    							if( checkingRepeat > maxRepeat ) {
    								maxRepeat = checkingRepeat;
    								maxRepeatPosition = checkingRepeatPosition;
    							}
    							checkingRepeat = 0;
    						}
						}
						// A run that reaches the end of the string is only closed here, after the
						// loop.
						if( checkingRepeat > maxRepeat ) {
							maxRepeat = checkingRepeat;
							maxRepeatPosition = checkingRepeatPosition;
						}
						// Rebuilds the code as 3003, then the run's byte position and its length
						// (two hex digits each), then every byte after the header except the run.
						// For example, 3003AA0000BB has a run at byte 3 of length 2 and becomes
						// 30030302AABB.
						if( maxRepeat > 0 ) {
							String newIRData = "3003" + String.format("%02x", maxRepeatPosition) + String.format("%02x", maxRepeat);
							// Each pass consumes two chars through the extra i++ in both branches,
							// starting after the four-char header.
							for (int i = 4; i < irdata.length(); i ++) {
								if( i / 2 >= maxRepeatPosition && i / 2 < maxRepeat + maxRepeatPosition ) {
									i ++;
								}
								else {
									newIRData += irdata.substring(i, i + 2);
									i ++;
								}
							}
							irdata = newIRData;
						}
						
    				}
    			}
				
				String uuid_cmd;
	    		// The command characteristic follows the relaying peripheral's firmware, not this
	    		// one's.
	    		if(p.data.getInt("firmwareNo") >= 60000)
	    		{
	    			uuid_cmd = "ff81";
	    		}
	    		else
	    		{
	    			uuid_cmd = "ff83";
	    		}
				
				JSONObject new_ref = new JSONObject();
				JSONArray new_data = new JSONArray();
				JSONObject new_data_set = new JSONObject();
				
				// First relay form: chunks of 22 hex chars (11 bytes) after 02, mackey and 10,
				// each with a countdown index so the last chunk carries 00. For a 50-char code,
				// count_batch is 3, giving chunks of 22, 22 and 6 chars indexed 02, 01 and 00.
				int count_batch = (int)Math.ceil(irdata.length() / 22.0);
				for( int i = 0; i < count_batch; i ++ ) {
					int len;
					// The last chunk ends at the string length instead of running past it.
					if( (i * 22 + 22) > irdata.length() ) {
						len = irdata.length();
					}
					else {
						len = (i * 22 + 22);
					}
					
					new_data_set = new JSONObject();
					new_data_set.put("action", "write");
					new_data_set.put("key", uuid_cmd);
					new_data_set.put("value", "02" + self.mackey + "10" + String.format("%02x", count_batch - 1 - i) + irdata.substring(i * 22, len));
					new_data.put(new_data_set);
				}
				
				// Second relay form of the same code, marked 87, in 20-char chunks. Both forms go
				// to the relaying peripheral in one perform call.
				count_batch = (int)Math.ceil(irdata.length() / 20.0);
				for( int i = 0; i < count_batch; i ++ ) {
					int len;
					if( (i * 20 + 20) > irdata.length() ) {
						len = irdata.length();
					}
					else {
						len = (i * 20 + 20);
					}
					
					new_data_set = new JSONObject();
					new_data_set.put("action", "write");
					new_data_set.put("key", uuid_cmd);
					new_data_set.put("value", "02" + self.mackey + "87" + String.format("%02x", count_batch - 1 - i) + irdata.substring(i * 20, len));
					new_data.put(new_data_set);
				}
				new_ref.put("data", new_data);
				self.plusbleManager.peripherals.get(targetDkey).perform(new_ref);	
				
				// Success is reported under this device's dkey as soon as the relay is handed off,
				// without waiting for the relay's own result.
				ref.put("result", "success");
				self.plusbleManager.delegate.didCallback(self.dkey, ref);
				return;
			}
	    } catch (JSONException e) {
			e.printStackTrace();
		}

		// Still connecting: retry the whole send after 1001 to 3000 ms, under a timer key with a
		// random suffix.
		if(self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
        {
            BLETool.setTimeout(self.dkey + "-recheck-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
						self.sendIR(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }, (int)(Math.random() * 2000 + 1001));
        }
        else
        {
        	//send command 
        	self.actionCount ++;
			// Direct send: the queue is only built when the staggered timer fires, so calls made
			// together start 200 ms apart.
			BLETool.setTimeout(self.dkey + "-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
                		double firmwareNo;
                		String irdata;
                		JSONObject new_action;
                		
                		self.prependAction();
                		new_action = new JSONObject();
                		// ff73 notifications are enabled before the writes and later awaited by a
                		// notify entry.
                		new_action.put("type", "setnotify");
                		new_action.put("uuid", "ff73");
                		self.actions.add(new_action);
                		irdata = ref.getString("data");
	    				int learned = ref.getInt("learned");
	    				if(learned == 1)
	    				{
	    					irdata = "3003" + irdata.substring(2);
	    				}
	    				else
	    				{
	    					if(irdata.length() > 14)
	    					{
	    						irdata = "3001" + irdata;
	    					}
	    					else
	    					{
	    						irdata = "3000" + irdata;
	    					}
	    				}
	    				byte[] multi = BLETool.convertHexToData(irdata);
	    				byte[] multi_new = new byte[multi.length+1];
	    				byte checksum = 0;
	    				for(int i = 0; i < multi.length; i++)
	    				{
	    					checksum += multi[i];
	    					multi_new[i] = multi[i];
	    				}
	    				multi_new[multi.length] = checksum;
	    				irdata = BLETool.convertDataToHex(multi_new);
	    				
	    				// The irdata field lands on the setnotify entry already queued; it holds
	    				// the checksummed code before any zero-run compression.
	    				new_action.put("irdata", irdata);
		
	    				firmwareNo = self.data.getInt("firmwareNo");
	    				if(firmwareNo >= 39500)
		    			{
		    				if(irdata.substring(0, 4).equalsIgnoreCase("3003"))
		    				{
		    					// find the longest run of "00" bytes and cut it out
		    					int maxRepeat = 0;
		    					int maxRepeatPosition = 0;
		    					int checkingRepeat = 0;
		    					int checkingRepeatPosition = 0;
								for ( int i = 0; i < irdata.length(); i++, i++) {
									String code = irdata.substring(i, i + 2);
									if( code.equalsIgnoreCase( "00" ) ) {
		    							if( checkingRepeat == 0 ) {
		    								checkingRepeatPosition = i / 2;
		    							}
		    							checkingRepeat ++;
		    						}else {
		    							if( checkingRepeat > maxRepeat ) {
		    								maxRepeat = checkingRepeat;
		    								maxRepeatPosition = checkingRepeatPosition;
		    							}
		    							checkingRepeat = 0;
		    						}
								}
								if( checkingRepeat > maxRepeat ) {
									maxRepeat = checkingRepeat;
									maxRepeatPosition = checkingRepeatPosition;
								}
								if( maxRepeat > 0 ) {
									String newIRData = "3003" + String.format("%02x", maxRepeatPosition) + String.format("%02x", maxRepeat);
									for (int i = 4; i < irdata.length(); i ++) {
										if( i / 2 >= maxRepeatPosition && i / 2 < maxRepeat + maxRepeatPosition ) {
											i ++;
										}
										else {
											newIRData += irdata.substring(i, i + 2);
											i ++;
										}
									}
									irdata = newIRData;
								}
								
		    				}
	    				}
	    				
    					// Older form: ff71 writes tagged maxFirmwareNo 55000, each a countdown
    					// index plus up to 38 hex chars, so at most 20 bytes per write.
    					int count_batch = (int)Math.ceil(irdata.length() / 38.0);
	    				for( int i = 0; i < count_batch; i ++ ) {
	    					int len;
	    					if( (i * 38 + 38) > irdata.length() ) {
	    						len = irdata.length();
	    					}
	    					else {
	    						len = (i * 38 + 38);
	    					}
	    					new_action = new JSONObject();
	    		    		new_action.put("type", "write");
	    		    		new_action.put("uuid", "ff71");
	    		    		new_action.put("maxFirmwareNo", 55000);
	    		    		new_action.put("value", String.format("%02x", count_batch - 1 - i) + irdata.substring(i * 38, len));
			                self.actions.add(new_action);
	    				}
	    				
	    				new_action = new JSONObject();
	    		    	new_action.put("type", "notify");
	    		    	new_action.put("uuid", "ff73");
	    		    	self.actions.add(new_action);
	    		    			
	    				// Newer form, tagged minFirmwareNo 60000: ff81 writes of 87, a countdown
	    				// index and up to 36 hex chars, again at most 20 bytes. It is followed by
	    				// a waitNotify for 9000.
	    				count_batch = (int)Math.ceil(irdata.length() / 36.0);
	    				for( int i = 0; i < count_batch; i ++ ) {
	    					int len;
	    					if( (i * 36 + 36) > irdata.length() ) {
	    						len = irdata.length();
	    					}
	    					else {
	    						len = (i * 36 + 36);
	    					}
	    					new_action = new JSONObject();
	    		    		new_action.put("type", "write");
	    		    		new_action.put("uuid", "ff81");
	    		    		new_action.put("minFirmwareNo", 60000);
	    		    		new_action.put("value", "87" + String.format("%02x", count_batch - 1 - i) + irdata.substring(i * 36, len));
			                self.actions.add(new_action);
	    				}
			        	
			        	new_action = new JSONObject();
	    				new_action.put("type", "waitNotify");
	    				new_action.put("time", 1);
	    				new_action.put("minFirmwareNo", 60000);
			        	new_action.put("value", "9000");
					    self.actions.add(new_action);
					    
	    		    	self.appendAction();
	    		    	
	    		    	//callback
	    		    	new_action = new JSONObject();
	    		    	// Queued after appendAction's entries, the callback carries the original
	    		    	// ref back, with its activity_id when one is present.
	    		    	new_action.put("ref", ref);
	    		    	new_action.put("sync", true);
	    		    	if(ref.has("activity_id"))
	    		    	{
	    		    		new_action.put("activity_id", ref.getInt("activity_id"));
	    		    	}
			       		new_action.put("type", "callback");
			       		self.actions.add(new_action);
	    				
			            // startAction is only called once the whole queue, callback included, is
			            // built.
			            self.startAction();
			        } 
			        catch (JSONException e) 
			        {
			            e.printStackTrace();
			        }
				}
            }, (self.actionCount - 1) * ACTION_GAP);
        }	
	}

	/**
	 * Puts the device into IR learning mode, using the same connecting recheck and 200 ms
	 * staggering as sendIR. Two command forms are queued. Firmware up to 55000 gets ff72 and ff73
	 * notifications, a 003010 write to ff71 and ff72 notify waits. Firmware 60000 and up gets an
	 * ff82 notification, an 8700 write to ff81 and one waitNotify for 8901.
	 */
	public void learnIR(final JSONObject ref) throws JSONException
	{
        if(self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
        {
            BLETool.setTimeout(self.dkey + "-recheck-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
						self.learnIR(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }, (int)(Math.random() * 2000 + 1001));
        }
        else
        {
        	self.actionCount ++;
			BLETool.setTimeout(self.dkey + "-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
                		JSONObject new_action;
                		
                		self.prependAction();
					    //setNotify
					    new_action = new JSONObject();
						
		        		new_action.put("type", "setnotify");
		        		new_action.put("uuid", "ff72");
		            	new_action.put("maxFirmwareNo", 55000);
					    self.actions.add(new_action);
					    //setNotify
					    new_action = new JSONObject();
						
		        		new_action.put("type", "setnotify");
		        		new_action.put("uuid", "ff73");
		            	new_action.put("maxFirmwareNo", 55000);
					    self.actions.add(new_action);
					    
					    //send command
					    new_action = new JSONObject();
						
		        		new_action.put("type", "write");
		        		new_action.put("uuid", "ff71");
		        		new_action.put("value", "003010");	//30 10, control learning
		            	new_action.put("maxFirmwareNo", 55000);
					    self.actions.add(new_action);
					    //learning timer
					    for( int i = 0; i < 13; i ++ ) {
							new_action = new JSONObject();
							
			        		new_action.put("type", "notify");
			        		new_action.put("uuid", "ff72");
						    self.actions.add(new_action);
					    }
					    

					    //setNotify
					    new_action = new JSONObject();
						
		        		new_action.put("type", "setnotify");
		        		new_action.put("uuid", "ff82");
			        	new_action.put("minFirmwareNo", 60000);
					    self.actions.add(new_action);
					    //send command
					    new_action = new JSONObject();
						
		        		new_action.put("type", "write");
		        		new_action.put("uuid", "ff81");
		        		new_action.put("value", "8700");	//87 00, start learning
			        	new_action.put("minFirmwareNo", 60000);
					    self.actions.add(new_action);
					    //learning timer
					    new_action = new JSONObject();
					
			        	new_action.put("type", "waitNotify");
						new_action.put("time", 13);
			        	new_action.put("minFirmwareNo", 60000);
					    new_action.put("value", "8901");
					    self.actions.add(new_action);
					    
					    self.appendAction();
					    
					    //callback
				    	new_action = new JSONObject();
				    	new_action.put("ref", ref);
				    	new_action.put("sync", true);
				    	if(ref.has("activity_id"))
				    	{
				    		new_action.put("activity_id", ref.getInt("activity_id"));
				    	}
					 	new_action.put("type", "callback");
					 	self.actions.add(new_action);

						// Earlier learnedCode and learnedSet values are removed before the queue
						// starts, so none left from a previous learn remains once learning runs.
						if( self.data.has( "learnedCode" ) ) {
							self.data.remove( "learnedCode" );
						}
						if( self.data.has( "learnedSet" ) ) {
							self.data.remove( "learnedSet" );
						}
            		
					    self.startAction();

                	} catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, (self.actionCount - 1) * ACTION_GAP);
        }
	}
	
	/**
	 * Reads the device's timers. The firmware number picks one of three command sequences, and the
	 * callback carries ref back without sync or activity_id.
	 */
	public void loadTimers(final JSONObject ref) throws JSONException
	{
        if(self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
        {
            BLETool.setTimeout(self.dkey + "-recheck-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
						self.loadTimers(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }, (int)(Math.random() * 2000 + 1001));
        }
        else
        {
        	self.actionCount ++;
			BLETool.setTimeout(self.dkey + "-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
					   JSONObject new_action = new JSONObject();
					    
					    self.prependAction();
					    
					    // Firmware 60000 and up: the timers map is first filled with 16 disabled
					    // placeholder entries keyed "0" to "15". Then one 8402ff write asks for
					    // all timers, and a waitNotify waits for value 02.
					    if(self.data.getDouble("firmwareNo") >= 60000)
						{
							if(!self.data.has("timers"))
    				    	{
    				    		self.data.put("timers", new JSONObject());
    				    	}

    				        Integer port = -1;
    				        Date ndt = new Date();
    				        Date next = new Date(ndt.getTime() + 86400000);
    				        String enable = "0";
    				        String repeat = "0";
    				        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    				        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
    				        String nextdate = "_never";
    				        String repeatweek = "";
    						// Each entry is stored through a parse of its string form, so the 16
    						// entries are separate objects. All share the current date and time,
    						// port -1 and the same empty action object.
    						for( int i = 0; i < 16; i ++ ) {
        				    	JSONObject entryData = new JSONObject();
        				    	entryData.put("port", port);
        				    	entryData.put("evt", i);
        				    	entryData.put("enable", enable);
        				    	entryData.put("action", new_action);
        				    	entryData.put("repeat", repeat);
        				    	entryData.put("date", date);
        				    	entryData.put("time", time);
        				    	entryData.put("next", nextdate);
        				    	entryData.put("repeatweek", repeatweek);
        			    		self.data.getJSONObject("timers").put("" + i, new JSONObject( entryData.toString() ));
        					}

        					JSONObject new_action1 = new JSONObject();
        	        		new_action1.put("type", "write");
        	        		new_action1.put("uuid", "ff81");
        	        		new_action1.put("value", "8402ff");	//84 02 ff get all timers
        	        		new_action1.put("minFirmwareNo", 60000);
        				    self.actions.add(new_action1);
        				    //wait notifiy 
        				    new_action1 = new JSONObject();
        					
        	            	new_action1.put("type", "waitNotify");
        					new_action1.put("time", 1);
        					new_action1.put("value", "02");
        	            	new_action1.put("minFirmwareNo", 60000);
        				    self.actions.add(new_action1);
					       
					    }
					    else if( self.data.getDouble("firmwareNo") >= 38100 ) {
					    	for( int i = 0; i <= 15; i++ ) {
						        //send to write
					            JSONObject new_action1 = new JSONObject();
				            	
				            	new_action1.put("type", "write");
				            	new_action1.put("uuid", "fe02");
				        		new_action1.put("value", String.format("%02x", i));
				            	new_action1.put("minFirmwareNo", 38100);
							    self.actions.add(new_action1);
						        
					            JSONObject new_action2 = new JSONObject();
				            	
				            	new_action2.put("type", "read");
				            	new_action2.put("uuid", "fe03");
				            	new_action2.put("minFirmwareNo", 38100);
							    self.actions.add(new_action2);
					    	}
					    }
					    else
					    {
					    	// Older firmware: 10 fe04/fe05 pairs tagged for firmware up to 35000,
					    	// then 32 fe02/fe03 pairs with no firmware bound, for slot indexes 00
					    	// to 1f.
					    	for( int i = 0; i <= 9; i ++ ) {
						        //send to write 
					            JSONObject new_action1 = new JSONObject();
				            	
				            	new_action1.put("type", "write");
				            	new_action1.put("uuid", "fe04");
				        		new_action1.put("value", String.format("%02x", i));
				            	new_action1.put("maxFirmwareNo", 35000);
							    self.actions.add(new_action1);
						        
						        JSONObject new_action2 = new JSONObject();
				            	
				            	new_action2.put("type", "read");
				            	new_action2.put("uuid", "fe05");
				            	new_action2.put("maxFirmwareNo", 35000);
							    self.actions.add(new_action2);
					    	}
							  
					    	for( int i = 0; i <= 31; i ++ ) {
						        //send to write
					            JSONObject new_action1 = new JSONObject();
				            	
				            	new_action1.put("type", "write");
				            	new_action1.put("uuid", "fe02");
				        		new_action1.put("value", String.format("%02x", i));
							    self.actions.add(new_action1);
						        
					            JSONObject new_action2 = new JSONObject();
				            	
				            	new_action2.put("type", "read");
				            	new_action2.put("uuid", "fe03");
							    self.actions.add(new_action2);
					    	}
					    }
					    self.appendAction();
					    
					    //callback
				    	JSONObject new_action5 = new JSONObject();
				    	new_action5.put("ref", ref);
				    	new_action5.put("type", "callback");
				    	self.actions.add(new_action5);
				    	
				    	self.startAction();

                	} catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, (self.actionCount - 1) * ACTION_GAP);
        }
	}
	
	/**
	 * Stores an IR code on a button of the device. It uses the same header and checksum as sendIR
	 * but no zero-run compression, and writes the result to ff9b in chunks.
	 */
	public void setIRToButton(final JSONObject ref) throws JSONException
	{
        if(self.data.getInt("bleState") == plusBLEPeripheral.DISCONNECTED && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
        {
            BLETool.setTimeout(self.dkey + "-recheck-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
						self.setIRToButton(ref);
					} catch (JSONException e) {
						e.printStackTrace();
					}
                }
            }, (int)(Math.random() * 2000 + 1001));
        }
        else
        {
        	self.actionCount ++;
			BLETool.setTimeout(self.dkey + "-" + ((int)(Math.random() * 10000 + 1)), new Runnable() {
                @Override
                public void run() {
                	try {
                		JSONObject new_action;
                		
                		self.prependAction();
                		int type;
                		int button_id;
                		String irdata;
                		irdata = ref.getString("data");
	    				int learned = ref.getInt("learned");
	    				button_id = ref.getInt("button_id");
	    				// type is always 1 here.
	    				type = 1;
	    				
	    				if(learned == 1)
	    				{
	    					irdata = "3003" + irdata.substring(2);
	    				}
	    				else
	    				{
	    					if(irdata.length() > 14)
	    					{
	    						irdata = "3001" + irdata;
	    					}
	    					else
	    					{
	    						irdata = "3000" + irdata;
	    					}
	    				}
	    				byte[] multi = BLETool.convertHexToData(irdata);
	    				byte[] multi_new = new byte[multi.length+1];
	    				byte checksum = 0;
	    				for(int i = 0; i < multi.length; i++)
	    				{
	    					checksum += multi[i];
	    					multi_new[i] = multi[i];
	    				}
	    				multi_new[multi.length] = checksum;
	    				irdata = BLETool.convertDataToHex(multi_new);
	    				
	    				// Each ff9b write is a countdown index, button_id, type and up to 34 hex
	    				// chars, so at most 20 bytes. A 40-char code gives count_batch 2, with
	    				// chunks of 34 and 6 chars indexed 01 and 00.
	    				int count_batch = (int)Math.ceil(irdata.length() / 34.0);
        		    	for( int i = 0; i < count_batch; i ++ ) {
        		    		int len;
        		    		if( (i * 34 + 34) > irdata.length() ) {
        		    			len = irdata.length();
        		    		}
        		    		else {
        		    			len = (i * 34 + 34);
        		    		}
        		    		
        				    new_action = new JSONObject();
        				    new_action.put("type", "write");
        				    new_action.put("uuid", "ff9b");
        				    new_action.put("value", String.format("%02x", count_batch - 1 - i) + String.format("%02x", button_id) + String.format("%02x", type) + irdata.substring(i * 34, len));
    					    self.actions.add(new_action);
        			    }

    			        self.appendAction();
	    				
    			        //callback
				    	new_action = new JSONObject();
				    	new_action.put("ref", ref);
				    	new_action.put("sync", true);
				    	if(ref.has("activity_id"))
				    	{
				    		new_action.put("activity_id", ref.getInt("activity_id"));
				    	}
	        		    new_action.put("type", "callback");
	        		    self.actions.add(new_action);
    					
    				    self.startAction();
					} 
                	catch (JSONException e) 
                	{
                        e.printStackTrace();
                    }
                }
            }, (self.actionCount - 1) * ACTION_GAP);
        }
	}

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
					self.data.put("bleState", plusBLEPeripheral.CONNECTED);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				self.show();
			} else if (newState.equalsIgnoreCase("CONNECTING")) {
				
				BLETool.clearTimeout(self.dkey + "-hide");
				self.data.put("bleState", plusBLEPeripheral.CONNECTING);
				self.show();
			} else if (newState.equalsIgnoreCase("DISCONNECTED")) {
				
				BLETool.log("Yoswit", "[plusblePeripheral][" + self.data.getString("name") + "] disconnected");
				
				// Dropping authing lets appendAction queue the notification setup again on the
				// next session.
				self.data.remove("authing");
				
				BLETool.clearTimeout(self.dkey + "-resetff85");
				self.notifier = new JSONObject();
				
				self.data.put("auth", false);
				self.data.put("bleState", plusBLEPeripheral.DISCONNECTED);
				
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
								// The connect step goes to the head, so service discovery
								// completes it and the pending action then runs again.
								self.actions.add(0, newaction);
								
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
				self.data.put("mobmobState", plusBLEPeripheral.CONNECTED);
			} else if (newState.equalsIgnoreCase("DISCONNECTED")) {
				self.data.put("mobmobState", plusBLEPeripheral.DISCONNECTED);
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
			self.data.put("meshState", plusBLEPeripheral.CONNECTED);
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
				self.data.put("meshState", plusBLEPeripheral.DISCONNECTED);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	// == locking
	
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
			if (!self.data.has("bleState") || self.data.getInt("bleState") != plusBLEPeripheral.CONNECTED) {
				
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
                            }, TIMEOUT_ACTION);
        
        
        // Delays the manager's rescan so that scanning does not run while this action is in
        // progress.
        self.plusbleManager.delayRescan();
        
        Boolean next = false;
        final JSONObject action = self.actions.get(0);
        
        // Any action other than callback or connect needs a live link. When bleState is not 1, a
        // "forremove" marker goes onto the tail of the queue and a connect starts, but the current
        // action is still dispatched below in the same call.
        if (action.getString("type").equalsIgnoreCase("callback") == false && action.getString("type").equalsIgnoreCase("connect") == false) {
            if (self.data.has("bleState") == false || self.data.getInt("bleState") != plusBLEPeripheral.CONNECTED) {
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
            // drops the link; updateConnectionState completes it once the link is down.
            if (action.getString("type").equalsIgnoreCase("connect")) {
                self.connect();
            } else if (action.getString("type").equalsIgnoreCase("disconnect")) {
                self.disconnect();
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
                // not yet marked on in notifier, a setnotify action for that key goes to the head
                // and doAction runs it before the write.
                if (action.has("mustnotify") && self.characteristics.containsKey(BLETool.getUuid(action.getString("mustnotify"))) && (self.notifier.has(action.getString("mustnotify")) == false || self.notifier.getBoolean(action.getString("mustnotify")) == false)) {
                    
                    JSONObject newaction = new JSONObject();
                    newaction.put("type", "setnotify");
                    newaction.put("uuid", action.getString("mustnotify"));
                    self.actions.add(0, newaction);
                    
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
                        
                        if (action.getJSONObject("ref").optString("result", "success").equalsIgnoreCase("success")) {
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
                        // Only keys "8" to "11" that the job set (listed in checkchannels, in the
                        // device range) are processed; the others are still on 0..255. Each is
                        // clamped to [pwm_min, pwm_max], which default to 0 and 255, then
                        // rescaled. For example, with min 20 and max 220, a raw 120 gives
                        // floor(100 / 200 * 255) = 127, and a raw 10 clamps to 20 and gives 0.
                        for(int i = 0; i < 12; i++) {
                            if ( i > 7 && self.data.has("checkchannels") && self.data.getJSONObject("checkchannels").has(i + "")) {
                                int pwm = action.getJSONObject("newchannels").getInt(i + "");
                                
                                int pwm_min = 0;
                                int pwm_max = 255;
                                
                                if (self.data.has("pwm_min")) {
                                    pwm_min = self.data.getInt("pwm_min");
                                }
                                if (self.data.has("pwm_max")) {
                                    pwm_max = self.data.getInt("pwm_max");
                                }
                                
                                if (pwm < pwm_min) {
                                    pwm = pwm_min;
                                }
                                if (pwm > pwm_max) {
                                    pwm = pwm_max;
                                }
                                
                                // rescale the clamped value from [pwm_min, pwm_max] to [0, 255]
                                pwm = (int)Math.floor((pwm * 1.0 - pwm_min) / (pwm_max - pwm_min) * 255);
                                
                                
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
                
                // The callback action is completed 200 ms later with the result stored in its ref,
                // or success when none is (a callback that heads the queue, as checkConnect's
                // empty perform on a connected device gives). Because completeAction clears the
                // 15-second timer, the callback stays at the head until then.
                BLETool.setTimeout(self.dkey + "-readcharacteristic", new Runnable() {
                                            @Override
                                            public void run () {
                                                
                                                try {
                                                    self.completeAction(action.getJSONObject("ref").optString("result", "success"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, ACTION_GAP);
                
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
                if (self.data.getInt("bleState") == plusBLEPeripheral.CONNECTED) {
                    self.completeAction("success");
                } else if (self.data.getInt("bleState") != plusBLEPeripheral.CONNECTING) {
                    
                    
                    BLETool.log("Brightlane", "[plusblePeripheral][" + self.data.getString("name") + "] connect with status = " + self.plusbleManager.bluetoothManager.getConnectionState(self.peripheral, BluetoothProfile.GATT));
                    
                    // Opens a new GATT connection only when the system reports this device as
                    // disconnected. Otherwise the existing gatt is kept, and only the state label
                    // changes.
                    if (self.plusbleManager.bluetoothManager.getConnectionState(self.peripheral, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
                        
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            // autoConnect is false, which asks for a direct connection. From API
                            // 23 the overload with transport 0 (TRANSPORT_AUTO) is used, letting
                            // the system pick the transport.
                            self.gatt = self.peripheral.connectGatt(self.activity.getApplicationContext(), false, self.mGattCallback);
                        } else{
                            self.gatt = self.peripheral.connectGatt(self.activity.getApplicationContext(), false, self.mGattCallback, BluetoothDevice.TRANSPORT_AUTO);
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
            
            if (self.data.getInt("bleState") == plusBLEPeripheral.CONNECTED) {
                
                self.gatt.disconnect();
                
            } else if (self.data.getInt("bleState") == plusBLEPeripheral.CONNECTING) {
                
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

    /**
     * Stores the converted delay only when firmwareNo is strictly above 38100, so firmware at
     * exactly 38100 or below gets 0 whatever the payload holds. A missing firmwareNo raises
     * JSONException, which is printed and leaves delay unset.
     */
    private void onReadDelay(String _result) {
        try {
            if (self.data.getDouble("firmwareNo") > 38100) {
                self.data.put("delay", BLETool.convertHexToInt(_result));
            } else {
                self.data.put("delay", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same firmware gate as onReadDelay, strictly above 38100, writing lastfor instead.
     */
    private void onReadLastfor(String _result) {
        try {
            if (self.data.getDouble("firmwareNo") > 38100) {
                self.data.put("lastfor", BLETool.convertHexToInt(_result));
            } else {
                self.data.put("lastfor", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * At firmwareNo 60000 or above the payload is ignored and the range is fixed at 0 to 255.
     * Below that, the first two hex characters give pwm_min and the next two give pwm_max, so the
     * result needs at least four characters or substring throws StringIndexOutOfBoundsException,
     * which this catch does not handle.
     */
    private void onReadPWMMinMax(String _result) {
        try {
            if (self.data.getInt("firmwareNo") >= 60000) {
                self.data.put("pwm_min", 0);
                self.data.put("pwm_max", 255);
            } else {
                self.data.put("pwm_min", BLETool.convertHexToInt(_result.substring(0, 2)));
                self.data.put("pwm_max", BLETool.convertHexToInt(_result.substring(2, 4)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * pwm_freq, pwm_change_time and pwm_interval all store the whole converted payload, with no
     * firmware check.
     */
    private void onReadPWMFreq(String _result) {
        try {
            self.data.put("pwm_freq", BLETool.convertHexToInt(_result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReadPWMChangeTime(String _result) {
        try {
            self.data.put("pwm_change_time", BLETool.convertHexToInt(_result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onReadPWMInterval(String _result) {
        try {
            self.data.put("pwm_interval", BLETool.convertHexToInt(_result));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 04, compared case-insensitively, drops the partial learnedCode and learnedSet so the
     * next learning run starts from an empty buffer, then completes with fail. Any other status
     * completes with success and keeps the collected code.
     */
    private void onNotifyIRResult(String _result) throws JSONException {
        if (_result.equalsIgnoreCase("04")) {
            self.data.remove("learnedCode");
            self.data.remove("learnedSet");
            self.completeAction("fail");
        } else {
            self.completeAction("success");
        }
    }

    /**
     * Assembles a learned code from numbered chunks: the first byte is the chunk's set number and
     * everything after it is appended to learnedCode.
     */
    private void onNotifyIRCode(String _result) {
        try {
            int newLearnedSet = BLETool.convertHexToInt(_result.substring(0, 2));
            // A chunk is accepted when no set is recorded yet, when the recorded set is 0, or when
            // the new set is exactly one below the recorded one. Example: recorded 5 and chunk set
            // 04 gives 5 - 4 = 1, so it is appended; chunk set 03 after 5 is rejected and
            // learnedCode stays as it was.
            if (!self.data.has("learnedSet") || self.data.getInt("learnedSet") == 0 || (self.data.getInt("learnedSet") - newLearnedSet) == 1) {
                self.data.put("learnedSet", newLearnedSet);
                if (self.data.has("learnedCode")) {
                    self.data.put("learnedCode", "" + self.data.getString("learnedCode") + _result.substring(2));
                } else {
                    self.data.put("learnedCode", _result.substring(2));
                }
                // Below firmware 60000 each chunk completes the current action itself; at 60000
                // and above this method never completes the action, whether the chunk is accepted
                // or rejected.
                if (self.data.getDouble("firmwareNo") < 60000) {
                    self.completeAction("success");
                }
            } else {
                if (self.data.getDouble("firmwareNo") < 60000) {
                    self.completeAction("fail");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one timer record. The first byte is the slot number evt, which keys the entry in
     * data.timers.
     */
    private void onReadFE03(String _result) throws JSONException {
        if (!self.data.has("timers")) {
            self.data.put("timers", new JSONObject());
        }
        Integer evt = BLETool.convertHexToInt(_result.substring(0, 2));
        Integer port = -1;
        Date now = new Date();
        // tomorrow is now plus exactly 24 hours and is only used to format the tomorrow date
        // string.
        Date tomorrow = new Date(now.getTime() + (1000 * 60 * 60 * 24));
        String enable = "0";
        // enable starts from the value already stored for this slot, or 0. On firmware 38100 and
        // above the payload always overwrites it, so the stored value only survives on older
        // firmware.
        if (self.data.getJSONObject("timers").has("" + evt)
                && self.data.getJSONObject("timers").getJSONObject("" + evt).has("enable")) {
            enable = self.data.getJSONObject("timers").getJSONObject("" + evt).getString("enable");
        }
        String repeat = "0";
        // These offsets follow the older layout: seconds, minutes, hour, day, month, the year as
        // two bytes with the low byte first, then the action byte.
        String second = _result.substring(2, 4);
        String minutes = _result.substring(4, 6);
        String hour = _result.substring(6, 8);
        String day = _result.substring(8, 10);
        String month = _result.substring(10, 12);
        String year1 = _result.substring(12, 14);
        String year2 = _result.substring(14, 16);
        String action = _result.substring(16, 18);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
        String next = "_never";
        String repeatweek = "";
        // The newer layout shifts every field by one byte to make room for a port byte after evt,
        // and adds a weekday repeat byte and an explicit enable byte at the end.
        if (self.data.getDouble("firmwareNo") >= 38100) {
            // A record whose eleven bytes after evt are all zero counts as unassigned, with port
            // -1. Port byte 0 becomes 6, and every port of 6 or more later gets 2 added, so 00
            // ends up stored as 8 and 07 as 9.
            port = (_result.substring(2, 24).equalsIgnoreCase("0000000000000000000000") ? -1 : BLETool.convertHexToInt(_result.substring(2, 4)));
            port = (port == 0 ? 6 : port);
            second = _result.substring(4, 6);
            minutes = _result.substring(6, 8);
            hour = _result.substring(8, 10);
            day = _result.substring(10, 12);
            month = _result.substring(12, 14);
            year1 = _result.substring(14, 16);
            year2 = _result.substring(16, 18);
            repeat = _result.substring(18, 20);
            action = _result.substring(20, 22);
            // For ports 6 and up, and for any action byte of 16 or more, the action keeps its
            // decimal value. Otherwise it becomes 1 only for byte 01 and 0 for anything else, so
            // 02 becomes 0.
            if (port >= 6) {
                action = "" + BLETool.convertHexToInt(action);
            } else if (BLETool.convertHexToInt(action) >= 16) {
                action = "" + BLETool.convertHexToInt(action);
            } else {
                action = (_result.substring(20, 22).equalsIgnoreCase("01") ? "1" : "0");
            }
            enable = (_result.substring(22, 24).equalsIgnoreCase("01") ? "1" : "0");

            // decode the weekday bitmask into a list like ",7,5,1"
            int daily = BLETool.convertHexToInt(repeat);
            repeatweek = "";
            // Bits are taken greedily from bit 6 down to bit 0, and bit i is listed as day i+1.
            // For repeat byte 0x51 (81) the loop subtracts 64, 16 and 1, giving days 7, 5 and 1.
            // The result always starts with a comma and is empty when no bit is set.
            for (int i = 6; i >= 0; i--) {
                if (daily >= (int) (Math.pow(2, i * 1.0))) {
                    if (i == 6) {
                        repeatweek = repeatweek + ",7";
                    } else if (i == 5) {
                        repeatweek = repeatweek + ",6";
                    } else if (i == 4) {
                        repeatweek = repeatweek + ",5";
                    } else if (i == 3) {
                        repeatweek = repeatweek + ",4";
                    } else if (i == 2) {
                        repeatweek = repeatweek + ",3";
                    } else if (i == 1) {
                        repeatweek = repeatweek + ",2";
                    } else if (i == 0) {
                        repeatweek = repeatweek + ",1";
                    }
                    daily = daily - (int) (Math.pow(2, i * 1.0));
                }
            }

            // Time fields arrive as hex bytes and become two-digit decimal text, so 0A becomes 10
            // and 05 stays 05 after padding.
            hour = new BigInteger(hour, 16).toString(10);
            while (hour.length() < 2) {
                hour = "0" + hour;
            }
            minutes = new BigInteger(minutes, 16).toString(10);
            while (minutes.length() < 2) {
                minutes = "0" + minutes;
            }
            second = new BigInteger(second, 16).toString(10);
            while (second.length() < 2) {
                second = "0" + second;
            }
            Calendar today = Calendar.getInstance();
            Date nowTime = today.getTime();
            // nowTime has already captured the current instant; today is then moved to midnight of
            // the current day to serve as nowDate.
            today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            Date nowDate = today.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            // The year is built from year2 followed by year1, so the low byte comes first on the
            // wire: bytes 34 12 give 0x1234. The month is reduced by one because Calendar months
            // start at 0. This set keeps the current time of day, which the date-only format
            // ignores.
            calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue());
            time = "" + hour + ":" + minutes + ":" + second;
            date = sdf.format(calendar.getTime());

            // Only one-shot timers, with no weekday bits, get a next-run label. Weekly timers keep
            // next as _never and date as the decoded date.
            if (repeatweek.equalsIgnoreCase("")) {
                calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue(), 0, 0, 0);
                Date targetDate = calendar.getTime();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), Integer.parseInt(hour, 10), Integer.parseInt(minutes, 10), Integer.parseInt(second, 10));
                Date targetTime = calendar.getTime();
                // Day distance is measured in seconds between the two midnights. More than one day
                // ahead shows the date itself, exactly one day ahead shows _tomorrow, and the same
                // day depends on whether the clock time is still ahead.
                if ((targetDate.getTime() - nowDate.getTime()) / 1000 > (24 * 60 * 60)) {
                    next = date;
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == (24 * 60 * 60)) {
                    next = "_tomorrow";
                    date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == 0) {
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        // A one-shot time that has already passed today is disabled and relabelled
                        // for tomorrow.
                        enable = "0";
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                } else {
                    // A target date in the past disables the timer; the label then only shows
                    // whether the clock time is still ahead today.
                    enable = "0";
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                }
            }

        } else {
            // Older records carry no port, so the port already stored for this slot is reused,
            // otherwise -1.
            if (self.data.getJSONObject("timers").has("" + evt)) {
                if (self.data.getJSONObject("timers").getJSONObject("" + evt).has("port")) {
                    port = self.data.getJSONObject("timers").getJSONObject("" + evt).getInt("port");
                }
            }
            // Any time byte of FF, or an all-zero date, marks the slot as empty: it is disabled
            // with action 0.
            if ((second.equalsIgnoreCase("FF") || minutes.equalsIgnoreCase("FF") || hour.equalsIgnoreCase("FF")) ||
                    (day.equalsIgnoreCase("00") && month.equalsIgnoreCase("00") && year1.equalsIgnoreCase("00") && year2.equalsIgnoreCase("00"))) {
                enable = "0";
                action = "0";
            } else {
                // Action 02 maps to 1, and 04 takes its value from the byte after the action byte;
                // anything else becomes 0.
                if (action.equalsIgnoreCase("02")) {
                    action = "1";
                } else if (action.equalsIgnoreCase("04")) {
                    action = "" + BLETool.convertHexToInt(_result.substring(18, 20));
                } else {
                    action = "0";
                }
                // An all-FF date means a daily timer, and a date with no FF byte means a one-shot
                // on that date. Any other mix disables the slot and keeps the default date and
                // time.
                if (day.equalsIgnoreCase("FF") && month.equalsIgnoreCase("FF") && year1.equalsIgnoreCase("FF") && year2.equalsIgnoreCase("FF")) {
                    repeat = "1";
                    hour = new BigInteger(hour, 16).toString(10);
                    while (hour.length() < 2) {
                        hour = "0" + hour;
                    }
                    minutes = new BigInteger(minutes, 16).toString(10);
                    while (minutes.length() < 2) {
                        minutes = "0" + minutes;
                    }
                    second = new BigInteger(second, 16).toString(10);
                    while (second.length() < 2) {
                        second = "0" + second;
                    }
                    time = "" + hour + ":" + minutes + ":" + second;
                } else if (!day.equalsIgnoreCase("FF") && !month.equalsIgnoreCase("FF") && !year1.equalsIgnoreCase("FF") && !year2.equalsIgnoreCase("FF")) {
                    repeat = "0";
                    hour = new BigInteger(hour, 16).toString(10);
                    while (hour.length() < 2) {
                        hour = "0" + hour;
                    }
                    minutes = new BigInteger(minutes, 16).toString(10);
                    while (minutes.length() < 2) {
                        minutes = "0" + minutes;
                    }
                    second = new BigInteger(second, 16).toString(10);
                    while (second.length() < 2) {
                        second = "0" + second;
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue());
                    time = "" + hour + ":" + minutes + ":" + second;
                    date = sdf.format(calendar.getTime());
                } else {
                    enable = "0";
                }
            }
            // Daily timers get _everyday, and an empty or disabled slot, whose time fields were
            // never converted to decimal, keeps _never. A one-shot goes through the same
            // one-day-window labelling as the newer layout, with nowDate and nowTime rebuilt from
            // today's fields.
            if (repeat.equalsIgnoreCase("1")) {
                next = "_everyday";
            } else if (!time.equals(hour + ":" + minutes + ":" + second)) {
                next = "_never";
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.set(new BigInteger(year2 + "" + year1, 16).intValue(), new BigInteger(month, 16).intValue() - 1, new BigInteger(day, 16).intValue(), 0, 0, 0);
                Date targetDate = calendar.getTime();
                Calendar today = Calendar.getInstance();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), Integer.parseInt(hour, 10), Integer.parseInt(minutes, 10), Integer.parseInt(second, 10));
                Date targetTime = calendar.getTime();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                Date nowDate = calendar.getTime();
                calendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), today.get(Calendar.SECOND));
                Date nowTime = calendar.getTime();
                if ((targetDate.getTime() - nowDate.getTime()) / 1000 > (24 * 60 * 60)) {
                    next = date;
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == (24 * 60 * 60)) {
                    next = "_tomorrow";
                    date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                } else if ((targetDate.getTime() - nowDate.getTime()) / 1000 == 0) {
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        enable = "0";
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                } else {
                    enable = "0";
                    if ((targetTime.getTime() - nowTime.getTime()) / 1000 > 0) {
                        next = "_today";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(now);
                    } else {
                        next = "_tomorrow";
                        date = new SimpleDateFormat("yyyy-MM-dd").format(tomorrow);
                    }
                }
            }
        }
        // Ports of 6 or more in a newer record are shifted up by 2 before storing; -1 and ports
        // below 6 are stored as they are. An older record's port comes from storage, where it is
        // already shifted (onReadFE05 stores it that way), so it is kept as it is.
        if (port >= 6 && self.data.getDouble("firmwareNo") >= 38100) {
            port += 2;
        }
        JSONObject timer = new JSONObject();
        timer.put("port", port);
        timer.put("evt", evt);
        timer.put("enable", enable);
        timer.put("action", action);
        timer.put("repeat", repeat);
        timer.put("date", date);
        timer.put("time", time);
        timer.put("next", next);
        timer.put("repeatweek", repeatweek);
        // The slot entry is replaced whole by a fresh object parsed from the serialized timer, so
        // every key written earlier for this slot, including those set by onReadFE05, is
        // overwritten.
        self.data.getJSONObject("timers").put("" + evt, new JSONObject(timer.toString()));
        // empty remaining timers
        if (self.data.getDouble("firmwareNo") < 38100) {
            // Only older firmware pads. The placeholder values are reset to a disabled blank timer
            // stamped with the current date and time.
            enable = "0";
            repeat = "0";
            action = "0";
            time = new SimpleDateFormat("HH:mm:ss").format(now);
            date = new SimpleDateFormat("yyyy-MM-dd").format(now);
            next = "_never";
            repeatweek = "";
            int max_timer;
            if (self.data.getDouble("firmwareNo") >= 38100) {
                max_timer = 16;
            } else {
                max_timer = 32;
            }
            // Scanning stops at the first later slot that already holds a port of 0 or more, and
            // every absent or port -1 slot before it gets the blank timer. Each fill also removes
            // the first two queued actions, so the queue needs two entries per filled slot, and
            // these removals happen before completeAction runs.
            for (int i = evt + 1; i < max_timer; i++) {
                if (!self.data.getJSONObject("timers").has("" + i)) {
                    JSONObject timer1 = new JSONObject();
                    timer1.put("port", -1);
                    timer1.put("evt", i);
                    timer1.put("enable", enable);
                    timer1.put("action", action);
                    timer1.put("repeat", repeat);
                    timer1.put("date", date);
                    timer1.put("time", time);
                    timer1.put("next", next);
                    timer1.put("repeatweek", repeatweek);
                    self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                    self.actions.remove(0);
                    self.actions.remove(0);
                } else if (self.data.getJSONObject("timers").getJSONObject("" + i).getInt("port") < 0) {
                    JSONObject timer1 = new JSONObject();
                    timer1.put("port", -1);
                    timer1.put("evt", i);
                    timer1.put("enable", enable);
                    timer1.put("action", action);
                    timer1.put("repeat", repeat);
                    timer1.put("date", date);
                    timer1.put("time", time);
                    timer1.put("next", next);
                    timer1.put("repeatweek", repeatweek);
                    self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                    self.actions.remove(0);
                    self.actions.remove(0);
                } else {
                    break;
                }
            }
        }
        // Completion runs once per read record, after the slot and any padding are stored. From
        // firmware 60000 the records are notifications, and the list's end marker completes.
        if (self.data.getDouble("firmwareNo") < 60000) {
            self.completeAction("success");
        }
    }

    /*
    * Parses the enable bitmask of the timers of one port; with "updatenext"
    * set on the current action, builds the new bitmask for the next action instead.
    * */
    private void onReadFE05(String _result) throws JSONException {
        // Bytes 1 to 4 of the payload become eight-character binary strings; byte 1 holds slots 0
        // to 7, byte 2 holds slots 8 to 15, and so on.
        if (!self.data.has("timers")) {
            self.data.put("timers", new JSONObject());
        }
        // The current action is the head of self.actions, and its updatenext key picks the branch
        // below.
        JSONObject action = self.actions.get(0);
        String byte1 = _result.substring(2, 4);
        String byte2 = _result.substring(4, 6);
        String byte3 = _result.substring(6, 8);
        String byte4 = _result.substring(8, 10);
        // Padding to eight digits is needed because toString(2) drops leading zeros, while the bit
        // lookups index fixed positions: 05 gives 101, which is padded to 00000101.
        byte1 = new BigInteger(byte1, 16).toString(2);
        while (byte1.length() < 8) {
            byte1 = "0" + byte1;
        }
        byte2 = new BigInteger(byte2, 16).toString(2);
        while (byte2.length() < 8) {
            byte2 = "0" + byte2;
        }
        byte3 = new BigInteger(byte3, 16).toString(2);
        while (byte3.length() < 8) {
            byte3 = "0" + byte3;
        }
        byte4 = new BigInteger(byte4, 16).toString(2);
        while (byte4.length() < 8) {
            byte4 = "0" + byte4;
        }
        if (action.has("updatenext")) {

            // updatenext is inserted as the new bit for slot evt. Bit i is read from character 7 -
            // (i % 8) of its byte, so the rightmost character is the lowest slot of each byte.
            String enable = action.getString("updatenext");
            int evt = action.getInt("evt");
            String currFE04 = _result.substring(0, 2);
            int set = 0;
            int i = 0;
            String newbyte1 = "";
            String newbyte2 = "";
            String newbyte3 = "";
            String newbyte4 = "";
            // rebuild the bitmask with the bit of evt replaced
            while (set < 4) {
                // i carries over between passes of the outer loop, so each pass handles exactly
                // eight slots, and each value is prepended so that slot 0 ends up rightmost.
                // Example: evt 3 with updatenext 1 over byte 00 yields 00001000, which converts to
                // 08.
                while (i < (set + 1) * 8) {
                    String byte_target = byte1;
                    if (i >= 24) {
                        byte_target = byte4;
                    } else if (i >= 16) {
                        byte_target = byte3;
                    } else if (i >= 8) {
                        byte_target = byte2;
                    }
                    String val;
                    if (i == evt) {
                        val = enable;
                    } else {
                        val = byte_target.substring(7 - (i % 8), 7 - (i % 8) + 1);
                    }
                    if (i >= 24) {
                        newbyte4 = val + newbyte4;
                    } else if (i >= 16) {
                        newbyte3 = val + newbyte3;
                    } else if (i >= 8) {
                        newbyte2 = val + newbyte2;
                    } else {
                        newbyte1 = val + newbyte1;
                    }
                    i++;
                }
                set++;
            }
            byte1 = newbyte1;
            byte2 = newbyte2;
            byte3 = newbyte3;
            byte4 = newbyte4;
            while (byte1.length() < 8) {
                byte1 = "0" + byte1;
            }
            while (byte2.length() < 8) {
                byte2 = "0" + byte2;
            }
            while (byte3.length() < 8) {
                byte3 = "0" + byte3;
            }
            while (byte4.length() < 8) {
                byte4 = "0" + byte4;
            }
            // Each byte is converted back to hex and padded to two characters, so 00000000 becomes
            // 00 and not 0.
            byte1 = new BigInteger(byte1, 2).toString(16);
            byte2 = new BigInteger(byte2, 2).toString(16);
            byte3 = new BigInteger(byte3, 2).toString(16);
            byte4 = new BigInteger(byte4, 2).toString(16);
            while (byte1.length() < 2) {
                byte1 = "0" + byte1;
            }
            while (byte2.length() < 2) {
                byte2 = "0" + byte2;
            }
            while (byte3.length() < 2) {
                byte3 = "0" + byte3;
            }
            while (byte4.length() < 2) {
                byte4 = "0" + byte4;
            }
            // The rebuilt mask, prefixed with the unchanged first byte, becomes the value of the
            // next queued action. With no next action nothing is written, but the current action
            // still completes.
            if (self.actions.size() > 1) {
                self.actions.get(1).put("value", "" + currFE04 + byte1 + byte2 + byte3 + byte4);
            }
            self.completeAction("success");
        } else {
            //读取完成
            int currPort = Integer.parseInt(_result.substring(0, 2));
            // The first byte is parsed as decimal, not hex, so it must hold decimal digits: 09 is
            // port 9, but 0A throws NumberFormatException. Firmware 38100 and above maps port 0 to
            // 6.
            if (self.data.getDouble("firmwareNo") >= 38100 && currPort == 0) {
                currPort = 6;
            }
            //更新enable
            int set = 0;
            int i = 0;
            // A set bit claims the slot for currPort: the entry is created if absent and gets
            // enable 1, the port and its own slot number. The port is stored with the +2 shift
            // for ports of 6 or more that onReadFE03 shows, and onReadFE03 keeps it as it is. A
            // clear bit disables an entry only when it belongs to currPort, so timers of other
            // ports keep their state. An existing entry without a port key makes getInt throw
            // JSONException.
            int storedPort = currPort >= 6 ? currPort + 2 : currPort;
            for (set = 0; set < 4; set++) {
                while (i < (set + 1) * 8) {
                    String byte_target = byte1;
                    if (i >= 24) {
                        byte_target = byte4;
                    } else if (i >= 16) {
                        byte_target = byte3;
                    } else if (i >= 8) {
                        byte_target = byte2;
                    }
                    if (byte_target.substring(7 - (i % 8), 7 - (i % 8) + 1).equals("1")) {
                        if (!self.data.getJSONObject("timers").has("" + i)) {
                            JSONObject timer = new JSONObject();
                            timer.put("enable", "1");
                            self.data.getJSONObject("timers").put("" + i, new JSONObject(timer.toString()));
                        }
                        self.data.getJSONObject("timers").getJSONObject("" + i).put("enable", "1");
                        self.data.getJSONObject("timers").getJSONObject("" + i).put("port", storedPort);
                        self.data.getJSONObject("timers").getJSONObject("" + i).put("evt", i);
                    } else {
                        if (self.data.getJSONObject("timers").has("" + i) && self.data.getJSONObject("timers").getJSONObject("" + i).getInt("port") == storedPort) {
                            self.data.getJSONObject("timers").getJSONObject("" + i).put("enable", "0");
                        }

                    }
                    i++;
                }
            }

            // Port 9 pads from slot 0 upward, over 16 slots on firmware 38100 and above and 32
            // below. Padding stops at the first slot holding a port of 0 or more, so nothing is
            // padded when slot 0 is already assigned.
            if (currPort == 9) {
                // empty all remaining timers
                Date nowtime = new Date();
                String enable = "0";
                String repeat = "0";
                String action1 = "0";
                String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
                String next = "_never";
                String repeatweek = "";
                int max_timer;
                if (self.data.getDouble("firmwareNo") >= 38100) {
                    max_timer = 16;
                } else {
                    max_timer = 32;
                }
                for (i = 0; i < max_timer; i++) {
                    if (!self.data.getJSONObject("timers").has("" + i)) {
                        JSONObject timer1 = new JSONObject();
                        timer1.put("port", -1);
                        timer1.put("evt", i);
                        timer1.put("enable", enable);
                        timer1.put("action", action1);
                        timer1.put("repeat", repeat);
                        timer1.put("date", date);
                        timer1.put("time", time);
                        timer1.put("next", next);
                        timer1.put("repeatweek", repeatweek);
                        self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                        // As in onReadFE03, every filled slot drops two entries from the head of
                        // self.actions before completion.
                        self.actions.remove(0);
                        self.actions.remove(0);
                    } else if (self.data.getJSONObject("timers").getJSONObject("" + i).getInt("port") < 0) {
                        JSONObject timer1 = new JSONObject();
                        timer1.put("port", -1);
                        timer1.put("evt", i);
                        timer1.put("enable", enable);
                        timer1.put("action", action1);
                        timer1.put("repeat", repeat);
                        timer1.put("date", date);
                        timer1.put("time", time);
                        timer1.put("next", next);
                        timer1.put("repeatweek", repeatweek);
                        self.data.getJSONObject("timers").put("" + i, new JSONObject(timer1.toString()));
                        self.actions.remove(0);
                        self.actions.remove(0);
                    } else {
                        break;
                    }
                }
            }

            // The read branch always completes with success, even when no bit was set.
            self.completeAction("success");
        }
    }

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
		if(self.data.has("notify_lock") && self.data.getBoolean("notify_lock")) return;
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
					connectedSize = new BigInteger(String.valueOf(self.data.getInt("connectedSize")), 10).toString(16);
						
				String mn_flag = "0";
				if(self.data.has("mn_flag"))
					mn_flag = new BigInteger(String.valueOf(self.data.getInt("mn_flag")), 10).toString(16);
				
				String mnSize = "00";
				if(self.data.has("mnSize")) {
					mnSize = new BigInteger(String.valueOf(self.data.getInt("mnSize")), 10).toString(16);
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
							connectedSize = new BigInteger(String.valueOf(p.data.getInt("connectedSize")), 10).toString(16);
								
						mn_flag = "0";
						if(p.data.has("mn_flag"))
							mn_flag = new BigInteger(String.valueOf(p.data.getInt("mn_flag")), 10).toString(16);
						
						mnSize = "00";
						if(p.data.has("mnSize")) {
							mnSize = new BigInteger(String.valueOf(p.data.getInt("mnSize")), 10).toString(16);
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
						String hexPWM = new BigInteger(String.valueOf(pwm), 10).toString(2);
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
		long temp_p = Long.parseLong(result.substring(6, 8) + result.substring(4, 6) + result.substring(2, 4) + result.substring(0, 2), 16);
		
		// Only this first value is guarded against zero.
		if(temp_p == 0)
			self.pvi_cf = 0;
		else
			self.pvi_cf = 1.0 / (temp_p/(1000.0 * 1000.0));
		self.pvi_cf1_0 = 1.0 / (Long.parseLong(result.substring(14, 16) + result.substring(12, 14) + result.substring(10, 12) + result.substring(8, 10), 16)/(1000.0 * 1000.0));
		self.pvi_cf1_1 = 1.0 / (Long.parseLong(result.substring(22, 24) + result.substring(20, 22) + result.substring(18, 20) + result.substring(16, 18), 16)/(1000.0 * 1000.0));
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
				self.data.put("bleState", plusBLEPeripheral.DISCONNECTED);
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
					
					
					// Maps the device-range target onto 0..255 as changePwm stores channel "8"; 120
					// with min 20 and max 220 gives floor(100/200*255) = 127.
					int target = (int) Math.floor((self.data.getJSONObject("waitingChannels").getInt("8") - pwm_min) * 1.0 / (pwm_max - pwm_min) * 255);
					BLETool.log("TEMP", "[plusblePeripheral][" + self.data.getString("name") + "] 1. Target PWM=" + target + ", actual PWM=" + pwm);
					
					if(target == pwm) {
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
				self.data.remove("waitingAlready2");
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
				// A device left the mesh: the peripheral whose MAC equals the 12 characters after
				// the 00 subtype is marked lost, and the loop stops at the first match.
				if(result.length() >= 14 && !result.substring(2, 14).equalsIgnoreCase("000000000000")) {
					String key = result.substring(2, 14);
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
							int framesLeft = (self.data.getInt("waitNotify") - 1);
							self.data.put("waitNotify", framesLeft);
							if(framesLeft == 0) {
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
			// getMethod throws when refresh is missing; the catch below turns that into false.
			Method refresh = gatt.getClass().getMethod("refresh");
			if (refresh != null) {
				// A null result would fail when unboxed, which the catch also turns into false.
				return ((Boolean) refresh.invoke(gatt)).booleanValue();
			}
		} catch (Exception e) {
		}
		return false;
	}
}
