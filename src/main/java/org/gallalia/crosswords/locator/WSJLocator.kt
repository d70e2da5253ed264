/*
 * Finds recent crossword puzzles to download by running a fixed site search, loading the article
 * metadata for each hit, and scanning crossword article pages for a PDF link. fetch drives this
 * chain. Each step returns the next value or null, and a null drops that hit. Every HTTP read goes
 * through readAsBrowser, and Gson maps the search and article replies onto the private response
 * classes at the bottom.
 */
package org.gallalia.crosswords.locator

import app.util.toUrl
import app.util.urlEncode
import com.google.gson.GsonBuilder
import java.io.FileNotFoundException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.gallalia.crosswords.kext.HttpException
import org.gallalia.crosswords.kext.readAsBrowser
import org.gallalia.crosswords.service.DownloadItem
import org.gallalia.crosswords.service.Locator

class WSJLocator : Locator {

  private val gson = GsonBuilder().create()

  private val searchUrl =
      ("https://www.wsj.com/search" +
          "?id=%7B%22params%22%3A%7B%22count%22%3A%2220%22%2C%22daysback%2" +
          "2%3A%221y%22%2C%22language%22%3A%22en%22%2C%22sort%22%3A%22dat" +
          "e-desc%22%2C%22stemming%22%3A%22enabled%22%2C%22exclude_produc" +
          "ts%22%3A%22Deloitte%20Blogs%22%2C%22exclude_types%22%3A%22News" +
          "Plus%22%2C%22printedition-wsj-headline%22%3Atrue%2C%22return-f" +
          "ields%22%3A%22topics-value%2Cauthor-name%2Crelay-value%2Cproduc" +
          "t%2Csummary-body%2Csummary-body-element%2Csummary-image%2Cstati" +
          "stic%2Cmain-hed%2Cid%2Curl%2Ctargeturl%2Cdjdbname%2Ctype%2Cs" +
          "ection%2Cdisplay-name%2Cprintedition-wsj-headline%2Cprintedi" +
          "tion-wsj-pubdate%22%2C%22time-zone%22%3A%22America%2FNew_York%2" +
          "2%2C%22isFullHeadline%22%3Atrue%2C%22full-text%22%3Atrue%2C%22query" +
          "%22%3A%22crosswords%22%2C%22union%22%3A%22AND%22%2C%22database%22%3A" +
          "%22wsjie%22%7D%2C%22clientId%22%3A%22grandcanyon%22%2C%22database%2" +
          "2%3A%22wsjie%22%7D&type=dnsa_search_full")
          .toUrl()
  private val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
  /**
   * Matches a quoted https link ending in crossword-<8 digits>-<digits>.pdf. Group 1 is the folder
   * before that name, and group 2 is the date that dateFormat reads.
   */
  private val articlePattern = """"(https://[^"]*?)/crossword-(\d{8})-(\d+).pdf"""".toRegex()

  override fun fetch(items: MutableCollection<DownloadItem>) {
    // The sequence is lazy, so article metadata is requested only until ten crossword articles are
    // found, and take(10) also caps the page reads done by locateGame. Hits whose id lacks the
    // WP-WSJ- marker are dropped before any further request.
    gson.fromJson(searchUrl.readAsBrowser(), SearchResponse::class.java).items
        .asSequence()
        .filter { it.id.contains("WP-WSJ-") }
        .mapNotNull { it.fetchArticleData() }
        .filter { it.articleType == "Crossword" }
        .take(10)
        .mapNotNull { it.locateGame() }
        .let { items.addAll(it) }
  }

  private fun SearchResponse.SearchItem.fetchArticleData() =
      "https://www.wsj.com/search?id=$id&type=${type.urlEncode()}"
          .toUrl()
          .loadArticleData()

  private fun URL.loadArticleData() =
      try {
        gson.fromJson(this.readAsBrowser(), ArticleResponse::class.java).data
      } catch (ex: HttpException) {
        // A 500 reply skips just this hit as null. Any other HTTP error aborts the whole fetch.
        if (ex.statusCode == 500)
          null
        else
          throw ex
      }

  private fun ArticleResponse.Data.locateGame(): DownloadItem? {
    val match =
        try {
          // Gives null when the page has no matching PDF link; that article is then skipped.
          articlePattern.find(url!!.toUrl().readAsBrowser())
        } catch (ex: HttpException) {
          // A missing article page is skipped
          if (ex.cause is FileNotFoundException)
            return null
          else
            throw ex
        } ?: return null
    return "${match.groupValues[1]}/data.json".let {
      DownloadItem(it).apply {
        // The yyyyMMdd group becomes epoch milliseconds, and a null parse result leaves 0.
        date = dateFormat.parse(match.groupValues[2])
            ?.time ?: 0
        this.url = it
      }
    }
  }

  /**
   * This locator has no options, so every key is rejected.
   */
  override fun setOption(key: String, value: String?) =
      throw IllegalArgumentException("Arguments not supported")

  private class SearchResponse(val items: List<SearchItem>) {
    class SearchItem(val id: String, val type: String)
  }

  private class ArticleResponse(val data: Data?) {
    data class Data(val url: String?, val articleType: String?)
  }
}
