/*
 * Binds the device rows MainActivity builds to list items; each row is a map of view values keyed
 * by name. It reorders them when DragListView reports a drop. A click on a row's power icon is
 * passed by position to the listener set with setOnItemPowerClickListener. move changes the shared
 * list in place, redraws, and hands the new order to the OnResultInterface given at construction
 * so the caller can save it.
 */
package com.bratator.airConditioner.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.airConditioner.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Shows the device rows that MainActivity builds. Keeps the caller's list itself, so a move is
 * seen by the caller too.
 */
public class DragListAdapter extends BaseAdapter {

    public interface onItemPowerListener {
        void onPowerClick(int position);
    }

    /**
     * This is the caller's own list object, so rows the caller adds or removes show after
     * notifyDataSetChanged, and a move changes the caller's order too.
     */
    private final ArrayList<Map<String, Object>> rows;
    private final LayoutInflater inflater;
    private final OnResultInterface resultInterface;
    private onItemPowerListener powerListener;

    public DragListAdapter(Context context, ArrayList<Map<String, Object>> rows,
                           OnResultInterface resultInterface) {
        this.rows = rows;
        this.inflater = LayoutInflater.from(context);
        this.resultInterface = resultInterface;
    }

    public void setOnItemPowerClickListener(onItemPowerListener listener) {
        powerListener = listener;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_list_item, parent, false);
        }
        Map<String, Object> row = rows.get(position);
        ((ImageView) convertView.findViewById(R.id.device_icon)).setImageResource((int) row.get("device_icon"));
        ((TextView) convertView.findViewById(R.id.device_name)).setText((String) row.get("device_name"));
        ((TextView) convertView.findViewById(R.id.tv_mac)).setText((String) row.get("device_mac"));
        ((TextView) convertView.findViewById(R.id.set_temp)).setText((String) row.get("set_temp"));
        ((TextView) convertView.findViewById(R.id.room_temp)).setText((String) row.get("room_temp"));
        ((ImageView) convertView.findViewById(R.id.state)).setImageResource((int) row.get("device_state"));
        ImageView power = convertView.findViewById(R.id.power_onoff);
        power.setImageResource((int) row.get("power_on"));
        // The listener captures this bind's position, and a recycled view gets a fresh one with
        // its new position. A click before any listener is set does nothing.
        power.setOnClickListener(v -> {
            if (powerListener != null) {
                powerListener.onPowerClick(position);
            }
        });
        return convertView;
    }

    /**
     * Moves the row at from to to, and hands the rows in their new order to saveResult.
     */
    public void move(int from, int to) {
        // The remove comes first, then the insert at to in the shortened list. Moving 0 to 2 in
        // A,B,C,D gives B,C,D and then B,C,A,D, so the row ends at index to. saveResult is called
        // after the redraw, with the same list object.
        rows.add(to, rows.remove(from));
        notifyDataSetChanged();
        resultInterface.saveResult(rows);
    }
}
