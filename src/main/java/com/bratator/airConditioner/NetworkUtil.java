/*
 * Reads Wi-Fi details from the system WifiManager: connection frequency, whether Wi-Fi is on, the
 * current SSID, scan results and the DHCP gateway as a dotted address. The constructor fetches the
 * managers and the first connection and DHCP info. Some methods refresh the connection info, but
 * the gateway always uses the DHCP info taken at construction.
 */
package com.bratator.airConditioner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class NetworkUtil {

	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;
	private DhcpInfo dhcpInfo;
	private ConnectivityManager connManager;

	public NetworkUtil(Context ctx) {
		mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		// connManager is set only on API 27, and getWIFISSID reads it only under the same check,
		// so it is never used while null.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
			connManager = (ConnectivityManager) ctx.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		mWifiInfo = mWifiManager.getConnectionInfo();
		dhcpInfo = mWifiManager.getDhcpInfo();
	}

	public void startScan() {
		mWifiManager.startScan();
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	public int getWiFiFrequency() {
		mWifiInfo = mWifiManager.getConnectionInfo();
		return mWifiInfo.getFrequency();
	}

	public boolean isWiFiOpen() {
		boolean isOpen = true;
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.getWifiState();
			isOpen = false;
		}
		return isOpen;
	}

	public String getWIFISSID() {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			if (netInfo != null) {
				if (netInfo.isConnected() && (netInfo.getExtraInfo() != null)) {
					// Surrounding quotes are stripped, so "Home" in quotes becomes Home.
					return netInfo.getExtraInfo().replace("\"", "");
				}
			}
			return "unknown id";
		} else {
			return mWifiManager.getConnectionInfo().getSSID().replace("\"", "");
		}
	}

	/**
	 * startScan returns before the scan completes, so the returned list may hold results from an
	 * earlier scan.
	 */
	public List<ScanResult> getScanResult() {
		List<ScanResult> mScanResults = new ArrayList<ScanResult>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			mWifiManager.startScan();
			mScanResults = mWifiManager.getScanResults();
		} else {
			mWifiManager.startScan();
			mScanResults = mWifiManager.getScanResults();
		}
		return mScanResults;
	}

	private String intToIp(int i) {

		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * Uses the DHCP info read in the constructor, so a later network change is not reflected.
	 */
	public String getGateWay() { // 获取网关
		return intToIp(dhcpInfo.gateway);
	}
}
