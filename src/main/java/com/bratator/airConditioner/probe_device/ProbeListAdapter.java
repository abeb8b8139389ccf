/*
 * Adapts the probe history list to a ListView, one row per DeviceInfo showing its name and MAC.
 * The constructor and setHistoryList keep the caller's list reference, so clears and removals that
 * ProbeDeviceActivity makes on that same list show after notifyDataSetChanged.
 */
package com.bratator.airConditioner.probe_device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratator.airConditioner.DeviceInfo;
import com.bratator.airConditioner.R;

import java.util.ArrayList;

public class ProbeListAdapter extends BaseAdapter {

    private ArrayList<DeviceInfo> HistoryList=new ArrayList<>();
    private LayoutInflater inflater;

    public ProbeListAdapter(Context context, ArrayList<DeviceInfo> historyList) {
        super();

        HistoryList = historyList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return HistoryList.size();
    }

    /**
     * getItem returns null and getItemId returns 0, so callers index the history list by position
     * themselves, as the activity's click handlers do.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        convertView = inflater.inflate(R.layout.device_list_item_layout,null);
        TextView name = convertView.findViewById(R.id.device_name);
        TextView qr_message = convertView.findViewById(R.id.qr_message);
        name.setText(HistoryList.get(position).getName());
        qr_message.setText(HistoryList.get(position).getMac());

        return convertView;
    }

    public ArrayList<DeviceInfo> getHistoryList() {
        return HistoryList;
    }

    public void setHistoryList(ArrayList<DeviceInfo> historyList) {
        HistoryList = historyList;
    }
}
