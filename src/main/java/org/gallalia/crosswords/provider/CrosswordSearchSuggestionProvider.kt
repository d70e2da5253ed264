/*
 * Supplies search suggestions to the platform search UI from the app database. It returns up to
 * five matching author names, only when extras are enabled and the term has at least two
 * characters, followed by up to five recent searches. Only the search_suggest_query URI is served:
 * insert, update and delete throw, and query returns null for any other URI. Rows go into a
 * MatrixCursor whose columns follow the SearchManager suggestion contract.
 */
package org.gallalia.crosswords.provider

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import org.gallalia.crosswords.CrosswordStorage
import org.gallalia.crosswords.Extras
import org.gallalia.crosswords.R
import org.gallalia.crosswords.kext.sanitizeLikeQuery

// - content://org.gallalia.crosswords.provider.CrosswordSearch/search_suggest_query
class CrosswordSearchSuggestionProvider : ContentProvider() {

    /**
     * Match code 1 is the only one registered, and both query and getType compare against it.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("org.gallalia.crosswords.provider.CrosswordSearch", SearchManager.SUGGEST_URI_PATH_QUERY, 1)
    }

    override fun onCreate(): Boolean = true

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Not implemented")
    }

    /**
     * A URI that does not match falls through to a check on its last path segment. A path of just
     * "suggestions" gives the directory type, a two-segment path ending in "suggestions" gives the
     * item type, and anything else throws. An empty path makes last() throw
     * NoSuchElementException.
     */
    override fun getType(uri: Uri): String =
            when (uriMatcher.match(uri)) {
                1 -> SearchManager.SUGGEST_MIME_TYPE
                else -> when (uri.pathSegments.last()) {
                    "suggestions" -> when (uri.pathSegments.size) {
                        1 -> "vnd.android.cursor.dir/suggestion"
                        2 -> "vnd.android.cursor.item/suggestion"
                        else -> throw IllegalArgumentException("Unrecognized URI format")
                    }
                    else -> throw IllegalArgumentException("Unknown Uri")
                }
            }

    override fun insert(uri: Uri, contentValues: ContentValues?): Uri? {
        throw UnsupportedOperationException("Not implemented")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        when (uriMatcher.match(uri)) {
            1 -> {
                // The term comes from the first selection argument, not from the URI. With no
                // arguments the term is null and the method returns null. The term is sanitized
                // before being wrapped in % wildcards.
                val query: String? = selectionArgs?.firstOrNull()?.sanitizeLikeQuery()
                if (query != null) {
                    val cols = arrayOf(
                            BaseColumns._ID,
                            SearchManager.SUGGEST_COLUMN_ICON_1,
                            SearchManager.SUGGEST_COLUMN_TEXT_1,
                            SearchManager.SUGGEST_COLUMN_TEXT_2,
                            SearchManager.SUGGEST_COLUMN_QUERY,
                            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)
                    val cursor = MatrixCursor(cols)

                    // Passed as the SQL LIMIT string to both queries, so the cursor holds at most
                    // ten rows.
                    val maxRows = "5"

                    // Author rows are added first, so they appear above recent searches.
                    if (query.length >= 2 && Extras.isExtrasEnabled) {
                        val db = CrosswordStorage.database
                        // Grouping by author makes each name appear once, and _id then comes from
                        // one of the grouped rows.
                        db.query("Crosswords", arrayOf("_id", "author"),
                                "author LIKE ?", arrayOf("%$query%"),
                                "author", null,
                                "author ASC", maxRows)?.use {
                            while (it.moveToNext()) {
                                // The author name serves as both display text and query text. The
                                // extra data "author" lets the receiving screen tell this row
                                // apart from a recent search.
                                cursor.newRow()
                                        .add(it.getInt(0))
                                        .add("android.resource://org.gallalia.crosswords/${R.drawable.ic_person}")
                                        .add(it.getString(1))
                                        .add(null)
                                        .add(it.getString(1))
                                        .add("author")
                            }
                        }
                    }

                    val db = CrosswordStorage.database
                    // The most recently used terms come first, and ties are broken alphabetically.
                    db.query("RecentSearches", arrayOf("_id", "term"),
                            "term LIKE ?", arrayOf("%$query%"), null, null,
                            "lastUpdated DESC, term ASC", maxRows)?.use {
                        while (it.moveToNext()) {
                            // Ids are negated to keep them apart from author ids when both are
                            // positive; for example, row 7 becomes -7.
                            cursor.newRow()
                                    .add(-it.getInt(0))
                                    .add("android.resource://org.gallalia.crosswords/${R.drawable.ic_history}")
                                    .add(it.getString(1))
                                    .add(null)
                                    .add(it.getString(1))
                                    .add(null)
                        }
                    }

                    return cursor
                }
            }
        }

        return null
    }

    override fun update(uri: Uri, contentValues: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?): Int {
        throw UnsupportedOperationException("Not implemented")
    }
}
