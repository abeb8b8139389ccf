/*
 * Checks under Robolectric that a device list written through FileManager comes back through
 * DavellUtils whole and in order. It also checks that Modbus_CRC16 and the frames
 * DavellUtils.CreatData builds agree, with the CRC appended low byte first. The first asserts show
 * that both lists read back empty, not null, when no file has been written.
 */
package com.bratator.airConditioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.data.FileManager;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.tools.DavellUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    private final DavellUtils davellUtils = new DavellUtils(RuntimeEnvironment.getApplication());

    @Test
    public void savedDeviceListKeepsEveryFieldAndOrder() {
        assertTrue(davellUtils.getDeviceList().isEmpty());
        assertTrue(davellUtils.getHistoryList().isEmpty());

        ArrayList<DeviceInfo> list = new ArrayList<>();
        for (int i = 1; i <= 2; i++) {
            DeviceInfo info = new DeviceInfo();
            info.setMac("34:EA:34:00:00:0" + i);
            info.setName("AC " + i);
            info.setType("2004" + i);
            info.setKey("key" + i);
            info.setLock(i);
            info.setPassword(10 + i);
            info.setId(20 + i);
            info.setSubdevice(30 + i);
            list.add(info);
        }
        // The list is written under the same key getDeviceList reads, so the read goes through
        // serialization. The history key stays unwritten and must still read back empty.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, list);

        ArrayList<DeviceInfo> read = davellUtils.getDeviceList();
        assertEquals(2, read.size());
        for (int i = 0; i < 2; i++) {
            DeviceInfo info = read.get(i);
            // Every field is compared, so a field lost in serialization, or a getter returning the
            // wrong field, fails here.
            assertEquals("34:EA:34:00:00:0" + (i + 1) + " AC " + (i + 1) + " 2004" + (i + 1) + " key" + (i + 1),
                    info.mac + " " + info.name + " " + info.getType() + " " + info.getKey());
            assertEquals((i + 1) + " " + (11 + i) + " " + (21 + i) + " " + (31 + i),
                    info.lock + " " + info.getPassword() + " " + info.getId() + " " + info.getSubdevice());
        }
        assertTrue(davellUtils.getHistoryList().isEmpty());
    }

    @Test
    public void modbusFramesCarryTheirCrcLowByteFirst() {
        byte[] read = {1, 3, 0, 0, 0, 8};
        // CreatData(3, 0, 0, 8) appends this CRC of its six bytes, 0x0C44, low byte first, so the
        // frame ends in 440c. The write frame for value 1 ends in 480a by the same rule.
        assertEquals(0x0C44, MyApplication.Modbus_CRC16(read, 6));
        assertEquals("010300000008440c", davellUtils.CreatData(3, 0, 0, 8));
        assertEquals("010600000001480a", davellUtils.CreatData(6, 0, 0, 1));
    }
}
