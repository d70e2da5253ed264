/*
 * Identity, ordering and hashing use only uId, so items sharing a uId count as duplicates whatever
 * their url or date.
 */
package org.gallalia.crosswords.service

class DownloadItem(val uId: String) : Comparable<DownloadItem> {

    var url: String? = null
    var date: Long = 0

    override fun compareTo(other: DownloadItem): Int = uId.compareTo(other.uId)

    override fun equals(other: Any?) = (other as? DownloadItem)?.uId == uId

    override fun hashCode(): Int = uId.hashCode()

    override fun toString() = "{url=$url, date=$date}\n"
}
