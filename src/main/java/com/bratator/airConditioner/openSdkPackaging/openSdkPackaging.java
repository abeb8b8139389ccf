/*
 * Wraps each device-SDK operation as one JSON request: a method fills a JsonObject with an API id,
 * a command name and its parameters, serializes it, passes the string to
 * MyApplication.mBlNetwork.requestDispatch, and parses the returned string back into a JsonObject.
 * Setup goes through InitBLSmartHomeAPI, which calls MyApplication.ConfigNetwork.sdkInit instead,
 * and NetworkInit, which picks server settings by locale. Several methods return the parsed reply
 * as is, while getDeviceFirmware, getDeviceState and probeList reduce it to a string or a device
 * list. No state is kept here; every call goes through the static network objects held by
 * MyApplication.
 */
package com.bratator.airConditioner.openSdkPackaging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.DVconstant.DVRequestID;
import com.bratator.airConditioner.DeviceInfo;
import com.bratator.airConditioner.modbus.MyApplication;

import java.util.ArrayList;
import java.util.Locale;

public class openSdkPackaging {

    // 网络初始化
    public static void NetworkInit(Context context) {
         JsonObject jsonObject= new JsonObject();
        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.NETWORK_INIT );
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.NETWORK_INIT );
        jsonObject.addProperty(DVConstants.LICENSE, DVConstants.LICENSEVALUE );
        jsonObject.addProperty(DVConstants.TYPE_LICENSE, DVConstants.TYPE_LICENSE_VALUE );
        // The country code of the current configuration decides the servers: exactly "CN" selects
        // the _CN addresses, and any other value, including an empty country, selects the _EN
        // ones; the ports are the same in both cases.
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        Log.e("locale","locale="+country);
        if (country.equals("CN") ){
            jsonObject.addProperty(DVConstants.MAIN_UDP_SER,DVConstants.MAIN_UDP_SER_VALUE_CN );
            jsonObject.addProperty(DVConstants.BACKUP_UDP_SER,DVConstants.BACKUP_UDP_SER_VALUE_CN );
            jsonObject.addProperty(DVConstants.MAIN_TCP_SER,DVConstants.MAIN_TCP_SER_VALUE_CN );
        }else{
            jsonObject.addProperty(DVConstants.MAIN_UDP_SER,DVConstants.MAIN_UDP_SER_VALUE_EN );
            jsonObject.addProperty(DVConstants.BACKUP_UDP_SER,DVConstants.BACKUP_UDP_SER_VALUE_EN );
            jsonObject.addProperty(DVConstants.MAIN_TCP_SER,DVConstants.MAIN_TCP_SER_VALUE_EN );
        }

        jsonObject.addProperty(DVConstants.MAIN_UDP_PORT,DVRequestID.MAIN_UDP_PORT );
        jsonObject.addProperty(DVConstants.BACKUP_UDP_PORT,DVRequestID.BACKUP_UDP_PORT );
        jsonObject.addProperty(DVConstants.MAIN_TCP_PORT,DVRequestID.MAIN_TCP_PORT );


        String jsonStr=jsonObject.toString();
        String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
        JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();


    }

    // SDK initialization
    public static void InitBLSmartHomeAPI(){

        JsonObject jsonInit= new JsonObject();


        // Unlike the other requests, this payload carries no API id or command, and it is handed
        // to sdkInit rather than requestDispatch.
        jsonInit.addProperty(DVConstants.LOGLEVEL,DVRequestID.LOGLEVEL );
        jsonInit.addProperty(DVConstants.LICENSE, DVConstants.LICENSEVALUE );
        jsonInit.addProperty("packageName", "com.bratator.airConditioner" );

        String string=jsonInit.toString();

        MyApplication.ConfigNetwork.sdkInit(string);

    }

    // Add a device to the server
    public static void addDevice(DeviceInfo deviceInfo) {

        JsonObject jsonObject= new JsonObject();

        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.DEVICE_ADD );
        jsonObject.addProperty(DVConstants.COMMAND,DVConstants.DEVICE_ADD );

        // Every DeviceInfo field is copied into the request under its DVConstants key; the parsed
        // reply is only logged and printed, and the method returns nothing.
        jsonObject.addProperty(DVConstants.MAC,deviceInfo.getMac() );
        jsonObject.addProperty(DVConstants.TYPE,deviceInfo.getType() );
        jsonObject.addProperty(DVConstants.NAME,deviceInfo.getName() );
        jsonObject.addProperty(DVConstants.LOCK,deviceInfo.getLock() );
        jsonObject.addProperty(DVConstants.PASSWORD,deviceInfo.getPassword() );
        jsonObject.addProperty(DVConstants.ID,deviceInfo.getId() );
        jsonObject.addProperty(DVConstants.SUBDEVICE,deviceInfo.getSubdevice() );
        jsonObject.addProperty(DVConstants.KEY,deviceInfo.getKey() );

        String jsonStr=jsonObject.toString();
        String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
        JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
        Log.e("addDevice","addDevice=" +jsonResult);
        System.out.println(jsonResult);
    }


    // Modify device name or lock
    public static JsonObject ChangeNameOrLock(String mac,String deviceName,int deviceLock)  {


        JsonObject jsonObject= new JsonObject();
        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.DEVICE_UPDATE );
        jsonObject.addProperty(DVConstants.COMMAND,DVConstants.DEVICE_UPDATE );
        // Both name and lock are always sent together; the caller gets the raw parsed reply and
        // must check its fields itself.
        jsonObject.addProperty(DVConstants.MAC,mac );
        jsonObject.addProperty(DVConstants.NAME,deviceName );
        jsonObject.addProperty(DVConstants.LOCK,deviceLock );

        String jsonStr=jsonObject.toString();
        String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
        JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
        return jsonResult;
    }




    // Query device version

    public static String getDeviceFirmware(String mac){

        // Returns "error" for a null or empty MAC or when the reply's code is not 0; otherwise the
        // integer version becomes the result, e.g. a version of 62 gives "62". Parsing is not
        // wrapped in try/catch, so a reply without code or version throws to the caller.
        String firmwareStr = "error";
        if (mac!=null&&!TextUtils.isEmpty(mac)){
            JsonObject jsonObject= new JsonObject();

            jsonObject.addProperty(DVConstants.API_ID, DVRequestID.DEVICEFIRMWARE );
            jsonObject.addProperty(DVConstants.COMMAND,DVConstants.DEVICE_FIRMWARE );

            jsonObject.addProperty(DVConstants.MAC,mac);

            String jsonStr=jsonObject.toString();
            String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
            JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
            int state=jsonResult.get("code").getAsInt();
            if(state==0){
                int jsonState=jsonResult.get("version").getAsInt();
                firmwareStr = "" + jsonState;
            }


        }

        return firmwareStr;
    }

    //Query device status
    public static  String  getDeviceState(String mac){

        // Returns "NOT_INIT" for a null or empty MAC or when the reply has no status field;
        // otherwise the status value is returned as a string unchanged.
        String stateStr = "NOT_INIT";
        if (mac!=null&&!TextUtils.isEmpty(mac)){

            JsonObject jsonObject= new JsonObject();

            jsonObject.addProperty(DVConstants.API_ID, DVRequestID.STATEDEVICE );
            jsonObject.addProperty(DVConstants.COMMAND,DVConstants.DEVICE_STATE );
            jsonObject.addProperty(DVConstants.MAC,mac);

            String jsonStr=jsonObject.toString();
            String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
            JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
            // JsonObject.get returns null for an absent key, so this check keeps a missing status
            // from throwing; the reply's code is not examined.
            if(jsonResult.get("status")!=null){
                String  state=jsonResult.get("status").getAsString();
                stateStr = "" + state;
            }
        }

        return stateStr;
    }



    // query device
    public static ArrayList<DeviceInfo> probeList() {
         // Starts empty so that any exception inside the try, whether from dispatch, parsing or a
         // missing code, msg or list field, leaves nothing to convert.
         JsonArray jsonArray=new JsonArray();
        try {
            JsonObject jsonObject= new JsonObject();
            jsonObject.addProperty(DVConstants.API_ID, DVRequestID.PROBE_LIST );
            jsonObject.addProperty(DVConstants.COMMAND,DVConstants.PROBE_LIST );

            String jsonStr=jsonObject.toString();
            String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
            JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
            int code=   jsonResult.get(DVConstants.CODE).getAsInt();
            String msg= jsonResult.get(DVConstants.MSG).getAsString();
              jsonArray=   jsonResult.get("list").getAsJsonArray();

          } catch (Exception e) {
            Log.e("probeList",e.getMessage());

        }

        // An empty array yields an empty list when the query failed
        Gson gson=new Gson();
        // Gson maps each element of the list array onto a DeviceInfo, and the TypeToken keeps the
        // generic element type available at runtime.
        return gson.fromJson(jsonArray,new TypeToken<ArrayList<DeviceInfo>>(){}.getType());
    }


    // Pass string data through to the device
    public static JsonObject passThrough(String mac, String data)  {

        JsonObject jsonObject= new JsonObject();
        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.PASSTHROUGH );
        jsonObject.addProperty(DVConstants.COMMAND,DVConstants.PASSTHROUGH );

        jsonObject.addProperty(DVConstants.MAC,mac );
        // The format field marks data as a string payload; the reply is returned without being
        // checked.
        jsonObject.addProperty(DVConstants.FORMAT,DVConstants.STRING );
        jsonObject.addProperty(DVConstants.DATA,data );

        String jsonStr=jsonObject.toString();
        String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
        JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
        return jsonResult;
    }

    // Starting network distribution
    public static JsonObject easyConfig(String ssid, String passwd ,String mac,int BroadlinkV2)  {

        JsonObject jsonObject= new JsonObject();
        // The configuration request carries a fixed timeout value of 45, the target MAC goes under
        // the DST key, and BroadlinkV2 is passed through unchanged.
        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.EASYCONFIG);
        jsonObject.addProperty(DVConstants.COMMAND,DVConstants.EASYCONFIG);
        jsonObject.addProperty(DVConstants.SSID,ssid);
        jsonObject.addProperty(DVConstants.PASSWORD,passwd );
        jsonObject.addProperty(DVConstants.BROADLINKV2,BroadlinkV2);
        jsonObject.addProperty(DVConstants.TIMEOUT,45);
        jsonObject.addProperty(DVConstants.DST,mac );

        String jsonStr=jsonObject.toString();
        String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
        JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
        return jsonResult;
    }


    // Cancel network distribution
    public static JsonObject CancelEasyConfig()  {

        JsonObject jsonObject= new JsonObject();
        // Takes no parameters: the request carries only the API id and the command.
        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.CANCELEASYCONFIG );
        jsonObject.addProperty(DVConstants.COMMAND,DVConstants.CANCELEASYCONFIG );

        String jsonStr=jsonObject.toString();
        String result = MyApplication.mBlNetwork.requestDispatch(jsonStr);
        JsonObject  jsonResult=new JsonParser().parse(result).getAsJsonObject();
        return jsonResult;
    }

}
