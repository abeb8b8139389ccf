/*
 * Shows devices found by the SDK scan and lets the user keep them. onResume reloads the saved
 * device and history lists through DavellUtils. probeList then merges the
 * openSdkPackaging.probeList results into the history by MAC, saves it under HISTORY_KEY and
 * refreshes ProbeListAdapter. Swipe-to-refresh repeats the scan. A tap adds the history entry to
 * the device list saved under DEVICE_KEY unless its MAC is already there, a long press deletes one
 * history entry, and the clean button empties the history. Each edit is written through
 * FileManager at once, and the adapter is handed the list again before it redraws.
 */
package com.bratator.airConditioner.probe_device;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.DeviceInfo;
import com.bratator.airConditioner.R;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;
import com.bratator.airConditioner.tools.CustomDialog;
import com.bratator.airConditioner.tools.DavellUtils;
import com.bratator.airConditioner.tools.DialogInter;
import com.bratator.airConditioner.tools.ToastUtils;

import java.util.ArrayList;

public class ProbeDeviceActivity extends AppCompatActivity {

    private Context mContext = this;
    private ProbeListAdapter mAdapter;
    private RelativeLayout mFinish;
    private RelativeLayout mClean;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView listView;
    private DavellUtils davellUtils;
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<DeviceInfo>();
    private ArrayList<DeviceInfo> DeviceList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state bundle means the activity is being recreated; instead of restoring, the
        // whole process is killed.
        if (savedInstanceState != null) {
            Process.killProcess(Process.myPid());
        }
        setContentView(R.layout.device_list_layout);
        davellUtils = new DavellUtils(mContext);
        findView();
        setListener();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // These assignments replace the list objects, so the adapter still holds the earlier
        // HistoryList until probeList passes it the new one.
        DeviceList = davellUtils.getDeviceList();
        HistoryList = davellUtils.getHistoryList();
        probeList();
    }

    public void findView(){

        mFinish = findViewById(R.id.finish);
        mClean = findViewById(R.id.btn_clean);
        mSwipeLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeLayout.setColorSchemeResources(R.color.progress_color);
        listView = findViewById(R.id.device_list_view);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        // The adapter starts with the empty list from the field initializer; onResume supplies the
        // stored history later.
        mAdapter = new ProbeListAdapter(mContext, HistoryList);
        listView.setAdapter(mAdapter);

    }


    public void probeList() {

        // Runs the scan on the main thread and waits for its result, since onResume and the
        // refresh listener call this directly.
        ArrayList<DeviceInfo> deviceInfo = openSdkPackaging.probeList();
        for (int i = 0; i < deviceInfo.size(); i++) {
            DeviceInfo newHistoryDevice = deviceInfo.get(i);
            Log.e("probeList", "getType"+newHistoryDevice.getType());
            boolean add=true;
            // Merge by MAC: e.g. with history [A] and a scan returning A renamed plus B, A's entry
            // takes the new name, key, lock, password, subdevice and type, and B is appended. The
            // inner loop does not stop at a match, so every history entry with that MAC is
            // updated.
            for (int j = 0; j < HistoryList.size(); j++) {

                if (newHistoryDevice.getMac().equals(HistoryList.get(j).getMac())){
                    HistoryList.get(j).setName(newHistoryDevice.getName());
                    HistoryList.get(j).setKey(newHistoryDevice.getKey());
                    HistoryList.get(j).setLock(newHistoryDevice.getLock());
                    HistoryList.get(j).setPassword(newHistoryDevice.getPassword());
                    HistoryList.get(j).setSubdevice(newHistoryDevice.getSubdevice());
                    HistoryList.get(j).setType(newHistoryDevice.getType());
                    add=false;

                }
            }
            if (add){
                HistoryList.add(newHistoryDevice);
            }

        }

        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);

        // Only names are copied into the shared MyApplication.DeviceList, and only for MACs
        // present in the scan; this list is not written to a file here.
        if(MyApplication.DeviceList!=null&&MyApplication.DeviceList.size()>0){
            for (int j = 0; j < deviceInfo.size(); j++) {
                DeviceInfo nameDevice = deviceInfo.get(j);
                for (int t = 0; t < MyApplication.DeviceList.size(); t++) {

                    if (nameDevice.getMac().equals(MyApplication.DeviceList.get(t).getMac())) {
                        MyApplication.DeviceList.get(t).setName(nameDevice.getName());
                    }
                }
            }
        }

        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
        mAdapter.setHistoryList(HistoryList);
        mAdapter.notifyDataSetChanged();

        // One second later the spinner is stopped and the success toast is shown, whatever the
        // scan returned, including an empty list.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(false);
                ToastUtils.showToast(mContext, getString(R.string.refresh_successed));
            }
        }, 1000);


    }


    public void setListener() {

        mSwipeLayout.setOnRefreshListener(() -> {
            probeList();
        });

        mFinish.setOnClickListener(v -> {

                finish();

        });

        mClean.setOnClickListener(v -> {

            CustomDialog customDialog = new CustomDialog(mContext);
            DialogInter dialogInter = (confirmed) -> {
                HistoryList.clear();
                FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
                mAdapter.setHistoryList(HistoryList);
                mAdapter.notifyDataSetChanged();
            };
            customDialog.createDialog(getString(R.string.hint), getString(R.string.delete_device_hint2), dialogInter);

        });


        // position is captured at click time and used in the dialog callback to pick the history
        // entry; an empty DeviceList skips the duplicate check and adds directly.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            CustomDialog customDialog = new CustomDialog(mContext);
            DialogInter dialogInter = (confirmed) -> {

                if(DeviceList.size()!=0){
                    if(isAdd(HistoryList.get(position).getMac())){

                        ToastUtils.showToast(mContext,getString(R.string.been_added));
                    }else{
                        addDataToDeviceList(position);
                    }
                }else{
                    addDataToDeviceList(position);
                }



            };

            customDialog.createDialog(getString(R.string.add),HistoryList.get(position).getName()+getString(R.string.joinlist), dialogInter);





        });


        listView.setOnItemLongClickListener((parent, view, position, id) -> {

            CustomDialog customDialog = new CustomDialog(mContext);
            DialogInter dialogInter = (confirmed) -> {
                // Removes the entry at the long-pressed position, then saves and redraws the same
                // way as the clean button.
                HistoryList.remove(position);
                FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
                mAdapter.setHistoryList(HistoryList);
                mAdapter.notifyDataSetChanged();
            };
            customDialog.createDialog(getString(R.string.hint), getString(R.string.delete_device_hint), dialogInter);

            return true;
        });


    }
    private void addDataToDeviceList(int position) {
        // The same DeviceInfo object goes into both lists, so later in-place updates to the
        // history entry also show in DeviceList until onResume reloads the lists.
        DeviceList.add(HistoryList.get(position));
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        ToastUtils.showToast(mContext, getString(R.string.successfully_added));
    }

    /**
     * Compares MACs one by one and stops at the first match; returns false for an empty
     * DeviceList.
     */
    private boolean isAdd(String mac) {
        boolean isAdd=false;
        for(int j=0;j<DeviceList.size();j++){
           if(mac.equals(DeviceList.get(j).getMac())){
               isAdd=true;
               break;
           }

        }

        return isAdd;
    }


}
