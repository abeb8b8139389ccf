/*
 * Parses each hex frame into bytes, drops it on length, CRC or unit mismatch, then reads or writes
 * the shared registers array and returns the reply hex with its CRC appended low byte first.
 * getLock and setLock touch only the high byte of register 0.
 */
package standin;

/**
 * Stand-in for an air conditioner (a device, not rebuilt here). It holds its identity, the Wi-Fi
 * it was given at set-up and 22 Modbus holding registers, and answers Modbus RTU frames for
 * unit 1: 03 read, 06 write single, 16 write multiple. Register 0: high byte the lock byte, low
 * byte bit 0 power. Register 2: high byte set temperature, low byte room temperature (degrees C).
 */
public class AirConditioner {

    public final String mac; // AA:BB:CC:DD:EE:FF
    public final String type; // a number, as the BLE set-up reports it
    public final String key;
    public final int version;
    public String name;
    public boolean joined;
    public String ssid;
    public String password;
    public final int[] registers = new int[22];
    // when set, each answer leaves with its last byte damaged, as on a noisy line
    public boolean noisyLine;

    public AirConditioner(String mac, String name, String type, String key, int version, boolean joined) {
        this.mac = mac;
        this.name = name;
        this.type = type;
        this.key = key;
        this.version = version;
        this.joined = joined;
    }

    public int getLock() {
        return registers[0] >> 8;
    }

    public void setLock(int lock) {
        registers[0] = (lock & 0xff) << 8 | registers[0] & 0xff;
    }

    /** Set-up: takes the Wi-Fi's name and password and joins it. */
    public void join(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        joined = true;
    }

    /**
     * Answers a frame given as hex with its answer as hex; null (no answer) when the frame is too
     * short, its CRC is wrong or it is for another unit.
     */
    public synchronized String answer(String hex) {
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        int n = frame.length;
        if (n < 8 || crc(frame, n - 2) != word(frame, n - 1, n - 2) || frame[0] != 1) {
            return null;
        }
        int function = frame[1] & 0xff;
        int start = word(frame, 2, 3);
        int count = word(frame, 4, 5);
        byte[] reply;
        if (function != 3 && function != 6 && function != 16) {
            reply = new byte[]{1, (byte) (function | 0x80), 1};
        } else if (start + (function == 6 ? 1 : count) > registers.length) {
            reply = new byte[]{1, (byte) (function | 0x80), 2};
        } else if (function == 3) {
            reply = new byte[3 + 2 * count];
            reply[0] = 1;
            reply[1] = 3;
            reply[2] = (byte) (2 * count);
            for (int i = 0; i < count; i++) {
                reply[3 + 2 * i] = (byte) (registers[start + i] >> 8);
                reply[4 + 2 * i] = (byte) registers[start + i];
            }
        } else {
            if (function == 6) {
                registers[start] = count;
            } else {
                for (int i = 0; i < count; i++) {
                    registers[start + i] = word(frame, 7 + 2 * i, 8 + 2 * i);
                }
            }
            reply = new byte[6];
            System.arraycopy(frame, 0, reply, 0, 6);
        }
        int crc = crc(reply, reply.length);
        StringBuilder out = new StringBuilder();
        for (byte b : reply) {
            out.append(String.format("%02x", b & 0xff));
        }
        out.append(String.format("%02x%02x", crc & 0xff, crc >> 8));
        if (noisyLine) {
            out.setCharAt(out.length() - 1, out.charAt(out.length() - 1) == '0' ? '1' : '0');
        }
        return out.toString();
    }

    private static int word(byte[] b, int high, int low) {
        return (b[high] & 0xff) << 8 | b[low] & 0xff;
    }

    /**
     * This is the Modbus RTU CRC-16: it starts at 0xFFFF and uses the reflected polynomial 0xA001.
     */
    private static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? crc >> 1 ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }
}
