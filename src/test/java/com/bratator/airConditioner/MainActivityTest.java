/*
 * Drives MainActivity after a launch through LoadingActivity, with two saved devices: kitchen
 * switched on at 24/27 °C and office off at 20/22 °C. setUp clears all shared state before every
 * test: the network, the static DragListView.FLAG and the saved list. Each test then acts through
 * views, list listeners or dialogs. Reads and writes to devices run on AsyncTasks or threads, so
 * every step waits with Stand.settle, until or awaitDialog. Results are checked in three places:
 * the adapter rows, the device objects' registers and names, and the lists DavellUtils reads back
 * from storage.
 */
package com.bratator.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.tools.DavellUtils;
import com.bratator.airConditioner.view.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.AirConditioner;
import standin.Network;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String KITCHEN = "34:EA:34:00:00:01";
    private static final String OFFICE = "34:EA:34:00:00:02";

    /**
     * The tests change these device objects directly (name, registers, noisyLine, network
     * membership) to act out the device side. They then read the objects back to see what the app
     * sent.
     */
    private AirConditioner kitchen;
    private AirConditioner office;
    /**
     * Kept so a test can pause and resume the screen, which makes it read the saved list again
     * after Stand.save. It also lets a test stop the screen before checking the saved device list.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;
    /**
     * Reads the device and history lists back from storage, so the assertions see what the app
     * persisted, not only what it shows.
     */
    private DavellUtils davellUtils;

    @Before
    public void setUp() throws Exception {
        Stand.reset();
        // FLAG is static and the drag test turns it on, so it is reset here or it would carry over
        // into the next test.
        DragListView.FLAG = false;
        kitchen = Stand.device(KITCHEN, "Kitchen", true, 1, 24, 27);
        office = Stand.device(OFFICE, "Office", true, 0, 20, 22);
        Stand.save(kitchen, office);
        controller = Stand.launch();
        main = controller.get();
        list = main.findViewById(R.id.device_list_view);
        davellUtils = new DavellUtils(main);
    }

    /**
     * Adapter items are maps; the tests read the keys device_name, set_temp, power_on and
     * device_icon.
     */
    private Map<?, ?> row(int position) {
        return (Map<?, ?>) list.getAdapter().getItem(position);
    }

    /**
     * Passes no recycled view, so the row view is built fresh from the current adapter data, even
     * for rows that are off screen.
     */
    private View rowView(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Opens the long-press menu and picks an entry (0 rename, 1 lock or unlock, 2 delete), then
     * returns the dialog that entry opens. Passing the menu as previous to awaitDialog keeps it
     * from returning the menu itself.
     */
    private AlertDialog longPress(int position, int item) throws InterruptedException {
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(position), position, position);
        AlertDialog menu = (AlertDialog) Stand.awaitDialog(null);
        menu.getListView().performItemClick(null, item, item);
        return (AlertDialog) Stand.awaitDialog(menu);
    }

    @Test
    public void listShowsSavedDevicesDecodedFromTheirRegistersAndProbesUpdateThem() throws Exception {
        assertEquals(2, list.getAdapter().getCount());
        View first = rowView(0);
        // Stand.device stored 24 << 8 | 27 = 6171 in register 2; the row splits it back into 24°C
        // set and 27°C room.
        assertEquals("Kitchen " + KITCHEN + " 24\u00b0C 27\u00b0C", Stand.textOf(first, R.id.device_name) + " "
                + Stand.textOf(first, R.id.tv_mac) + " " + Stand.textOf(first, R.id.set_temp) + " "
                + Stand.textOf(first, R.id.room_temp));
        assertEquals(R.drawable.device_icon, Stand.imageOf(first, R.id.device_icon));
        // Kitchen answers on the network, so its state column shows s_local.
        assertEquals(R.drawable.s_local, Stand.imageOf(first, R.id.state));
        // Register 0 is 1 for kitchen and 0 for office, which selects the coloured and the gray
        // power icon.
        assertEquals(R.drawable.power_on_off, Stand.imageOf(first, R.id.power_onoff));
        assertEquals(R.drawable.power_on_off_gray, Stand.imageOf(rowView(1), R.id.power_onoff));
        // Right after launch the history list already holds both saved devices.
        assertEquals("Kitchen Office", Stand.names(davellUtils.getHistoryList()));

        // Only the device object changes its name. Only the refresh button carries that name into
        // the row and both stored lists.
        office.name = "Study";
        main.findViewById(R.id.txt_refresh).performClick();
        Stand.settle();
        assertEquals("Study", row(1).get("device_name"));
        assertEquals("Kitchen Study", Stand.names(davellUtils.getDeviceList()));
        assertEquals("Kitchen Study", Stand.names(davellUtils.getHistoryList()));

        kitchen.name = "Galley";
        // The pull-down reaches the same refresh through the layout's listener, checked here with
        // a second rename.
        Stand.pullDown(main.findViewById(R.id.swipeRefreshLayout));
        Stand.settle();
        assertEquals("Galley", row(0).get("device_name"));

        // more than five devices are read on one thread each refresh, while the rows are rebuilt
        AirConditioner[] six = {kitchen, office, null, null, null, null};
        // Adds four devices with MACs ending 12 to 15 and set temperatures 22 to 25, so row 5 is
        // Room 5 with 25°C.
        for (int i = 2; i < six.length; i++) {
            six[i] = Stand.device("34:EA:34:00:00:1" + i, "Room " + i, true, 1, 20 + i, 25);
        }
        Stand.save(six);
        controller.pause().resume();
        // A hundred back-to-back calls make refreshes overlap. The test waits until no
        // MainActivity.RefreshThread is alive, then checks that all six rows came out whole.
        for (int i = 0; i < 100; i++) {
            main.Refresh();
        }
        // These threads run outside the looper and the executor, so settle alone cannot finish
        // them. The wait looks them up among all live threads instead.
        Stand.until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof MainActivity.RefreshThread));
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("25\u00b0C", row(5).get("set_temp"));
    }

    // a saved device that does not answer has a row never read
    @Test
    public void powerIconSwitchesItsDevice() throws Exception {
        // Attic is built without Network.add, unlike Stand.device, so it fills row 2 but never
        // answers. Its icon is clicked first to show that a failing row does not block the next
        // click.
        Stand.save(kitchen, office, new AirConditioner("34:EA:34:00:00:09", "Attic", "20045", "key", 7, true));
        controller.pause().resume();
        Stand.settle();
        rowView(2).findViewById(R.id.power_onoff).performClick();
        rowView(1).findViewById(R.id.power_onoff).performClick();
        // Office counts as switched once its row shows the on icon. Kitchen was not clicked and
        // still reads 1, so the click reached only its own row's device.
        Stand.until(() -> row(1).get("power_on").equals(R.drawable.power_on_off));
        assertEquals(1, office.registers[0]);
        assertEquals(1, kitchen.registers[0]);
    }

    @Test
    public void allOnAndAllOffCountSuccessesAndFailures() throws Exception {
        // Switches every saved device on and counts the answers; both answer, so the result is 2
        // and 0.
        main.findViewById(R.id.open).performClick();
        Dialog result = Stand.awaitDialog(null);
        assertEquals("Execution result\nSucceeded: 2\nFailed: 0", Stand.message(result));
        // Office started at 0; bit 0 of register 0 is the power bit.
        assertEquals(1, office.registers[0] & 1);
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());

        // With office off the network, all-off reaches only kitchen: one success, one failure, and
        // kitchen's power bit clears. The expected message joins the three strings with newlines,
        // each count placed right after its label.
        Network.remove(office);
        main.findViewById(R.id.close).performClick();
        assertEquals(main.getString(R.string.execution_result) + "\n" + main.getString(R.string.number_of_successes)
                + 1 + "\n" + main.getString(R.string.number_of_fail) + 1, Stand.message(Stand.awaitDialog(result)));
        assertEquals(0, kitchen.registers[0] & 1);
    }

    @Test
    public void tapOpensTheControlScreenWhichSwitchesTheDevice() throws Exception {
        // The tap reads the device before opening anything (the next test shows the failing case),
        // so the app is settled before the started intent is read. The chosen device travels in
        // MyApplication.selectedDevice.
        list.performItemClick(rowView(0), 0, 0);
        Stand.settle();
        Intent control = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlDeviceActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(KITCHEN, MyApplication.selectedDevice.getMac());

        // Built from the intent MainActivity sent; the control screen shows the same decoded
        // values as the row.
        ControlDeviceActivity screen = Robolectric.buildActivity(ControlDeviceActivity.class, control).setup().get();
        View content = screen.findViewById(android.R.id.content);
        assertEquals("Kitchen " + KITCHEN + " 24\u00b0C 27\u00b0C", Stand.textOf(content, R.id.tv_name) + " "
                + Stand.textOf(content, R.id.tv_mac) + " " + Stand.textOf(content, R.id.set_temp) + " "
                + Stand.textOf(content, R.id.room_temp));
        assertEquals(R.drawable.power_on_off, Stand.imageOf(content, R.id.img_power));

        // Kitchen was on, so this click switches it off: register 0 drops to 0 and the icon turns
        // gray.
        screen.findViewById(R.id.img_power).performClick();
        assertEquals(0, kitchen.registers[0]);
        assertEquals(R.drawable.power_on_off_gray, Stand.imageOf(content, R.id.img_power));

        // Off the network, the next click (now switching on) fails and shows a toast rather than a
        // dialog.
        Network.remove(kitchen);
        screen.findViewById(R.id.img_power).performClick();
        assertEquals(main.getString(R.string.control_device_poweron_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBadAnswerOrAnSdkErrorGivesAHintInstead() throws Exception {
        // Kitchen stays on the network but has noisyLine set. Its answer to the query is not
        // accepted, so a hint dialog shows instead of the control screen.
        kitchen.noisyLine = true;
        list.performItemClick(rowView(0), 0, 0);
        Dialog hint = Stand.awaitDialog(null);
        assertEquals(main.getString(R.string.control_device_query_fail), Stand.message(hint));

        // With office off the network, the SDK call itself fails, and the hint is the
        // probe_list_code_error_7 text.
        Network.remove(office);
        list.performItemClick(rowView(1), 1, 1);
        assertEquals(main.getString(R.string.probe_list_code_error_7), Stand.message(Stand.awaitDialog(hint)));
        // Neither tap started ControlDeviceActivity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void renameUpdatesDeviceRowHistoryAndSavedList() throws Exception {
        // Menu entry 0 opens the rename dialog, filled with the current name.
        AlertDialog rename = longPress(0, 0);
        EditText name = rename.findViewById(R.id.name);
        assertEquals("Kitchen", name.getText().toString());
        name.setText("Den");
        // Confirming sends the name to the device and updates the row and history at once. The
        // saved device list is checked only after the screen stops.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertEquals("Den", kitchen.name);
        assertEquals("Den", row(0).get("device_name"));
        assertEquals("Den Office", Stand.names(davellUtils.getHistoryList()));
        controller.pause().stop();
        assertEquals("Den Office", Stand.names(davellUtils.getDeviceList()));

        // With office unreachable, even the unchanged name has to go to the device. That fails and
        // a main_modify_fail toast shows.
        Network.remove(office);
        rename = longPress(1, 0);
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertEquals(main.getString(R.string.main_modify_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockFlipsTheDeviceLockAndTheRowIcon() throws Exception {
        // Entry 1 locks the unlocked office: its lock reads 1 and the row icon turns to
        // device_icon2.
        longPress(1, 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertEquals(1, office.getLock());
        assertEquals(R.drawable.device_icon2, row(1).get("device_icon"));

        // Reopening the menu shows entry 1 as main_unlock, so the label follows the lock state.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(1), 1, 1);
        AlertDialog menu = (AlertDialog) Stand.awaitDialog(null);
        assertEquals(main.getString(R.string.main_unlock), menu.getListView().getAdapter().getItem(1));
    }

    @Test
    public void deleteRemovesRowAndSavedDevice() throws Exception {
        // Entry 2 deletes after confirming. Unlike rename, the saved list has lost the device
        // without stopping the screen.
        longPress(0, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Office", row(0).get("device_name"));
        assertEquals("Office", Stand.names(davellUtils.getDeviceList()));
    }

    @Test
    public void dragReordersTheListAndTheOrderIsKept() throws Exception {
        // The drag menu sets the static DragListView.FLAG, which setUp clears again for the other
        // tests.
        main.findViewById(R.id.txt_drag_menu).performClick();
        assertTrue(DragListView.FLAG);
        // The touch coordinates come from laid-out children, so the test waits until both rows are
        // on screen.
        Stand.until(() -> list.getChildCount() == 2);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        int x = first.getWidth() / 2;
        // The gesture goes down on the first row, moves to just below the second row's top and
        // lifts there, so the first row is dropped into second place. Times 0, 10 and 20 ms are
        // the event times after the down at 0.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, first.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, second.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, second.getTop() + 1, 0));
        assertEquals("Office", row(0).get("device_name"));
        // Stopping saves the new order, Office then Kitchen.
        controller.pause().stop();
        assertEquals("Office Kitchen", Stand.names(davellUtils.getDeviceList()));

        // FLAG is cleared before relaunching so the fresh launch starts as the other tests do; its
        // list must come from the saved order.
        DragListView.FLAG = false;
        ListView restarted = Stand.launch().get().findViewById(R.id.device_list_view);
        assertEquals("Office", ((Map<?, ?>) restarted.getAdapter().getItem(0)).get("device_name"));
    }

    @Test
    public void backAsksBeforeQuitting() throws Exception {
        // A full back press, down then up. The screen answers with an is_quit dialog and stays
        // open.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertEquals(main.getString(R.string.is_quit), Stand.message(quit));
        assertTrue(!main.isFinishing());
    }
}
