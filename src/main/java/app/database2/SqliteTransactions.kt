/*
 * Runs a block inside one SQLite transaction and returns the block's value.
 */
package app.database2

import android.database.sqlite.SQLiteDatabase

inline fun <T> SQLiteDatabase.inTransaction(exclusive: Boolean = true, body: (SQLiteDatabase) -> T): T {
    if (exclusive) this.beginTransaction() else this.beginTransactionNonExclusive()
    try {
        val value = body(this)
        this.setTransactionSuccessful()
        return value
    } finally {
        // A throw skips the success mark, so ending the transaction rolls back.
        this.endTransaction()
    }
}
