/*
 * Provisions nearby devices onto the phone's current Wi-Fi network from a single screen. Once
 * location permission is granted, it reads the network's SSID, gateway and frequency, and it
 * restores a remembered password from shared preferences. The start button runs one of two paths
 * on a worker thread: a Bluetooth configuration, used once the Bluetooth receive callback has
 * reported state 1, or else a one-key easy-config. Before the press, AmassThread probes every 0.5
 * s to build a baseline list, until the 5 s timeout or the press stops it. After an easy-config,
 * AfterThread keeps probing and a check 15 s later compares the two lists. Devices found on either
 * path are merged by MAC into the list from davellUtils.getDeviceList and written back with
 * FileManager. A loading dialog is shown and hidden through myHandler messages, and dismissing it
 * cancels whichever path is active.
 */
package com.bratator.airConditioner;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.broadlink.bleconfig.BLSBLEConfigApi;
import cn.com.broadlink.bleconfig.bean.BLEConfigCallbackInfo;
import cn.com.broadlink.bleconfig.bean.BLEConfigInfo;
import cn.com.broadlink.bleconfig.helper.BLEFastconHelper;
import cn.com.broadlink.bleconfig.interfaces.OnBLEConfigCallback;

import com.google.gson.JsonObject;
import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;
import com.bratator.airConditioner.probe_device.ProbeDeviceActivity;
import com.bratator.airConditioner.tools.CustomDialog;
import com.bratator.airConditioner.tools.DavellUtils;
import com.bratator.airConditioner.tools.DialogInter;
import com.bratator.airConditioner.tools.ToastUtils;

import java.util.ArrayList;

public class ConfigDeviceActivity extends AppCompatActivity{

    /**
     * The activity itself, used as the context for toasts, dialogs, permission checks and the
     * helper objects.
     */
    private Context mContext=ConfigDeviceActivity.this;
    private RelativeLayout mFinish;
    private ImageView mSwitchWifi;
    private EditText mWifiSsid;
    private EditText mWifiPSW;
    private CheckBox mShowPassword;
    private CheckBox mKeepKey;
    private Button mBtnEasyConfig;
    private TextView tv_help;
    private Dialog progressbarDialog;
    /**
     * Filled by InitNet from NetworkUtil and handed to easyConfig by the start button.
     */
    private String gateway;
    DavellUtils davellUtils;
    SharedPreferences sharedPreferences;
    boolean cycleAmass = true;//只有当cycleAmass为true的时候AmassThread线程才会一直执行
    boolean AfterCycle = true;//只有当AfterCycle为true的时候AfterThread线程才会一直执行
    /**
     * Baseline probe results from before configuration starts; AmassThread replaces this reference
     * with each probeListAndAmass return value.
     */
    ArrayList<DeviceInfo> AmassList =new ArrayList<DeviceInfo>();
    /**
     * Probe results gathered after an easy-config has started; the 15 s check compares them
     * against AmassList.
     */
    ArrayList<DeviceInfo> AfterList =new ArrayList<DeviceInfo>();
    AmassThread mAmassThread;
    AfterThread mAfterThread;
    /**
     * Set true only by the loading dialog's cancel button and reset to false on each start press;
     * easyConfig and BleConfig read it to show the cancellation toast.
     */
    boolean isByUesrCancle = false;

    /**
     * Both start at -100, which matches neither state 1 nor state 4, until a Bluetooth callback
     * overwrites them; errCode is only logged.
     */
    int errCode = -100;
    int mBleState = -100;
    /**
     * Turned true by the receive-service callback when it reports state 1, and never set back to
     * false here; it selects the Bluetooth path for the start button, the cancel button and the
     * dialog's dismiss listener.
     */
    boolean isBleConFig = false;

    /**
     * Counts distinct MACs that reported success in BleConfig; successed holds them so that
     * repeats of one MAC count once. For example, reports for A, A and B leave Number at 2.
     */
    int Number = 0;
    ArrayList<String> successed = new ArrayList<>();

    //配网时的WiFi频段
    private int wiFiFrequency;

    /**
     * Built during construction on the main thread, so messages sent from worker threads and SDK
     * callbacks run the dialog code on the UI thread: 0x0101 builds and shows the loading dialog,
     * 0x0102 hides it.
     */
    Handler myHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 0x0101 :
                    Toast.makeText(mContext, getString(R.string.config_device_add_waiting),Toast.LENGTH_SHORT).show();
                    // 创建ProgressBar
                    creatDialog(getString(R.string.loading_dialog_with_cancle));
                    // Runs on every dismissal, whether it comes from the cancel button, a 0x0102
                    // message or CancelEasyConfig, and calls the cancel that matches the path in
                    // use.
                    progressbarDialog.setOnDismissListener(dialog -> {
                        Log.e("ConfigDeviceActivity","onDismiss");
                        if(isBleConFig){
                            CancelBleConfig();
                        }else {
                            //取消一键配网
                            CancelEasyConfig();
                        }


                    });
                    progressbarDialog.show();
                    break;
                case 0x0102 :
                    // 0x0102 can arrive several times for one dialog, for example from
                    // CancelEasyConfig inside the dismiss listener, so the isShowing check makes
                    // repeats harmless.
                    if (progressbarDialog.isShowing())
                    {
                        progressbarDialog.dismiss();
                    }
                    break;
                default:
            }
        }

    };
    /**
     * Static, so the 800 ms window in isFastDoubleClick is shared by every instance of this
     * activity.
     */
    private static long lastClickTime;
    /**
     * Request code for the Bluetooth permission request; the location request uses 9528 instead,
     * and onRequestPermissionsResult tells them apart by these two codes.
     */
    private final int REQUEST_PERMISSION_CODE = 1001;
    // set when the user refuses a request, so that a resume does not ask again
    private boolean locationRefused, bluetoothRefused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_device_layout);

        //获取sharedPreferences对象
        sharedPreferences = getSharedPreferences("keepkey",MODE_PRIVATE);

        davellUtils = new DavellUtils(mContext);
        // findView reads sharedPreferences, so it has to come after the assignment above;
        // setListener needs the views that findView looks up.
        findView();
        setListener();
    }

    @Override
    protected void onStart() {
        // Each onStart posts a new 5 s timeout, but the null check below means at most one
        // AmassThread is ever created for this activity instance.
        timeout();//5s超时关闭AmassThread
        //每0.5秒探测一次
        if (mAmassThread==null){
            mAmassThread=new AmassThread();
            mAmassThread.start();
        }

        super.onStart();
    }

    /**
     * Each resume re-runs initView, so returning from the Wi-Fi picker or Bluetooth settings
     * re-reads the SSID, gateway and band and checks the permissions again.
     */
    @Override
    protected void onResume() {
        // 初始化
        initView();
        Log.e("onResume","onResume");
        super.onResume();
    }

    /**
     *关闭Amass
     */
    public void timeout(){
        // Created in onStart on the main thread, so the flag is cleared on that thread while
        // AmassThread reads it from its own thread.
        new Handler().postDelayed(
                //指定需要去执行的任务
                () -> {
                    // Clearing the flag ends AmassThread's loop at its next check, after the
                    // current probe and 0.5 s sleep.
                    cycleAmass = false;
                }, 5000);
    }

    /**
     *关闭AfterThread
     */
    public void Aftertimeout(){
        // Posts the clear of AfterCycle 10 s later through a Handler on the calling thread's
        // looper.
        new Handler().postDelayed(
                //指定需要去执行的任务
                () -> {
                    AfterCycle = false;
                }, 10000);
    }

    private void StartBleSearch(){
        // Starts the SDK's receive service and registers a callback on the BLEFastconHelper
        // singleton; only onConfigResult does anything, and the timeout and stop callbacks are
        // empty.
        BLSBLEConfigApi.startBleReceiveService();

        BLEFastconHelper.getInstance().setOnBLEConfigCallback(new OnBLEConfigCallback() {

            @Override
            public void onTimeout() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onConfigResult(BLEConfigCallbackInfo result) {
                // The latest result overwrites both fields; state 1 also switches the next start
                // press to the Bluetooth path.
                errCode = result.getErrCode();
                Log.e("errCode", "errCode="+errCode);
                mBleState = result.getState();
                Log.e("mBleState", "mBleState="+mBleState);
                //扫描到设备
                if(mBleState == 1){
                    isBleConFig = true;
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clearing both flags stops the probe threads at their next loop check. Removing
        // easyCHandler's pending work drops any 15 s check, so it cannot open dialogs on a
        // finished activity.
        cycleAmass = false;
        AfterCycle = false;
        easyCHandler.removeCallbacksAndMessages(null);
        BLSBLEConfigApi.stopBleReceiveService();
        //获取输入的密码
        String s=mWifiPSW.getText().toString();
        // The password is stored whenever the field is non-empty, whatever the keep box says;
        // findView restores it only when iskeep is true. An empty field leaves the earlier stored
        // value in place.
        if (!s.isEmpty()){
            //编辑sharedPreferences对象
            SharedPreferences.Editor e= sharedPreferences.edit();
            //存储密码
            e.putString("password",s);
            e.commit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the loading dialog is showing calls CancelEasyConfig; a non-zero code
        // consumes the key so the screen stays open, while 0 falls through to the default back
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK &&
                null!=progressbarDialog && progressbarDialog.isShowing()) {
            Integer code = CancelEasyConfig();
            if(code != 0){
                return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    public void findView(){
        mFinish=findViewById(R.id.finish);
        mSwitchWifi=findViewById(R.id.switch_wifi);
        mWifiSsid=findViewById(R.id.ssid);
        mWifiPSW=findViewById(R.id.password);
        mShowPassword=findViewById(R.id.pass_show);
        mKeepKey=findViewById(R.id.pass_remember);
        mBtnEasyConfig=findViewById(R.id.btn_start);
        tv_help=findViewById(R.id.tv_help);
        // iskeep is written by the keep-password checkbox listener; when it is set, the saved
        // password and the ticked box are both restored.
        boolean iskeep=sharedPreferences.getBoolean("iskeep",false);
        if (iskeep){
            String password=sharedPreferences.getString("password","");
            mWifiPSW.setText(password);
            mKeepKey.setChecked(true);
        }else {
            mKeepKey.setChecked(false);
        }

    }

    /**
     * Called from every onResume, so permissions are checked again each time the user returns.
     * Only when both location permissions are granted does InitNet read the Wi-Fi details; the
     * dialog otherwise requests them under code 9528, unless the user has refused them here.
     */
    public void initView(){
        //读取WIFI信息需要位置权限
        int locationPermission = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int locationPermission1 = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both fine and coarse location are needed before the SSID, gateway and frequency are
        // read.
        if(locationPermission == PackageManager.PERMISSION_GRANTED &&
                locationPermission1 == PackageManager.PERMISSION_GRANTED){//有权限
            InitNet();
        }else if (!locationRefused){
            //提示用户申请位置权限
            AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(getString(R.string.apply_for_permission));
            dialogBuilder.setMessage(getString(R.string.apply_for_permission2));
            dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The outcome comes back in onRequestPermissionsResult under code 9528.
                    ActivityCompat.requestPermissions(ConfigDeviceActivity.this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 9528);
                }
            });
            dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Refusing here only shows a toast and does not set locationRefused, so the
                    // dialog appears again on the next resume.
                    Toast.makeText(mContext, getString(R.string.not_authorized),
                            Toast.LENGTH_SHORT).show();
                }
            });
            dialogBuilder.show();
        }

    }

    private void InitNet(){
        // The SSID is read before startScan is called and goes into an editable field, so the user
        // can still change it before pressing start.
        NetworkUtil networkInfo = new NetworkUtil(mContext);
        String wifissid = networkInfo.getWIFISSID();
        networkInfo.startScan();
        mWifiSsid.setText(wifissid);
        // Sets the underline flag on the help text's Paint so it looks like a link.
        tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // wiFiFrequency is checked by the start button to refuse networks above 5000 MHz.
        gateway = networkInfo.getGateWay();
        //获取当前WiFi网络的频段，单位：MHz
        wiFiFrequency = networkInfo.getWiFiFrequency();

        //检查蓝牙权限
        initPermission();
    }

    //初始化蓝牙（这里只判断蓝牙打开失败）
    public void initBLE(){
        // With Bluetooth on, the receive service starts at once; otherwise the user is sent to
        // Bluetooth settings, and initPermission runs this again on the next resume.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()){
            StartBleSearch();
        }else {
            // The static flag is cleared before the dialog is shown, so this prompt appears only
            // once while the flag stays false; the callback opens Bluetooth settings whatever
            // is_ok holds.
            if (MyApplication.isFirstIn){
                MyApplication.isFirstIn=false;
                CustomDialog customDialog = new CustomDialog(mContext);
                customDialog.createDialog("", getString(R.string.turn_on_Bluetooth),
                        new DialogInter() {
                            @Override
                            public void callback(boolean is_ok) {
                                Intent enableBtIntent =new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(enableBtIntent);
                            }
                        });
            }
        }
    }

    //初始化蓝牙权限
    private void initPermission() {
        int bluetoothScanPermission = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_SCAN);
        int bluetoothAdvertisePermission = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        int bluetoothConnectPermission = ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.BLUETOOTH_CONNECT);
        // Only Android 12 (API S) and later need the runtime scan, advertise and connect
        // permissions; older versions go straight to initBLE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            if(bluetoothScanPermission == PackageManager.PERMISSION_GRANTED &&
                    bluetoothAdvertisePermission == PackageManager.PERMISSION_GRANTED &&
                    bluetoothConnectPermission == PackageManager.PERMISSION_GRANTED){
                //有权限
                initBLE();
            }else if (!bluetoothRefused){
                //请求获取权限
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE,
                        Manifest.permission.BLUETOOTH_CONNECT,
                }, REQUEST_PERMISSION_CODE);
            }
        }else {
            initBLE();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case REQUEST_PERMISSION_CODE:
                Log.e("蓝牙权限", "蓝牙权限");
                // Only grantResults[0] is checked, which is BLUETOOTH_SCAN for this request and
                // ACCESS_FINE_LOCATION for 9528.
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initBLE();
                } else {
                    // Keeps initPermission from asking again on later resumes of this activity
                    // instance.
                    bluetoothRefused = true;
                    Toast.makeText(mContext, getString(R.string.turn_on_Bluetooth),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 9528://位置权限用于获取WIFI
                Log.e("位置权限", "位置权限");
                if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    InitNet();
                } else {
                    locationRefused = true;
                    Toast.makeText(mContext, getString(R.string.not_authorized),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    public void BleConfig(String ssid,String password,int searchTimeout){
        // Runs on the start button's worker thread. searchTimeout is in seconds and becomes
        // milliseconds, so the button's 20 becomes 20000. Results arrive through the callback
        // below.
        BLSBLEConfigApi.startDeviceConfigWithInfo(new BLEConfigInfo(ssid,password,""), (searchTimeout)*1000, new OnBLEConfigCallback() {
            @Override
            public void onConfigResult(BLEConfigCallbackInfo result) {
                // Only state 4 is handled as a success, which carries the MAC, token and type used
                // below.
                mBleState = result.getState();
                Log.e("mBleState", "mBleState="+mBleState);
                //配置成功的回调
                if(mBleState == 4){
                    Log.e("mBleState", "进来过");
                    //mac、token、type，入库
                    String mac = result.getMac();

                    // A MAC counts toward Number only the first time it reports success, but the
                    // stored list below is still rewritten on every report.
                    if( !successed.contains(mac) ){
                        successed.add(mac);
                        Number++;
                    }

                    // The stored MAC is the colon form from AddColon, and that form is also what
                    // isAddBle and the loop below compare against.
                    String newMac = davellUtils.AddColon(mac);
                    Log.e("onConfigResult","mac="+newMac);
                    String token = result.getToken();
                    int type = result.getType();

                    // Apart from the MAC, token and type, every field gets a fixed value: the
                    // name, password 1, id 1, lock 0 and subdevice 1.
                    DeviceInfo newDevice =new DeviceInfo();
                    newDevice.setMac(newMac);
                    newDevice.setKey(token);
                    newDevice.setType(type+"");
                    newDevice.setName("HVAC-HV2");
                    newDevice.setPassword(1);
                    newDevice.setId(1);
                    newDevice.setLock(0);
                    newDevice.setSubdevice(1);

                    // The list is read fresh on each success and the whole list is written back,
                    // so this path and the easy-config path both update the same stored list.
                    ArrayList<DeviceInfo> DeviceList=davellUtils.getDeviceList();
                    //判断DeviceList中是否有相同MAC的数据
                    if (isAddBle(newMac,DeviceList)){//有
                        //找到相同的MAC，修改原有数据
                        for(int i=0;i<DeviceList.size();i++){
                            // Every entry whose MAC matches is updated in place, keeping its
                            // position; the MAC itself is not rewritten.
                            if (DeviceList.get(i).getMac().equals(newMac)){
                                Log.e("mBleState", "MAC相同");
                                DeviceList.get(i).setId(newDevice.getId());
                                DeviceList.get(i).setKey(token);
                                DeviceList.get(i).setLock(0);
                                DeviceList.get(i).setName(newDevice.getName());
                                DeviceList.get(i).setPassword(newDevice.getPassword());
                                DeviceList.get(i).setSubdevice(newDevice.getSubdevice());
                                DeviceList.get(i).setType(newDevice.getType());

                            }
                        }
                        Log.e("mBleState", "MAC相同往下走");
                        //往文件中写数据
                        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                    }else {//无
                        // A MAC not yet stored is appended as a new device.
                        DeviceList.add(newDevice);
                        //往文件中写数据
                        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                    }


                }

            }

            @Override
            public void onStopped() {
                Log.e("ConfigDeviceActivity", "onStopped");

            }

            // The loading dialog is hidden first, then the outcome depends on Number. Two distinct
            // MACs show the success text followed by 2; zero shows the failure text. Both dialogs
            // finish the activity from their callback.
            @Override
            public void onTimeout() {
                //停止查找加载框
                myHandler.sendEmptyMessage(0x0102);

                if(Number > 0 ){
                    // runOnUiThread posts the dialog to the main thread when the callback arrives
                    // on another thread.
                    runOnUiThread(()->{
                        Log.e("ConfigDeviceActivity", "配置成功");
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint),
                                getString(R.string.successfully_added)+""+ Number,
                                new DialogInter() {
                                        @Override
                                        public void callback(boolean is_ok) {
                                            finish();
                                        }
                                });
                    });

                }else {
                    runOnUiThread(()->{
                        Log.e("ConfigDeviceActivity", "配置失败");
                        CustomDialog customDialog = new CustomDialog(mContext);
                        customDialog.createDialog(getString(R.string.hint),
                                getString(R.string.config_fail),
                                new DialogInter() {
                                    @Override
                                    public void callback(boolean is_ok) {
                                        finish();
                                    }
                                });
                    });

                }

            }
        });

        // 用户手动取消时提示
        runOnUiThread(()->{
            // Runs once startDeviceConfigWithInfo returns, and shows the toast only if the cancel
            // button has set isByUesrCancle by then.
            Log.e("ConfigDeviceActivity", "makeText");
            if (isByUesrCancle){
                Toast.makeText(mContext, R.string.unconfigure, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //判断列表中是否有相同MAC数据
    private boolean isAddBle(String mac,ArrayList<DeviceInfo> DeviceList) {
        //判断DeviceList中是否有相同的数据
        boolean found = false;
        // A linear scan that stops at the first equal MAC; entries whose MAC is null simply don't
        // match, because the call is made on the argument.
        for(int i=0;i<DeviceList.size();i++){
            if (mac.equals(DeviceList.get(i).getMac())){
                found = true;
                break;
            }
        }
        return found;
    }

    //判断列表中是否有相同MAC数据
    private boolean isAddEasyConfig(String mac,ArrayList<DeviceInfo> DeviceList) {
        //判断DeviceList中是否有相同的数据
        boolean found = false;
        // Does the same scan as isAddBle, here for the easy-config merge.
        for(int i=0;i<DeviceList.size();i++){
            if (mac.equals(DeviceList.get(i).getMac())){
                found = true;
                break;
            }
        }
        return found;
    }

    public void easyConfig(String ssid,String password,String gateway,int timeOut) {
        //开启AfterThread，15s后检查是否有新的设备
        Log.e("ConfigDeviceActivity", "开始easyConfig");
        // Blocks the start button's worker thread until the SDK returns a JsonObject; its CODE
        // field picks the branch below. The gateway argument is passed through from the caller.
        JsonObject returnJson = openSdkPackaging.easyConfig(ssid, password,null,timeOut);
        //获取code
        int code = returnJson.get(DVConstants.CODE).getAsInt();
        //获取msg
        String msg = returnJson.get(DVConstants.MSG).getAsString();
        // After a user cancel, only a toast is shown: no 15 s check is scheduled and AfterThread
        // is not started.
        if(isByUesrCancle){
            runOnUiThread(()->{
                Log.e("ConfigDeviceActivity", "用户手动取消配置");
                ToastUtils.showToast(mContext, getString(R.string.userCancels));
            });
        }else {
            // Both branches schedule the same 15 s check. They differ only in the failure prompt:
            // code 0 leads to PromptAddError, which offers manual adding, and a non-zero code
            // leads to PromptAddFailed.
            if(code == 0){
                // easyCHandler belongs to the main thread, so this runnable and its dialogs run on
                // the UI thread 15 s later, even though it is posted from a worker.
                easyCHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //15秒后的处理
                        AfterCycle = false;
                        //停止查找加载框
                        myHandler.sendEmptyMessage(0x0102);
                        Log.e("ConfigDeviceActivity", "循环结束");
                        //判断AfterList是否为空
                        if(AfterList.isEmpty()){
                            //提示添加失败
                            PromptAddError();

                        }else {
                            // An exception from FindingNewDevices is logged and leaves newList
                            // null, which leads to the failure prompt.
                            ArrayList<DeviceInfo> newList = null;
                            try {
                                newList =davellUtils.FindingNewDevices(AfterList,AmassList);
                            }catch (Exception e1){
                                Log.e("ConfigDeviceActivity", "空指针");
                            }

                            if (newList != null){
                                // Devices whose MAC is already stored have their id, key, name,
                                // password, lock and subdevice copied over, keeping the stored
                                // type; unknown MACs are appended. The whole list is then written
                                // once.
                                ArrayList<DeviceInfo> DeviceList=davellUtils.getDeviceList();
                                //判断DeviceList中是否有相同的数据
                                for(int n=0;n<newList.size();n++) {
                                    //判断
                                    if (isAddEasyConfig(newList.get(n).getMac(),DeviceList)){
                                        //有
                                        //更新原有的设备信息
                                        for(DeviceInfo s : DeviceList){
                                            if (newList.get(n).getMac()
                                                    .equals(s.getMac())){
                                                s.setId(newList.get(n).getId());
                                                s.setKey(newList.get(n).getKey());
                                                s.setName(newList.get(n).getName());
                                                s.setPassword(newList.get(n).getPassword());
                                                s.setLock(newList.get(n).getLock());
                                                s.setSubdevice(newList.get(n).getSubdevice());
                                            }
                                        }
                                    }else {
                                        //无
                                        DeviceList.add(newList.get(n));
                                    }
                                }

                                //往文件中写数据
                                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);

                                //提示添加成功
                                PromptAddSuccessed();
                            }else {
                                //提示添加失败
                                PromptAddError();
                            }

                        }
                    }
                }, 15000);//延迟15s
                // The flag is set before the thread starts so its loop runs until the 15 s check
                // above clears it.
                AfterCycle = true;
                if (mAfterThread==null){
                    mAfterThread=new AfterThread();
                    mAfterThread.start();
                }
            }else {
                easyCHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //15秒后的处理
                        AfterCycle = false;
                        //停止查找加载框
                        myHandler.sendEmptyMessage(0x0102);
                        Log.e("ConfigDeviceActivity", "循环结束");
                        //判断AfterList是否为空
                        if(AfterList.isEmpty()){
                            //提示添加失败
                            Log.e("doing", "1");
                            // When no probe results came in after a failed start, the user is told
                            // the configuration failed and is not offered manual adding.
                            PromptAddFailed();

                        }else {
                            ArrayList<DeviceInfo> newList = null;
                            try {
                                newList =davellUtils.FindingNewDevices(AfterList,AmassList);
                            }catch (Exception e1){
                                Log.e("ConfigDeviceActivity", "空指针");
                            }

                            if (newList != null){
                                ArrayList<DeviceInfo> DeviceList=davellUtils.getDeviceList();
                                //判断DeviceList中是否有相同的数据
                                for(int n=0;n<newList.size();n++) {
                                    //判断
                                    if (isAddEasyConfig(newList.get(n).getMac(),DeviceList)){
                                        //有
                                        //更新原有的设备信息
                                        for(DeviceInfo s : DeviceList){
                                            if (newList.get(n).getMac()
                                                    .equals(s.getMac())){
                                                s.setId(newList.get(n).getId());
                                                s.setKey(newList.get(n).getKey());
                                                s.setName(newList.get(n).getName());
                                                s.setPassword(newList.get(n).getPassword());
                                                s.setLock(newList.get(n).getLock());
                                                s.setSubdevice(newList.get(n).getSubdevice());
                                            }
                                        }
                                    }else {
                                        //无
                                        DeviceList.add(newList.get(n));
                                    }
                                }

                                //往文件中写数据
                                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);

                                //提示添加成功
                                PromptAddSuccessed();
                            }else {
                                //提示添加失败
                                PromptAddFailed();
                            }

                        }
                    }
                }, 15000);//延迟15s
                // Same as the success branch: the loop runs until the 15 s check clears the flag.
                AfterCycle = true;
                if (mAfterThread==null){
                    mAfterThread=new AfterThread();
                    mAfterThread.start();
                }

            }

        }

    }

    //15s没有收到设备信息，提示手动添加
    public void PromptAddError(){
        // Finishes this screen and opens ProbeDeviceActivity so the device can be added manually.
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.createDialog(getString(R.string.hint),
                getString(R.string.add_error_add_manually),
                new DialogInter() {
                    @Override
                    public void callback(boolean is_ok) {
                        ConfigDeviceActivity.this.finish();
                        ConfigDeviceActivity.this.startActivity(
                                new Intent().setClass(mContext,
                                        ProbeDeviceActivity.class));
                    }
                });
    }

    //15s内有新的设备加入，添加成功
    public void PromptAddSuccessed(){
        // Shown after the merged list has been written; confirming closes the screen.
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.createDialog(getString(R.string.hint),
                getString(R.string.successfully_added),
                new DialogInter() {
                    @Override
                    public void callback(boolean is_ok) {
                        finish();
                    }
                });
    }

    //配置失败，提示添加失败
    public void PromptAddFailed(){
        CustomDialog customDialog = new CustomDialog(mContext);
        customDialog.createDialog(getString(R.string.hint),
                getString(R.string.config_device_add_fail),
                new DialogInter() {
                    @Override
                    public void callback(boolean is_ok) {
                        finish();
                    }
                });
    }

    /**
     * Created at construction on the main thread; it holds only the 15 s checks, which onDestroy
     * removes.
     */
    Handler easyCHandler = new Handler();

    public Integer CancelBleConfig() {
        // The SDK's return code is logged and passed back to the caller.
        int cancelCode = BLSBLEConfigApi.stopDeviceConfig();
        Log.e("ConfigDeviceActivity", "执行取消stopDeviceConfig"+cancelCode);

        return cancelCode;
    }

    /**
     *  取消一键配网
     */
    public Integer CancelEasyConfig() {
        //关闭进度弹框
        myHandler.sendEmptyMessage(0x0102);
        //取消一键配网
        JsonObject returnJson =  openSdkPackaging.CancelEasyConfig();
        //获取code
        int code = returnJson.get(DVConstants.CODE).getAsInt();
        //获取msg
        String msg = returnJson.get(DVConstants.MSG).getAsString();
        // The 0x0102 sent above hides the dialog, whose dismiss listener may call this again; the
        // second 0x0102 is ignored by the isShowing check. Callers treat a code of 0 as permission
        // to leave the screen.
        Log.e("ConfigDeviceActivity", "执行取消"+msg);

        return code;
    }

    public void setListener() {

        // While configuration is showing its loader, leaving needs a successful cancel; a non-zero
        // code keeps the screen open.
        mFinish.setOnClickListener(v -> {
            // loading dialog显示时先停止easyconfig，取消失败则不退出
            if (null!=progressbarDialog && progressbarDialog.isShowing()){
                Integer code = CancelEasyConfig();
                if(code != 0){
                    return;
                }
            }
            finish();
        });

        mShowPassword.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                // setSelection keeps the cursor at the end of the text after the input type
                // changes.
                mWifiPSW.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                mWifiPSW.setSelection(mWifiPSW.getText().length());
            }else {
                mWifiPSW.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mWifiPSW.setSelection(mWifiPSW.getText().length());
            }
        });

        // Only the iskeep flag is stored here; the password itself is saved in onDestroy and
        // restored by findView.
        mKeepKey.setOnCheckedChangeListener((compoundButton, b) -> {
            //编辑sharedPreferences对象
            SharedPreferences.Editor e= sharedPreferences.edit();
            if (b) {
                //存储布尔值
                e.putBoolean("iskeep",true);
                e.commit();
            }else {
                e.putBoolean("iskeep",false);
                e.commit();
            }
        });

        mBtnEasyConfig.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The frequency is in MHz, so a 5 GHz network such as 5180 brings up a prompt to
                // pick another network, while 2437 goes ahead. A value still at 0 because InitNet
                // has not run also goes ahead.
                if(wiFiFrequency > 5000){
                    //创建提示框
                    CustomDialog customDialog = new CustomDialog(mContext);
                    customDialog.createDialog("",
                            getString(R.string.wifi_err_tip),
                            new DialogInter() {
                                @Override
                                public void callback(boolean is_ok) {
                                    //跳转WiFi列表，切换配网WiFi
                                    startActivity(new Intent()
                                            .setAction("android.net.wifi.PICK_WIFI_NETWORK"));

                                }
                            });
                }else {
                    // Cleared on each start so that an earlier cancel does not affect this run.
                    isByUesrCancle = false;
                    //配置设备
                    //先关闭探测
                    cycleAmass = false;
                    //判断进度条dialog是否弹出
                    if (null!=progressbarDialog && progressbarDialog.isShowing()){
                        // Stops a second start while a run is in progress; baseline probing has
                        // already been stopped by this point.
                        return;
                    }
                    //显示进度条，处理耗时操作
                    myHandler.sendEmptyMessage(0x0101);
                    // 耗时操作放到新线程执行，避免卡住ui
                    String configName = mWifiSsid.getText().toString();
                    // Both values are read on the UI thread, before the worker starts, and
                    // captured by the lambda below.
                    String configPassword = mWifiPSW.getText().toString();

                    // Either path blocks, so it runs off the UI thread; the Bluetooth run gets a
                    // 20 s search and easy-config gets a timeout of 1.
                    new Thread(()->{
                        if (isBleConFig){
                            Log.e("ConfigDeviceActivity", "开始蓝牙配置" );
                            BleConfig(configName,configPassword,20);
                        }else {
                            Log.e("ConfigDeviceActivity", "开始一键配置" );
                            easyConfig(configName,configPassword,gateway,1);

                        }


                    }).start();

                }

            }
        });

        // Shows a hint dialog with the network check and help text.
        tv_help.setOnClickListener(v-> new CustomDialog(mContext)
                .createHint(getString(R.string.config_device_check),
                        getString(R.string.config_device_help_info)));

        // Opens the system Wi-Fi picker; on return, onResume reads the new SSID.
        mSwitchWifi.setOnClickListener(v->startActivity(new Intent()
                .setAction("android.net.wifi.PICK_WIFI_NETWORK")));
    }


    // 自定义ProgressBar
    public void creatDialog(String tip) {
        // Each call builds a new Dialog and replaces progressbarDialog; the inflated dialog_view
        // layout becomes its content.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // 得到加载view
        View v = inflater.inflate(R.layout.loading_dialog_with_cancle, null);
        // 加载布局
        LinearLayout layout = v.findViewById(R.id.dialog_view);
        TextView tipTextView =  v.findViewById(R.id.tipTextView);
        ImageView spaceshipImage =  v.findViewById(R.id.img);
        // 取消
        TextView cancle =  v.findViewById(R.id.cancle);

        cancle.setOnClickListener(v1 -> {
            Log.e("ConfigDeviceActivity","点击了取消按钮");
            // The flag is set before cancelling so that easyConfig and BleConfig see it. The
            // dismiss below also fires the dismiss listener, which calls the matching cancel a
            // second time.
            isByUesrCancle = true;

            if(isBleConFig){
                CancelBleConfig();
            }else {
                CancelEasyConfig();
            }

            progressbarDialog.dismiss();

        });
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(mContext, R.anim.loading_animation);
        // 使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(tip);
        // 创建自定义样式dialog
        progressbarDialog = new Dialog(mContext, R.style.loading_dialog);
        // Not cancelable, so the back key or a touch outside does not close it; the cancel button
        // and 0x0102 messages do.
        progressbarDialog.setCancelable(false);
        // 设置布局
        progressbarDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }
    //防止多次点击
    public static boolean isFastDoubleClick() {
        // Within 800 ms of the last accepted click it returns true and leaves lastClickTime alone.
        // For clicks at 0, 500 and 1000 ms, the second returns true and the third returns false,
        // since 1000 is measured from the first. A zero or negative gap counts as a new click.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime ;
        if ( 0 < timeD && timeD < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    //每0.5秒一次循环，只有在cycleAmass为true的时候才执行
    class AmassThread extends Thread{
        @Override
        public void run() {
            // The list returned by each probe replaces AmassList. An exception is logged and the
            // loop keeps going, keeping the previous list.
            while (cycleAmass){
                try{
                    AmassList = davellUtils.probeListAndAmass(AmassList,false);
                }catch (Exception e1){
                    Log.e("ConfigDeviceActivity", "probeListAndAmass空指针");
                }
                try {
                    Thread.sleep(500);
                    Log.e("ConfigDeviceActivity","AmassThread——sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //每0.5秒一次循环，只有在AfterCycle为true的时候才执行
    class AfterThread extends Thread{
        @Override
        public void run() {
            Log.e("ConfigDeviceActivity","5秒查找循环开始");
            // Runs until AfterCycle is cleared, sleeping 0.5 s between probes; with the 15 s check
            // that is about 30 rounds.
            while (AfterCycle){
                try{
                    // Same pattern as AmassThread, but AfterList is passed with true and only the
                    // 15 s check or onDestroy clears AfterCycle.
                    AfterList = davellUtils.probeListAndAmass(AfterList,true);
                }catch (Exception e1){
                    Log.e("ConfigDeviceActivity", "probeListAndAmass空指针");
                }
                try {
                    Thread.sleep(500);
                    Log.e("ConfigDeviceActivity","AfterThread——sleep");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * A countdown whose ticks do nothing; when it finishes it clears cycleAmass, the same effect
     * as timeout.
     */
    private class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            cycleAmass=false;
        }
    }
}
