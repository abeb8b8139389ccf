/*
 * Holds one static list for the whole process; devices() and find() filter it on joined.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the local network: the air conditioners in reach, each joined to the Wi-Fi or
 * waiting for set-up. Tests and the start put devices on it.
 */
public final class Network {

    private static final List<AirConditioner> devices = new CopyOnWriteArrayList<>();

    private Network() {
    }

    public static void add(AirConditioner device) {
        devices.add(device);
    }

    public static void remove(AirConditioner device) {
        devices.remove(device);
    }

    public static void clear() {
        devices.clear();
    }

    /** The joined devices (joined true) or those waiting for set-up (joined false). */
    public static List<AirConditioner> devices(boolean joined) {
        List<AirConditioner> list = new ArrayList<>();
        for (AirConditioner device : devices) {
            if (device.joined == joined) {
                list.add(device);
            }
        }
        return list;
    }

    /** The joined device with this MAC, or null when none answers. */
    public static AirConditioner find(String mac) {
        for (AirConditioner device : devices(true)) {
            if (device.mac.equals(mac)) {
                return device;
            }
        }
        return null;
    }
}
