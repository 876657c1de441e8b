/*
 * Creates the provider's SQLite database the first time it is opened. It makes the user table,
 * adds any of its later columns that the create statement lacks, and makes one JSON record table
 * per name in RECORD_TABLES. VERSION stays 1 and onUpgrade does nothing, so these statements run
 * only when the database file does not exist yet.
 */
package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.provider.table.DbColumn;

/** The provider's database: the user table and the record tables of VYProvider. */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String NAME = "camera_module.db";
    public static final int VERSION = 1;
    /** The record tables, by the names VYProvider uses. */
    static final String[] RECORD_TABLES = {"vdev", "valbum", "vvideo", "vimage", "vupdate", "vconfig", "uuid", "track",
            "story", "feedback", "feedbackmsg", "trackpoint", "boughtrateplan", "appbootscreen", "localsaveuseroptbean",
            "devuserauthoritymodel", "statisticcount", "statisticstatus"};

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(UserDao.CREATE_SQL);
        for (DbColumn c : UserDao.getNewAddColumns()) {
            // The regex looks for the column name as a whole word anywhere in CREATE_SQL, across
            // lines because of (?s). A column already in the create statement is therefore not
            // added a second time, which SQLite would reject.
            if (!UserDao.CREATE_SQL.matches("(?s).*\\b" + c.name + "\\b.*")) db.execSQL(c.addSql(UserDao.PATH));
        }
        for (String t : RECORD_TABLES) db.execSQL(JsonContract.createSql(t));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
