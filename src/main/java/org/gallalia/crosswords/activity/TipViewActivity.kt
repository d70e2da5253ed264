/*
 * Shows a swipeable pager of video tips loaded from the resource id in the "tipResId" extra; a
 * missing id throws. Each page inflates a looping VideoPlayerView, plus a title and an HTML
 * description, and all pages share one media manager that is released in onDestroy. A page
 * listener keeps the "n of m" label current, the adapter logs a view event whenever the primary
 * page changes, and the current page is saved and restored across recreation.
 */
package org.gallalia.crosswords.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.inject.ViewInjector
import app.inject.injectActivity
import app.view.ext.inflate
import app.text.ext.parseHtml
import org.gallalia.crosswords.CrosswordLookup
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.TrackerUtils
import org.gallalia.crosswords.objects.Tip
import org.gallalia.crosswords.widget.VideoPlayerView
import ui.dialog.bundleOf
import ui.dialog.notificationManager

class TipViewActivity: BaseActivity() {
    @ViewInjector.InjectView(layoutId = R.id.view_pager)
    private var viewPager: ViewPager? = null

    @ViewInjector.InjectView(layoutId = R.id.page)
    private var pageText: TextView? = null

    /**
     * A single manager, created with argument 4, is shared by every page's player.
     */
    private val mediaManager = VideoPlayerView.FACTORY.create(4)

    private val adapter = TipPagerAdapter()
    private val pageChangeListener = object: ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            // Positions are zero-based, so page 0 of 5 formats with 1 and 5.
            pageText!!.text = getString(R.string.x_of_x_f, position + 1, adapter.count)
        }
    }

    private fun sendViewEvent(tip: Tip) {
        TrackerUtils.logEvent(
            "Tips",
            "view",
            tip.id,
            bundleOf {
                putLong("tip_id", tip.id)
            }
        )
    }

    val Tip.formattedDesc: CharSequence?
        get() = description?.parseHtml()

    val Tip.resourceUri: String
        get() {
            // Looks up the raw resource named by the tip's video field to build an
            // android.resource URI.
            val resourceId = resources.getIdentifier(video, "raw", packageName)
            return "android.resource://" + packageName + "/" + resourceId
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tip_view)
        injectActivity()

        // The notification is cancelled only on first creation, not when the activity is rebuilt
        // after a rotation.
        if (savedInstanceState == null) {
            notificationManager.cancel(2)
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // An extra of 0 is treated the same as a missing one.
        val tipResId = intent.getIntExtra("tipResId", 0).takeIf { it != 0 }
            ?: throw RuntimeException("No tip sheet specified")
        // Tips are loaded before the adapter is attached, so the pager sees the full count from
        // the start.
        adapter.loadTips(tipResId)

        viewPager!!.adapter = adapter
        viewPager!!.addOnPageChangeListener(pageChangeListener)

        // Restoring the page has to come after the adapter is set, because ViewPager ignores
        // currentItem while it has no adapter.
        if (savedInstanceState != null) {
            viewPager!!.currentItem = savedInstanceState.getInt("page")
        }

        // The listener does not fire for the initial page, so the label is set directly here.
        pageText!!.text = getString(R.string.x_of_x_f, viewPager!!.currentItem + 1, adapter.count)
    }

    override fun onDestroy() {
        viewPager!!.removeOnPageChangeListener(pageChangeListener)
        mediaManager.releaseAll()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putInt("page", viewPager!!.currentItem)
    }

    /**
     * Each page object is its inflated view, which is why isViewFromObject compares them by
     * identity.
     */
    internal inner class TipPagerAdapter: PagerAdapter() {
        private val items = ArrayList<Tip>()
        /**
         * Starts at -1 so that the first setPrimaryItem call always logs.
         */
        private var primaryPosition = -1

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View?)
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val view = container.inflate(R.layout.template_tip_video)

            view.findViewById<VideoPlayerView>(R.id.video_view)!!
                    .apply {
                        mediaManager = this@TipViewActivity.mediaManager
                        url = item.resourceUri
                        onReady = { player, _ -> player.setLooping(true) }

                        setOnClickListener { (it as VideoPlayerView).stop() }
                        // Playback starts as soon as a page is instantiated, which includes the
                        // neighbouring pages that ViewPager builds offscreen.
                        play()
                    }

            // Frames placed at the bottom get their own background
            val frame = item.frame
            // Any other frame value, including null, uses the default frame background.
            view.findViewById<View>(R.id.video_container)!!.setBackgroundResource(if (frame == "bottom") {
                R.drawable.bg_tip_video_frame_bottom
            } else {
                R.drawable.bg_tip_video_frame
            })
            view.findViewById<TextView>(R.id.title)!!.text = item.title
            view.findViewById<TextView>(R.id.description)!!.text = item.formattedDesc

            view.tag = position
            container.addView(view)

            return view
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        /**
         * ViewPager calls this repeatedly for the same page, and the guard logs once per change,
         * so swiping 0→1→0 logs three events.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)

            if (primaryPosition != position) {
                primaryPosition = position
                sendViewEvent(items[position])
            }
        }

        fun loadTips(resourceId: Int) {
            // Tips are appended, so loading twice would show every tip twice.
            items += CrosswordLookup.getTips(resourceId)
            notifyDataSetChanged()
        }
    }
}
