/*
 * Shows the power state and temperatures of the device named by MyApplication.selectDeviceMac, and
 * switches its power. It reads only the register bytes already in the shared array
 * MyApplication.ret. onCreate fills the views from those bytes. A click on the power icon sends a
 * write through openSdkPackaging.passThrough, then reads the registers again into the same shared
 * array and repaints from it. The screen never reads on its own at start, so what it shows is only
 * as fresh as the last read stored in ret.
 */
package com.bratator.airConditioner;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;
import com.bratator.airConditioner.tools.DavellUtils;
import com.bratator.airConditioner.tools.ToastUtils;

/**
 * Control screen of the device chosen on the main screen. It shows the registers MainActivity
 * read into MyApplication.ret, and its power control writes register 0 and reads them again.
 */
public class ControlDeviceActivity extends AppCompatActivity {

    private Context mContext = this;
    private DavellUtils davellUtils;
    private TextView tv_name, tv_mac, set_temp, room_temp;
    private ImageView img_power;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_device_layout5_lrf);
        davellUtils = new DavellUtils(mContext);
        tv_name = findViewById(R.id.tv_name);
        tv_mac = findViewById(R.id.tv_mac);
        set_temp = findViewById(R.id.set_temp);
        room_temp = findViewById(R.id.room_temp);
        img_power = findViewById(R.id.img_power);
        tv_name.setText(MyApplication.selectDeviceName);
        tv_mac.setText(MyApplication.selectDeviceMac);
        img_power.setOnClickListener(v -> setPower());
        showState();
    }

    // byte 3 lock, byte 4 bit 0 power, byte 7 set temperature, byte 8 room temperature
    private void showState() {
        // The bytes are read straight from the shared array, so a read stored there by any screen
        // shows up here. The & 0xff makes them unsigned: a stored byte (byte) 0xFA reads as 250,
        // not -6.
        byte[] ret = MyApplication.ret;
        img_power.setImageResource((ret[4] & 0x01) == 0 ? R.drawable.power_on_off_gray : R.drawable.power_on_off);
        set_temp.setText((ret[7] & 0xff) + "\u00b0C");
        room_temp.setText((ret[8] & 0xff) + "\u00b0C");
    }

    private void setPower() {
        byte[] ret = MyApplication.ret;
        // The power sent is the opposite of bit 0 of byte 4: a 0 bit sends 1, and a set bit sends
        // 0. ret[3] is passed back unchanged beside it, so the write carries byte 3 as last read.
        int power = (ret[4] & 0x01) == 0 ? 1 : 0;
        JsonObject out = openSdkPackaging.passThrough(MyApplication.selectDeviceMac,
                davellUtils.CreatData(6, 0, ret[3], power));
        // A non-zero code means the write failed, so the old state stays on screen and no read
        // follows. On success the registers are read again, so the icon shows what the device
        // reports rather than the value just sent.
        if (out.get(DVConstants.CODE).getAsInt() != 0) {
            ToastUtils.showToast(mContext, getString(R.string.control_device_poweron_fail));
        } else if (readRegisters()) {
            showState();
        } else {
            ToastUtils.showToast(mContext, getString(R.string.control_device_query_fail));
        }
    }

    // reads the 22 registers into MyApplication.ret; false when the read fails or its CRC is wrong
    private boolean readRegisters() {
        // Any non-zero reply code is taken as a failed read and leaves ret as it was.
        JsonObject out = openSdkPackaging.passThrough(MyApplication.selectDeviceMac, "010300000016c404");
        if (out.get(DVConstants.CODE).getAsInt() != 0) {
            return false;
        }
        String data = out.get(DVConstants.DATA).getAsString();
        // Two hex characters make one byte, so a 98-character answer gives 49 bytes, the full
        // length of ret. Fewer than 2 bytes leave no room for a CRC, and more than ret holds would
        // overflow the copy below.
        int size = data.length() / 2;
        if (size < 2 || size > MyApplication.ret.length) {
            return false;
        }
        byte[] answer = new byte[size];
        for (int k = 0; k < size; k++) {
            answer[k] = (byte) Integer.parseInt(data.substring(k * 2, k * 2 + 2), 16);
        }
        // The CRC arrives low byte first: trailing bytes 0x44 and 0x0C give 0x44 + 0x0C * 256 =
        // 0x0C44, which is what Modbus_CRC16 must return over the bytes before them.
        int crc = (answer[size - 2] & 0xff) + (answer[size - 1] & 0xff) * 256;
        if (MyApplication.Modbus_CRC16(answer, size - 2) != crc) {
            return false;
        }
        // Only an answer whose CRC checks is copied, and only its size bytes. A shorter answer
        // leaves the tail of ret from an earlier read.
        System.arraycopy(answer, 0, MyApplication.ret, 0, size);
        return true;
    }
}
