/*
 * Holds four process-wide on/off flags, two open and two close, each starting false and changed
 * through its static setter; any code in the process reads and writes the same values.
 */
package com.bratator.airConditioner.modbus;

/**
 * Time Schedule Settings
 *
 */
public class TimeSchedule {

	public static boolean isOn_open1 = false;

	public static boolean isOn_close1 = false;

	public static boolean isOn_open2 = false;

	public static boolean isOn_close2 = false;

	public static void setOpen1(boolean isOn_open1) {
		TimeSchedule.isOn_open1 = isOn_open1;
	}

	public static void setClose1(boolean isOn_close1) {
		TimeSchedule.isOn_close1 = isOn_close1;
	}

	public static void setOpen2(boolean isOn_open2) {
		TimeSchedule.isOn_open2 = isOn_open2;
	}

	public static void setClose2(boolean isOn_close2) {
		TimeSchedule.isOn_close2 = isOn_close2;
	}
}
