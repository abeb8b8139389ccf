/*
 * Keeps app-wide state in static fields that screens read and write directly. This covers the SDK
 * objects, the saved devices, the selected device, its last register read, and the application
 * context set in onCreate. It also computes the Modbus CRC that register answers are checked
 * against.
 */
package com.bratator.airConditioner.modbus;

import android.app.Application;
import android.content.Context;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.bratator.airConditioner.DeviceInfo;

import java.util.ArrayList;

/**
 * Holds what the screens share: the SDK instances, the bound devices, the device chosen on the
 * main screen and its last register read.
 */
public class MyApplication extends Application {

    private static Context context;

    public static BLNetwork mBlNetwork;
    public static BLSmartHomeAPI ConfigNetwork;
    public static ArrayList<DeviceInfo> DeviceList;
    public static DeviceInfo selectedDevice;
    public static String selectDeviceMac;
    public static String selectDeviceName;
    // the answer to a read of 22 registers: address, function, byte count, 44 data bytes, CRC
    public static byte[] ret = new byte[49];
    // true until the first prompt to turn Bluetooth on
    public static boolean isFirstIn = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this runs, and FileManager builds its file paths from it.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Modbus CRC-16 (initial value 0xFFFF, polynomial 0xA001) over the first len bytes.
     */
    public static int Modbus_CRC16(byte[] data, int len) {
        // Each byte is XORed in and then shifted out one bit at a time, XORing 0xA001 whenever a 1
        // bit drops off the bottom. Over 01 03 00 00 00 08 the result is 0x0C44, which CoreTest
        // checks.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
