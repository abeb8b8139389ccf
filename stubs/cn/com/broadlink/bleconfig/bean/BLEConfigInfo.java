package cn.com.broadlink.bleconfig.bean;

/**
 * Replacement for the vendor's BLE set-up request: the Wi-Fi a device shall join.
 */
public class BLEConfigInfo {

    private final String ssid;
    private final String password;

    public BLEConfigInfo(String ssid, String password, String extra) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }
}
