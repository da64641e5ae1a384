/*
 * Manages the SQLite database that stores saved connections. It holds a single connections table
 * whose columns are the public name constants. The table is created at the current schema for a
 * new file and migrated in place from older versions. SQLiteOpenHelper calls onCreate for a new
 * database and onUpgrade when the stored version is lower than DATABASE_VERSION. The migration
 * helpers only add nullable text columns, so existing rows keep their values.
 */
package org.nortavik.unixadmin.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbInit extends SQLiteOpenHelper {
    public static final String TABLE_CONNECTIONS = "connections";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ADDRESS = "address";
    public static final String COLUMN_LOGIN = "login";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_PROTOCOL = "protocol";
    public static final String COLUMN_PORT = "port";
    public static final String COLUMN_PUBKEY = "pub_key";
    public static final String COLUMN_PRVKEY = "prv_key";
    public static final String COLUMN_PASSPHRASE = "passphrase";
    public static final String COLUMN_CHARSET = "charset";
    public static final String COLUMN_TIMEOUT = "timeout";
    public static final String COLUMN_FTPS_ENCR_MODE = "ftps_encr_mode";
    public static final String COLUMN_FTP_MODE = "ftp_mode";

    private static final String DATABASE_NAME = "connections.db";
    /**
     * Name, protocol, address, port, timeout and login are required. Password, keys, passphrase,
     * charset and the two FTP options may be null. Because id is an INTEGER PRIMARY KEY, SQLite
     * assigns it when an insert leaves it out.
     */
    private static final String DATABASE_CREATE
            = "create table  " + TABLE_CONNECTIONS + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_PROTOCOL + " text not null, "
            + COLUMN_ADDRESS + " text not null, "
            + COLUMN_PORT + " integer not null, "
            + COLUMN_TIMEOUT + " integer not null, "
            + COLUMN_LOGIN + " text not null, "
            + COLUMN_PASSWORD + " text, "
            + COLUMN_PUBKEY + " text, "
            + COLUMN_PRVKEY + " text, "
            + COLUMN_PASSPHRASE + " text, "
            + COLUMN_CHARSET + " text, "
            + COLUMN_FTP_MODE + " text, "
            + COLUMN_FTPS_ENCR_MODE + " text"
            + ");";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers, so each
     * raise needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 3;

    public DbInit(Context context) {
        // The null cursor factory selects the default cursors. The database file is only opened
        // when the helper is first asked for a readable or writable database.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DbInit.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
     /*In version 2 we added charset column*/
        if (isChangeFromToVersion(1, 2, oldVersion, newVersion)) {
            updateFormOneToTwo(db);
        }

        // Each branch matches only one exact old/new pair. For example, with old 1 and new 3 the
        // first two branches are false and only the last one fires, running both steps in order.
        if (isChangeFromToVersion(2, 3, oldVersion, newVersion)) {
            updateFormTwoToThree(db);
        }

        if (isChangeFromToVersion(1, 3, oldVersion, newVersion)) {
            updateFormOneToTwo(db);
            updateFormTwoToThree(db);
        }
    }

    private void updateFormOneToTwo(SQLiteDatabase db) {
        // ALTER TABLE ADD COLUMN leaves existing rows with null in the new column, which the
        // create statement allows for charset.
        db.execSQL("ALTER TABLE " + TABLE_CONNECTIONS + " ADD COLUMN " + COLUMN_CHARSET + " text;");
    }

    private void updateFormTwoToThree(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + TABLE_CONNECTIONS + " ADD COLUMN " + COLUMN_FTP_MODE + " text;");
        db.execSQL("ALTER TABLE " + TABLE_CONNECTIONS + " ADD COLUMN " + COLUMN_FTPS_ENCR_MODE + " text;");
    }

    /**
     * True only when both ends match exactly: (2, 3) with old 2 and new 3 is true, but with old 1
     * and new 3 it is false.
     */
    private boolean isChangeFromToVersion(int from, int to, int oldVersion, int newVersion) {
        return from == oldVersion && to == newVersion;
    }
}
