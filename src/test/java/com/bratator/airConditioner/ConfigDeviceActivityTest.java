/*
 * Drives the device set-up screen under Robolectric and checks easy configuration, BLE
 * configuration, the permission requests, and the help and Wi-Fi controls. Each test opens the
 * screen from MainActivity's entry with a chosen Wi-Fi frequency, Bluetooth state and set of
 * granted permissions. It starts after Stand.reset with one device named Kitchen. Background work
 * is awaited with Stand.until, and the main looper's idleFor advances its clock, so the screen's
 * delayed checks of 15 s and 45 s run without real waiting. Devices the screen saved are read back
 * through DavellUtils.getDeviceList.
 */
package com.bratator.airConditioner;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.tools.DavellUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.AirConditioner;
import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class ConfigDeviceActivityTest {

    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    private static final String[] BLUETOOTH = {BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT};

    private AirConditioner kitchen;
    private DavellUtils davellUtils;

    @Before
    public void setUp() throws Exception {
        Stand.reset();
        kitchen = Stand.device("34:EA:34:00:00:01", "Kitchen", true, 0, 22, 23);
        // Setting isFirstIn to false keeps the first-time Bluetooth prompt out of tests that do
        // not look for it. permissionsAreAskedAndRefusalsAnswered sets it back to true to see the
        // prompt.
        MyApplication.isFirstIn = false;
        davellUtils = new DavellUtils(RuntimeEnvironment.getApplication());
    }

    /** Opens the set-up screen from the main screen's entry, on a Wi-Fi of that frequency. */
    private ActivityController<ConfigDeviceActivity> open(int frequency, boolean bluetoothOn, String[]... granted)
            throws InterruptedException {
        // Permissions are granted before the screen is built. A call passing none therefore sees
        // the screen's own request dialog, and no SSID.
        for (String[] permissions : granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is given wrapped in quotes, and the screen is expected to show HomeNet without
        // them.
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf(info).setFrequency(frequency);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // The screen is reached the way a user reaches it: ll_config is clicked on MainActivity,
        // and the intent that click started is used to build it.
        MainActivity main = Stand.launch().get();
        main.findViewById(R.id.ll_config).performClick();
        ActivityController<ConfigDeviceActivity> config = Robolectric.buildActivity(ConfigDeviceActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        Stand.settle();
        return config;
    }

    private static String text(ConfigDeviceActivity config, int id) {
        return ((TextView) config.findViewById(id)).getText().toString();
    }

    /** Presses start once the screen has probed the devices already there. */
    private static Dialog start(ConfigDeviceActivity config) throws InterruptedException {
        // Start is pressed only once AmassList holds the devices probed beforehand. The tests
        // expect only devices absent from it to be saved, as Hall is and Kitchen is not. The first
        // dialog shown after the click is returned.
        Stand.until(() -> !config.AmassList.isEmpty());
        config.findViewById(R.id.btn_start).performClick();
        return Stand.awaitDialog(null);
    }

    @Test
    public void easyConfigSavesTheDeviceThatJoinedAndKeepsThePassword() throws Exception {
        AirConditioner hall = Stand.device("34:EA:34:00:00:02", "Hall", false, 0, 22, 23);
        // 2437 MHz is a 2.4 GHz channel, so no 5 GHz warning appears. With Bluetooth off the
        // screen does not take the BLE path; bleConfigSavesTheDeviceItConfigured shows isBleConFig
        // set when Bluetooth is on.
        ActivityController<ConfigDeviceActivity> controller = open(2437, false, LOCATION, BLUETOOTH);
        ConfigDeviceActivity config = controller.get();
        assertEquals("HomeNet", text(config, R.id.ssid));
        EditText password = config.findViewById(R.id.password);
        password.setText("secret");
        // pass_show toggles between the visible-password type and the hidden one, and two clicks
        // must return to the hidden type.
        config.findViewById(R.id.pass_show).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        config.findViewById(R.id.pass_show).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        // Remembering the password is switched on here, and the end of the test expects a new
        // screen to show it again.
        config.findViewById(R.id.pass_remember).performClick();

        Dialog progress = start(config);
        assertEquals(config.getString(R.string.loading_dialog_with_cancle),
                ((TextView) progress.findViewById(R.id.tipTextView)).getText().toString());
        // An AfterList of 2 means the probe after configuration saw Kitchen and Hall. Advancing 15
        // s then lets the result dialog replace the progress one.
        Stand.until(() -> config.mAfterThread != null && config.AfterList.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Dialog done = Stand.awaitDialog(progress);
        assertEquals(config.getString(R.string.successfully_added), Stand.message(done));
        assertTrue(!progress.isShowing());
        // Only Hall is saved, since Kitchen was already in AmassList. hall.ssid and hall.password
        // show what the configured device received.
        assertEquals("Hall", Stand.names(davellUtils.getDeviceList()));
        assertEquals("HomeNet secret", hall.ssid + " " + hall.password);

        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertTrue(config.isFinishing());
        controller.pause().stop().destroy();
        ConfigDeviceActivity next = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
        assertEquals("secret", text(next, R.id.password));
    }

    @Test
    public void easyConfigWithNoneWaitingFailsAndCancelStopsIt() throws Exception {
        ConfigDeviceActivity config = open(2437, false, LOCATION, BLUETOOTH).get();
        Dialog progress = start(config);
        // easyconfig waits for a device until the request's timeout, 45 s
        Stand.until(() -> Stand.waitingIn("easyconfig"));
        // Advancing 45 s ends the easyconfig wait with no device. The later probe finds nothing
        // new, so after the further 15 s the add-failure message shows and nothing is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        Stand.until(() -> config.mAfterThread != null && !config.AfterList.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(config.getString(R.string.config_device_add_fail), Stand.message(Stand.awaitDialog(progress)));
        assertTrue(davellUtils.getDeviceList().isEmpty());

        // A second screen is cancelled while easyconfig still waits. This gives the userCancels
        // toast, closes the progress dialog, and saves nothing.
        ConfigDeviceActivity again = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
        Dialog running = start(again);
        Stand.until(() -> Stand.waitingIn("easyconfig"));
        running.findViewById(R.id.cancle).performClick();
        Stand.until(() -> again.getString(R.string.userCancels).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!running.isShowing());
        assertTrue(davellUtils.getDeviceList().isEmpty());

        // leaving the screen while it waits: the 15 s check is dropped with it
        ActivityController<ConfigDeviceActivity> left = Robolectric.buildActivity(ConfigDeviceActivity.class).setup();
        Dialog leaving = start(left.get());
        Stand.until(() -> Stand.waitingIn("easyconfig"));
        // finish is pressed and the activity destroyed while easyconfig still waits. After the
        // after-thread ends, the latest dialog must still be the progress one from start, so no
        // result dialog was raised for a destroyed screen.
        left.get().findViewById(R.id.finish).performClick();
        Stand.until(() -> left.get().mAfterThread != null);
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Stand.until(() -> !left.get().mAfterThread.isAlive());
        assertSame(leaving, ShadowDialog.getLatestDialog());
    }

    @Test
    public void bleConfigSavesTheDeviceItConfigured() throws Exception {
        AirConditioner hall = Stand.device("34:EA:34:00:00:02", "Hall", false, 0, 22, 23);
        // Hall exists before the screen opens, and with Bluetooth on the screen chooses BLE
        // configuration.
        ConfigDeviceActivity config = open(2437, true, LOCATION, BLUETOOTH).get();
        assertTrue(config.isBleConFig);
        Dialog progress = start(config);
        // The test waits for the save itself. The saved entry must carry Hall's mac and key, and
        // hall.joined must be set.
        Stand.until(() -> davellUtils.getDeviceList().size() == 1);
        DeviceInfo saved = davellUtils.getDeviceList().get(0);
        assertEquals(hall.mac + " " + hall.key, saved.getMac() + " " + saved.getKey());
        assertTrue(hall.joined);
        // The looper is advanced one second at a time until a dialog other than the progress one
        // shows. Its expected text is the success string followed by 1.
        Stand.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowDialog.getLatestDialog() != progress;
        });
        assertEquals(config.getString(R.string.successfully_added) + 1, Stand.message(ShadowDialog.getLatestDialog()));

        // cancel: the device seen over BLE is gone before start
        AirConditioner attic = Stand.device("34:EA:34:00:00:03", "Attic", false, 0, 22, 23);
        ConfigDeviceActivity again = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
        assertTrue(again.isBleConFig);
        // Attic is removed after the screen has opened. Configuration is then found waiting in
        // startDeviceConfigWithInfo and can be cancelled there.
        Network.remove(attic);
        Dialog running = start(again);
        Stand.until(() -> Stand.waitingIn("startDeviceConfigWithInfo"));
        running.findViewById(R.id.cancle).performClick();
        // Cancelling BLE configuration gives the unconfigure toast, and the saved list still holds
        // only Hall.
        Stand.until(() -> again.getString(R.string.unconfigure).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!running.isShowing());
        assertEquals(1, davellUtils.getDeviceList().size());
    }

    @Test
    public void permissionsAreAskedAndRefusalsAnswered() throws Exception {
        // With no permission granted, the screen first shows its own explanation dialog, and the
        // SSID stays empty until location is granted.
        ActivityController<ConfigDeviceActivity> controller = open(2437, false);
        ConfigDeviceActivity config = controller.get();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(config.getString(R.string.apply_for_permission2), Stand.message(ask));
        assertEquals("", text(config, R.id.ssid));
        // Confirming the dialog makes the request with code 9528. The test then answers it
        // directly through onRequestPermissionsResult.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        ShadowActivity shadow = shadowOf(config);
        assertEquals(9528, shadow.getLastRequestedPermission().requestCode);
        config.onRequestPermissionsResult(9528, LOCATION, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(config.getString(R.string.not_authorized), ShadowToast.getTextOfLatestToast());
        // a refusal is not asked again on resume
        controller.pause().resume();
        // The same dialog object as before proves that resume raised no new explanation.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Granting location fills in the SSID and moves on to the Bluetooth permissions. Their
        // request code is read from the request rather than fixed. Refusing the first one gives
        // the turn_on_Bluetooth toast, and resume asks nothing new.
        config.onRequestPermissionsResult(9528, LOCATION, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("HomeNet", text(config, R.id.ssid));
        assertEquals(BLUETOOTH_SCAN, shadow.getLastRequestedPermission().requestedPermissions[0]);
        int bluetoothRequest = shadow.getLastRequestedPermission().requestCode;
        config.onRequestPermissionsResult(bluetoothRequest, BLUETOOTH, new int[]{PERMISSION_DENIED, 0, 0});
        assertEquals(config.getString(R.string.turn_on_Bluetooth), ShadowToast.getTextOfLatestToast());
        Object refused = shadow.getLastRequestedPermission();
        controller.pause().resume();
        assertSame(refused, shadow.getLastRequestedPermission());

        // With isFirstIn true and the adapter off, a grant brings up the prompt to turn Bluetooth
        // on, and confirming it opens the Bluetooth settings. A second grant shows no new prompt,
        // because isFirstIn stays true only until the first prompt.
        MyApplication.isFirstIn = true;
        config.onRequestPermissionsResult(bluetoothRequest, BLUETOOTH, new int[]{PERMISSION_GRANTED, 0, 0});
        Dialog prompt = Stand.awaitDialog(null);
        assertEquals(config.getString(R.string.turn_on_Bluetooth), Stand.message(prompt));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadow.getNextStartedActivity().getAction());
        config.onRequestPermissionsResult(bluetoothRequest, BLUETOOTH, new int[]{PERMISSION_GRANTED, 0, 0});
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    @Test
    public void helpSwitchWifiAndTheFiveGigahertzWarning() throws Exception {
        // 5180 MHz is a 5 GHz channel, so start shows wifi_err_tip instead of configuring. Both
        // its positive button and switch_wifi open the Wi-Fi picker.
        ConfigDeviceActivity config = open(5180, false, LOCATION, BLUETOOTH).get();
        config.findViewById(R.id.tv_help).performClick();
        Dialog help = Stand.awaitDialog(null);
        assertEquals(config.getString(R.string.config_device_help_info), Stand.message(help));

        config.findViewById(R.id.switch_wifi).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(config).getNextStartedActivity().getAction());

        config.findViewById(R.id.btn_start).performClick();
        Dialog warning = Stand.awaitDialog(help);
        assertEquals(config.getString(R.string.wifi_err_tip), Stand.message(warning));
        ((AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(config).getNextStartedActivity().getAction());
    }
}
