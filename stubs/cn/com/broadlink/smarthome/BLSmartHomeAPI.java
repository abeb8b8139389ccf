/*
 * Returns a fresh object per call; sdkInit ignores its argument.
 */
package cn.com.broadlink.smarthome;

import android.content.Context;

/**
 * Replacement for the vendor's smart-home SDK entry point, whose jar no registry serves. The
 * stand-in devices need none of its settings, and it checks no licence.
 */
public class BLSmartHomeAPI {

    private BLSmartHomeAPI() {
    }

    public static BLSmartHomeAPI getInstanceBLNetwork(Context context) {
        return new BLSmartHomeAPI();
    }

    public void sdkInit(String json) {
    }
}
