/*
 * Reads and writes rows of the connections table from the database DbInit provides, turning rows
 * into Connection objects and Connection objects into ContentValues. Each public query or change
 * opens the database itself and closes the helper in a finally block, so callers need not call
 * open() or close() around them. Rows are mapped by position in cursorToConnection, which depends
 * on the order of allColumns.
 */
package org.nortavik.unixadmin.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ConnectionDAO {

    private DbInit dbHelper;

    private SQLiteDatabase database;

    /**
     * The order here fixes the cursor indexes read in cursorToConnection: index 0 is the id, 13
     * the FTPS encryption mode; inserting or moving a column needs the same change there.
     */
    private String[] allColumns = {DbInit.COLUMN_ID, DbInit.COLUMN_NAME, DbInit.COLUMN_ADDRESS,
            DbInit.COLUMN_PASSWORD, DbInit.COLUMN_PORT, DbInit.COLUMN_PROTOCOL, DbInit.COLUMN_LOGIN,
            DbInit.COLUMN_TIMEOUT, DbInit.COLUMN_PUBKEY, DbInit.COLUMN_PRVKEY, DbInit.COLUMN_PASSPHRASE,
            DbInit.COLUMN_CHARSET, DbInit.COLUMN_FTP_MODE, DbInit.COLUMN_FTPS_ENCR_MODE};

    public ConnectionDAO(Context context) {
        dbHelper = new DbInit(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes the database handle obtained in open(), so the database field must
     * not be used after this until open() runs again.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Returns null when no row has this id; the cursor is closed before the helper so it never
     * outlives its database.
     */
    public Connection getConnectionById(long id){
        Cursor cursor = null;
        try{
            this.open();

            cursor = database.query(DbInit.TABLE_CONNECTIONS, allColumns,
                    "id = '" + id + "'", null, null, null, null);
            if (cursor.moveToFirst()) {
                return cursorToConnection(cursor);
            } else {
                return null;
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }
            close();
        }
    }

    /**
     * open() sits before the try, so if it fails there is nothing to close.
     */
    public void insertConnection(Connection connection){
        open();

        try{
            ContentValues cv = connection.getContentValues();

            Log.v(ConnectionDAO.class.getName(), "Inserting new connection - " + connection.getName());

            database.insert(DbInit.TABLE_CONNECTIONS, null, cv);
        } finally {
            close();
        }
    }

    public void updateConnection(Connection connection){
        open();
        try{
            ContentValues cv = connection.getContentValues();

            Log.v(ConnectionDAO.class.getName(), "Update connection - " + connection.getName());

            database.update(DbInit.TABLE_CONNECTIONS, cv, "id = '" + connection.getId() + "'", null);
        } finally {
            close();
        }
    }

    /**
     * Unlike insert and update, open() is inside the try, so close() runs even when opening fails.
     */
    public void deleteConnection(long id){
        try {
            open();

            Log.v(ConnectionDAO.class.getName(), "Deleting connection with id - " + id);

            database.delete(DbInit.TABLE_CONNECTIONS, "id = " + id, null);
        } finally {
            close();
        }
    }

    public List<Connection> getAllConnections(){
        Cursor cursor = null;
        try {
            open();
            List<Connection> result = new ArrayList<Connection>();
            cursor = database.query(DbInit.TABLE_CONNECTIONS, allColumns,
                    null, null, null, null, null);

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Connection connection = cursorToConnection(cursor);
                result.add(connection);
                cursor.moveToNext();
            }
            return result;
        } finally {
            if(cursor != null){
                cursor.close();
            }
            close();
        }
    }

    /**
     * Keeps only the five listed protocols and leaves out the row with the given id; SQLite
     * compares these text values case-sensitively by default, so 'Local FS' must be stored with
     * exactly that case.
     */
    public List<Connection> getConnectionsFileConnections(long id){
        Cursor cursor = null;
        try {
            open();
            List<Connection> result = new ArrayList<Connection>();
            cursor = database.query(DbInit.TABLE_CONNECTIONS, allColumns,
                    "protocol in ('SFTP', 'FTP', 'FTPS', 'Local FS', 'WebDAV') and id != '" + id + "'", null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Connection connection = cursorToConnection(cursor);
                result.add(connection);
                cursor.moveToNext();
            }
            return result;
        } finally {
            if(cursor != null){
                cursor.close();
            }
            close();
        }
    }

    private Connection cursorToConnection(Cursor cursor) {
        Connection connection = new Connection();

        // Each column is checked with isNull so SQL NULL becomes a Java null instead of 0 or an
        // empty value; the id is read as an int, the port and timeout as longs.
        connection.setId(cursor.isNull(0) ? null : cursor.getInt(0));
        connection.setName(cursor.isNull(1) ? null : cursor.getString(1));
        connection.setAddress(cursor.isNull(2) ? null : cursor.getString(2));
        connection.setPassword(cursor.isNull(3) ? null : cursor.getString(3));
        connection.setPort(cursor.isNull(4) ? null : cursor.getLong(4));
        connection.setProtocol(cursor.isNull(5) ? null : cursor.getString(5));
        connection.setLogin(cursor.isNull(6) ? null : cursor.getString(6));
        connection.setTimeout(cursor.isNull(7) ? null : cursor.getLong(7));
        connection.setPubKey(cursor.isNull(8) ? null : cursor.getString(8));
        connection.setPrivKey(cursor.isNull(9) ? null : cursor.getString(9));
        connection.setPassphrase(cursor.isNull(10) ? null : cursor.getString(10));
        connection.setCharset(cursor.isNull(11) ? null : cursor.getString(11));
        connection.setFtpMode(cursor.isNull(12) ? null : cursor.getString(12));
        connection.setFtpsEncrMode(cursor.isNull(13) ? null : cursor.getString(13));

        return connection;
    }
}
