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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {
	private plusBLEManager plusbleManager;
	private BluetoothDevice peripheral;
	private BluetoothGatt gatt;
	/**
	 * Filled in onServicesDiscovered from every service; when two services share a characteristic
	 * UUID, the later one replaces the earlier.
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
	
	public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.   fromString("00002902-0000-1000-8000-00805F9B34FB");

	public List<JSONObject> actions;
	public int actionCount;
	public String macAddress;
	public JSONObject notifier;
	public JSONObject latestChannels;
	public String mackey;
	public String dkey;
	public JSONObject data;

	private Boolean is_pvi_notify = false;
	private double pvi_cf1_0 = 0.0;
	private double pvi_cf1_1 = 0.0;
	private double pvi_cf = 0.0;
	private Integer next_sync_mesh = 10000;
	private Integer target_lastfor = 0;
	private Boolean prev3382 = false;
	private String lockStatus = "";
		
	/**
	 * Builds the peripheral from a scan result. The address must have the colon-separated
	 * 17-character form, or the substring calls throw.
	 */
	public plusBLEPeripheral(Activity activity, plusBLEManager plusbleManager, String dkey, BluetoothDevice peripheral, int rssi, byte[] scanRecord) throws JSONException {
		
		this.self.activity = activity;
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
		
		this.self.activity = activity;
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

			self.activity.runOnUiThread(new Runnable() {
				
				public void run() {

					try {
						// The value comes in as a hex string, two characters per byte, and each
						// handler below parses it by position.
						String result = BLETool.convertDataToHex(characteristic.getValue());
						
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
								}, 200);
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

}
