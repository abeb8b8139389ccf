/*
 * Follows the probe screen, opened from MainActivity, through one run of steps on shared state:
 * add, add again, delete one entry, clear, close. Its list joins the history file with the devices
 * the SDK probes. The history is written directly through FileManager with an Attic device that is
 * never on the network. Each change is checked both in the adapter and in the lists DavellUtils
 * reads back.
 */
package com.bratator.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.probe_device.ProbeDeviceActivity;
import com.bratator.airConditioner.tools.DavellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import standin.AirConditioner;

@RunWith(RobolectricTestRunner.class)
public class ProbeDeviceActivityTest {

    /**
     * Waits for a dialog other than previous, confirms it and settles. Returning the dialog lets
     * the next step pass it as previous.
     */
    private static Dialog confirm(Dialog previous) throws InterruptedException {
        Dialog dialog = Stand.awaitDialog(previous);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.settle();
        return dialog;
    }

    @Test
    public void probeScreenListsHistoryAndProbedDevicesAndBindsThem() throws Exception {
        Stand.reset();
        // Attic is written into the history file and never put on the network, so it appears only
        // through history.
        ArrayList<DeviceInfo> history = new ArrayList<>();
        history.add(Stand.info(new AirConditioner("34:EA:34:00:00:0A", "Attic", "20045", "key-a", 7, true)));
        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, history);
        // Hall is on the network but not saved, so the probe finds it as a new device.
        Stand.device("34:EA:34:00:00:01", "Hall", true, 0, 22, 23);

        MainActivity main = Stand.launch().get();
        main.findViewById(R.id.ll_probe).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProbeDeviceActivity probe = Robolectric.buildActivity(ProbeDeviceActivity.class, intent).setup().get();
        Stand.settle();
        DavellUtils davellUtils = new DavellUtils(probe);
        ListView list = probe.findViewById(R.id.device_list_view);
        // Row 0 is Attic from history and row 1 is Hall from the probe.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Hall 34:EA:34:00:00:01", Stand.textOf(row, R.id.device_name) + " " + Stand.textOf(row, R.id.qr_message));

        // Loft joins only now, so it appears after the pull-down probes again. History grows in
        // probe order to Attic Hall Loft.
        Stand.device("34:EA:34:00:00:02", "Loft", true, 0, 22, 23);
        Stand.pullDown(probe.findViewById(R.id.swipeRefreshLayout));
        Stand.settle();
        assertEquals("Attic Hall Loft", Stand.names(davellUtils.getHistoryList()));
        assertEquals(3, list.getAdapter().getCount());

        // Tapping Hall asks to add it, and confirming saves it with a successfully_added toast. A
        // second tap and confirm gives been_added and leaves a single Hall in the device list.
        list.performItemClick(null, 1, 1);
        Dialog add = confirm(null);
        assertEquals("Hall" + probe.getString(R.string.joinlist), Stand.message(add));
        assertEquals(probe.getString(R.string.successfully_added), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        Dialog again = confirm(add);
        assertEquals(probe.getString(R.string.been_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Hall", Stand.names(davellUtils.getDeviceList()));

        // Long-pressing row 0 and confirming removes Attic from the history and from the list.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Dialog delete = confirm(again);
        assertEquals("Hall Loft", Stand.names(davellUtils.getHistoryList()));
        assertEquals(2, list.getAdapter().getCount());

        // The clean button, once confirmed, empties both the history and the list.
        probe.findViewById(R.id.btn_clean).performClick();
        confirm(delete);
        assertTrue(davellUtils.getHistoryList().isEmpty());
        assertEquals(0, list.getAdapter().getCount());

        probe.findViewById(R.id.finish).performClick();
        assertTrue(probe.isFinishing());
    }
}
