package cn.com.broadlink.bleconfig;

import android.os.SystemClock;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import standin.AirConditioner;
import standin.Network;

/**
 * Replacement for the vendor's BLE set-up SDK, whose jar no registry serves. It sees and
 * configures the stand-in devices on standin.Network that wait for set-up.
 */
public class BLSBLEConfigApi {

    private static boolean receiving;
    // set by stopDeviceConfig: ends a running set-up
    private static boolean stopped;

    public static void startBleReceiveService() {
        receiving = true;
    }

    public static void stopBleReceiveService() {
        receiving = false;
    }

    public static boolean isReceiving() {
        return receiving;
    }

    /**
     * Blocks, as the SDK's call does, for timeoutMs (SystemClock time) or until stopDeviceConfig;
     * meanwhile gives the Wi-Fi to each device waiting for set-up as it appears, which joins it and
     * is reported with state 4. Ends with onTimeout, or onStopped after a stop.
     */
    public static synchronized void startDeviceConfigWithInfo(BLEConfigInfo info, int timeoutMs,
                                                              OnBLEConfigCallback callback) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        stopped = false;
        while (!stopped && SystemClock.uptimeMillis() < end) {
            for (AirConditioner device : Network.devices(false)) {
                device.join(info.getSsid(), info.getPassword());
                callback.onConfigResult(new BLEConfigCallbackInfo(device, 4));
            }
            try {
                BLSBLEConfigApi.class.wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (stopped) {
            callback.onStopped();
        } else {
            callback.onTimeout();
        }
    }

    /** Ends a running set-up, which then reports onStopped. */
    public static synchronized int stopDeviceConfig() {
        stopped = true;
        BLSBLEConfigApi.class.notifyAll();
        return 0;
    }
}
