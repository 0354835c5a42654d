/*
 * Runs the blocking BLETool.sendRequest in the background and hands its JSONObject to the
 * callback on the main thread.
 */
package com.ralbebex.plusble;

import android.os.AsyncTask;

import org.json.JSONObject;

public class BLEHttp extends AsyncTask<String, Void, JSONObject> {
    private final String api;
    private final String paras;
    private final BLEHttpCallback callback;

    public BLEHttp(String api, String paras, BLEHttpCallback callback) {
        this.api = api;
        this.paras = paras;
        this.callback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... strings) {
        try {
            return BLETool.sendRequest(api, paras);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        if (jsonObject != null && callback != null) {
            callback.onSuccess(jsonObject);
        }
    }
}
