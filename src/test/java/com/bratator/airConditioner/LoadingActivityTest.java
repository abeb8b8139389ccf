/*
 * Checks the launcher screen end to end. It must label itself with "Version:" and the package's
 * versionName, start MainActivity, finish, and pass the saved device list to the SDK so those MACs
 * count as known. Stand.reset runs first, and Stand.save writes the list before the activity is
 * built, because the screen reads it when it starts.
 */
package com.bratator.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AirConditioner;
import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Test
    public void startShowsVersionHandsSavedDevicesToSdkAndOpensMain() throws Exception {
        Stand.reset();
        AirConditioner saved = Stand.device("34:EA:34:00:00:01", "Kitchen", true, 1, 24, 27);
        Stand.save(saved);

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        String versionName = loading.getPackageManager().getPackageInfo(loading.getPackageName(), 0).versionName;
        // Pins versionName to "1.0", so the label check below also fails if the build version
        // changes.
        assertEquals("Version:1.0", "Version:" + versionName);
        assertEquals("Version:" + versionName, ((TextView) loading.findViewById(R.id.versionNmae)).getText().toString());

        // The switch to MainActivity may come from background work, so it is awaited with settling
        // between polls rather than read at once.
        Intent next = Stand.awaitNextActivity(loading);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // the SDK knows the saved device, so once it leaves the network it is offline, not new
        Network.remove(saved);
        assertEquals("OFFLINE", openSdkPackaging.getDeviceState(saved.mac));
        // A MAC that was never saved and never on the network has no record at all, so it reads
        // NOT_INIT.
        assertEquals("NOT_INIT", openSdkPackaging.getDeviceState("34:EA:34:00:00:09"));
    }
}
