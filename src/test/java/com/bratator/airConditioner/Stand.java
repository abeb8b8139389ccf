/*
 * Shared helpers for the screen tests. reset must run first: it clears Network, drops ToastUtils'
 * cached toast and routes AsyncTasks into a paused executor, so background tasks run only inside
 * settle. device, info and save build devices and persist them. launch, awaitNextActivity,
 * awaitDialog and until push the app forward by settling between polls. The remaining helpers read
 * what views show.
 */
package com.bratator.airConditioner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.tools.ToastUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.AirConditioner;
import standin.Network;

/** Test helper: puts stand-in air conditioners on the stand-in network and lets the app settle. */
final class Stand {

    /**
     * Replaced on every reset. AsyncTask work queues here and runs only when settle drains it.
     */
    static PausedExecutorService asyncTasks;

    private Stand() {
    }

    /** Clears the network and routes the app's AsyncTasks to an executor the tests run. */
    static void reset() throws ReflectiveOperationException {
        Network.clear();
        // ToastUtils keeps one Toast for the process; each test has an application of its own
        Field toast = ToastUtils.class.getDeclaredField("toast");
        toast.setAccessible(true);
        toast.set(null, null);
        asyncTasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    static AirConditioner device(String mac, String name, boolean joined, int power, int setTemp, int roomTemp) {
        // Each key is built from the MAC, e.g. key-34:EA:34:00:00:01, so no two devices share one.
        AirConditioner device = new AirConditioner(mac, name, "20045", "key-" + mac, 7, joined);
        device.registers[0] = power;
        // The set temperature goes in the high byte and the room temperature in the low one: 24
        // and 27 give 6171. A room value above 255 would spill into the set byte.
        device.registers[2] = setTemp << 8 | roomTemp;
        Network.add(device);
        return device;
    }

    /**
     * Copies only the MAC, name, type and key; the lock is not copied.
     */
    static DeviceInfo info(AirConditioner device) {
        DeviceInfo info = new DeviceInfo();
        info.setMac(device.mac);
        info.setName(device.name);
        info.setType(device.type);
        info.setKey(device.key);
        return info;
    }

    static void save(AirConditioner... devices) {
        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (AirConditioner device : devices) {
            list.add(info(device));
        }
        // Replaces the whole saved list; the argument order is the order the main screen shows.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, list);
    }

    /** Runs the queued AsyncTasks and the main looper until neither has work left. */
    static void settle() {
        // Runs at least once. It repeats because looper work can queue new AsyncTasks, which must
        // also run before the app counts as settled.
        do {
            asyncTasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (asyncTasks.hasQueuedTasks());
    }

    /** Polls, letting the app run between polls, until the condition holds; fails after about 10 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // 500 polls with 20 ms sleeps make about 10 s, plus the time spent settling.
        for (int i = 0; i < 500; i++) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep lets threads outside the looper and the executor make progress between
            // polls.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Whether a thread waits inside the method of that name, as the SDK's blocking calls do. */
    static boolean waitingIn(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // Matches by method name only, in any class. A thread in wait() without a timeout
                // is WAITING, not TIMED_WAITING, and is not counted.
                if (frame.getMethodName().equals(method) && thread.getKey().getState() == Thread.State.TIMED_WAITING) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the app from its launcher and returns the main screen it opens. */
    static ActivityController<MainActivity> launch() throws InterruptedException {
        // Goes through LoadingActivity so the saved devices reach the SDK before the main screen
        // uses it.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                awaitNextActivity(loading)).setup();
        settle();
        return main;
    }

    /** Idles the main looper until the activity starts another, for at most about 10 s. */
    static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        // 200 polls with 50 ms sleeps make about 10 s; null comes back when nothing was started.
        for (int i = 0; i < 200; i++) {
            settle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** Waits for a dialog other than the given one to show, and returns it. */
    static Dialog awaitDialog(Dialog previous) throws InterruptedException {
        // Compared by reference. With null as previous, any showing dialog matches, including one
        // still open from an earlier step.
        until(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static int imageOf(View parent, int id) {
        // Gives the resource id the drawable was loaded from, so tests compare it with R.drawable
        // values.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Pulls the list down, as a finger does: the layout's refresh listener runs. */
    static void pullDown(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        // mListener is private, so it is read by reflection. Calling onRefresh this way runs the
        // app's refresh without setting the layout's own refreshing state.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static String names(ArrayList<DeviceInfo> list) {
        StringBuilder out = new StringBuilder();
        for (DeviceInfo info : list) {
            // Joins the names in list order, so one string comparison checks both content and
            // order.
            out.append(info.getName()).append(' ');
        }
        return out.toString().trim();
    }
}
