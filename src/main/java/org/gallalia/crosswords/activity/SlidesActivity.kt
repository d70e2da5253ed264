/*
 * Shows a swipeable set of slides described by a JSON raw resource whose id arrives in the
 * "slidesRes" intent extra. SlideAdapter parses the JSON into Slide objects with Gson and resolves
 * each slide's drawable name to a resource id, and SlideHolder binds one slide per page. A
 * PagerSnapHelper snaps the horizontal RecyclerView to single pages, and the scroll listener moves
 * the DotsView selection once scrolling stops. The visible page index is saved and restored, and
 * the close button ends the activity.
 */
package org.gallalia.crosswords.activity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import com.google.gson.GsonBuilder
import app.content.ext.readRawResource
import app.text.ext.parseColor
import app.text.ext.parseHtml
import app.view.ext.collapseIf
import app.view.ext.inflate
import app.inject.ViewInjector.InjectView
import app.inject.injectActivity
import app.inject.injectView
import org.gallalia.crosswords.R
import org.gallalia.crosswords.objects.Slide
import org.gallalia.crosswords.widget.DotsView

class SlidesActivity: BaseActivity() {

    companion object {
        private val TAG = SlidesActivity::class.java.simpleName
    }

    private class SlideHolder(view: View): RecyclerView.ViewHolder(view) {

        @InjectView(layoutId = R.id.slide_image) private lateinit var imageView: ImageView
        @InjectView(layoutId = R.id.slide_title) private lateinit var titleView: TextView
        @InjectView(layoutId = R.id.slide_text) private lateinit var textView: TextView

        /**
         * Must stay above defaultTextColors. Initializers run in declaration order, so reading
         * titleView before injection would throw for the uninitialized lateinit.
         */
        init {
            itemView.injectView(this)
        }

        /**
         * The title's original colors, used to reset both title and body text when a slide has no
         * textColor.
         */
        private val defaultTextColors = titleView.textColors

        fun bind(slide: Slide) {
            // Colors are optional; without them the layout's defaults are put back, as a recycled
            // holder may show another slide's colors.
            slide.bgColor?.let {
                itemView.setBackgroundColor(it.parseColor())
            } ?: itemView.setBackgroundResource(0)

            // An image id of 0 means no drawable was found for the slide.
            imageView.collapseIf(slide.imageResId == 0)
            if (slide.imageResId != 0) {
                imageView.setImageResource(slide.imageResId)
            }

            titleView.text = slide.title

            // The body text is parsed as HTML; a null text clears the view.
            textView.text = slide.text?.parseHtml()

            slide.textColor?.let {
                val color = it.parseColor()

                titleView.setTextColor(color)
                textView.setTextColor(color)
            } ?: run {
                titleView.setTextColor(defaultTextColors)
                textView.setTextColor(defaultTextColors)
            }
        }
    }

    private class SlideAdapter: RecyclerView.Adapter<SlideHolder>() {

        private val slides = ArrayList<Slide>()

        init {
            // A slide's position is its stable id.
            setHasStableIds(true)
        }

        /**
         * Each position maps to its own id, so ids stay distinct as long as slides are only
         * appended.
         */
        override fun getItemId(position: Int) = position.toLong()

        fun loadSlides(context: Context, slidesRes: Int) {
            val gson = GsonBuilder().create()
            val type = Array<Slide>::class.java
            val slides = gson.fromJson<Array<Slide>>(context.resources.readRawResource(slidesRes), type)

            for (slide in slides) {
                // getIdentifier returns 0 when no drawable has that name, which bind treats as no
                // image.
                slide.imageResId = context.resources.getIdentifier(slide.imageResource, "drawable", context.packageName)
            }
            this.slides.addAll(slides)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideHolder {
            return SlideHolder(parent.inflate(R.layout.template_slide))
        }

        override fun onBindViewHolder(holder: SlideHolder, position: Int) {
            holder.bind(slides[position])
        }

        override fun getItemCount() = slides.size
    }

    private inner class SlidesScrollListener: RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Updating only when idle moves the dot once per settled page instead of on every step
            // of a drag.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                pageMarkers.selected = firstVisiblePosition
            }
        }
    }

    @InjectView(layoutId = R.id.recycler_view) private lateinit var recyclerView: RecyclerView
    @InjectView(layoutId = R.id.page_markers) private lateinit var pageMarkers: DotsView
    @InjectView(layoutId = R.id.close) private lateinit var closeButton: View

    private val snapHelper: PagerSnapHelper = PagerSnapHelper()
    private var adapter = SlideAdapter()
    private val scrollListener = SlidesScrollListener()

    /**
     * With the snap helper, the first visible item after scrolling settles is the page on screen.
     */
    private val firstVisiblePosition
        get() = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        setContentView(R.layout.activity_slides)

        injectActivity()

        // -1 marks a missing extra, whether the intent is null or the key is absent.
        val slidesRes = intent?.getIntExtra("slidesRes", -1) ?: -1
        if (slidesRes == -1) {
            Log.e(TAG, "Slide resource not specified")
            return finish()
        }

        closeButton.setOnClickListener {
            finish() }

        adapter.loadSlides(this, slidesRes)

        // Set after loading so the dot count matches the number of slides.
        pageMarkers.dotCount = adapter.itemCount
        // The restored index drives both the dots and the initial scroll position, so the two
        // agree after recreation.
        pageMarkers.selected = savedState?.getInt("index") ?: 0

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.scrollToPosition(pageMarkers.selected)

        snapHelper.attachToRecyclerView(recyclerView)

        // Window.statusBarColor is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.status_dimmed_background_default)
        }
    }

    override fun onDestroy() {
        recyclerView.removeOnScrollListener(scrollListener)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Read back as "index" in onCreate to restore both the page and the selected dot.
        outState.putInt("index", firstVisiblePosition)
    }
}
