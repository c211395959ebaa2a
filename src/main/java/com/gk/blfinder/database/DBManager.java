package com.gk.blfinder.database;

import android.database.Cursor;
import android.database.SQLException;

/**
 * Wraps each DBHelper call in its own open()/close() pair on the shared instance.
 */
public class DBManager {

    public boolean AddUpdateDevice(String name, String lat,
                                   String lng, String ip_address, int is_paired, String address) {
        // A SQLException thrown here skips close(), leaving the open count one higher.
        DBHelper.getInstance().open();
        boolean result = DBHelper.getInstance().AddUpdateDevice(name, lat, lng, ip_address, is_paired, address);
        DBHelper.getInstance().close();
        return result;
    }

    /**
     * Return a Cursor over all BT Device records in the database
     *
     * @return Cursor over all the BT Device records
     * @throws SQLException if any record could not be retrieved
     */
    public Cursor FetchAllDevice() throws SQLException {
        // The returned cursor outlives this call's open/close pair. The caller owns it and is
        // responsible for closing it.
        DBHelper.getInstance().open();
        Cursor cursor = DBHelper.getInstance().FetchAllDevice();
        DBHelper.getInstance().close();
        return cursor;
    }

    /**
     * Return a Cursor over the most recent Paired BT Device in the database
     *
     * @return Cursor over at most one Paired BT Device
     * @throws SQLException if the record could not be retrieved
     */
    public Cursor FetchPairedDevice() throws SQLException {
        DBHelper.getInstance().open();
        Cursor cursor = DBHelper.getInstance().FetchPairedDevice();
        DBHelper.getInstance().close();
        return cursor;
    }

    /**
     * Delete a BT Paired Device
     */
    public boolean RemovePairedDevice(long bluetoothDeviceId) throws SQLException {
        DBHelper.getInstance().open();
        boolean result = DBHelper.getInstance().RemovePairedDevice(bluetoothDeviceId);
        DBHelper.getInstance().close();
        return result;
    }

    /**
     * Return a Cursor over a Paired BT Device record
     *
     * @return Cursor over a Paired BT Device data
     * @throws SQLException if any record could not be retrieved
     */
    public Cursor GetDevice(long bluetoothDeviceId) throws SQLException {
        DBHelper.getInstance().open();
        Cursor cursor = DBHelper.getInstance().GetDevice(bluetoothDeviceId);
        DBHelper.getInstance().close();
        return cursor;
    }

    /**
     * Unpair a BT Paired Device
     *
     * @return Success value
     * @throws SQLException if any corresponding record could not be updated
     */
    public boolean UnPairDevice(long bluetoothDeviceId) throws SQLException {
        // Sets is_paired to 0 but keeps the row. RemovePairedDevice deletes it instead.
        DBHelper.getInstance().open();
        boolean result = DBHelper.getInstance().UnPairDevice(bluetoothDeviceId);
        DBHelper.getInstance().close();
        return result;
    }

    /**
     * Return a Cursor over the most recent Paired BT Device in the database
     *
     * @return Cursor over at most one Paired BT Device
     * @throws SQLException if any record could not be retrieved
     */
    public Cursor GetConnectedDevice() throws SQLException {
        DBHelper.getInstance().open();
        Cursor cursor = DBHelper.getInstance().GetConnectedDevice();
        DBHelper.getInstance().close();
        return cursor;
    }

    /**
     * Set Paired BT Device Location
     *
     * @return Success value
     * @throws SQLException if any corresponding record could not be updated
     */
    public boolean setDeviceLocation(long bluetoothDeviceId, String latitude,
                                     String longitude, String address) throws SQLException {
        DBHelper.getInstance().open();
        boolean result = DBHelper.getInstance().setDeviceLocation(bluetoothDeviceId, latitude, longitude, address);
        DBHelper.getInstance().close();
        return result;
    }
}
