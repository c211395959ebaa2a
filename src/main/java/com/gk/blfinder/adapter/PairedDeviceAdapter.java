/*
 * Adapts a database cursor of stored devices to list rows, showing the name column above the
 * ip_address column, or only ip_address when the name is empty. getView reads the cursor directly
 * and getItem returns null, so callers that need row data read the cursor themselves.
 */
package com.gk.blfinder.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gk.blfinder.R;

public class PairedDeviceAdapter extends BaseAdapter {

    private Cursor cursorDevices;
    private final Context mContext;

    public PairedDeviceAdapter(Context mContext, Cursor items) {
        this.cursorDevices = items;
        this.mContext = mContext;
    }

    /**
     * Swaps the cursor without closing the previous one, so the caller keeps ownership of closing
     * it; the list redraws after notifyDataSetChanged.
     */
    public void setData(Cursor items) {
        this.cursorDevices = items;
    }

    @Override
    public int getCount() {
        return cursorDevices.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)
                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.paired_device_item, parent, false);

            holder = new ViewHolder();
            holder.tvBTDevice = convertView.findViewById(R.id.tvBTDevice);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rendering moves the shared cursor, so after a draw its position is whichever row was
        // bound last.
        cursorDevices.moveToPosition(position);
        // getColumnIndexOrThrow throws if the cursor lacks these columns.
        String name = cursorDevices.getString(cursorDevices.getColumnIndexOrThrow("name"));
        String address = cursorDevices.getString(cursorDevices.getColumnIndexOrThrow("ip_address"));
        if (!name.isEmpty()) {
            String desc = name + "\n" + address;
            holder.tvBTDevice.setText(desc);
        } else {
            holder.tvBTDevice.setText(address);
        }
        return convertView;
    }

    public static class ViewHolder {
        TextView tvBTDevice;
    }
}
