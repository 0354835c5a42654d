/*
 * Callback passed to the asynchronous sendRequest, receiving a JSONObject on success.
 */
package com.ralbebex.plusble;

import org.json.JSONObject;

public interface BLEHttpCallback {
    void onSuccess(JSONObject jsonObject);
}
