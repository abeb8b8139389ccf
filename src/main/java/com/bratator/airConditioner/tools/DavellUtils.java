/*
 * Helpers for the device screens: loading the saved device and history lists from FileManager,
 * merging or filtering freshly probed devices against them, mapping state names and error codes to
 * drawables and strings, building hex request frames with a check value appended, and drawing one
 * day's schedule bar. String lookups, the EU check and the version lookup go through the Context
 * given to the constructor. The fast-click guard keeps its last timestamp per instance, so it only
 * spans calls made on the same DavellUtils.
 */
package com.bratator.airConditioner.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.DeviceInfo;
import com.bratator.airConditioner.R;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DavellUtils {

    public static final int DELAY = 1000;
    /**
     * Time of the last accepted click in milliseconds; starting at zero makes the first call pass.
     */
    private long lastClickTime = 0;
    Context mContext;
    public DavellUtils(Context ctx) {
        this.mContext = ctx;
    }
    // 读取设备列表
    public ArrayList<DeviceInfo> getDeviceList() {
        // Never returns null: an IOException leaves this empty list in place, and a null read is
        // replaced by a new empty list.
        ArrayList<DeviceInfo> deviceLists = new ArrayList<>();
        try {
            deviceLists = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (deviceLists == null) {
            deviceLists = new ArrayList<>();
            return deviceLists;
        }
        return deviceLists;
    }
    // 读取历史
    public ArrayList<DeviceInfo> getHistoryList() {
        // Same fallbacks as getDeviceList, but read from the history key.
        ArrayList<DeviceInfo> deviceLists = new ArrayList<>();
        try {
            deviceLists = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (deviceLists == null) {
            deviceLists = new ArrayList<>();
            return deviceLists;
        }
        return deviceLists;
    }
    //获取 int 类型状态
    public int getState(String name) {
        int currentState;
        // Exact, case-sensitive match; any other name, such as a lowercase "local", maps to 3,
        // which getStateDrawable shows as offline.
        if (name.equals("NOT_INIT")) {
            currentState = 0;
        } else if (name.equals("LOCAL")) {
            currentState = 1;
        } else if (name.equals("REMOTE")) {
            currentState = 2;
        } else {
            currentState = 3;
        }
        return currentState;
    }
    //获取drawable 状态
    public int getStateDrawable(String name) {
        int currentState;
        // Default drawable, also kept if getState returned a value outside 0 to 3.
        int image = R.drawable.s_off_line;
        currentState = getState(name);
        switch (currentState) {
            case 0:
                image = R.drawable.s_init;
                break;
            case 1:
                image = R.drawable.s_local;
                break;
            case 2:
                image = R.drawable.s_remote;
                break;
            case 3:
                image = R.drawable.s_off_line;
                break;
            default:
        }

        return image;
    }
    //返回错误码
    public String SwitchErrorCode(int status) {
        String strOut;
        // Codes -1 to -7 have their own message; zero, positive codes and any other value fall
        // back to the generic query-failure text.
        switch (status){
            case -1:
                strOut=mContext.getString(R.string.probe_list_code_error_1);
                break;
            case -2:
                strOut=mContext.getString(R.string.probe_list_code_error_2);
                break;
            case -3:
                strOut=mContext.getString(R.string.probe_list_code_error_3);
                break;
            case -4:
                strOut=mContext.getString(R.string.probe_list_code_error_4);
                break;
            case -5:
                strOut=mContext.getString(R.string.probe_list_code_error_5);
                break;
            case -6:
                strOut=mContext.getString(R.string.probe_list_code_error_6);
                break;
            case -7:
                strOut=mContext.getString(R.string.probe_list_code_error_7);
                break;
            default:
                strOut=mContext.getString(R.string.control_device_query_fail);
                break;
        }

        return strOut;
    }
    //版本号
    public synchronized String getVersionName(){
        String versionName;
        try {
            PackageManager packageManager = mContext.getPackageManager();
            // Flags 0 asks for no extra package data; any failure is printed and the method
            // returns null, so callers must handle null.
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = packageInfo.versionName;
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //防快速点击
    public boolean isNotFastClick() {
        long currentTime = System.currentTimeMillis();
        // Strictly more than DELAY ms must pass, and a rejected click does not move lastClickTime:
        // after an accepted click at 5000 ms, one at 5800 returns false and one at 6001 returns
        // true.
        if (currentTime - lastClickTime > DELAY) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }
    //设备去重,本地已经配过的设备就不显示了
     public ArrayList<DeviceInfo> FindingNewDevices(ArrayList<DeviceInfo> probeList,ArrayList<DeviceInfo> deviceList){
         // Removes in place from probeList each device whose key equals a saved device's key, so
         // the caller's list changes too; the i-- after a removal re-checks the element that
         // shifted into slot i.
         for (int i = 0; i < probeList.size(); i++) {
             for (int j = 0; j < deviceList.size(); j++) {
                 if (probeList.get(i).getKey().equals(deviceList.get(j).getKey())) {
                     probeList.remove(i);
                     i--;
                     break;
                 }
             }
         }
         // Returns null rather than an empty list when nothing new is left, including when
         // probeList was empty on entry.
         if(!probeList.isEmpty())
             return probeList;
         else
             return null;

     }


    public String getWeek(int weekNumber) {
        // 1 to 7 map Monday to Sunday, the same numbering TimeUtils.getWeek returns. Any other number
        // falls back to Monday.
        String week = mContext.getString(R.string.week_mon);
        switch (weekNumber) {
            case 1:
                week = mContext.getString(R.string.week_mon);
                break;
            case 2:
                week = mContext.getString(R.string.week_tue);
                break;
            case 3:
                week = mContext.getString(R.string.week_wed);
                break;
            case 4:
                week = mContext.getString(R.string.week_thu);
                break;
            case 5:
                week = mContext.getString(R.string.week_fri);
                break;
            case 6:
                week = mContext.getString(R.string.week_sat);
                break;
            case 7:
                week = mContext.getString(R.string.week_sun);
                break;
            default:
        }
        return week;
    }

    /**
     * Hex of an 8-byte frame: 1, function, 0, register, high, low, then the CRC. Each argument
     * keeps only its low 8 bits. The result is 16 characters.
     */
    public String CreatData(int function, int register, int high, int low) {
        String str = "";
        byte[] frame = new byte[10];
        frame[0] = 1;
        frame[1] = (byte) function;
        frame[2] = 0;
        frame[3] = (byte) register;
        frame[4] = (byte) high;
        frame[5] = (byte) low;
        // Check value over bytes 0 to 5, stored low byte first, then high byte: a value of 0x1234
        // gives 0x34 then 0x12.
        frame[6] = (byte) (MyApplication.Modbus_CRC16(frame, 6) & 255);
        frame[7] = (byte) ((MyApplication.Modbus_CRC16(frame, 6) >> 8) & 255);
        // Each byte gives two lowercase hex digits, zero-padded: 5 becomes "05", 200 becomes "c8".
        for (int i = 0; i < 8; i++) {
            String hex = Integer.toHexString(frame[i] & 255);
            if (hex.length() == 1) {
                str = str + "0";
            }
            str = str + hex;
        }
        return str;
    }

    public String CreatTimeData() {
        String str = "";
        // Fixed header 1, 16, 0, 8, 0, 2, 4, then hour, minute, second and weekday from a fresh
        // TimeUtils, then the check value over the first 11 bytes, low byte first; the hex result
        // is 26 characters.
        byte[] frame = new byte[13];
        frame[0] = 1;
        frame[1] = 16;
        frame[2] = 0;
        frame[3] = 8;
        frame[4] = 0;
        frame[5] = 2;
        frame[6] = 4;
        TimeUtils timeUtils = new TimeUtils();
        frame[7] = (byte) timeUtils.getHour();
        frame[8] = (byte) timeUtils.getMinute();
        frame[9] = (byte) timeUtils.getSecond();
        frame[10] = (byte) timeUtils.getWeek();
        frame[11] = (byte) (MyApplication.Modbus_CRC16(frame, 11) & 255);
        frame[12] = (byte) ((MyApplication.Modbus_CRC16(frame, 11) >> 8) & 255);
        for (int i = 0; i < 13; i++) {
            String hex = Integer.toHexString(frame[i] & 255);
            if (hex.length() == 1) {
                str = str + "0";
            }
            str = str + hex;
        }
        return str;
    }
    /**
     * Draws onto a transparent bitmap the size of the time_schedule drawable, which is used only
     * for its size and never drawn. The width is split into 47 columns: the even columns 0 to 46
     * are the 24 hour blocks in the top half, the odd ones are gaps. With day 0 the blocks are
     * grey outlines; otherwise Hour_Time_set_value needs at least 5 values, where indexes 1 to 2
     * and 3 to 4 give two hour ranges drawn yellow, other hours taking the mode colour (blue for
     * mode 2, orange otherwise).
     */
    public Bitmap disp_time_schedule( Context context, int day , byte[] Hour_Time_set_value ,int mode)
    {
        int n;
        float x0=0;
        float x1;
        float y0=0;
        float y1;
        Bitmap bmBg = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.time_schedule);
        Bitmap bitmap= Bitmap.createBitmap(bmBg.getWidth(), bmBg.getHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);//透明

        Paint p = new Paint();
        if(mode==2){
            p.setColor(context.getResources().getColor(R.color.color_blue));
        }else{
            p.setColor(Color.rgb(255,142,0));
        }

        float  width= bmBg.getWidth();
        float height = bmBg.getHeight();
        float height2 = (float) bmBg.getHeight()/2 ;

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0);  //画笔宽度

        p.setStyle(Paint.Style.FILL);
        //画竖线
        for(n=0;n<47;n++)
        {
            if((n % 2) != 1){
                // Example: width 470 gives 10 px columns, so hour 5 (n = 10) fills x from 100 to
                // 110.
                x0=width/47*n;
                y0=0;
                x1=width/47*(n+1);
                y1=height2;
                if(day==0)
                {
                    p.setColor(Color.rgb(153, 153, 153));
                    p.setStyle(Paint.Style.STROKE);
                }
                else
                {
                    int hour=n/2;
                    // Ranges are half-open: with [1] = 8 and [2] = 12, hours 8 to 11 are
                    // highlighted, and an equal start and end highlight nothing. Values are
                    // compared as signed bytes.
                    if((hour>=Hour_Time_set_value[1])&&(hour<Hour_Time_set_value[2]))
                        p.setColor(Color.rgb(255, 245, 25));
                    else if((hour>=Hour_Time_set_value[3])&&(hour<Hour_Time_set_value[4]))
                        p.setColor(Color.rgb(255, 245, 25));
                    else
                        if(mode==2){
                            p.setColor(context.getResources().getColor(R.color.color_blue));
                        }else{
                            p.setColor(Color.rgb(255,142,0));
                        }

                    p.setStyle(Paint.Style.FILL);
                }
                canvas.drawRect(x0, y0, x1, y1, p);
            }
        }
        // Labels and dots below keep whatever colour the last block set: grey for day 0, otherwise
        // the colour of hour 23.
        p.setStyle(Paint.Style.FILL);//填充内容
        float radius = (float) bmBg.getHeight()/8;//半径
        p.setTextSize(height2);

        for(n=0;n<47;n++)
        {
            if((n % 2) != 1){
                // Even columns that are multiples of 6 get hour labels 0, 3, 6 up to 21 on the
                // bottom edge; the other even columns get a dot centred on the column at three
                // quarters height. Labels from 12 onward (column 24 and up) start half a column
                // further left.
                if((n % 6) == 0)
                {
                    x0=width/47*n;
                    y0=height;
                    if(n < 20)
                    {
                        canvas.drawText(Integer.toString(n/2), x0, y0, p);
                    }
                    else
                    {
                        x0 = (float) (width / 47 * (n-0.5));
                        canvas.drawText(Integer.toString(n / 2), x0, y0, p);
                    }
                }
                else
                {
                    x0 = (float) (width / 47 * (n+0.5));
                    y0=3*height/4;
                    canvas.drawCircle(x0,y0,radius,p);
                }
            }
        }
        return bitmap;
    }
    /**
     * True when the configuration locale's country code exactly matches an entry of R.array.EU;
     * the comparison is case-sensitive.
     */
    public boolean isEUcountry() {
        final Resources resources = mContext.getResources();
        final String[] countries = resources.getStringArray(R.array.EU);
        final List<String> list = new ArrayList<>();
        for (String row : countries){
            list.add(row);
        }
        final Locale locale = resources.getConfiguration().locale;
        final String country = locale.getCountry();
        return list.contains(country);
    }

    /**
     * Merges the probe result into mDeviceList, which is changed in place and returned. Devices
     * match by MAC; with isUpdata true each match takes the new key, name, password, lock, id and
     * subdevice but keeps its MAC. Unmatched probe entries are appended, so a MAC seen twice in
     * one probe is added once, except when mDeviceList starts empty and everything is copied as
     * is.
     */
    public ArrayList<DeviceInfo> probeListAndAmass(ArrayList<DeviceInfo> mDeviceList, boolean isUpdata) {
        ArrayList<DeviceInfo> probeList = openSdkPackaging.probeList();
        //再去重
        if(mDeviceList.size()==0){
            //添加新设备到之前的链表中
            mDeviceList.addAll(probeList);
        }else{
            //探查结果去重操作
            for (DeviceInfo newInfo : probeList) {
                boolean isNew = true;
                // Every saved entry with that MAC is updated, not just the first, because the loop
                // does not break.
                for (DeviceInfo preInfo : mDeviceList) {
                    //判断已保存的设备Mac 是否与 新搜索到的Mac 相等(相等则为旧的设备)
                    if (newInfo.getMac().equals(preInfo.getMac())) {
                        //需要更新时用新探查到的信息替换
                        if(isUpdata){
                            preInfo.setKey(newInfo.getKey());
                            preInfo.setName(newInfo.getName());
                            //蓝牙密码
                            preInfo.setPassword(newInfo.getPassword());
                            preInfo.setLock(newInfo.getLock());
                            //设备id
                            preInfo.setId(newInfo.getId());
                            preInfo.setSubdevice(newInfo.getSubdevice());
                        }
                        isNew = false;
                    }
                }
                if (isNew) {
                    mDeviceList.add(newInfo);
                }
            }
        }

        Log.e("List", "List="+mDeviceList.size());
        return mDeviceList;
    }

    public String AddColon(String mac1){
        String mac2;
        // mac1 must have at least 12 characters or subSequence throws; characters past the 12th
        // are dropped, so "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6".
        CharSequence s1 =mac1.subSequence(0,2);
        CharSequence s2 =mac1.subSequence(2,4);
        CharSequence s3 =mac1.subSequence(4,6);
        CharSequence s4 =mac1.subSequence(6,8);
        CharSequence s5 =mac1.subSequence(8,10);
        CharSequence s6 =mac1.subSequence(10,12);
        mac2 = s1 + ":" + s2 + ":" + s3 + ":" + s4 +":"+s5+":"+s6;
        Log.e("bleConfigCallbackInfo", "mac2="+mac2);
        return mac2;
    }
}
