/*
 * Drives one BLE peripheral's channel outputs by turning caller JSON requests into queued GATT
 * actions and reporting results through the manager's delegate. pwmOnOff and perform first retry
 * themselves after a random delay while the manager reports this device as still connecting. They
 * then increment actionCount and schedule a job that adds new actions between prependAction and
 * appendAction, queues a final callback action and calls startAction. pwmOnOff can instead relay
 * the command through another peripheral in the same mesh, handing that peripheral a perform
 * request and arming a mesh timeout. Channel state is shared through the newchannels and
 * checkchannels keys in data and through the latestChannels map.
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
	 * Alias for this, used throughout, including inside the anonymous Runnables.
	 */
	private final plusBLEPeripheral self = this;
	private plusBLEManager plusbleManager;
	/**
	 * Duration in seconds; every use multiplies it by 1000 to get milliseconds for the
	 * meshComplete lastfor and the mesh timeout.
	 */
	private  Integer target_lastfor = 0;
	/**
	 * Peripheral state as JSON: connection flags (bleState, meshState, mnSize), firmwareNo, the
	 * pwm range, channels, and the transient newchannels, checkchannels and waiting keys written
	 * below.
	 */
	public JSONObject data;
	/**
	 * Counts scheduled jobs in pwmOnOff and perform; each job waits (actionCount-1)*200 ms, so the
	 * first runs at once and the third waits 400 ms.
	 */
	public int actionCount;
	/**
	 * Queue of action objects built here and run by startAction; entries carry a type plus uuid
	 * and value, or callback data.
	 */
	public List<JSONObject> actions;
	public String mackey, dkey;
	/**
	 * Per-channel last commanded value with a date_updated stamp, refreshed whenever a channel
	 * value is computed.
	 */
	public JSONObject latestChannels;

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
            			if(((self.data.has("mnSize") && self.data.getInt("mnSize")>1) || (self.data.has("meshState") && self.data.getInt("meshState")==1)) && !(self.data.has("bleState") && self.data.getInt("bleState")==1)){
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
            					self.data.put("newchannels",self.data.getJSONObject("channels"));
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
                		self.data.remove("waitingAlready");

            			return;
            			}
            		}catch (JSONException e) {
            			e.printStackTrace();
            		}


            		// While bleState is 0 and the manager reports this device as connecting, the
            		// whole call is retried after a random 1001-3000 ms; the random suffix gives
            		// each retry timer its own key.
            		if(self.data.getInt("bleState")==0 && self.plusbleManager.getConnectingDevice(self.dkey)>0){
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
            					},(self.actionCount-1)*200);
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

            				 if(self.data.getInt("bleState")==0 && self.plusbleManager.getConnectingDevice(self.dkey)>0){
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

	        															  // The payload is the IO hex of a deep copy of
	        															  // channels.
	        															  action.put("type", "write");
	                                                            		  action.put("uuid", "fff2");
	                                                            		  action.put("value", self.convertChannelsToHexIO(new JSONObject(self.data.getJSONObject("channels").toString())));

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
					                                              action.put("value", self.convertChannelsToHexPWM(self.data.getJSONObject("channels")));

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
            					},(self.actionCount-1)*200);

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
            }
