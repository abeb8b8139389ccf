package cn.com.broadlink.blnetwork;

import android.content.Context;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.AirConditioner;
import standin.Network;

/**
 * Replacement for the vendor's network SDK, whose jar no registry serves. Every reply is computed
 * from the request and the stand-in devices on standin.Network. It checks no licence. Requests are
 * answered one at a time, except while easyconfig waits.
 */
public class BLNetwork {

    // MACs that were added or probed: a known device that does not answer is OFFLINE
    private final Set<String> known = new HashSet<>();
    // set by cancel_easyconfig: ends a waiting easyconfig
    private boolean cancelled;

    private BLNetwork() {
    }

    public static BLNetwork getInstanceBLNetwork(String filesDir, Context context) {
        return new BLNetwork();
    }

    public synchronized String requestDispatch(String json) {
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        String mac = request.has("mac") ? request.get("mac").getAsString() : null;
        AirConditioner device = mac == null ? null : Network.find(mac);
        JsonObject reply = new JsonObject();
        int code = 0;
        switch (request.get("command").getAsString()) {
            case "network_init":
                break;
            case "cancel_easyconfig":
                cancelled = true;
                notifyAll();
                break;
            case "device_add":
                known.add(mac);
                break;
            case "device_state":
                reply.addProperty("status", device != null ? "LOCAL" : known.contains(mac) ? "OFFLINE" : "NOT_INIT");
                break;
            case "probe_list":
                JsonArray list = new JsonArray();
                for (AirConditioner joined : Network.devices(true)) {
                    known.add(joined.mac);
                    JsonObject entry = new JsonObject();
                    entry.addProperty("mac", joined.mac);
                    entry.addProperty("name", joined.name);
                    entry.addProperty("type", joined.type);
                    entry.addProperty("key", joined.key);
                    entry.addProperty("lock", joined.getLock());
                    list.add(entry);
                }
                reply.add("list", list);
                break;
            case "passthrough":
                String answer = device == null ? null : device.answer(request.get("data").getAsString());
                if (answer == null) {
                    code = -7;
                } else {
                    reply.addProperty("data", answer);
                }
                break;
            case "device_update":
                if (device == null) {
                    code = -7;
                } else {
                    device.name = request.get("name").getAsString();
                    device.setLock(request.get("lock").getAsInt());
                }
                break;
            case "device_firmware":
                if (device == null) {
                    code = -7;
                } else {
                    reply.addProperty("version", device.version);
                }
                break;
            case "easyconfig":
                code = easyconfig(request);
                break;
            default:
                code = -2;
        }
        reply.addProperty("code", code);
        reply.addProperty("msg", code == 0 ? "success" : "failed: " + code);
        return reply.toString();
    }

    /**
     * Blocks, as the SDK's call does, until the devices waiting for set-up take the Wi-Fi and join
     * (0), until cancel_easyconfig (-2) or until the request's timeout in seconds has passed (-6).
     * wait() gives up the monitor, so other requests are answered meanwhile.
     */
    private int easyconfig(JsonObject request) {
        long end = SystemClock.uptimeMillis() + request.get("timeout").getAsLong() * 1000;
        cancelled = false;
        while (!cancelled && SystemClock.uptimeMillis() < end) {
            List<AirConditioner> waiting = Network.devices(false);
            for (AirConditioner device : waiting) {
                device.join(request.get("ssid").getAsString(), request.get("password").getAsString());
            }
            if (!waiting.isEmpty()) {
                return 0;
            }
            try {
                wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return cancelled ? -2 : -6;
    }
}
