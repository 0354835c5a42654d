/*
 * Static helpers for a BLE layer. They convert between hex, bytes, characters and binary, run
 * named delayed tasks, send form-encoded POST requests that return JSON, and build
 * 32-hex-character dkeys. The dkey path is isPlusBLEPeripheral → getPeripheralName (which may fall
 * back to parseAdertisedData) → convertNameToDkey → convertCharToHex, and the result is accepted
 * only if it has the expected shape. The static maps are shared by every caller and are filled
 * lazily on first use.
 */
package com.ralbebex.plusble;

import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class BLETool {

    /**
     * One Handler per timer name. A name always refers to the most recently scheduled task,
     * because setTimeout cancels any earlier one first.
     */
    static HashMap<String, Handler> timers = new HashMap<String, Handler>();
    /**
     * Maps a model prefix such as "BG600-" to its four-character code. It is the inverse of the
     * literal table and is filled only by convertNameToDkey.
     */
    static HashMap<String, String> bluegicTable = new HashMap<String, String>();
    /**
     * Only the keys matter here: every value is "true". It is filled only by isFromBluegic.
     */
    static HashMap<String, String> bluegicHexTable = new HashMap<String, String>();

    /**
     * The tag argument is ignored, and every message goes out at info level under the fixed tag
     * "chromium".
     */
    public static void log(String tag, String msg) {
        Log.i("chromium", "====> " + msg);
    }

    /**
     * An odd-length input is left-padded, so "abc" becomes "0abc" and gives {0x0a, 0xbc}. Any
     * non-hex pair throws NumberFormatException.
     */
    public static byte[] convertHexToData(String s) {
        if (s.length() % 2 == 1) {
            s = "0" + s;
        }
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }
        return data;
    }

    /**
     * Each byte becomes exactly two lowercase digits, negatives included: (byte)-1 gives "ff" and
     * {1, 16} gives "0110".
     */
    public static String convertDataToHex(byte[] data) {
        final StringBuilder stringBuilder = new StringBuilder();
        for (byte byteChar : data)
            stringBuilder.append(String.format("%02X", byteChar));
        return stringBuilder.toString().toLowerCase();
    }

    /**
     * Digits are not padded, so 'A' gives "41" but a char below 0x10 gives one digit and one above
     * 0xFF gives three or four. The result can therefore have odd length.
     */
    public static String convertCharToHex(String input) {
        char[] chars = input.toCharArray();
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < chars.length; i++)
        {
            hex.append(Integer.toHexString(chars[i]));
        }
        return hex.toString();
    }

    /**
     * Reads two digits per character. An odd-length input makes the last substring run past the
     * end and throw.
     */
    public static String convertHexToChar(String hex){
        StringBuilder str = new StringBuilder();
        for(int i = 0; i < hex.length(); i += 2)
        {
            str.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return str.toString();
    }

    /**
     * Each byte is written without leading zeros, so "05ff" gives "101" followed by "11111111".
     */
    public static String convertHexToBinary(String hex) {
        StringBuilder str = new StringBuilder();
        for(int i = 0; i < hex.length(); i += 2)
        {
            str.append(Integer.toString(Integer.parseInt(hex.substring(i, i + 2), 16), 2));
        }
        return str.toString();
    }

    /**
     * The padding zero does not change the value. Inputs above 7fffffff throw
     * NumberFormatException.
     */
    public static Integer convertHexToInt(String input) {
        String hexValue = input.length() % 2 == 1 ? "0" + input : input;
        return Integer.parseInt(hexValue, 16);
    }

    /**
     * Recurses on n/2 and appends the remainder. For 6 that is toBinary(3)+"0", which is
     * toBinary(1)+"1"+"0", giving "110".
     */
    public static String toBinary(Integer n) {
        return n == 1 || n == 0
                ? n.toString() :
                toBinary(n / 2)
                        + (n % 2);
    }

    /**
     * Scheduling under an existing name first cancels that name's pending task. The Runnable is
     * returned unchanged.
     */
    public static Runnable setTimeout(String timer, Runnable fn, int milliseconds){
        if(timers.containsKey(timer)){
            clearTimeout(timer);
        }
        // A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one, such as the main thread.
        Handler mHandler = new Handler();
        mHandler.postDelayed(fn, milliseconds);
        timers.put(timer, mHandler);
        return fn;
    }

    public static void clearTimeout(String timer){
        if(timers.containsKey(timer)){
            // Passing null removes every callback and message on that Handler. This is safe
            // because each timer name owns its own Handler.
            timers.get(timer).removeCallbacksAndMessages(null);
            timers.remove(timer);
        }
    }

    /**
     * The lookup is exact and case-sensitive against the uppercase codes: "010F" matches but
     * "010f" does not.
     */
    public static Boolean isFromBluegic(String modelHexID){
        if(bluegicHexTable.size() <= 0){
            HashMap<String, String> temp = new HashMap<String, String>();
            temp.put("0135", "BG000-");
            temp.put("0101", "BG918-");
            temp.put("0102", "BG600-");
            temp.put("0103", "BG815-");
            temp.put("0104", "BG825-");
            temp.put("0105", "BG835-");
            temp.put("0106", "BG845-");
            temp.put("0107", "BG813-");
            temp.put("0108", "BG823-");
            temp.put("0109", "BG833-");
            temp.put("010F", "BG816-");
            temp.put("0110", "BG826-");
            temp.put("0111", "BG836-");
            temp.put("0112", "BG846-");
            temp.put("0113", "BG815i-");
            temp.put("0114", "BG825i-");
            temp.put("0115", "BG835i-");
            temp.put("0116", "BG845i-");
            temp.put("0117", "BG813i-");
            temp.put("0118", "BG823i-");
            temp.put("0119", "BG833i-");
            temp.put("011F", "BG813Y-");
            temp.put("011D", "BG823Y-");
            temp.put("011E", "BG833Y-");
            temp.put("0120", "BG815Y-");
            temp.put("0121", "BG825Y-");
            temp.put("0122", "BG835Y-");
            temp.put("0123", "BG845Y-");
            temp.put("010A", "BG618-");
            temp.put("010B", "BG628-");
            temp.put("010C", "BG638-");
            temp.put("010D", "BLE918-");
            temp.put("010E", "BLE600-");
            temp.put("011B", "BG015i-");
            temp.put("011C", "BG000i-");
            temp.put("0128", "BG000P-");
            for (String key : temp.keySet()) {
                bluegicHexTable.put(key, "true");
            }
        }
        return bluegicHexTable.containsKey(modelHexID);
    }

    /**
     * Returns "" for a null name. A name whose text up to the first "-" is a known prefix gets a
     * structured 32-character dkey; any other name returns the hex of its bytes in the default
     * charset.
     */
    public static String convertNameToDkey(String peripheralName){
        String dkey = "";
        if(peripheralName == null){
            return dkey;
        } else {
            if(bluegicTable.size() <= 0){
                HashMap<String, String> temp = new HashMap<String, String>();
                temp.put("0135", "BG000-");
                temp.put("0101", "BG918-");
                temp.put("0102", "BG600-");
                temp.put("0103", "BG815-");
                temp.put("0104", "BG825-");
                temp.put("0105", "BG835-");
                temp.put("0106", "BG845-");
                temp.put("0107", "BG813-");
                temp.put("0108", "BG823-");
                temp.put("0109", "BG833-");
                temp.put("010F", "BG816-");
                temp.put("0110", "BG826-");
                temp.put("0111", "BG836-");
                temp.put("0112", "BG846-");
                temp.put("0113", "BG815i-");
                temp.put("0114", "BG825i-");
                temp.put("0115", "BG835i-");
                temp.put("0116", "BG845i-");
                temp.put("0117", "BG813i-");
                temp.put("0118", "BG823i-");
                temp.put("0119", "BG833i-");
                temp.put("011F", "BG813Y-");
                temp.put("011D", "BG823Y-");
                temp.put("011E", "BG833Y-");
                temp.put("0120", "BG815Y-");
                temp.put("0121", "BG825Y-");
                temp.put("0122", "BG835Y-");
                temp.put("0123", "BG845Y-");
                temp.put("010A", "BG618-");
                temp.put("010B", "BG628-");
                temp.put("010C", "BG638-");
                temp.put("010D", "BLE918-");
                temp.put("010E", "BLE600-");
                temp.put("011B", "BG015i-");
                temp.put("011C", "BG000i-");
                temp.put("0128", "BG000P-");
                for (String key : temp.keySet()) {
                    bluegicTable.put(temp.get(key), key);
                }
            }
            // The dash must come after at least one character. For "BG600-ABC", "-" becomes "9",
            // giving "BG6009ABC", whose hex is "424736303039414243" (18 characters).
            if(peripheralName.indexOf("-") > 0 && bluegicTable.containsKey(peripheralName.substring(0, peripheralName.indexOf("-") + 1))){
                String tempName = peripheralName.replace("-", "9");
                String hexName = convertCharToHex(tempName);
                // Every "00" pair is removed, including one spanning two characters' digits, so
                // the length can shrink before padding.
                hexName = hexName.replace("00", "");
                // Repeated doubling, then cutting to 24. In the example, 18 characters become 36
                // and are cut to "424736303039414243424736".
                while (hexName.length() < 24){
                    hexName += hexName;
                }
                if(hexName.length() > 24){
                    hexName = hexName.substring(0, 24);
                }
                hexName += "12"; // Customize Structure
                // The result is 24 name characters, "12", the prefix's four-character code and
                // "01": 32 in all, with "12" at positions 24–25, which is exactly what
                // isPlusBLEPeripheral checks.
                return hexName + bluegicTable.get(peripheralName.substring(0, peripheralName.indexOf("-") + 1)) + "01";
            } else {
                return convertDataToHex(peripheralName.getBytes());
            }
        }
    }

    /**
     * Blocking POST with a form-encoded body. The whole response is read one character at a time
     * and parsed as a single JSON object, so non-JSON bodies throw JSONException. Android forbids
     * network calls like this on the main thread.
     */
    public static JSONObject sendRequest(String api,String paras) throws Exception{
        System.out.println("send request: " + api);
        URL url = new URL(api);

        byte[] postDataBytes = paras.getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type",
               "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
        conn.setDoOutput(true);
        conn.getOutputStream().write(postDataBytes);

        // HttpURLConnection throws an IOException here for error statuses, so callers get an
        // exception rather than an error body.
        Reader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0;)
        sb.append((char)c);
        return new JSONObject(sb.toString());
  }

    /**
     * Wraps the request in a BLEHttp task. From API 11 it runs on the shared thread pool; before
     * that it uses the default execute.
     */
    public static void sendRequest(String api,String paras, final BLEHttpCallback mCallback){
      BLEHttp conn = new BLEHttp(api,paras,mCallback);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
          conn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
      }else{
          conn.execute(new String[0]);
      }
  }

    /**
     * A four-character string is treated as a short Bluetooth UUID and placed into the standard
     * base UUID. For example, "180D" becomes 0000180d-0000-1000-8000-00805f9b34fb. Any other form
     * is parsed as a full UUID.
     */
    public static UUID getUuid(String str) {
        return str.length() == 4
                ? UUID.fromString("0000"+str.toLowerCase(Locale.getDefault())+"-0000-1000-8000-00805f9b34fb")
                : UUID.fromString(str);
    }

    /**
     * The device name, or a name parsed from the advertisement, is tried first, then getName()
     * directly. The result is kept only if it has the 32-character shape built by
     * convertNameToDkey with "12" at positions 24–25; otherwise "" is returned.
     */
    public static String isPlusBLEPeripheral(BluetoothDevice peripheral, byte[] advertisedData){
        String dkey = convertNameToDkey(getPeripheralName(peripheral, advertisedData));
        if(dkey.equalsIgnoreCase("")) dkey = convertNameToDkey(peripheral.getName());
        if(dkey.length() != 32 || !dkey.substring(24, 26).equals("12")) dkey = "";
        return dkey;
    }

    public static String getPeripheralName(BluetoothDevice peripheral, byte[] advertisedData) {
        String deviceName;
        try {
            // A missing name or the literal text "null" (any case) falls back to the advertisement
            // bytes. Any exception thrown by getName() falls back the same way.
            if (peripheral.getName() == null || String.valueOf(peripheral.getName()).equalsIgnoreCase("null")) {
                deviceName = parseAdertisedData(advertisedData);
            } else {
                deviceName = peripheral.getName();
            }
        }catch(Exception e) {
            deviceName = parseAdertisedData(advertisedData);
        }
        return deviceName;
    }

    /**
     * Scans the advertisement hex one byte at a time for 0x12. The first one found at byte offset
     * 13 or later, with three bytes after it and whose byte 13 positions earlier is 09, is used
     * to extract 16 bytes: the 12 before it, itself and the 3 after. These are returned as
     * characters; "" is returned if no match is found.
     */
    public static String parseAdertisedData(byte[] advertisedData) {
        String advertisedHex = BLETool.convertDataToHex(advertisedData);
        String dkey = "";
        Boolean hasDkey = false;
        for(int i = 0; i < advertisedHex.length() ; i+= 2) {
            if (!advertisedHex.substring(i, i+2).equalsIgnoreCase("12")) {
                continue;
            }
            // Skips any 0x12 byte that appears before byte offset 13.
            if (i < 26) {
                continue;
            } else {
                String desc = advertisedHex.substring(i - 26, i - 26 + 2);
                // The extract needs three bytes after the marker, so a match within the last
                // three bytes is passed over.
                if(desc.equalsIgnoreCase("09") && i + 8 <= advertisedHex.length()) {
                    dkey = advertisedHex.substring(i - 24, i - 24 + 32);
                    hasDkey = true;
                    break;
                }
            }
        }
        if(hasDkey.equals(false) || dkey.equalsIgnoreCase("")) {
            return "";
        } else {
            return BLETool.convertHexToChar(dkey);
        }
    }
}
