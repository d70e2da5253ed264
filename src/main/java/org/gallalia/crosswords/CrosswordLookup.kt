/*
 * Process-wide lookup tables for display strings and content providers. On first access, its init
 * block fills SparseArrays keyed by collection id, sort-order code and text-size index from
 * parallel key and string-resource arrays. It also loads providers from a raw JSON resource and
 * seeds source titles with provider names. Titles for other source ids are read from the Sources
 * table on demand and cached. All strings come through App.getInstance(), so this object can only
 * be used after the application's onCreate.
 */
package org.gallalia.crosswords

import android.provider.BaseColumns
import android.util.SparseArray
import com.google.gson.GsonBuilder
import app.util.toList
import app.content.ext.readRawResource
import app.database.ext.optQuery
import app.date.toDateFormat
import org.gallalia.crosswords.objects.Provider
import org.gallalia.crosswords.objects.Tip

object CrosswordLookup {
    private val gson = GsonBuilder()
            .create()

    private val providers = SparseArray<Provider>()
    fun getProvider(id: Int): Provider? = providers[id]
    /**
     * Returns the cached title if present; otherwise it queries Sources by row id and caches a
     * non-null result. A missing row or null title returns null without caching, so later calls
     * query again.
     */
    fun getSourceTitle(sourceId: Int) = sourceTitles[sourceId] ?: CrosswordStorage.database.optQuery(
            "Sources",
            arrayOf("title"),
            "${BaseColumns._ID}=$sourceId"
    ).use {
        // The cursor is closed by use whether or not a row was found.
        if (it.moveToNext()) it.getString(0)
                ?.also { title ->
                    sourceTitles.put(sourceId, title)
                }
        else null
    }

    private val collectionTitles = SparseArray<String>()
    private val collectionNames = SparseArray<String>()
    private val sortTitles = SparseArray<String>()
    private val sortDescriptions = SparseArray<String>()
    private val textSizeNames = SparseArray<String>()
    private val textSizeTitles = SparseArray<String>()
    private val sourceTitles = SparseArray<String>()

    /**
     * Index i links collectionIds[i] with collectionNameArray[i] and collectionTitleIds[i], so
     * these three arrays must keep the same length and order.
     */
    private val collectionIds = intArrayOf(
            1,
            2,
            3
    )

    private val collectionNameArray = arrayOf(
            "Collection",
            "Archives",
            "Trash"
    )

    private val collectionTitleIds = intArrayOf(
            R.string.collection,
            R.string.archives,
            R.string.trash
    )

    /**
     * Sort codes in the order their titles and descriptions are listed below, e.g. code 6 maps to
     * "unsolved" and code 0 to "all".
     */
    val sortOrder = intArrayOf(
            6,
            1,
            2,
            4,
            3,
            5,
            0
    )

    private val sortTitleIds = intArrayOf(
            R.string.unsolved,
            R.string.unplayed,
            R.string.in_progress,
            R.string.solved,
            R.string.by_source,
            R.string.by_size,
            R.string.all
    )

    private val sortDescriptionIds = intArrayOf(
            R.string.unsolved_description,
            R.string.unplayed_description,
            R.string.in_progress_description,
            R.string.solved_description,
            R.string.by_source_description,
            R.string.by_size_description,
            R.string.all_description
    )

    /**
     * Text sizes are keyed by position, so size 2 maps to "Medium"; textSizeTitleIds must follow
     * the same order.
     */
    private val textSizeKeys = arrayOf(
            "XSmall",
            "Small",
            "Medium",
            "Large",
            "XLarge",
            "XXLarge",
            "XXXLarge"
    )

    private val textSizeTitleIds = intArrayOf(
            R.string.x_small,
            R.string.small,
            R.string.medium,
            R.string.large,
            R.string.x_large,
            R.string.xx_large,
            R.string.xxx_large
    )

    /**
     * Built once, on first use, from a localized format string.
     */
    val dateFormat by lazy {
        App.getInstance()
                .getString(R.string.format_date_long)
                .toDateFormat()
    }

    /**
     * These getters return null for any key not loaded in init.
     */
    fun getCollectionName(collectionId: Int) = collectionNames[collectionId]
    fun getCollectionTitle(collectionId: Int) = collectionTitles[collectionId]
    fun getSortDescription(sortOrder: Int) = sortDescriptions[sortOrder]
    fun getSortTitle(sortOrder: Int) = sortTitles[sortOrder]
    fun getTextSizeName(textSize: Int) = textSizeNames[textSize]
    fun getTextSizeTitle(textSize: Int) = textSizeTitles[textSize]
    /**
     * Re-reads and parses the raw JSON on every call; nothing is cached.
     */
    fun getTips(resId: Int) = gson.fromJson(
            App.getInstance().resources.readRawResource(resId),
            Array<Tip>::class.java
    )

    /**
     * Snapshot taken on first use; providers is filled only in init, so the snapshot is complete.
     */
    val providerList by lazy {
        providers.toList()
    }

    init {
        collectionIds.forEachIndexed { i, value ->
            collectionNames.put(value, collectionNameArray[i])
            collectionTitles.put(value, App.getInstance()
                    .getString(collectionTitleIds[i]))
        }
        sortOrder.forEachIndexed { i, value ->
            sortTitles.put(value, App.getInstance().getString(sortTitleIds[i]))
            sortDescriptions.put(value, App.getInstance().getString(sortDescriptionIds[i]))
        }
        textSizeKeys.forEachIndexed { i, value ->
            textSizeNames.put(i, value)
            textSizeTitles.put(i, App.getInstance().getString(textSizeTitleIds[i]))
        }

        // A later provider with a duplicate id overwrites the earlier entry in both arrays.
        App.getInstance().resources.also { resources ->
            gson.fromJson(
                    resources.readRawResource(R.raw.providers),
                    Array<Provider>::class.java
            ).forEach { provider ->
                providers.put(provider.id, provider)
                // Seeding provider names here means getSourceTitle never queries the database for
                // provider ids.
                sourceTitles.put(provider.id, provider.name)
            }
        }
    }
}
