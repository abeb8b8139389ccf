/*
 * Shows a splash screen with the app version while the network SDK starts and the saved devices
 * are registered, then opens MainActivity. init builds the SDK instances, adds each stored device
 * and starts a timer task that runs every second on a background thread. The task posts a message
 * to myHandler once every device has left the NOT_INIT state, or on its sixth run. The handler
 * then stops the timer, starts MainActivity and finishes this screen.
 */
package com.bratator.airConditioner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.bratator.airConditioner.DVconstant.DVConstants;
import com.bratator.airConditioner.DVconstant.DVRequestID;
import com.bratator.airConditioner.modbus.MyApplication;
import com.bratator.airConditioner.openSdkPackaging.openSdkPackaging;
import com.bratator.airConditioner.tools.DavellUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {

	Context mContext = this;
	AnimationDrawable animaition;
	ImageView imageView;
	SharedPreferences sharedPreferences;
	DavellUtils davellUtils;
	ArrayList<DeviceInfo> deviceArrayList = new ArrayList<DeviceInfo>();
	InputCheckTimerTask mTask;
	Timer mTimer = null;
	/**
	 * Counts timer runs since init last reset it; the task stops waiting once it passes 5.
	 */
	int state_no; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		sharedPreferences = this.getSharedPreferences("showPermissions", Context.MODE_PRIVATE);
		davellUtils = new DavellUtils(mContext);
		getVersionAndShowVerion();
		init();
	}

	private void init() {
		MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(
				getApplicationContext().getFilesDir().toString(), null);
		openSdkPackaging.NetworkInit(mContext);
		MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(this);
		openSdkPackaging.InitBLSmartHomeAPI();
		deviceArrayList = davellUtils.getDeviceList();
		if (deviceArrayList.size() != 0 && deviceArrayList.size() > 0) {
			for (int i = 0; i < deviceArrayList.size(); i++) {
				openSdkPackaging.addDevice(deviceArrayList.get(i));
			}
		}
		mTask = new InputCheckTimerTask();
		// An existing Timer is reused when init runs again after a permission grant.
		if (mTimer == null) {
			mTimer = new Timer();
		}
		// Reset before scheduling so each init call gets a fresh limit. The first run comes at
		// once and later ones every 1000 ms, so runs fall at 0, 1, 2, 3, 4 and 5 seconds and the
		// sixth run (count 6) moves on about five seconds in.
		state_no = 0;
		mTimer.schedule(mTask, 0, 1000);
		
	}

	private class InputCheckTimerTask extends TimerTask {

		@Override
		public void run() {
			state_no++;
			if(deviceArrayList.size()>0) {
				// stop at the first device that is still not initialized
				int i;
				for(i = 0; i<deviceArrayList.size(); i++) {
					String state = openSdkPackaging.getDeviceState(deviceArrayList.get(i).getMac());
					if(state.equals("NOT_INIT")) {
						break;
					}
				}
				// i equals the list size only when the loop found no NOT_INIT device; the count
				// check moves on regardless, e.g. with one device stuck the sixth run still sends
				// the message.
				if(i == deviceArrayList.size()||state_no>5) {
					sendMessages();
				}
				
			} else {
				// With no stored devices there is nothing to wait for, so the first run moves on.
				sendMessages();
			}
		}
		
	}
	
	/**
	 * Called from the timer thread; posting through myHandler moves the screen change to the
	 * thread that created the handler.
	 */
	private void sendMessages() {
		Message message = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(DVConstants.KEY, DVRequestID.MESSAGE);
		message.setData(b);
		message.sendToTarget();
	}
	
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			Intent intent;
			switch (b.getInt(DVConstants.KEY)) {
				case DVRequestID.MESSAGE:
					// Stops further runs so no more messages are posted once the screen changes.
					mTimer.cancel();
	
					intent = new Intent();
					intent.setClass(mContext, MainActivity.class);
					LoadingActivity.this.startActivity(intent);
					finish();
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Leaving before the devices are ready ends the polling, and MainActivity is not opened.
		mTimer.cancel();
		myHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * For either request code, a granted first permission runs init again; otherwise a short
	 * message is shown and nothing else happens.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch(requestCode){
		case 9527:
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				init();
			}else {
				Toast.makeText(mContext, getString(R.string.user_not_authorized), Toast.LENGTH_SHORT).show();
			}
			break;
		case 9528:
			if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
				init();
			}else {
				Toast.makeText(mContext, getString(R.string.user_not_authorized2), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void getVersionAndShowVerion(){
		TextView versionNmae = findViewById(R.id.versionNmae);
		versionNmae.setText("Version:"+davellUtils.getVersionName());
	}
}
