/*
 * Collects a table name and a parameterised WHERE clause, then runs it as a query, update or
 * delete on a SQLiteDatabase. Calls chain: table() and any number of where() calls, then one of
 * the three runners. Each runner throws IllegalStateException if no table was set. A builder with
 * no conditions passes an empty selection, which matches every row.
 */
package com.bririrex.app.sdk.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a selection on one table: each where() adds a condition (joined by AND, each in
 * parentheses) with its arguments; a null or empty condition adds nothing. Values always go in
 * as arguments.
 */
public class QueryBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    public QueryBuilder table(String table) {
        this.table = table;
        return this;
    }

    public QueryBuilder where(String sel, String... selArgs) {
        if (TextUtils.isEmpty(sel)) {
            // Arguments without a condition would shift the placeholders of the conditions that
            // follow, so they are refused.
            if (selArgs != null && selArgs.length > 0) throw new IllegalArgumentException("arguments without a selection");
            return this;
        }
        if (selection.length() > 0) selection.append(" AND ");
        // The parentheses keep an OR inside one condition from binding across the AND. For
        // example, where("a=? OR b=?", x, y).where("c=?", z) gives "(a=? OR b=?) AND (c=?)" with
        // the arguments x, y, z.
        selection.append('(').append(sel).append(')');
        // Arguments are appended in call order, which matches the order of their ? placeholders in
        // the joined selection.
        if (selArgs != null) args.addAll(Arrays.asList(selArgs));
        return this;
    }

    public String getSelection() { return selection.toString(); }

    public String[] getSelectionArgs() { return args.toArray(new String[0]); }

    private void checkTable() {
        if (table == null) throw new IllegalStateException("no table");
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        checkTable();
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        checkTable();
        return db.update(table, values, getSelection(), getSelectionArgs());
    }

    public int delete(SQLiteDatabase db) {
        checkTable();
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
