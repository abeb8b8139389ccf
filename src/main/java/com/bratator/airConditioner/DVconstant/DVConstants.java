/*
 * Collects the string keys and command names that the app's JSON requests to the network SDK are
 * built from, and the fields read back from the replies. It also holds fixed set-up values and the
 * keys FileManager stores lists under. DVRequestID holds the numeric ids sent under API_ID beside
 * these command names. Renaming a value changes what is sent or which file is read. Lists already
 * saved under an old key would then no longer be found.
 */
package com.bratator.airConditioner.DVconstant;

/**
 * Keys and command names of the JSON requests sent to the network SDK, and the keys the app
 * stores under.
 */
public class DVConstants {

    // request fields
    public static final String API_ID = "api_id";
    public static final String COMMAND = "command";
    public static final String LICENSE = "license";
    public static final String TYPE_LICENSE = "type_license";
    public static final String MAIN_UDP_SER = "main_udp_ser";
    public static final String BACKUP_UDP_SER = "backup_udp_ser";
    public static final String MAIN_TCP_SER = "main_tcp_ser";
    public static final String MAIN_UDP_PORT = "main_udp_port";
    public static final String BACKUP_UDP_PORT = "backup_udp_port";
    public static final String MAIN_TCP_PORT = "main_tcp_port";
    public static final String LOGLEVEL = "loglevel";
    public static final String MAC = "mac";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String LOCK = "lock";
    public static final String PASSWORD = "password";
    public static final String ID = "id";
    public static final String SUBDEVICE = "subdevice";
    // the device key in requests, and the bundle key of LoadingActivity's message
    public static final String KEY = "key";
    public static final String FORMAT = "format";
    public static final String STRING = "string";
    /**
     * DATA is also the reply field holding the hex answer that readRegisters decodes two
     * characters per byte.
     */
    public static final String DATA = "data";
    public static final String SSID = "ssid";
    public static final String BROADLINKV2 = "broadlinkv2";
    public static final String TIMEOUT = "timeout";
    public static final String DST = "dst";

    // reply fields
    public static final String CODE = "code";
    /**
     * CODE is read as an int, and ControlDeviceActivity treats every non-zero value as a failure.
     */
    public static final String MSG = "msg";

    // commands
    public static final String NETWORK_INIT = "network_init";
    public static final String DEVICE_ADD = "device_add";
    public static final String DEVICE_UPDATE = "device_update";
    public static final String DEVICE_STATE = "device_state";
    public static final String DEVICE_FIRMWARE = "device_firmware";
    public static final String PROBE_LIST = "probe_list";
    public static final String PASSTHROUGH = "passthrough";
    public static final String EASYCONFIG = "easyconfig";
    public static final String CANCELEASYCONFIG = "cancel_easyconfig";

    // The licence is issued by the SDK's vendor; none is held here.
    public static final String LICENSEVALUE = "";
    public static final String TYPE_LICENSE_VALUE = "app";

    // The vendor's cloud servers are not known here: every server is this machine.
    public static final String MAIN_UDP_SER_VALUE_CN = "localhost";
    public static final String BACKUP_UDP_SER_VALUE_CN = "localhost";
    public static final String MAIN_TCP_SER_VALUE_CN = "localhost";
    public static final String MAIN_UDP_SER_VALUE_EN = "localhost";
    public static final String BACKUP_UDP_SER_VALUE_EN = "localhost";
    public static final String MAIN_TCP_SER_VALUE_EN = "localhost";

    // files written by FileManager
    public static final String DEVICE_KEY = "device_list";
    public static final String HISTORY_KEY = "history_list";
}
