package com.gk.blfinder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.gk.blfinder.BluetoothDeviceFinderApp;
import com.gk.blfinder.logger.Logger;

/**
 * Single shared access point to the PairedItemListing table. open() and close() are
 * reference-counted, and every query method uses mDb, so open() must come first.
 */
public class DBHelper {
    /**
     * Number of open() calls not yet matched by close(). The helper closes only when this reaches
     * zero.
     */
    private int openCount = 0;
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ble_finder_data.db";
    private static final String PAIRED_ITEM_LISTING = "PairedItemListing";
    private static DBHelper instance;
    private final SQLiteOpenHelper helper;
    /**
     * Columns returned by full-row queries; device_image is not among them.
     */
    private final String[] columns = new String[]{"_id", "name", "lat", "lng", "address", "ip_address", "is_paired"};

    private SQLiteDatabase mDb;

    private DBHelper(Context context) {
        this.helper = new IconGoDBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Created lazily from the application context, so the helper holds no activity.
     */
    public static DBHelper getInstance() {
        if (instance == null) {
            instance = new DBHelper(BluetoothDeviceFinderApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public synchronized void open() {
        // Reopens after a close() that brought the count to zero.
        if (mDb == null || !mDb.isOpen())
            mDb = helper.getWritableDatabase();

        this.openCount++;
    }

    public synchronized void close() {
        this.openCount--;
        // Clamped at zero so an extra close() cannot offset a later open(). Example: open, open,
        // close keeps the database open; the second close closes it.
        if (this.openCount <= 0) {
            this.openCount = 0;
            helper.close();
        }
    }

    /**
     * Builds CREATE TABLE by replacing placeholders with column names. _id comes from
     * BaseColumns._ID, matching the "_id" used in columns.
     */
    private void CreateTable(SQLiteDatabase db) {
        try {
            db.beginTransaction();

            StringBuilder sql = new StringBuilder();
            sql.append("create table " + PAIRED_ITEM_LISTING + "({PID} INTEGER primary key, ");
            sql.append("{name} text, ");
            sql.append("{lat} text, ");
            sql.append("{ip_address} text, ");
            sql.append("{is_paired} INTEGER, ");
            sql.append("{device_image} BLOB, ");
            sql.append("{address} text, ");
            sql.append("{lng} text");
            sql.append(");");
            String strSql = sql.toString();
            strSql = strSql.replace("{PID}", BaseColumns._ID);
            strSql = strSql.replace("{name}", "name");
            strSql = strSql.replace("{lat}", "lat");
            strSql = strSql.replace("{ip_address}", "ip_address");
            strSql = strSql.replace("{address}", "address");
            strSql = strSql.replace("{is_paired}", "is_paired");
            strSql = strSql.replace("{device_image}", "device_image");
            strSql = strSql.replace("{lng}", "lng");

            // If this throws, the transaction is never marked successful. endTransaction rolls it
            // back and the error is only logged, so the table does not exist.
            db.execSQL(strSql);

            db.setTransactionSuccessful();
        } catch (Exception ex)
        {
            Logger.e("Error in transaction", ex.toString());
        } finally {
            db.endTransaction();
        }
    }

    private class IconGoDBHelper extends SQLiteOpenHelper {

        public IconGoDBHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CreateTable(db);
        }

        /**
         * Empty, so raising DATABASE_VERSION alone leaves an existing table's schema as it was.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    public boolean isDeviceExist(String deviceName, String ipAddress) throws SQLException {
        // Single quotes are doubled to keep the value inside the SQL literal, e.g. it's becomes
        // 'it''s'. Under LIKE, % and _ in a value still act as wildcards, and ASCII matching
        // ignores case.
        String quotedName = "'" + deviceName.replace("'", "''") + "'";
        String quotedIpAddress = "'" + ipAddress.replace("'", "''") + "'";
        String whereCondition = "name like " + quotedName + " AND ip_address like " + quotedIpAddress;
        boolean found;
        Cursor mCursor =
                mDb.query(PAIRED_ITEM_LISTING, new String[]{
                                BaseColumns._ID
                        }, whereCondition, null,
                        null, null, null, "1");
        if (mCursor.getCount() > 0) {
            found = true;
        } else {
            found = false;
        }

        if (mCursor != null) {
            mCursor.close();
        }
        return found;
    }

    public boolean AddUpdateDevice(String name, String lat,
                                   String lng, String ip_address, int is_paired, String address) throws SQLException {
        ContentValues initialValues = new ContentValues();
        initialValues.put("name", name);
        initialValues.put("lat", lat);
        initialValues.put("lng", lng);
        initialValues.put("ip_address", ip_address);
        initialValues.put("address", address);
        initialValues.put("is_paired", is_paired);

        boolean result;
        // A match is by name and ip_address. The update changes every row the two LIKE patterns
        // match.
        boolean found = isDeviceExist(name, ip_address);
        if (found) {
            String quotedName = "'" + name.replace("'", "''") + "'";
            String quotedIpAddress = "'" + ip_address.replace("'", "''") + "'";
            String whereCondition = "name like " + quotedName + " AND ip_address like " + quotedIpAddress;
            result = mDb.update(PAIRED_ITEM_LISTING, initialValues, whereCondition, null) > 0;
        } else {
            // insert returns -1 on failure, so "> 0" turns that into false.
            result = mDb.insert(PAIRED_ITEM_LISTING, null, initialValues) > 0;
        }
        return result;
    }

    /**
     * Return a Cursor over all BT Device records in the database
     *
     * @return Cursor over all BT Device records, newest first
     * @throws SQLException if the records could not be retrieved
     */
    public Cursor FetchAllDevice() throws SQLException {
        Cursor mCursor = mDb.query(PAIRED_ITEM_LISTING, columns, null, null,
                null, null, BaseColumns._ID + " DESC");
        // A non-empty cursor is returned already on its first row (moveToNext from -1 goes to 0).
        // Callers can read it without moving it.
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToNext();
        }
        return mCursor;
    }

    /**
     * Return a Cursor over the most recent Paired BT Device in the database
     *
     * @return Cursor over at most one Paired BT Device
     * @throws SQLException if the record could not be retrieved
     */
    public Cursor FetchPairedDevice() throws SQLException {
        // The most recent paired device is the row with the highest _id and is_paired=1.
        Cursor mCursor = mDb.query(PAIRED_ITEM_LISTING, columns, "is_paired=1", null,
                null, null, BaseColumns._ID + " DESC", "1");
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToNext();
        }
        return mCursor;
    }

    /**
     * Unpair a BT Paired Device
     *
     * @return true if valid else false
     * @throws SQLException if not able to update BT Paired Device data
     */
    public boolean UnPairDevice(long bluetoothDeviceId) throws SQLException {
        String whereCondition = BaseColumns._ID + "=" + bluetoothDeviceId;
        ContentValues initialValues = new ContentValues();
        initialValues.put("is_paired", 0);
        return mDb.update(PAIRED_ITEM_LISTING, initialValues, whereCondition, null) > 0;
    }

    /**
     * Delete a BT Device
     */
    public boolean RemovePairedDevice(long bluetoothDeviceId) {
        String whereCondition = BaseColumns._ID + "=" + bluetoothDeviceId;
        return mDb.delete(PAIRED_ITEM_LISTING, whereCondition, null) > 0;
    }

    /**
     * Return a Cursor over the most recent Paired BT Device in the database
     *
     * @return Cursor over at most one Paired BT Device
     * @throws SQLException if the record could not be retrieved
     */
    public Cursor GetConnectedDevice() throws SQLException {
        // Same query as FetchPairedDevice.
        Cursor mCursor = mDb.query(PAIRED_ITEM_LISTING, columns, "is_paired=1", null,
                null, null, BaseColumns._ID + " DESC", "1");
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToNext();
        }
        return mCursor;
    }

    /**
     * Return a Cursor over the BT Device with the given id
     *
     * @return Cursor over a BT Device
     * @throws SQLException if any record could not be retrieved
     */
    public Cursor GetDevice(long bluetoothDeviceId) throws SQLException {
        String whereCondition = BaseColumns._ID + "=" + bluetoothDeviceId;
        Cursor mCursor = mDb.query(PAIRED_ITEM_LISTING, columns, whereCondition, null,
                null, null, BaseColumns._ID + " DESC", "1");
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToNext();
        }
        return mCursor;
    }

    /**
     * Set BT Device Location
     *
     * @return true if valid else false
     * @throws SQLException if not able to update BT Paired Device data
     */
    public boolean setDeviceLocation(long pairedDeviceId, String lat, String lng, String address) throws SQLException {
        // Only the location fields change; name, ip_address and is_paired stay as they are.
        ContentValues initialValues = new ContentValues();
        initialValues.put("lat", lat);
        initialValues.put("lng", lng);
        initialValues.put("address", address);

        String whereCondition = BaseColumns._ID + "=" + pairedDeviceId;
        return mDb.update(PAIRED_ITEM_LISTING, initialValues, whereCondition, null) > 0;
    }
}
