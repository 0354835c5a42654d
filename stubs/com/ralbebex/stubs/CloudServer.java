/*
 * Stand-in for the plug-in's cloud API (the real server can't be had here): a small HTTP server on
 * 127.0.0.1, on a port the run picks, built on the JDK's com.sun.net.httpserver. It takes the
 * form-encoded POSTs of plusBLEManager: route api/syncPeripheral keeps, per customer, each synced
 * peripheral's latest record; route api/fetchPeripherals answers {"data": [...]} with those records,
 * in the shape that addPeripherals and plusBLEPeripheral.update(JSONObject) read.
 */
package com.ralbebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    /** The settings that update(JSONObject) copies from a record, beside dkey, mac and channels. */
    private static final String[] KEPT = {"firmware", "mesh_head", "mesh_tail", "password", "name",
        "layout_id", "ismobmob", "product_id", "firmwareNo", "delay", "lastfor", "settings",
        "date_modified", "pwm_min", "pwm_max", "pwm_freq", "pwm_change_time", "pwm_interval"};

    private final HttpServer server;
    /** customer_id -> dkey -> the latest record synced. */
    private final Map<String, Map<String, JSONObject>> customers = new HashMap<>();
    /** Every request taken, as its form parameters plus "route". */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudServer start() throws IOException {
        return new CloudServer();
    }

    /** The address to give setAPI: it carries its own query, as the plug-in expects. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/index.php?app=ble";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        requests.add(params);
        String route = params.getOrDefault("route", "");
        int status = 200;
        String body;
        try {
            synchronized (customers) {
                Map<String, JSONObject> records = customers.computeIfAbsent(params.getOrDefault("customer_id", ""), c -> new LinkedHashMap<>());
                if (route.equals("api/syncPeripheral")) {
                    records.put(params.get("dkey"), record(params.get("dkey"), new JSONObject(params.get("data"))));
                    body = "{\"result\":\"success\"}";
                } else if (route.equals("api/fetchPeripherals")) {
                    body = new JSONObject().put("data", new JSONArray(records.values())).toString();
                } else {
                    status = 404;
                    body = "{\"result\":\"unknown route\"}";
                }
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            body = "{\"result\":\"bad request\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    /** A peripheral's data as a record: channels become the 12-value array. */
    private static JSONObject record(String dkey, JSONObject data) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("dkey", dkey);
        record.put("mac_address", data.getString("mac_address"));
        JSONArray channels = new JSONArray();
        JSONObject values = data.getJSONObject("channels");
        for (int i = 0; i < 12; i++) {
            channels.put(values.getInt(i + ""));
        }
        record.put("channels", channels);
        for (String key : KEPT) {
            if (data.has(key)) {
                record.put(key, data.get(key));
            }
        }
        return record;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
