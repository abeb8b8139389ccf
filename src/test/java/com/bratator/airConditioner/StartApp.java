/*
 * Drives the app as Stand.launch does but prints instead of asserting. It prints the splash label,
 * one line per row of the main list, then each device that probeList returns with its state and
 * firmware. Nothing is saved first, so the main list holds only what the app saves by itself,
 * while the probe sees both joined devices.
 */
package com.bratator.airConditioner;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * The start (README): runs the app from its launcher in Robolectric, with two stand-in air
 * conditioners joined to the stand-in network, and prints what the main screen then shows and
 * what the SDK finds on the network. Surefire runs it only when it is named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Stand.reset();
        Stand.device("34:EA:34:00:00:01", "Living room", true, 1, 24, 27);
        Stand.device("34:EA:34:00:00:02", "Bedroom", true, 0, 20, 22);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        System.out.println("Splash: " + ((TextView) loading.findViewById(R.id.versionNmae)).getText());
        Intent next = Stand.awaitNextActivity(loading);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Stand.settle();

        ListView list = main.findViewById(R.id.device_list_view);
        System.out.println("Main screen: " + list.getAdapter().getCount() + " saved device(s)");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            // Prints the row map's values by key; a key the row lacks prints as null.
            System.out.println("  " + row.get("device_name") + "  " + row.get("device_mac") + "  set "
                    + row.get("set_temp") + "  room " + row.get("room_temp") + "  power " + row.get("power"));
        }
        System.out.println("The SDK finds on the network:");
        // probeList reports what is on the network now, independent of the saved list. State and
        // firmware are separate SDK calls for each MAC.
        for (DeviceInfo info : openSdkPackaging.probeList()) {
            System.out.println("  " + info.getName() + "  " + info.getMac() + "  "
                    + openSdkPackaging.getDeviceState(info.getMac()) + "  firmware "
                    + openSdkPackaging.getDeviceFirmware(info.getMac()));
        }
    }
}
