/*
 * Exposes nineteen SQLite tables through one Android content provider, routing each content URI to
 * a table and, for a row URI, to one row by _id. A static UriMatcher turns the URI path into an
 * integer code. query uses queryBuilderForMatch, which understands both collection and row codes,
 * while update and delete use queryBuilderForUri, which accepts collection codes only. Each route
 * ends in a QueryBuilder that carries the table and filters and runs the SQL on the database from
 * the DatabaseHelper created in onCreate. applyBatch wraps a list of operations in one database
 * transaction.
 */
package com.bririrex.app.sdk.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bririrex.app.sdk.bz.album.db.AlbumContract;
import com.bririrex.app.sdk.bz.album.db.EventManager;
import com.bririrex.app.sdk.bz.album.db.ImageContract;
import com.bririrex.app.sdk.bz.bootscreen.db.BootScreenContract;
import com.bririrex.app.sdk.bz.config.db.ConfigContract;
import com.bririrex.app.sdk.bz.device.db.DeviceContract;
import com.bririrex.app.sdk.bz.feedback.db.FeedbackContract;
import com.bririrex.app.sdk.bz.feedback.db.FeedbackMsgContract;
import com.bririrex.app.sdk.bz.paiyouq.db.StoryContract;
import com.bririrex.app.sdk.bz.paiyouq.db.TrackContract;
import com.bririrex.app.sdk.bz.paiyouq.db.TrackPointContract;
import com.bririrex.app.sdk.bz.statistic.db.StatisticCountContract;
import com.bririrex.app.sdk.bz.statistic.db.StatisticStatusContract;
import com.bririrex.app.sdk.bz.update.db.UpdateInfoContract;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.uuid.db.DevUuidContract;
import com.bririrex.app.sdk.bz.vod.db.BoughtRatePlanContract;
import com.bririrex.app.sdk.bz.vod.db.DevUserAuthorityContract;
import com.bririrex.app.sdk.bz.vod.db.LocalUserOptContract;

import java.util.ArrayList;

/**
 * Each public method is a ContentResolver entry point. Every switch in it ends in a default that
 * throws UnsupportedOperationException, so a URI that matches no registered path is always
 * rejected.
 */
public class VYProvider extends ContentProvider {

    /**
     * Built once when the class loads and shared by every call; nothing in this class adds routes
     * after buildUriMatcher returns.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        // The root is NO_MATCH, so a URI with another authority or an unregistered path matches as
        // -1, which every switch below sends to its throwing default.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI("com.cre_app.apps.camera.c05", "device", 1);
		matcher.addURI("com.cre_app.apps.camera.c05", "device/*", 2);
		
		matcher.addURI("com.cre_app.apps.camera.c05", "valbum", 257);
		matcher.addURI("com.cre_app.apps.camera.c05", "valbum/*", 258);
		matcher.addURI("com.cre_app.apps.camera.c05", "vvideo", 513);
		matcher.addURI("com.cre_app.apps.camera.c05", "vvideo/*", 514);
		matcher.addURI("com.cre_app.apps.camera.c05", "vimage", 769);
		matcher.addURI("com.cre_app.apps.camera.c05", "vimage/*", 770);
		matcher.addURI("com.cre_app.apps.camera.c05", "vupdateinfo", 1025);
		matcher.addURI("com.cre_app.apps.camera.c05", "vupdateinfo/*", 1026);
		matcher.addURI("com.cre_app.apps.camera.c05", "vconfig", 1281);
		matcher.addURI("com.cre_app.apps.camera.c05", "vconfig/*", 1282);
		matcher.addURI("com.cre_app.apps.camera.c05", "user", 1537);
		matcher.addURI("com.cre_app.apps.camera.c05", "user/*", 1538);
		matcher.addURI("com.cre_app.apps.camera.c05", "story", 2305);
		matcher.addURI("com.cre_app.apps.camera.c05", "story/*", 2306);
		matcher.addURI("com.cre_app.apps.camera.c05", "track", 2049);
		matcher.addURI("com.cre_app.apps.camera.c05", "track/*", 2050);
		matcher.addURI("com.cre_app.apps.camera.c05", "trackpoint", 3585);
		matcher.addURI("com.cre_app.apps.camera.c05", "trackpoint/*", 3586);
		matcher.addURI("com.cre_app.apps.camera.c05", "devuuid", 1793);
		matcher.addURI("com.cre_app.apps.camera.c05", "devuuid/*", 1794);
		matcher.addURI("com.cre_app.apps.camera.c05", "feedback", 3073);
		matcher.addURI("com.cre_app.apps.camera.c05", "feedback/*", 3074);
		matcher.addURI("com.cre_app.apps.camera.c05", "feedbackmsg", 3329);
		matcher.addURI("com.cre_app.apps.camera.c05", "feedbackmsg/*", 3330);
		// Path segments are compared with their case, so callers must write "BoughtRatePlan" with
		// these capitals, even though the table it maps to is the lower-case "boughtrateplan".
		matcher.addURI("com.cre_app.apps.camera.c05", "BoughtRatePlan", 3841);
		matcher.addURI("com.cre_app.apps.camera.c05", "BoughtRatePlan/*", 3842);
		matcher.addURI("com.cre_app.apps.camera.c05", "appbootscreen", 4097);
		matcher.addURI("com.cre_app.apps.camera.c05", "appbootscreen/*", 4098);
		matcher.addURI("com.cre_app.apps.camera.c05", "LocalSaveUserOptBean", 4353);
		matcher.addURI("com.cre_app.apps.camera.c05", "LocalSaveUserOptBean/*", 4354);
		matcher.addURI("com.cre_app.apps.camera.c05", "DevUserAuthorityModel", 4609);
		matcher.addURI("com.cre_app.apps.camera.c05", "DevUserAuthorityModel/*", 4610);
		matcher.addURI("com.cre_app.apps.camera.c05", "statisticcount", 4865);
		matcher.addURI("com.cre_app.apps.camera.c05", "statisticcount/*", 4866);
		matcher.addURI("com.cre_app.apps.camera.c05", "statisticstatus", 5121);
		matcher.addURI("com.cre_app.apps.camera.c05", "statisticstatus/*", 5122);
        return matcher;
    }

    /**
     * Assigned in onCreate and used by every data method below to get the database.
     */
    private DatabaseHelper dbHelper;

    /**
     * Resolves only collection codes to a table, so update and delete work on whole tables
     * narrowed by the caller's selection. A row URI such as "device/7" matches code 2, which has
     * no case here and throws. Table names do not always equal URI paths: device maps to vdev,
     * vupdateinfo to vupdate and devuuid to uuid.
     */
    private QueryBuilder queryBuilderForUri(Uri uri)
    {
        QueryBuilder builder = new QueryBuilder();
        String    table;

        int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                table = "vdev";
                break;
            case 257:
                table = "valbum";
                break;
            case 513:
                table = "vvideo";
                break;
            case 769:
            	table = "vimage";
                break;
            case 1025:
            	table = "vupdate";
                break;
            case 1281:
            	table = "vconfig";
                break;
            case 1537:
            	table = "user";
                break;
            case 1793:
            	table = "uuid";
                break;
            case 2049:
            	table = "track";
                break;
            case 2305:
            	table = "story";
                break;
            case 3073:
            	table = "feedback";
                break;
            case 3329:
            	table = "feedbackmsg";
                break;
            case 2561:
            	table = "interact";
                break;
            case 3585:
            	table = "trackpoint";
                break;
            case 3841:
            	table = "boughtrateplan";
                break;
            case 4097:
            	table = "appbootscreen";
                break;
            case 2817:
            	table = "push";
                break;
            case 4353:
            	table = "localsaveuseroptbean";
                break;
            case 4609:
            	table = "devuserauthoritymodel";
                break;
            case 4865:
            	table = "statisticcount";
                break;
            case 5121:
            	table = "statisticstatus";
                break;
            default:
                // The message includes the match code, which is -1 when the matcher found no route
                // at all.
                throw new UnsupportedOperationException("Unknown uri for " + match + ": " + uri);
        }

        builder = builder.table(table);
        return builder;
    }

    /**
     * Handles both collection and row codes, unlike queryBuilderForUri. For a row code it adds
     * "_id=?" bound to the second path segment: the path valbum/42 gives the segments ["valbum",
     * "42"], so get(1) is "42" and the row filter binds _id to "42". The id goes in as a bound
     * argument, not as SQL text.
     */
    private QueryBuilder queryBuilderForMatch(Uri uri, int match)
    {
        QueryBuilder builder = new QueryBuilder();

        switch(match){
            case 1:
                return builder.table("vdev");
            case 2:
                return builder.table("vdev").where("_id=?", uri.getPathSegments().get(1));
            case 257:
            	return builder.table("valbum");
            case 258:
                return builder.table("valbum").where("_id=?", uri.getPathSegments().get(1));
            case 513:
            	return builder.table("vvideo");
            case 514:
                return builder.table("vvideo").where("_id=?", uri.getPathSegments().get(1));
            case 769:
            	return builder.table("vimage");
            case 770:
                return builder.table("vimage").where("_id=?", uri.getPathSegments().get(1));
            case 1025:
            	return builder.table("vupdate");
            case 1026:
                return builder.table("vupdate").where("_id=?", uri.getPathSegments().get(1));
            case 1281:
            	return builder.table("vconfig");
            case 1282:
                return builder.table("vconfig").where("_id=?", uri.getPathSegments().get(1));
            case 1537:
            	return builder.table("user");
            case 1538:
                return builder.table("user").where("_id=?", uri.getPathSegments().get(1));
            case 1793:
            	return builder.table("uuid");
            case 1794:
                return builder.table("uuid").where("_id=?", uri.getPathSegments().get(1));
            case 2049:
            	return builder.table("track");
            case 2050:
                return builder.table("track").where("_id=?", uri.getPathSegments().get(1));
            case 2305:
            	return builder.table("story");
            case 2306:
                return builder.table("story").where("_id=?", uri.getPathSegments().get(1));
            case 3073:
            	return builder.table("feedback");
            case 3074:
                return builder.table("feedback").where("_id=?", uri.getPathSegments().get(1));
            case 3329:
            	return builder.table("feedbackmsg");
            case 3330:
            	return builder.table("feedbackmsg").where("_id=?", uri.getPathSegments().get(1));
            case 3585:
            	return builder.table("trackpoint");
            case 3586:
            	return builder.table("trackpoint").where("_id=?", uri.getPathSegments().get(1));
            case 3841:
            	return builder.table("boughtrateplan");
            case 3842:
            	return builder.table("boughtrateplan").where("_id=?", uri.getPathSegments().get(1));
            case 4097:
            	return builder.table("appbootscreen");
            case 4098:
            	return builder.table("appbootscreen").where("_id=?", uri.getPathSegments().get(1));
            case 4353:
            	return builder.table("localsaveuseroptbean");
            case 4354:
            	return builder.table("localsaveuseroptbean").where("_id=?", uri.getPathSegments().get(1));
            case 4609:
            	return builder.table("devuserauthoritymodel");
            case 4610:
            	return builder.table("devuserauthoritymodel").where("_id=?", uri.getPathSegments().get(1));
            case 4865:
            	return builder.table("statisticcount");
            case 4866:
            	return builder.table("statisticcount").where("_id=?", uri.getPathSegments().get(1));
            case 5121:
            	return builder.table("statisticstatus");
            case 5122:
            	return builder.table("statisticstatus").where("_id=?", uri.getPathSegments().get(1));
            default:
                // Reached only for unregistered URIs, since both codes of every registered pair
                // have a case above.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only constructs the helper and returns true to report that the provider loaded; every data
     * method depends on dbHelper being set here.
     */
    @Override
    public boolean onCreate()
    {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Collection codes give a "vnd.android.cursor.dir" type and row codes a
     * "vnd.android.cursor.item" type. The subtype after "vnd.vy.app." repeats the URI path, not
     * the table name, so device gives "device" although its table is vdev.
     */
    @Override
    public String getType(Uri uri)
    {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                return "vnd.android.cursor.dir/vnd.vy.app.device";
            case 2:
                return "vnd.android.cursor.item/vnd.vy.app.device";
            case 257:
                return "vnd.android.cursor.dir/vnd.vy.app.valbum";
            case 258:
                return "vnd.android.cursor.item/vnd.vy.app.valbum";
            case 513:
                return "vnd.android.cursor.dir/vnd.vy.app.vvideo";
            case 514:
                return "vnd.android.cursor.item/vnd.vy.app.vvideo";
            case 769:
            	return "vnd.android.cursor.dir/vnd.vy.app.vimage";
            case 770:
                return "vnd.android.cursor.item/vnd.vy.app.vimage";
            case 1025:
            	return "vnd.android.cursor.dir/vnd.vy.app.vupdateinfo";
            case 1026:
                return "vnd.android.cursor.item/vnd.vy.app.vupdateinfo";
            case 1281:
            	return "vnd.android.cursor.dir/vnd.vy.app.vconfig";
            case 1282:
                return "vnd.android.cursor.item/vnd.vy.app.vconfig";
            case 1537:
            	return "vnd.android.cursor.dir/vnd.vy.app.user";
            case 1538:
                return "vnd.android.cursor.item/vnd.vy.app.user";
            case 1793:
            	return "vnd.android.cursor.dir/vnd.vy.app.devuuid";
            case 1794:
            	return "vnd.android.cursor.item/vnd.vy.app.devuuid";
            case 2049:
            	return "vnd.android.cursor.dir/vnd.vy.app.track";
            case 2050:
            	return "vnd.android.cursor.item/vnd.vy.app.track";
            case 2305:
            	return "vnd.android.cursor.dir/vnd.vy.app.story";
            case 2306:
            	return "vnd.android.cursor.item/vnd.vy.app.story";
            case 3073:
            	return "vnd.android.cursor.dir/vnd.vy.app.feedback";
            case 3074:
            	return "vnd.android.cursor.item/vnd.vy.app.feedback";
            case 3329:
            	return "vnd.android.cursor.dir/vnd.vy.app.feedbackmsg";
            case 3330:
            	return "vnd.android.cursor.item/vnd.vy.app.feedbackmsg";
            case 3585:
            	return "vnd.android.cursor.dir/vnd.vy.app.trackpoint";
            case 3586:
            	return "vnd.android.cursor.item/vnd.vy.app.trackpoint";
            case 3841:
            	return "vnd.android.cursor.dir/vnd.vy.app.BoughtRatePlan";
            case 3842:
            	return "vnd.android.cursor.item/vnd.vy.app.BoughtRatePlan";
            case 4097:
            	return "vnd.android.cursor.dir/vnd.vy.app.appbootscreen";
            case 4098:
            	return "vnd.android.cursor.item/vnd.vy.app.appbootscreen";
            case 4353:
            	return "vnd.android.cursor.dir/vnd.vy.app.LocalSaveUserOptBean";
            case 4354:
            	return "vnd.android.cursor.item/vnd.vy.app.LocalSaveUserOptBean";
            case 4609:
            	return "vnd.android.cursor.dir/vnd.vy.app.DevUserAuthorityModel";
            case 4610:
            	return "vnd.android.cursor.item/vnd.vy.app.DevUserAuthorityModel";
            case 4865:
            	return "vnd.android.cursor.dir/vnd.vy.app.statisticcount";
            case 4866:
            	return "vnd.android.cursor.item/vnd.vy.app.statisticcount";
            case 5121:
            	return "vnd.android.cursor.dir/vnd.vy.app.statisticstatus";
            case 5122:
            	return "vnd.android.cursor.item/vnd.vy.app.statisticstatus";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Reads only, so it asks for the readable database. The URI decides the table and, for a row
     * URI, the _id filter; the caller's selection and selectionArgs are then passed through a
     * second where call, and projection and sortOrder go straight to QueryBuilder.query. The
     * cursor is returned as is, and the caller is responsible for closing it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = queryBuilderForMatch(uri, uriMatcher.match(uri)).
                        where(selection, selectionArgs).
                        query(db, projection, sortOrder);
        return cursor;
    }

    /**
     * Accepts collection URIs only; a row URI such as "user/3" has no case and throws. Each case
     * inserts into its table, notifies observers of the URI it was given, and then picks a base
     * URI from the matching contract class to build the returned row URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri baseUri;
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 1:
                // insertOrThrow raises SQLException when the insert fails, so the notifyChange
                // after it and the return below are skipped, and no observer hears of a row that
                // was not written.
                db.insertOrThrow("vdev", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = DeviceContract.CONTENT_URI;
                break;
            case 257:
                db.insertOrThrow("valbum", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = AlbumContract.CONTENT_URI;
                break;
            case 513:
                db.insertOrThrow("vvideo", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The vvideo table takes its base URI from EventManager rather than from a class
                // named like the other contracts.
                baseUri = EventManager.CONTENT_URI;
                break;
            case 769:
            	db.insertOrThrow("vimage", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = ImageContract.CONTENT_URI;
                break;
            case 1025:
            	db.insertOrThrow("vupdate", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = UpdateInfoContract.CONTENT_URI;
                break;
            case 1281:
            	db.insertOrThrow("vconfig", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = ConfigContract.CONTENT_URI;
                break;
            case 1537:
            	db.insertOrThrow("user", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = UserDao.CONTENT_URI;
                break;
            case 1793:
            	db.insertOrThrow("uuid", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = DevUuidContract.CONTENT_URI;
                break;
            case 2049:
            	db.insertOrThrow("track", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = TrackContract.CONTENT_URI;
                break;
            case 2305:
            	db.insertOrThrow("story", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = StoryContract.CONTENT_URI;
                break;
            case 3073:
            	db.insertOrThrow("feedback", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = FeedbackContract.CONTENT_URI;
                break;
            case 3329:
            	db.insertOrThrow("feedbackmsg", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = FeedbackMsgContract.CONTENT_URI;
                break;
            case 3585:
            	db.insertOrThrow("trackpoint", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = TrackPointContract.CONTENT_URI;
                break;
            case 3841:
            	db.insertOrThrow("boughtrateplan", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = BoughtRatePlanContract.CONTENT_URI;
                break;
            case 4097:
            	db.insertOrThrow("appbootscreen", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = BootScreenContract.CONTENT_URI;
                break;
            case 4353:
            	db.insertOrThrow("localsaveuseroptbean", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = LocalUserOptContract.CONTENT_URI;
                break;
            case 4609:
            	db.insertOrThrow("devuserauthoritymodel", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = DevUserAuthorityContract.CONTENT_URI;
                break;
            case 4865:
            	db.insertOrThrow("statisticcount", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = StatisticCountContract.CONTENT_URI;
                break;
            case 5121:
            	db.insertOrThrow("statisticstatus", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                baseUri = StatisticStatusContract.CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The returned URI uses the "_id" that the caller put in values, not the row id that
        // insertOrThrow returns, which is discarded. Example: values with _id "abc" inserted
        // through "valbum" return AlbumContract.CONTENT_URI with "abc" appended as a last segment.
        return baseUri.buildUpon().appendPath(values.getAsString("_id")).build();
    }

    /**
     * Works on whole tables only, through queryBuilderForUri, so a row URI throws. To change one
     * row, pass the collection URI with a selection such as "_id=?" and the id in selectionArgs.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The builder holds only the table at this point, so the caller's selection alone decides
        // which rows change; the count is the number of rows QueryBuilder.update reports.
        int count = queryBuilderForUri(uri).where(selection, selectionArgs).
                update(db, values);
        // Observers of the given URI are notified even when the count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Same routing as update: collection URIs only, narrowed by the caller's selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // This exact Uri instance is treated as a no-op delete
        if(uri == ProviderConstants.NOOP_URI) {
            // The no-op path reports one deleted row without touching the database or notifying
            // any observer. Because the comparison is by identity, an equal Uri built separately,
            // such as one from Uri.parse on the same text, does not take this path.
            return 1;
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The caller's selection alone picks the rows within the table, and the count is what
        // QueryBuilder.delete reports; observers are then notified of the given URI whatever the
        // count.
        int count = queryBuilderForUri(uri).where(selection, selectionArgs).
                delete(db);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Runs every operation inside one transaction on the helper's writable database. Each
     * operation's apply receives this provider, so it goes through this class's own insert, update
     * or delete, and also receives the results array so far. An empty list commits an empty
     * transaction and returns an empty array.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException
    {
        ContentProviderResult[] results;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If any operation throws, setTransactionSuccessful is never reached, and endTransaction
        // in the finally block rolls the transaction back before the exception reaches the caller.
        db.beginTransaction();
        try {
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Results are filled in list order, so a back reference in operation i can only
                // use an index below i; later slots are still null.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only after every operation has returned. Marking success before
            // endTransaction is what makes endTransaction commit rather than roll back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Holds one result per operation, in the same order as the input list.
        return results;
    }
}
