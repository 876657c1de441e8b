/*
 * Maps User objects to and from rows of the "user" table, which it reaches through the content
 * resolver at CONTENT_URI. CREATE_SQL declares the base columns and getNewAddColumns lists the
 * further columns, including most of those that insert, update and the three queries read and
 * write. insert and update flatten a User into ContentValues over the same column set, and the
 * three query methods rebuild User objects field by field from a cursor. update and
 * queryByLoginName address rows by login name; only the deprecated queryByUserId uses the _ID key.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseDao;
import com.bririrex.app.sdk.provider.DataProvider;
import com.bririrex.app.sdk.provider.table.DbColumn;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户表管理
 */
public class UserDao extends BaseDao<User> {

    /**
     * Used both as the table name in CREATE_SQL and as the path segment appended to
     * DataProvider.BASE_URI for CONTENT_URI, so changing it moves both at once.
     */
    public static final String PATH  = "user";
    /**
     * Single-row pattern: the "*" matches any one path segment after "user/"; none of the methods
     * below build such a URI.
     */
    public static final String PATH_ITEM = "user" + "/*";
    /**
     * Every insert, query and update in this class goes through this URI, which is BASE_URI with
     * the single segment "user" appended.
     */
    public static final Uri    CONTENT_URI  = DataProvider.BASE_URI.buildUpon()
                                                    .appendPath(PATH)
                                                    .build();
    /**
     * MIME types following Android's cursor dir/item convention, for the whole table and for a
     * single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.vy.app.user";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.vy.app.user";
    
    /**
     * Column names; the readers look each one up by name with getColumnIndex, so a value here must
     * match the name used in CREATE_SQL or getNewAddColumns character for character.
     */
    public static final String USER_LOGIN_NAME = "user_login_name";
    public static final String USER_NICK_NAME = "user_nick_name";
    public static final String USER_PWD        = "user_pwd";
    public static final String USER_PHONE      = "user_phone";
    public static final String USER_LOCATION = "user_location";
    public static final String USER_SEX        = "user_sex";
    public static final String USER_ROLES      = "user_role_id";
    public static final String USER_AVATAR     = "user_avatar";
    public static final String USER_BG     = "user_bg";
    /**
     * Stored as 1 or 0; the readers treat only 1 as true.
     */
    public static final String USER_SVR_DIRTY  = "user_svr_dirty";
    public static final String USER_REG_DATE   = "user_reg_date";
    public static final String USER_LASTLOGIN_DATE = "user_lastlogin_date";
    public static final String USER_TEMP_CONTACT     = "user_temp_contact";
    public static final String USER_MANUAL_LOGOUT = "user_manual_logout";
    public static final String USER_LOCK_TIME = "user_lock_time";
    public static final String USER_LOGON_STATUS = "user_logon_status";
    public static final String USER_AUTH_TYPE = "user_auth_type";
    public static final String USER_AUTH_UID = "user_auth_uid";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_SERVER_ID = "user_server_id";
    public static final String CLOUD_NAME = "user_cloud_name";
    public static final String CLOUD_PASS = "user_cloud_pass";
    public static final String CLOUD_BIND_ID = "user_cloud_bind_id";
    public static final String USER_SECRE_REAL_NAME = "user_secre_real_name";
    public static final String USER_SECRE_ID_CARD = "user_secre_id_card";
    public static final String USER_SECRE_BANK_CARD = "user_secre_bank_card";
    public static final String USER_SECRE_BANK_INFO = "user_secre_bank_info";
    public static final String USER_GRADE_LEVEL = "user_grade_level";
    public static final String USER_GRADE_EXP = "user_grade_exp";
    public static final String USER_GRADE_GOLD = "user_grade_gold";
    public static final String USER_GRADE_TOTAL_GOLD = "user_grade_total_gold";
    public static final String USER_GRADE_WEEK_GOLD = "user_grade_week_gold";
    public static final String USER_GRADE_WEEK_USED_GOLD = "user_grade_week_used_gold";
    public static final String USER_GRADE_WEEK_EXP = "user_grader_week_exp";
    
    /**
     * Base schema. _ID autoincrements, so a later insert gets a higher id, which the "_ID desc"
     * ordering in queryByLoginName relies on. USER_BG, USER_EMAIL, the cloud, secrecy and grade
     * columns and several others are not declared here and come only from getNewAddColumns.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + PATH + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + USER_LOGIN_NAME + " VARCHAR,"
            + USER_NICK_NAME + " VARCHAR,"
            + USER_PWD        + " VARCHAR,"
            + USER_PHONE      + " VARCHAR,"
            + USER_LOCATION  + " VARCHAR,"
            + USER_SEX        + " TINYINT,"
            + USER_ROLES      + " TINYINT,"
            + USER_AVATAR     + " VARCHAR,"
            + USER_SVR_DIRTY  + " TINYINT,"
            + USER_REG_DATE   + " BIGINT,"
            + USER_TEMP_CONTACT + " VARCHAR,"
            + USER_SERVER_ID + " BIGINT,"
            + USER_LASTLOGIN_DATE + " BIGINT)";

    
    
    public UserDao(Context context) {
        super(context);
    }

    // 记录字段变更
    public static List<DbColumn> getNewAddColumns() {
        // Each DbColumn pairs a column name with its SQL type and a third value: 1 for
        // USER_GRADE_LEVEL, 0 for the other numeric columns and null for the text ones. insert,
        // update and the queries touch these columns, so a new User field needs an entry here as
        // well as in the ContentValues and cursor code.
        List<DbColumn> columns = new ArrayList<DbColumn>();
        columns.add(new DbColumn(USER_MANUAL_LOGOUT, "TINYINT", 0));
        columns.add(new DbColumn(USER_AUTH_TYPE, "TINYINT", 0));
        columns.add(new DbColumn(USER_AUTH_UID, "VARCHAR", null));
        columns.add(new DbColumn(USER_EMAIL, "VARCHAR", null));
        columns.add(new DbColumn(USER_TEMP_CONTACT, "VARCHAR", null));
        columns.add(new DbColumn(USER_SECRE_REAL_NAME, "VARCHAR", null));
        columns.add(new DbColumn(USER_SECRE_ID_CARD, "VARCHAR", null));
        columns.add(new DbColumn(USER_SECRE_BANK_CARD, "VARCHAR", null));
        columns.add(new DbColumn(USER_SECRE_BANK_INFO, "VARCHAR", null));
        columns.add(new DbColumn(USER_SERVER_ID, "BIGINT", 0));
        columns.add(new DbColumn(CLOUD_NAME, "VARCHAR", null));
        columns.add(new DbColumn(CLOUD_PASS, "VARCHAR", null));
        columns.add(new DbColumn(CLOUD_BIND_ID, "BIGINT", 0));
        columns.add(new DbColumn(USER_GRADE_LEVEL, "TINYINT", 1));
        columns.add(new DbColumn(USER_GRADE_EXP, "DOUBLE", 0));
        columns.add(new DbColumn(USER_GRADE_GOLD, "TINYINT", 0));
        columns.add(new DbColumn(USER_GRADE_TOTAL_GOLD, "TINYINT", 0));
        columns.add(new DbColumn(USER_GRADE_WEEK_GOLD, "TINYINT", 0));
        columns.add(new DbColumn(USER_GRADE_WEEK_USED_GOLD, "TINYINT", 0));
        columns.add(new DbColumn(USER_GRADE_WEEK_EXP, "DOUBLE", 0));
        columns.add(new DbColumn(USER_BG, "VARCHAR", null));
        columns.add(new DbColumn(USER_LOCK_TIME, "BIGINT", 0));
        columns.add(new DbColumn(USER_LOGON_STATUS, "TINYINT", 0));
        
        return columns;
    }
    
    /**
     * Writes one new row without looking for an existing row with the same login name, so two
     * inserts of the same name leave two rows, and queryByLoginName then returns the one with the
     * higher _ID.
     */
    @Override
    public void insert(User user) {
        ContentValues values = new ContentValues();

        // Avatar fallback: when localCoverPath is empty or names a file that does not exist, it is
        // replaced by the default cover path, but only if that default file exists; otherwise the
        // empty or stale path is stored as it is. The change is made on the caller's User object,
        // not only in the stored row.
        if (StringUtils.isEmpty(user.localCoverPath) || !new File(user.localCoverPath).exists()) {
            File file = new File(user.getLocalDftCoverPath());
            if (file.exists()) 
                user.localCoverPath = file.getAbsolutePath();
        }
        
        // This column set and its mapping mirror update; a field added here must also be added
        // there and to all three readers.
        values.put(USER_LOGIN_NAME, user.loginName);
        values.put(USER_NICK_NAME, user.nickName);
        values.put(USER_PWD, user.plainPassword);
        values.put(USER_PHONE, user.phoneNo);
        values.put(USER_LOCATION, user.location);
        values.put(USER_SEX, user.sex);
        values.put(USER_AVATAR, user.localCoverPath);
        values.put(USER_BG, user.localBackGroundPath);
        // Booleans are written as 1 or 0 because the column is TINYINT; reading back with "== 1"
        // restores them.
        values.put(USER_SVR_DIRTY, user.isSvrDirty ? 1 : 0);
        values.put(USER_REG_DATE, user.registerDate);
        values.put(USER_LASTLOGIN_DATE, user.lastLoginDate);
        values.put(USER_MANUAL_LOGOUT, user.isManualLogout?1:0);
        values.put(USER_AUTH_TYPE, user.authType);
        values.put(USER_AUTH_UID, user.uid);
        values.put(USER_EMAIL, user.email);
        values.put(CLOUD_NAME, user.cloudName);
        values.put(CLOUD_PASS, user.cloudPassword);
        values.put(USER_TEMP_CONTACT, user.temporaryContact);
        values.put(USER_SERVER_ID, user.serverUserId);
        // When secrecyInfo or grade is null their columns are left out of the values entirely, so
        // the new row gets the table's defaults for them rather than explicit nulls.
        if(user.secrecyInfo != null) {
            values.put(USER_SECRE_REAL_NAME, user.secrecyInfo.realName);
            values.put(USER_SECRE_ID_CARD, user.secrecyInfo.idCardNo);
            values.put(USER_SECRE_BANK_CARD, user.secrecyInfo.bankCardNo);
            values.put(USER_SECRE_BANK_INFO, user.secrecyInfo.bankInfo);
        }
        if(user.grade != null) {
            values.put(USER_GRADE_LEVEL, user.grade.level);
            values.put(USER_GRADE_EXP, user.grade.experience);
            values.put(USER_GRADE_GOLD, user.grade.gold);
            values.put(USER_GRADE_TOTAL_GOLD, user.grade.totalGold);
            values.put(USER_GRADE_WEEK_GOLD, user.grade.weekGold);
            values.put(USER_GRADE_WEEK_USED_GOLD, user.grade.weekUseGold);
            values.put(USER_GRADE_WEEK_EXP, user.grade.weekGetExp);
        }
        values.put(USER_LOCK_TIME, user.lockTime);
        values.put(USER_LOGON_STATUS, user.status);
        
        
        // The URI returned by insert is discarded, so a caller cannot learn the new _ID from this
        // method.
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * Returns every row as a User, most recent lastLoginDate first; rows with last-login values
     * 300, 100 and 200 come back as 300, 200, 100. The list is empty, never null, when the
     * resolver gives no cursor or no rows.
     */
    @Override
    public List<User> queryAll() {
        List<User> datas = new ArrayList<User>();
        // A null projection returns all columns, and each field is located by name with
        // getColumnIndex, so the physical column order of the table does not matter.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null,
                        USER_LASTLOGIN_DATE + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                User user = new User();
                user.id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));;
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                // Any stored value other than 1, including 0 or NULL read as 0, gives false.
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY)) == 1;
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));
                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                // secrecyInfo and grade are filled field by field rather than assigned, so this
                // relies on a new User already holding non-null instances of both.
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));
                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
                
                datas.add(user);
            }
            // Closing is safe to do here because the User objects hold only copied values and no
            // reference to the cursor.
            cursor.close();
        }

        return datas;
    }

    /**
     * Returns the row whose login name equals the argument, or null when none matches or the
     * resolver gives no cursor. With duplicate names, the "_ID desc" order plus reading only the
     * first row picks the most recently inserted one; ids 3 and 7 with the same name yield id 7.
     */
    public User queryByLoginName(String loginName) {
        User user = null;
        // The name is passed as a selection argument instead of being spliced into the SQL, so
        // quotes or other special characters in it are matched literally.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, USER_LOGIN_NAME
                        + "=?", new String[] { loginName }, BaseColumns._ID + " desc");
        if (cursor != null) {
            // Only the first row is read; any further matches are ignored.
            if (cursor.moveToNext()) {
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY)) == 1;
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));
                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));
                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
            }
            // Closed whether or not a row matched, once the single row has been copied.
            cursor.close();
        }

        return user;
    }

    /**
     * @deprecated 过时,不建议使用,请用loginName查询
     */
    @Deprecated
    public User queryByUserId(Long userId) {
        // Looks up by _ID; as the primary key it matches at most one row, and when none matches
        // the method returns null. A null userId becomes the text "null" through String.valueOf,
        // which matches no integer id. The while loop would keep only the last row read.
        User user = null;
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, BaseColumns._ID
                        + "=?", new String[] { String.valueOf(userId) }, BaseColumns._ID + " desc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY)) == 1;
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));
                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));
                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
            }
            cursor.close();
        }

        return user;
    }

    /**
     * Overwrites every column of each row whose login name equals data.loginName and returns the
     * number of rows changed, 0 when none match. Since the same loginName is both written and
     * matched, this cannot rename a user. The avatar fallback done in insert is not applied here.
     */
    @Override
    public int update(User data) {
        ContentValues values = new ContentValues();

        values.put(USER_LOGIN_NAME, data.loginName);
        values.put(USER_NICK_NAME, data.nickName);
        values.put(USER_PWD, data.plainPassword);
        values.put(USER_PHONE, data.phoneNo);
        values.put(USER_LOCATION, data.location);
        values.put(USER_SEX, data.sex);
        values.put(USER_AVATAR, data.localCoverPath);
        values.put(USER_BG, data.localBackGroundPath);
        values.put(USER_SVR_DIRTY, data.isSvrDirty ? 1 : 0);
        values.put(USER_REG_DATE, data.registerDate);
        values.put(USER_LASTLOGIN_DATE, data.lastLoginDate);
        values.put(USER_MANUAL_LOGOUT, data.isManualLogout?1:0);
        values.put(USER_AUTH_TYPE, data.authType);
        values.put(USER_AUTH_UID, data.uid);
        values.put(USER_EMAIL, data.email);
        values.put(CLOUD_NAME, data.cloudName);
        values.put(CLOUD_PASS, data.cloudPassword);
        values.put(USER_TEMP_CONTACT, data.temporaryContact);
        values.put(USER_SERVER_ID, data.serverUserId);
        // As in insert, a null secrecyInfo or grade leaves those columns out, which here means
        // their stored values stay unchanged rather than being cleared.
        if(data.secrecyInfo != null) {
            values.put(USER_SECRE_REAL_NAME, data.secrecyInfo.realName);
            values.put(USER_SECRE_ID_CARD, data.secrecyInfo.idCardNo);
            values.put(USER_SECRE_BANK_CARD, data.secrecyInfo.bankCardNo);
            values.put(USER_SECRE_BANK_INFO, data.secrecyInfo.bankInfo);
        }
        if(data.grade != null) {
            values.put(USER_GRADE_LEVEL, data.grade.level);
            values.put(USER_GRADE_EXP, data.grade.experience);
            values.put(USER_GRADE_GOLD, data.grade.gold);
            values.put(USER_GRADE_TOTAL_GOLD, data.grade.totalGold);
            values.put(USER_GRADE_WEEK_GOLD, data.grade.weekGold);
            values.put(USER_GRADE_WEEK_USED_GOLD, data.grade.weekUseGold);
            values.put(USER_GRADE_WEEK_EXP, data.grade.weekGetExp);
        }
        values.put(USER_LOCK_TIME, data.lockTime);
        values.put(USER_LOGON_STATUS, data.status);
        
        // Appending "" turns a null loginName into the text "null", so the WHERE then matches only
        // a row literally named "null", not rows whose name is SQL NULL.
        return mContext.getContentResolver().update(CONTENT_URI, values, USER_LOGIN_NAME + "=?",
                        new String[] { data.loginName + "" });
    }


}
