package cn.com.broadlink.bleconfig;

import android.os.Handler;
import android.os.Looper;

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
    private static Handler timeoutHandler;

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
     * Gives the Wi-Fi to each waiting device, which joins it and is reported with state 4; after
     * timeoutMs, onTimeout follows on the main looper.
     */
    public static void startDeviceConfigWithInfo(BLEConfigInfo info, int timeoutMs, OnBLEConfigCallback callback) {
        for (AirConditioner device : Network.devices(false)) {
            device.join(info.getSsid(), info.getPassword());
            callback.onConfigResult(new BLEConfigCallbackInfo(device, 4));
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(callback::onTimeout, timeoutMs);
    }

    /** Ends a running set-up: its onTimeout no longer comes. */
    public static int stopDeviceConfig() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        return 0;
    }
}
