package cn.com.broadlink.bleconfig.interfaces;

import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;

/**
 * Replacement for the vendor's BLE set-up callback.
 */
public interface OnBLEConfigCallback {

    void onConfigResult(BLEConfigCallbackInfo result);

    void onTimeout();

    void onStopped();
}
