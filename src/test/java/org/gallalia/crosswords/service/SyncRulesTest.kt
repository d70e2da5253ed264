/*
 * Checks the rules of single sync pieces without the full sync job. Locators fill the list passed
 * to fetch, and options go in through setOption; a bad option surfaces as
 * IllegalArgumentException, either at setOption or only later at fetch. DateLocator is checked for
 * its option rules and for the URLs it builds on daily and weekly schedules. WSJLocator is run
 * against SyncTestWeb's routes to follow its search-then-article walk. DefaultParser is checked
 * for the source of a puzzle's date, the authenticators for URL placeholders, login-failure
 * detection and cookie encoding.
 */
package org.gallalia.crosswords.service

import org.gallalia.ararat.core.Crossword
import org.gallalia.ararat.io.CrosswordFormatter
import org.gallalia.crosswords.authenticator.AVCXAuthenticator
import org.gallalia.crosswords.authenticator.Authenticator
import org.gallalia.crosswords.authenticator.NYTAuthenticator
import org.gallalia.crosswords.locator.DateLocator
import org.gallalia.crosswords.locator.UsaTodayLocator
import org.gallalia.crosswords.locator.WSJLocator
import org.gallalia.crosswords.parser.DefaultParser
import org.gallalia.crosswords.service.SyncTestWeb.ok
import org.gallalia.crosswords.service.SyncTestWeb.status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Sets the date 42 whatever it reads, as a format that carries its own date would. */
class DatedFormatter : CrosswordFormatter {
    override fun setEncoding(encoding: String) {}
    /**
     * Ignores the stream and always sets 42, so a parsed date of 42 shows the formatter's date
     * won.
     */
    override fun read(builder: Crossword.CrosswordBuilder, stream: InputStream) { builder.setDate(42) }
}

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    /**
     * Options are applied in argument order, which matters because repeat_on is refused unless a
     * weekly schedule is already set.
     */
    private fun dateLocator(vararg options: Pair<String, String>) = DateLocator().apply { options.forEach { setOption(it.first, it.second) } }
    private fun items(locator: Locator) = ArrayList<DownloadItem>().also { locator.fetch(it) }
    /**
     * True only for IllegalArgumentException; any other exception escapes and fails the test.
     */
    private fun fails(block: () -> Unit) = try { block(); false } catch (e: IllegalArgumentException) { true }

    @Test
    fun dateLocatorRejectsBadOptions() {
        assertTrue(fails { dateLocator("repeat_on" to "monday") }) // before a weekly schedule
        // A day list with a capitalised name is refused, while the all-lowercase monday,friday
        // below passes.
        assertTrue(fails { dateLocator("repeat_schedule" to "weekly", "repeat_on" to "monday,Tuesday") })
        assertTrue(fails { dateLocator("repeat_schedule" to "monthly") })
        assertTrue(fails { dateLocator("url" to "x") })
        // Weekly without repeat_on passes setOption and fails only at fetch.
        assertTrue(fails { items(dateLocator("url_template" to "u", "repeat_schedule" to "weekly")) })
    }

    @Test
    fun dateLocatorSchedulesAndTemplates() {
        // Each {$pattern} in the template is filled with a date format; a backlog of 3 gives today
        // and the two days before.
        val daily = items(dateLocator("url_template" to "https://x/{\$yyyy}/p{\$MMdd}.puz", "backlog_size" to "3"))
        val cal = Calendar.getInstance()
        // Builds the same URLs with quoted literals, stepping back one day after each format, so
        // the list runs newest first: today, yesterday, the day before.
        val expected = (0..2).map { SimpleDateFormat("'https://x/'yyyy'/p'MMdd'.puz'", Locale.US).format(cal.time).also { cal.add(Calendar.DATE, -1) } }
        assertEquals(expected, daily.map { it.url })
        assertEquals(expected, daily.map { it.uId })
        // Every item date is local midnight: hour 0 and a whole number of minutes.
        assertTrue(daily.all { Calendar.getInstance().apply { timeInMillis = it.date }[Calendar.HOUR_OF_DAY] == 0 && it.date % 60000 == 0L })

        // EEE gives the short day name; a backlog of 4 over two weekdays gives four items.
        val weekly = items(dateLocator("url_template" to "u{\$EEE}", "repeat_schedule" to "weekly",
                "repeat_on" to "monday,friday", "backlog_size" to "4"))
        // The backlog counts matching days, not calendar days: four items, yet only Monday and
        // Friday URLs.
        assertEquals(4, weekly.size)
        assertEquals(setOf("uMon", "uFri"), weekly.map { it.url }.toSet())
    }

    @Test
    fun usaTodayListsTenDays() {
        val list = items(UsaTodayLocator())
        assertEquals(10, list.size)
        assertTrue(list.all { it.url!!.matches(Regex("https://embed.universaluclick.com/c/usat/l/[^/]+/g/usaon/d/\\d{4}-\\d{2}-\\d{2}/data.json")) })
        // Ten distinct URLs, so each item is a different date.
        assertEquals(10, list.map { it.url }.toSet().size)
    }

    @Test
    fun wsjLocatorFindsCrosswordsThroughTheSearch() {
        SyncTestWeb.start()
        SyncTestWeb.route = { url, _ ->
            when {
                // The search lists four ids; only WP-WSJ-prefixed ones are looked up, SB-3 never
                // is.
                url.startsWith("https://www.wsj.com/search?id=%7B") ->
                    ok("""{"items":[{"id":"WP-WSJ-4","type":"a"},{"id":"WP-WSJ-1","type":"article|x"},{"id":"WP-WSJ-2","type":"a"},{"id":"SB-3","type":"a"}]}""")
                // The per-id lookup carries the item's type URL-encoded, "|" as %7C.
                url == "https://www.wsj.com/search?id=WP-WSJ-1&type=article%7Cx" ->
                    ok("""{"data":{"url":"https://www.wsj.com/a1","articleType":"Crossword"}}""")
                // An article whose articleType is not Crossword is dropped.
                url.contains("WP-WSJ-2") -> ok("""{"data":{"url":"https://www.wsj.com/a2","articleType":"News"}}""")
                // a crossword article without a PDF link is skipped
                url.contains("WP-WSJ-4") -> ok("""{"data":{"url":"https://www.wsj.com/a4","articleType":"Crossword"}}""")
                url == "https://www.wsj.com/a4" -> ok("<p>Solve it online</p>")
                // The only article with a PDF link; the 20240105 in its file name becomes the
                // item's date.
                url == "https://www.wsj.com/a1" -> ok("""<a href="https://s.wsj.net/pz/crossword-20240105-123.pdf">""")
                else -> status(404)
            }
        }
        val list = items(WSJLocator())
        // The item URL is the PDF's directory plus data.json.
        assertEquals(listOf("https://s.wsj.net/pz/data.json"), list.map { it.url })
        assertEquals(SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240105")!!.time, list[0].date)
        // SB-3 never reached the server.
        assertFalse(SyncTestWeb.requests.any { "SB-3" in it })
    }

    @Test
    fun defaultParserDateSource() {
        val item = DownloadItem("u").apply { date = 7 }
        // A new parser per call, so one call's options never carry into the next.
        fun parse(source: String) = DefaultParser().apply {
            setOption("formatter", DatedFormatter::class.java.name)
            setOption("date_source", source)
        }.parse(item, "".byteInputStream()).date
        assertEquals(42L, parse("formatter"))
        assertEquals(7L, parse("locator"))
        // Any date_source other than formatter or locator is refused.
        assertTrue(fails { parse("calendar") })
    }

    @Test
    fun avcxPlaceholdersAndFailureChecks() {
        val auth = AVCXAuthenticator()
        val session = Authenticator.Session(mapOf("user" to "me", "pass" to "pw"))
        // Only placeholders named in the session are filled; {$other} stays as written.
        assertEquals("https://a/p?u=me&p=pw&x={\$other}",
                auth.resolveUrl("https://a/p?u={\$user}&p={\$pass}&x={\$other}", session).toString())
        // 401 always counts as a login failure, 404 only with the user-not-found text, 403 not at
        // all.
        assertTrue(auth.isLoginFailure(401, "".byteInputStream()))
        assertTrue(auth.isLoginFailure(404, "We Couldn't find user me".byteInputStream()))
        assertFalse(auth.isLoginFailure(404, "no such puzzle".byteInputStream()))
        assertFalse(auth.isLoginFailure(403, "".byteInputStream()))
    }

    @Test
    fun nytCookieHeaderEncodesAllButNytS() {
        // openConnection does not connect, so only the request properties set next are read.
        val connection = URL("https://www.nytimes.com/").openConnection() as HttpURLConnection
        NYTAuthenticator().applyCookies(connection, Authenticator.Session(linkedMapOf("NYT-S" to "a+b=", "n a" to "c;d")))
        val parts = connection.getRequestProperty("Cookie").split("; ").toSet()
        // The NYT-S value goes in raw; the other name and value are form-encoded, space as + and ;
        // as %3B.
        assertEquals(setOf("NYT-S=a+b=", "n+a=c%3Bd"), parts)
    }
}
