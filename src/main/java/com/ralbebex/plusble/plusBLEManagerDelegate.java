package com.ralbebex.plusble;

import org.json.JSONObject;

/**
 * Callback interface for BLE manager events: state changes, found peripherals identified by dkey,
 * PVI and mobmob updates, scene and room changes, button clicks and errors.
 */
public interface plusBLEManagerDelegate {
    void bleManagerDidUpdateState(int state);
    void didFoundPlusBLEPeripheral(String dkey);
    void didFoundPVI(String dkey,String pvi);
    void didCallback(String dkey,JSONObject result);
    void didMobmobUpdate(String dkey,String channel,String value,String callbackId);
    void didSceneSet(int sceneNumber);
    void didRoomOnOff(int roomNumber,int power);
    void didNotifyButtonClick(String dkey,String buttonID);
    void didError(String dkey,String error);
}
