/*
 * Wraps SQLiteDatabase.query with named parameters that default to null, so callers pass only the
 * clauses they need; the caller still owns and must close the returned Cursor.
 */
package app.database.ext

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

inline fun SQLiteDatabase.optQuery(table: String,
                                   columns: Array<String>? = null,
                                   selection: String? = null,
                                   selectionArgs: Array<String>? = null,
                                   groupBy: String? = null,
                                   having: String? = null,
                                   orderBy: String? = null,
                                   limit: String? = null) : Cursor = query(
    table,
    columns,
    selection,
    selectionArgs,
    groupBy,
    having,
    orderBy,
    limit)
