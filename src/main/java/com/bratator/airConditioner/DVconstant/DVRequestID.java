/*
 * Numeric constants for the SDK requests: an id per command, sent with DVConstants.API_ID. It also
 * holds the three ports and the log level used at network set-up, and the id of the message
 * LoadingActivity posts to itself.
 */
package com.bratator.airConditioner.DVconstant;

/**
 * Request ids sent as DVConstants.API_ID, the SDK's ports and log level, and the message id
 * LoadingActivity posts to itself.
 */
public class DVRequestID {

    public static final int NETWORK_INIT = 1;
    public static final int DEVICE_ADD = 2;
    public static final int DEVICE_UPDATE = 3;
    public static final int STATEDEVICE = 4;
    public static final int DEVICEFIRMWARE = 5;
    public static final int PROBE_LIST = 6;
    public static final int PASSTHROUGH = 7;
    public static final int EASYCONFIG = 8;
    public static final int CANCELEASYCONFIG = 9;

    public static final int MAIN_UDP_PORT = 16384;
    public static final int BACKUP_UDP_PORT = 16385;
    public static final int MAIN_TCP_PORT = 16386;
    public static final int LOGLEVEL = 0;

    public static final int MESSAGE = 0x100;
}
