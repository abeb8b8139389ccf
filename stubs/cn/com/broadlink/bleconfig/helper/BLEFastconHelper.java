package cn.com.broadlink.bleconfig.helper;

import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import standin.AirConditioner;
import standin.Network;

/**
 * Replacement for the vendor's BLE receiver: while the receive service runs, each stand-in device
 * waiting for set-up is reported to the callback with state 1.
 */
public class BLEFastconHelper {

    private static final BLEFastconHelper instance = new BLEFastconHelper();

    public static BLEFastconHelper getInstance() {
        return instance;
    }

    public void setOnBLEConfigCallback(OnBLEConfigCallback callback) {
        if (BLSBLEConfigApi.isReceiving()) {
            for (AirConditioner device : Network.devices(false)) {
                callback.onConfigResult(new BLEConfigCallbackInfo(device, 1));
            }
        }
    }
}
