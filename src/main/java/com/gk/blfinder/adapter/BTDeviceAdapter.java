/*
 * Adapts a list of BTDevice objects to list rows, showing each device's name above its address, or
 * only the address when the name is empty. Rows are recycled through a ViewHolder stored in the
 * view's tag, and SetBTDeviceData swaps in a new backing list.
 */
package com.gk.blfinder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gk.blfinder.BTDevice;
import com.gk.blfinder.R;

import java.util.ArrayList;

public class BTDeviceAdapter extends BaseAdapter {

    private ArrayList<BTDevice> items;
    private final Context mContext;

    public BTDeviceAdapter(Context mContext, ArrayList<BTDevice> items) {
        this.items = items;
        this.mContext = mContext;
    }

    /**
     * Only replaces the reference; the list redraws after the caller calls notifyDataSetChanged.
     */
    public void SetBTDeviceData(ArrayList<BTDevice> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BTDevice getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list contents shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in the tag, so inflation and view lookup
        // happen only for new rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.btdevice_list_item, parent, false);

            holder = new ViewHolder();
            holder.tvBTDevice = convertView.findViewById(R.id.tvBTDevice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BTDevice curDevice = getItem(position);
        if (curDevice != null) {
            if (!curDevice.getName().isEmpty()) {
                String desc = curDevice.getName() + "\n" + curDevice.getAddress();
                holder.tvBTDevice.setText(desc);
            } else {
                holder.tvBTDevice.setText(curDevice.getAddress());
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        TextView tvBTDevice;
    }
}
