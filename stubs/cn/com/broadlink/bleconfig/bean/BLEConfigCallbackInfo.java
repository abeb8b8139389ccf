package cn.com.broadlink.bleconfig.bean;

import standin.AirConditioner;

/**
 * Replacement for the vendor's BLE report on one device: state 1 seen waiting for set-up, state 4
 * configured; MAC as 12 hex digits, its key as token.
 */
public class BLEConfigCallbackInfo {

    private final int state;
    private final String mac;
    private final String token;
    private final int type;

    public BLEConfigCallbackInfo(AirConditioner device, int state) {
        this.state = state;
        this.mac = device.mac.replace(":", "");
        this.token = device.key;
        this.type = Integer.parseInt(device.type);
    }

    public int getErrCode() {
        return 0;
    }

    public int getState() {
        return state;
    }

    public String getMac() {
        return mac;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }
}
