/*
 * Turns a search string and folder id into a SQL selection, its arguments and a fixed
 * author-then-title order. extractQuery folds a search intent's data key into a "key:text" string,
 * which buildQuery then splits into a column prefix and text. The prefix is honoured only when
 * Extras are enabled, and folder 0 means all folders.
 */
package org.gallalia.crosswords.analytics

import android.app.SearchManager
import android.content.Intent
import org.gallalia.crosswords.Extras
import org.gallalia.crosswords.kext.sanitizeLikeQuery
import java.util.regex.Pattern

object SearchQueryBuilder {
    /**
     * Only lowercase letters count as a prefix, so "Author:Smith" does not match and the whole
     * string is searched in both title and author.
     */
    private val searchPrefixPattern = Pattern.compile("^([a-z]+):(.*)$")

    class QueryParams(val selection: String?, val selectionArgs: Array<String>?, val orderBy: String) {
        override fun toString(): String = "$selection " +
                "(${selectionArgs?.firstOrNull() ?: ""}) " +
                "[$orderBy]"
    }

    private fun applyFolderFilter(folderId: Int, selection: String?): String? {
        return if (folderId == 0) selection else {
            val folderSelection = "folderId=$folderId"
            // With folder 5 and a text search this gives "folderId=5 AND (title LIKE ? OR author
            // LIKE ?)"; the parentheses keep the OR from escaping the folder condition.
            if (selection.isNullOrEmpty())
                folderSelection
            else "$folderSelection AND ($selection)"
        }
    }

    fun buildQuery(folderId: Int, query: String?): QueryParams {
        val isExtrasEnabled = Extras.isExtrasEnabled

        val selection: String?
        val selectionArgs: Array<String>?
        if (query.isNullOrEmpty()) {
            selection = null
            selectionArgs = null
        } else {
            val prefix: String?
            var q: String = query
            val matcher = searchPrefixPattern.matcher(q)
            if (matcher.matches() && isExtrasEnabled) {
                prefix = matcher.group(1)
                q = matcher.group(2)
            } else {
                prefix = "any"
            }

            val like = "%${q.sanitizeLikeQuery()}%"

            when (prefix) {
                "any" -> {
                    selection = "title LIKE ?\n" +
                            "OR author LIKE ?"
                    selectionArgs = arrayOf(like, like)
                }
                "title" -> {
                    selection = "title LIKE ?"
                    selectionArgs = arrayOf(like)
                }
                "author" -> {
                    selection = "author LIKE ?"
                    selectionArgs = arrayOf(like)
                }
                else -> {
                    selection = "title LIKE ?\n" +
                            "OR author LIKE ?"
                    selectionArgs = arrayOf(like, like)
                }
            }
        }

        return QueryParams(
                applyFolderFilter(folderId, selection),
                selectionArgs,
                "author ASC,\n" +
                        "title ASC"
        )
    }

    fun extractQuery(intent: Intent): String? {
        var query: String? = intent.getStringExtra(SearchManager.QUERY)
        if (Intent.ACTION_VIEW == intent.action) {
            val dataKey = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY)
            if (dataKey != null) {
                // The data key becomes a prefix, e.g. "author" and "Smith" give "author:Smith"; a
                // null query gives just the prefix.
                query = "$dataKey:${query.orEmpty()}"
            }
        }

        return query
    }
}
