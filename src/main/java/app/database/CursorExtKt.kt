/*
 * Readers that check isNull on the column first and return null for SQL NULL, so callers can tell
 * a missing value from a stored 0, empty string or empty blob instead of getting whatever the
 * plain getter yields.
 */
package app.database

import android.database.Cursor

fun Cursor.getShortOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getShort(columnIndex)

fun Cursor.getLongOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getLong(columnIndex)

fun Cursor.getFloatOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getFloat(columnIndex)

fun Cursor.getDoubleOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getDouble(columnIndex)

fun Cursor.getStringOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getString(columnIndex)

fun Cursor.getBlobOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getBlob(columnIndex)

fun Cursor.getIntOrNull(columnIndex: Int) = if(isNull(columnIndex)) null else getInt(columnIndex)
