/*
 * Lists the bound air-conditioner devices as rows and keeps them in step with what
 * openSdkPackaging probes, and lets the user switch power, rename, lock, delete and reorder them.
 * onResume loads DeviceList and HistoryList through davellUtils. probe_and_update_List merges the
 * probe results into both lists and writes them with FileManager. Refresh then rebuilds the
 * devices row maps with placeholder values and queries each device through passThrough, decoding
 * each CRC-checked reply into its row on a worker thread or on AsyncTasks. Many handlers use the
 * same position to index both devices and DeviceList, so the two lists must keep the same order
 * and size. Power changes and edits go through openSdkPackaging, and a successful change calls
 * Refresh again.
 */
package com.bratator.airConditioner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;
import com.bratator.airConditioner.probe_device.ProbeDeviceActivity;
import com.bratator.airConditioner.tools.CustomDialog;
import com.bratator.airConditioner.tools.DavellUtils;
import com.bratator.airConditioner.tools.ToastUtils;
import com.bratator.airConditioner.view.DragListAdapter;
import com.bratator.airConditioner.view.DragListView;
import com.bratator.airConditioner.view.OnResultInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Main screen listing the bound devices.
 */
public class MainActivity extends AppCompatActivity implements OnResultInterface {

    /**
     * Rows come from adapter over devices; the static DragListView.FLAG, toggled by txt_change,
     * switches the list between edit and move modes.
     */
    private DragListView listView;
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<>();//every device ever probed
    private ArrayList<DeviceInfo> DeviceList = new ArrayList<>();//devices currently operated on
    private DavellUtils davellUtils;
    /**
     * Built in findView over the devices list itself with this activity as OnResultInterface, so
     * saveResult receives the rows after a drag.
     */
    private DragListAdapter adapter = null;
    private FloatingActionMenu menuBlue;
    private FloatingActionButton open, close;
    /**
     * Shown when an all-devices power run starts and hidden by setAllPower once every device has
     * been tried.
     */
    private RelativeLayout progress;
    private TextView cancleTask;

    private TextView txt_refresh, txt_change;
    private LinearLayout ll_probe, ll_config;
    private SwipeRefreshLayout mSwipeLayout;
    private Context mContext = this;
    /**
     * Message code that mHandler answers by probing, refreshing and stopping the swipe spinner.
     */
    private static final int REFRESH_COMPLETE = 0X110;

    /**
     * One map per DeviceList entry in the same order, keyed lock, device_name, device_mac,
     * set_temp, room_temp, power, power_on, device_state and device_icon; Refresh and
     * RefreshThread lock on it because both write the maps.
     */
    private ArrayList<Map<String, Object>> devices = new ArrayList<>();
    /**
     * Shared by setitemPower and the item-click query; the item click reads it back to choose the
     * error message it shows.
     */
    private int errorCode = 0;//0 success, otherwise failure
    /**
     * Running totals for setAllPower, kept as fields so the UI-thread runnables can read them;
     * they are reset after the result dialog is built.
     */
    int succeed = 0;
    int failed = 0;

    /**
     * Runs on the thread that created the activity, so the probe and the spinner stop happen on
     * the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    probe_and_update_List();
                    Refresh();
                    mSwipeLayout.setRefreshing(false);
                    break;
            }

        }
    };

    /**
     * setContentView must come before findView because findViewById needs the inflated layout, and
     * setListener must come after findView because it attaches listeners to those views.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        davellUtils = new DavellUtils(mContext);
        findView();
        setListener();

        //global exception handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // String.valueOf turns a null exception message into the text "null" before
                // logging, and the process is then ended with status 0 for an uncaught exception
                // on any thread.
                Log.e("Global Exception", String.valueOf(e.getMessage()));
                System.exit(0);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloaded each time the activity comes to the foreground, which replaces both list
        // objects; MyApplication.DeviceList then gets the new reference before probing so both
        // point at the same list.
        DeviceList = davellUtils.getDeviceList();
        HistoryList = davellUtils.getHistoryList();
        MyApplication.DeviceList = DeviceList;
        probe_and_update_List();
        Refresh();
        super.onResume();
    }


    /**
     * Persists DeviceList under DEVICE_KEY so drag order, renames and lock changes made on this
     * screen survive; HistoryList is written by probe_and_update_List instead.
     */
    protected void onStop() {
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        super.onStop();
    }

    @Override
    public void onBackPressed() {

        // On confirm, DeviceList is written and the process ends through System.exit rather than
        // by finishing the activity.
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.createDialog(getString(R.string.prompt), getString(R.string.is_quit), confirm -> {
            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
            System.exit(0);
        });
    }

    @SuppressLint("WrongViewCast")
    private void findView() {

        progress = findViewById(R.id.progress);
        cancleTask = findViewById(R.id.cancle_task);
        menuBlue = findViewById(R.id.menu_blue);
        open = findViewById(R.id.open);
        close = findViewById(R.id.close);
        listView = findViewById(R.id.device_list_view);
        adapter = new DragListAdapter(this, devices, this);
        adapter.setOnItemPowerClickListener(new DragListAdapter.onItemPowerListener() {
            @Override
            public void onPowerClick(int position) {
                // The position is the row index and is used as the index into both devices and
                // DeviceList.
                setitemPower(position);
            }
        });

        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);

        txt_refresh = findViewById(R.id.txt_refresh);
        ll_probe = findViewById(R.id.ll_probe);
        ll_config = findViewById(R.id.ll_config);
        txt_change = findViewById(R.id.txt_drag_menu);


        mSwipeLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setColorSchemeResources(R.color.redcolor);

    }


    //probe devices, update the bound ones and record new ones in the history
    @SuppressLint("LongLogTag")
    public void probe_and_update_List() {

        // Each probed device is matched to stored entries by MAC with equals; a probed device that
        // is not already bound is added to HistoryList only, never to DeviceList.
        ArrayList<DeviceInfo> probeList = openSdkPackaging.probeList();
        for (int i = 0; i < probeList.size(); i++) {
            DeviceInfo diTemp = probeList.get(i);
            Log.e("DeviceList", "dimac=" + diTemp.getMac());
            Log.e("DeviceList", "dimac=" + diTemp.getLock());
            Log.e("DeviceList", "dikey=" + diTemp.getKey());

            // The loop does not break, so every DeviceList entry with that MAC gets the probed
            // name, key, lock, password, subdevice and type; the MAC itself is never changed.
            for (int j = 0; j < DeviceList.size(); j++) {
                if (diTemp.getMac().equals(DeviceList.get(j).getMac())) {
                    DeviceList.get(j).setName(diTemp.getName());
                    DeviceList.get(j).setKey(diTemp.getKey());
                    DeviceList.get(j).setLock(diTemp.getLock());
                    DeviceList.get(j).setPassword(diTemp.getPassword());
                    DeviceList.get(j).setSubdevice(diTemp.getSubdevice());
                    DeviceList.get(j).setType(diTemp.getType());
                }
            }

            //update HistoryList, add the device only if it is not there yet
            boolean isHistoryadd = true;

            // Every history entry with the same MAC is refreshed, and any match clears
            // isHistoryadd so the device is not appended a second time.
            for (int j = 0; j < HistoryList.size(); j++) {
                if (diTemp.getMac().equals(HistoryList.get(j).getMac())) {
                    HistoryList.get(j).setName(diTemp.getName());
                    HistoryList.get(j).setKey(diTemp.getKey());
                    HistoryList.get(j).setLock(diTemp.getLock());
                    HistoryList.get(j).setPassword(diTemp.getPassword());
                    HistoryList.get(j).setSubdevice(diTemp.getSubdevice());
                    HistoryList.get(j).setType(diTemp.getType());
                    isHistoryadd = false;
                }
            }
            if (isHistoryadd) {
                // The probed object itself is added to the history list.
                HistoryList.add(diTemp);
            }
            // The history file is rewritten once per probed device, inside the loop; with an empty
            // probe result it is not written at all.
            FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);

        }
        // Written once even when the probe found nothing.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        // Handler() binds to the calling thread's looper, and every caller shown runs on the UI
        // thread, so addDevice for each bound device runs after this method and the caller's
        // following steps have returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < DeviceList.size(); i++) {
                    openSdkPackaging.addDevice(DeviceList.get(i));
                }
            }
        });

    }

    //rebuild the list rows and query each device's state
    @SuppressLint("ResourceAsColor")
    public void Refresh() {
        // With an empty DeviceList nothing happens: devices keeps its current rows and no query is
        // sent.
        if (DeviceList.size() > 0) {

            // The lock is taken because RefreshThread writes into these same maps from a worker
            // thread.
            synchronized (devices) {
                devices.clear();
                for (int i = 0; i < DeviceList.size(); i++) {
                    Map<String, Object> listItem = new HashMap<String, Object>();

                    DeviceInfo  ele = DeviceList.get(i);
                    // The lock is normalised to 0 or 1 for the row; for example, a stored lock of
                    // 3 shows as 1.
                    int lock = ele.getLock() == 0 ? 0 : 1 ;
                    listItem.put("lock", lock);
                    listItem.put("device_name", ele.getName());
                    listItem.put("device_mac", ele.getMac());
                    // Placeholder values stay until a valid reply arrives: no temperatures, power
                    // 0, the grey power icon and the initial state icon.
                    listItem.put("set_temp", "--\u00b0C");
                    listItem.put("room_temp", "--\u00b0C");
                    listItem.put("power", 0);
                    listItem.put("power_on", R.drawable.power_on_off_gray);
                    listItem.put("device_state", R.drawable.s_init);
                    // The icon is chosen by the same zero test as the normalised lock above.
                    if (ele.lock == 0) {
                        listItem.put("device_icon", R.drawable.device_icon);
                    } else {
                        listItem.put("device_icon", R.drawable.device_icon2);
                    }
                    devices.add(listItem);
                    // Called once per row inside the loop, so the list redraws as each row is
                    // added.
                    adapter.notifyDataSetChanged();
                }
            }

            try {
                //many devices are queried one after another on a single thread
                if (DeviceList.size() > 5) {
                    RefreshThread();
                } else {
                    for (int i = 0; i < DeviceList.size(); i++) {
                        new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceList.get(i).getMac());
                    }
                }
            } catch (Exception e) {
                // This catches only failures while starting the queries; errors inside the thread
                // or the tasks do not reach this handler.
                ToastUtils.showToast(mContext, getString(R.string.control_device_refresh_fail));
            }
        }
    }

    private void RefreshThread() {
        new RefreshThread().start();
    }

    /**
     * Queries devices in DeviceList order. For each reply with code 0, it checks the length and
     * the CRC and copies the decoded fields into the row with the matching MAC, then posts an
     * adapter refresh to the UI thread.
     */
    class RefreshThread extends Thread {
        public void run() {

            for (int i = 0; i < DeviceList.size(); i++) {

                JsonObject out = openSdkPackaging.passThrough(DeviceList.get(i).getMac(), "010300000008440c");
                // Expects passThrough to return an object that carries the CODE field.
                int code = out.get(DVConstants.CODE).getAsInt();

                if (code == 0) {
                    String data = out.get(DVConstants.DATA).getAsString();
                    // Each byte takes two hex characters, so a 26-character reply gives 13 bytes;
                    // an odd final character is dropped.
                    byte[] ret = new byte[data.length() / 2];
                    // Replies under 9 bytes are skipped because the fields are read up to ret[8];
                    // such a row keeps its placeholders and no refresh is posted for it.
                    if (ret.length < 9) {
                        continue;
                    }

                    for (int k = 0; k < data.length() / 2; k++) {
                        // Each pair is parsed in base 16 and narrowed to a byte; for example, "ff"
                        // gives 255 and is stored as -1.
                        int a = Integer.parseInt(data.substring(k * 2, k * 2 + 2), 16);
                        ret[k] = (byte) a;
                    }

                    //Modbus CRC over everything except the last two bytes
                    int len = data.length() / 2 - 2;
                    // The CRC covers all bytes but the last two. For a 13-byte reply, len is 11,
                    // the CRC covers ret[0..10], and the received CRC sits in ret[11] (low) and
                    // ret[12] (high).
                    int crcCheck = MyApplication.Modbus_CRC16(ret, len);

                    byte crc_l = ret[data.length() / 2 - 2];
                    byte crc_h = ret[data.length() / 2 - 1];
                    int crcReceived = crc_l & 0xff;
                    // The received CRC is rebuilt low byte first; for example, crc_l 0x34 and
                    // crc_h 0x12 give 0x34 + 0x12*256 = 0x1234.
                    crcReceived += (crc_h & 0xff) * 256;

                    // On a CRC mismatch the row is left unchanged and no refresh is posted for
                    // this device.
                    if (crcCheck == crcReceived) {

                        synchronized (devices) {
                            // Rows are matched by MAC, not by index, so every row holding this MAC
                            // is updated.
                            for (Map<String, Object> map : devices) {
                                Log.e("RefreshThread","\u8fdb\u5165\u5faa\u73af");
                                if (map.get("device_mac").equals(DeviceList.get(i).getMac())) {
                                    // s_local is replaced at once by the drawable derived from
                                    // getDeviceState.
                                    map.put("device_state", R.drawable.s_local);
                                    String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                    map.put("device_state", davellUtils.getStateDrawable(state));

                                    // The raw signed byte becomes the row's lock, and setitemPower
                                    // and setAllPower send it back in power commands.
                                    byte lock = ret[3];
                                    // Power is the lowest bit of ret[4]; for example, ret[4] =
                                    // 0x05 gives 1.
                                    int on_off = ret[4] & 0x01;

                                    map.put("lock", (int) lock);
                                    map.put("power", on_off);
                                    // Room temperature comes from ret[8] read unsigned, and the
                                    // set temperature comes from ret[7]; for example, 0x1a shows
                                    // as 26°C.
                                    map.put("room_temp", (ret[8] & 0xff) + "\u00b0C");
                                    int set_temp = ret[7] & 0xff;
                                    byte mode = ret[4];

                                    if (on_off == 0) {
                                        map.put("power_on", R.drawable.power_on_off_gray);
                                    } else {
                                        map.put("power_on", R.drawable.power_on_off);
                                    }

                                    map.put("set_temp", set_temp + "\u00b0C");
                                }
                            }
                        }
                        Log.e("RefreshThread", "\u5faa\u73af\u7ed3\u675f");
                        // Adapter notifications are posted to the UI thread because this code runs
                        // on a worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("RefreshThread", "\u6267\u884c\u5237\u65b0");
                                adapter.notifyDataSetChanged();
                            }
                        });

                    }
                } else {
                    synchronized (devices) {
                        for (Map<String, Object> map : devices) {
                            if (map.get("device_mac").equals(DeviceList.get(i).getMac())) {
                                // Code -7 shows the s_remote2 icon, and every other failure takes
                                // its icon from getDeviceState.
                                if (code == -7) {
                                    map.put("device_state", R.drawable.s_remote2);
                                } else {
                                    String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                    map.put("device_state", davellUtils.getStateDrawable(state));
                                }
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("RefreshThread", "\u6267\u884c\u5237\u65b0");
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

            // Shown once the loop ends, whatever the individual devices returned.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showToast(mContext, getString(R.string.refresh_successed));
                    Log.e("RefreshThread", "\u5927\u5faa\u73af\u7ed3\u675f");
                }
            });
        }


    }

    //queries the state of one device
    private class RefreshTask extends AsyncTask<String, Void, JsonObject> {
        /**
         * Saved in doInBackground so onPostExecute knows which row to update; each task handles a
         * single MAC.
         */
        String mac;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JsonObject doInBackground(String... params) {
            // params[0] is the MAC passed by Refresh.
            mac = params[0];
            JsonObject out = openSdkPackaging.passThrough(mac, "010300000008440c");
            return out;
        }

        @SuppressLint("LongLogTag")
        @Override
        protected void onPostExecute(JsonObject out) {
            super.onPostExecute(out);
            // A null result leaves the row at its placeholders.
            if (out == null) {
                return;
            }
            // onPostExecute runs on the UI thread, so this path updates the rows and notifies the
            // adapter directly.
            int code = out.get(DVConstants.CODE).getAsInt();
            Log.e("RefreshTask","out="+out);
            if (code == 0) {
                String data = out.get(DVConstants.DATA).getAsString();
                byte[] ret = new byte[data.length() / 2];
                // Uses the same 9-byte minimum, hex decoding and CRC layout as RefreshThread.
                if (ret.length < 9) {
                    return;
                }


                for (int k = 0; k < data.length() / 2; k++) {
                    int a = Integer.parseInt(data.substring(k * 2, k * 2 + 2), 16);
                    ret[k] = (byte) a;
                }

                int len = data.length() / 2 - 2;
                int crcCheck = MyApplication.Modbus_CRC16(ret, len);

                byte crc_l = ret[data.length() / 2 - 2];
                byte crc_h = ret[data.length() / 2 - 1];
                int crcReceived = crc_l & 0xff;
                crcReceived += (crc_h & 0xff) * 256;

                if (crcCheck == crcReceived) {
                    for (Map<String, Object> map : devices) {
                        if (map.get("device_mac").equals(mac)) {
                            map.put("device_state", R.drawable.s_local);
                            String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                            map.put("device_state", davellUtils.getStateDrawable(state));
                            byte lock = ret[3];
                            int on_off = ret[4] & 0x01;
                            map.put("lock", (int) lock);
                            map.put("power", on_off);
                            map.put("room_temp", (ret[8] & 0xff) + "\u00b0C");
                            int set_temp = ret[7] & 0xff;
                            byte mode = ret[4];
                            Log.e("RefreshTask", "mac=" + mac);
                            Log.e("RefreshTask", "lock=" + lock);

                            if (on_off == 0) {
                                map.put("power_on", R.drawable.power_on_off_gray);
                            } else {
                                map.put("power_on", R.drawable.power_on_off);
                            }

                            map.put("set_temp", set_temp + "\u00b0C");
                        }
                    }
                    // Notified once after the loop, and only when the CRC matched.
                    adapter.notifyDataSetChanged();
                }

            } else {
                for (Map<String, Object> map : devices) {
                    if (map.get("device_mac").equals(mac)) {
                        // Same failure handling as RefreshThread: -7 gives s_remote2, and any
                        // other code takes its icon from getDeviceState.
                        if (code == -7) {
                            map.put("device_state", R.drawable.s_remote2);
                        } else {
                            String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                            map.put("device_state", davellUtils.getStateDrawable(state));
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /* Updates the name of the matching device in the history list;
     * on delete the name is left unchanged.
     * */
    private void updateProbeDeviceList(String mac_address, String Name_device, boolean isdel) throws IOException {

        // Works on the list returned by davellUtils.getHistoryList and writes that list under
        // HISTORY_KEY.
        ArrayList<DeviceInfo> NewProbeDeviceList = davellUtils.getHistoryList();
        // A null or empty history means nothing is written.
        if (NewProbeDeviceList == null || NewProbeDeviceList.size() <= 0) {
            return;
        } else {
            for (int i = 0; i < NewProbeDeviceList.size(); i++) {
                if (NewProbeDeviceList.get(i).getMac().equals(mac_address)) {
                    // A delete leaves the history entry in place and only rewrites the file.
                    if (!isdel) {
                        NewProbeDeviceList.get(i).setName(Name_device);
                    }
                    // Written once for every matching entry, from inside the loop.
                    FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, NewProbeDeviceList);
                }
            }
        }

    }

    /**
     * Runs on a new thread: it reads lock and power from the row, flips power and sends
     * CreatData(6, 0, lock, newPower). Only code 0 posts Refresh, which re-queries every device;
     * on a failure the code is only stored in errorCode.
     */
    public void setitemPower(int position) {
        //toggle the power of one device
        new Thread() {
            @SuppressLint("LongLogTag")
            public void run() {
                Map<String, Object> map = devices.get(position);
                // The casts expect Integer values, which Refresh and the reply decoding always
                // store.
                int lock = (int) map.get("lock");
                int power = (int) map.get("power");
                String mac = DeviceList.get(position).getMac();
                Log.e("Mac", "Mac=" + mac);
                Log.e("power", "power=" + power);
                Log.e("lock", "lock=" + lock);
                // A power of 0 becomes 1, and any other value becomes 0.
                int power_temp = power == 0 ? 1 : 0;
                JsonObject out = openSdkPackaging.passThrough(DeviceList.get(position).getMac(),
                        davellUtils.CreatData(6, 0, lock, power_temp));
                int code = out.get("code").getAsInt();
                errorCode = code;
                Log.e("code", "code=" + code);
                if (code == 0) {

                    runOnUiThread(() -> Refresh());

                }
            }
        }.start();
    }

    /**
     * Sends the given power value to every device in turn on one worker thread, using the lock
     * from the row at the same index. It posts the progress hide and Refresh, then a result
     * dialog; both are posted in that order, so Refresh starts before the dialog appears.
     */
    public void setAllPower(final int power) {
        //switch all devices on or off
        new Thread() {
            public void run() {

                int i = 0;
                for (i = 0; i < DeviceList.size(); i++) {
                    String mac = DeviceList.get(i).getMac();
                    // Uses index i in both devices and DeviceList, so this relies on the two lists
                    // having the same order and size.
                    int lock = (int) devices.get(i).get("lock");
                    Log.e("setAllPower", "Mac=" + mac);
                    Log.e("setAllPower", "power=" + power);
                    Log.e("setAllPower", "lock=" + lock);
                    JsonObject out = openSdkPackaging.passThrough(DeviceList.get(i).getMac(),
                            davellUtils.CreatData(6, 0, lock, power));
                    // Any nonzero code counts as a failure; for example, 3 devices with one error
                    // give succeed 2 and failed 1.
                    int code = out.get("code").getAsInt();
                    if (code == 0) {
                        succeed++;
                        Log.e("setAllPower", "\u6210\u529f" + succeed + "\u53f0\u2014\u2014\u2014\u2014\u5931\u8d25" + failed + "\u53f0");
                    } else {
                        failed++;
                    }
                }
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Refresh();

                });
                Log.e("setAllPower", "setAllPower\u6267\u884c\u7ed3\u675f\u6210\u529f" + succeed + "\u53f0\u2014\u2014\u2014\u2014\u5931\u8d25" + failed + "\u53f0");

                runOnUiThread(() -> {
                    Log.e("setAllPower", "setAllPower\u6267\u884c\u7ed3\u675f:\u6210\u529f" + succeed + "\u53f0\u2014\u2014\u2014\u2014\u5931\u8d25" + failed + "\u53f0");
                    String resultMsg = getString(R.string.execution_result) + "\n" + getString(R.string.number_of_successes) + succeed + "\n" + getString(R.string.number_of_fail) + failed;
                    CustomDialog customDialog = new CustomDialog(mContext);
                    customDialog.createHint("", resultMsg);
                    // The counters are reset on the UI thread only after the message text has been
                    // built from them.
                    succeed = 0;
                    failed = 0;
                });
            }
        }.start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setListener() {
        cancleTask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        /**
         * Floating menu for switching all devices on or off
         */
        menuBlue.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {

            // The menu accepts clicks only while it is open.
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    menuBlue.setClickable(true);
                } else {
                    menuBlue.setClickable(false);
                }
            }
        });

        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows progress, closes the menu and sends power value 1 to every device.
                progress.setVisibility(View.VISIBLE);
                menuBlue.toggle(true);
                setAllPower(1);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as open, but sends power value 2.
                progress.setVisibility(View.VISIBLE);
                menuBlue.toggle(true);
                setAllPower(2);
            }
        });

        // The work is posted to the UI looper, then the probe and refresh run and the spinner
        // stops.
        mSwipeLayout.setOnRefreshListener(() -> new Handler().post(() -> {
            probe_and_update_List();
            Refresh();
            mSwipeLayout.setRefreshing(false);
        }));


        // Runs the same probe and refresh as a swipe, but with no spinner to stop.
        txt_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                probe_and_update_List();
                Refresh();
            }
        });

        txt_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When FLAG is true, the label shows main_change_move and swipe-to-refresh is
                // disabled; turning FLAG off restores main_change_edit and enables swiping again.
                if (DragListView.FLAG) {
                    DragListView.FLAG = false;
                    txt_change.setText(R.string.main_change_edit);
                    mSwipeLayout.setEnabled(true);
                } else {
                    DragListView.FLAG = true;
                    txt_change.setText(R.string.main_change_move);
                    mSwipeLayout.setEnabled(false);
                }
            }
        });

        // The MyApplication fields are set before the query runs, so they hold the tapped device
        // even when the query then fails.
        listView.setOnItemClickListener((parent, view, position, id) -> {

            MyApplication.DeviceList = DeviceList;
            MyApplication.selectedDevice = DeviceList.get(position);
            MyApplication.selectDeviceMac = DeviceList.get(position).getMac();
            MyApplication.selectDeviceName = DeviceList.get(position).getName();
            // Posted to the UI looper, so passThrough runs on the UI thread.
            new Handler().post(() -> {
                //read the device registers with Modbus function 0x03
                JsonObject out = openSdkPackaging.passThrough(DeviceList.get(position).getMac(), "010300000016c404");
                Log.e("out", "out=" + out);
                errorCode = out.get(DVConstants.CODE).getAsInt();
                if (errorCode == 0) {
                    String data = out.get(DVConstants.DATA).getAsString();
                    int size = data.length() / 2;
                    boolean crcOk = false;
                    // The reply must hold at least 2 bytes for the CRC and fit in
                    // MyApplication.ret; otherwise crcOk stays false and the query-fail hint is
                    // shown.
                    if (size >= 2 && size <= MyApplication.ret.length) {
                        for (int k = 0; k < data.length() / 2; k++) {
                            int a = Integer.parseInt(data.substring(k * 2, k * 2 + 2), 16);
                            // Decoded into the shared MyApplication.ret buffer; bytes past size
                            // keep whatever values they held before.
                            MyApplication.ret[k] = (byte) a;
                        }
                        int len = data.length() / 2 - 2;
                        int crcCheck = MyApplication.Modbus_CRC16(MyApplication.ret, len);

                        byte crc_l = MyApplication.ret[data.length() / 2 - 2];
                        byte crc_h = MyApplication.ret[data.length() / 2 - 1];
                        int crcReceived = crc_l & 0xff;
                        crcReceived += (crc_h & 0xff) * 256;
                        crcOk = crcCheck == crcReceived;
                    }
                    //open the control screen only after the CRC check passes

                    if (crcOk) {

                        // The Intent carries no extras; the selection and the reply bytes are left
                        // in the MyApplication fields.
                        startActivity(new Intent(mContext, ControlDeviceActivity.class));
                    } else {
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createHint(getString(R.string.hint),
                                getString(R.string.control_device_query_fail));
                    }
                } else {
                    CustomDialog customDialog = new CustomDialog(mContext);
                    // A nonzero code is turned into message text by SwitchErrorCode.
                    customDialog.createHint(getString(R.string.hint), davellUtils.SwitchErrorCode(errorCode));
                }
            });
        });

        //long press menu: modify, lock, delete
        listView.setOnItemLongClickListener((parent, view, position, id) -> {

            // The menu order is 0 modify, 1 lock or unlock, 2 delete, matching the cases of which
            // below.
            String[] menu_text = new String[3];
            // The current lock picks the label: 0 offers main_lock and any other value offers
            // main_unlock.
            String lock_hint = getString(DeviceList.get(position).lock == 0 ? R.string.main_lock : R.string.main_unlock);
            menu_text[1] = lock_hint;
            menu_text[0] = getString(R.string.main_modify);
            menu_text[2] = getString(R.string.main_delete);

            // The firmware string is shown in the dialog title after the MAC.
            String fw = openSdkPackaging.getDeviceFirmware(DeviceList.get(position).getMac());

            CustomDialog customDialog = new CustomDialog(mContext);
            customDialog.createItems(getString(R.string.main_edit) + DeviceList.get(position).mac + "--" + fw, null,
                    menu_text, which -> {
                        switch (which) {
                            case 0:
                                LinearLayout mylayout = (LinearLayout) getLayoutInflater()
                                        .inflate(R.layout.modify_device_name, null);
                                @SuppressLint("CutPasteId") EditText CustomEditText = mylayout.findViewById(R.id.name);
                                CustomEditText.setText(DeviceList.get(position).name);

                                CustomDialog customDialog1 = new CustomDialog(mContext);
                                customDialog1.createCustomUI(getString(R.string.main_modify) + "\n"
                                                + DeviceList.get(position).mac, null, mylayout,
                                        view1 -> {
                                            // Sends the new name with the current lock; only code
                                            // 0 renames the local entry and the history and then
                                            // rebuilds the rows.
                                            int code = openSdkPackaging.ChangeNameOrLock(
                                                    DeviceList.get(position).mac,
                                                    CustomEditText.getText().toString(),
                                                    DeviceList.get(position).getLock()).get(DVConstants.CODE).getAsInt();

                                            if (code == 0) {
                                                DeviceList.get(position)
                                                        .setName(CustomEditText.getText().toString());
                                                try {
                                                    updateProbeDeviceList(DeviceList.get(position).mac, CustomEditText.getText().toString(), false);
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                // Rebuilds the rows and re-queries the devices;
                                                // DeviceList itself is saved later, in onStop or on
                                                // back-press exit.
                                                Refresh();
                                            } else {
                                                ToastUtils.showToast(mContext,
                                                        getString(R.string.main_modify_fail));
                                            }
                                        });
                                break;
                            case 1:
                                CustomDialog customDialog2 = new CustomDialog(mContext);
                                customDialog2.createDialog(lock_hint + "\n" + DeviceList.get(position).mac,
                                        null, confirm -> {
                                            // Flips the lock: 0 becomes 1, and any other value
                                            // becomes 0.
                                            int lock = 0;
                                            if (DeviceList.get(position).lock == 0) {
                                                lock = 1;
                                            } else {
                                                lock = 0;
                                            }

                                            // Sends the current name together with the new lock.
                                            int result2 = openSdkPackaging.ChangeNameOrLock(
                                                    DeviceList.get(position).mac,
                                                    DeviceList.get(position).name,
                                                    lock).get(DVConstants.CODE).getAsInt();

                                            if (result2 == 0) {

                                                // The local lock changes only after the device
                                                // accepts it, and Refresh then picks the row icon
                                                // from the new value.
                                                DeviceList.get(position).setLock(lock);
                                                Refresh();
                                            } else {
                                                ToastUtils.showToast(mContext, getString(R.string.fail));
                                            }

                                        });
                                break;
                            case 2:
                                CustomDialog customDialog3 = new CustomDialog(mContext);
                                customDialog3.createDialog(getString(R.string.main_delete) + "\n"
                                                + DeviceList.get(position).mac, null,
                                        confirm -> {
                                            // The row is removed first, but
                                            // DeviceList.get(position) is still read for the
                                            // history update before that entry is removed at the
                                            // same position and the list is written.
                                            devices.remove(position);
                                            adapter.notifyDataSetChanged();
                                            try {
                                                updateProbeDeviceList(DeviceList.get(position).mac, "", true);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            DeviceList.remove(position);

                                            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                                        }
                                );
                                break;
                        }
                    });

            // Returning true marks the long press as handled, so the item click does not also
            // fire.
            return true;
        });

        // Opens the probe screen; newly bound devices show up when onResume reloads the lists.
        ll_probe.setOnClickListener(v -> {
            Intent i = new Intent();
            i.setClass(mContext, ProbeDeviceActivity.class);
            startActivity(i);
        });

        ll_config.setOnClickListener(v -> {
            Intent i = new Intent();
            i.setClass(mContext, ConfigDeviceActivity.class);
            startActivity(i);
        });

    }//setListener

    //reorders DeviceList to match the dragged list order
    @Override
    public void saveResult(ArrayList<Map<String, Object>> items) {
        // Rebuilds the order by finding each row's MAC in DeviceList with endsWith, keeping the
        // first match. For example, a row MAC "AB" would match a stored "12AB". Rows with no match
        // are dropped from the new order.
        ArrayList<DeviceInfo> array = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {

            for (int j = 0; j < DeviceList.size(); j++) {
                if (DeviceList.get(j).getMac().endsWith(items.get(i).get("device_mac").toString())) {
                    array.add(DeviceList.get(j));
                    break;
                }
            }
        }
        // The same list object is cleared and refilled, so MyApplication.DeviceList sees the new
        // order; the order is written to file in onStop.
        DeviceList.clear();
        for (DeviceInfo obj : array) {
            DeviceList.add(obj);
        }

    }

}
