/*
 * Builds and schedules Bluetooth command sequences for one IR-capable peripheral: sending an IR
 * code, learning one, reading its timers and storing a code on a button. Each public method first
 * checks whether the device is still connecting and, if so, retries itself after a random 1001 to
 * 3000 ms delay. Otherwise it bumps actionCount and, after a delay staggered by that count, fills
 * the shared actions list between prependAction and appendAction, adds a callback entry and calls
 * startAction. Queued entries are JSONObjects with a type, a characteristic uuid and often a
 * minFirmwareNo or maxFirmwareNo bound, so one queue holds the command forms for several firmware
 * generations. sendIR can instead relay the code through another peripheral of the manager when
 * the device is reached over a mesh.
 */
package com.ralbebex.plusble;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class plusBLEPeripheral {

	/**
	 * Lets the anonymous Runnables below name the enclosing instance; it always refers to this.
	 */
	final private plusBLEPeripheral self = this;
	
	/**
	 * Device state read and written here: bleState, firmwareNo, mnSize, meshState, fromMesh, the
	 * timers map and learned values.
	 */
	public JSONObject data;

	private plusBLEManager plusbleManager;
	/**
	 * dkey is this peripheral's key in the manager's peripherals map and in timer names; mackey is
	 * embedded in relayed mesh commands.
	 */
	public String dkey, mackey;
	/**
	 * Counts scheduled command runs; each new run waits (actionCount - 1) * 200 ms, so the first
	 * fires at once and the third waits 400 ms. It is only increased in this class.
	 */
	public int actionCount;
	/**
	 * Queue of action entries that each method fills before calling startAction.
	 */
	public List<JSONObject> actions;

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
			if(((self.data.has("mnSize") && self.data.getInt("mnSize") > 1) || (self.data.has("meshState") && self.data.getInt("meshState") == 1)) && (!self.data.has("bleState") || self.data.getInt("bleState") != 1))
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
				byte j = 0;
				for(int i = 0; i < multi.length; i++)
				{
					j += multi[i];
					multi_new[i] = multi[i];
				}
				multi_new[multi.length] = j;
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
		if(self.data.getInt("bleState") == 0 && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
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
                		
                		new_action = new JSONObject();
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
	    				byte j = 0;
	    				for(int i = 0; i < multi.length; i++)
	    				{
	    					j += multi[i];
	    					multi_new[i] = multi[i];
	    				}
	    				multi_new[multi.length] = j;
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
            }, (int)(self.actionCount - 1) * 200);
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
        if(self.data.getInt("bleState") == 0 && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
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
                		
                		new_action = new JSONObject();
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
            }, (int)(self.actionCount - 1) * 200);
        }
	}
	
	/**
	 * Reads the device's timers. The firmware number picks one of three command sequences, and the
	 * callback carries ref back without sync or activity_id.
	 */
	public void loadTimers(final JSONObject ref) throws JSONException
	{
        if(self.data.getInt("bleState") == 0 && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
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
            }, (int)(self.actionCount - 1) * 200);
        }
	}
	
	/**
	 * Stores an IR code on a button of the device. It uses the same header and checksum as sendIR
	 * but no zero-run compression, and writes the result to ff9b in chunks.
	 */
	public void setIRToButton(final JSONObject ref) throws JSONException
	{
        if(self.data.getInt("bleState") == 0 && self.plusbleManager.getConnectingDevice(self.dkey) > 0)	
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
                		
                		new_action = new JSONObject();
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
	    				byte j = 0;
	    				for(int i = 0; i < multi.length; i++)
	    				{
	    					j += multi[i];
	    					multi_new[i] = multi[i];
	    				}
	    				multi_new[multi.length] = j;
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
            }, (int)(self.actionCount - 1) * 200);
        }
	}
}
