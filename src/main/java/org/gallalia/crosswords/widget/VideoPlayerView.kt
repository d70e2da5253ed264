/*
 * Plays a video from a url onto a TextureView, scaling the picture by a chosen scale type and
 * sharing MediaPlayer instances through a pool. Setting url asks the pool for a wrapper, either
 * one cached under the same url or a new one, and changing url hands the old wrapper back to the
 * url-keyed LRU cache. Each wrapper runs a small state machine under a lock, so actions requested
 * while it prepares run when preparation finishes. Video size reports flow back into the view's
 * transform matrix, and a pool must be set through mediaManager before url.
 */
package org.gallalia.crosswords.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.util.LruCache
import android.view.Surface
import android.view.TextureView
import org.gallalia.crosswords.App
import java.io.IOException

class VideoPlayerView(context: Context, attrs: AttributeSet)
    : TextureView(context, attrs) {

    private val surfaceListener = VideoSurfaceListener(this)
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * The pool this view borrows players from; attachPlayer throws if it is still null when url is
     * set.
     */
    private var playerPool: PlayerPool? = null

    /**
     * Only PlayerPool instances, such as those from create(), pass the cast. Swapping in a
     * different pool first releases every player the old one holds, active and cached.
     */
    var mediaManager: MediaManager?
        get() = playerPool
        set(value) {
            if (playerPool !== value) {
                playerPool?.releaseAll()
                playerPool = value as PlayerPool?
            }
        }

    /**
     * An equal value is ignored. attachPlayer runs before the field changes: the old player is
     * parked in the pool's cache, and null leaves this view with no player.
     */
    var url: String? = null
        set(value) {
            if (field != value) {
                attachPlayer(value)
                field = value
            }
        }

    /**
     * Wrapper currently lent to this view by the pool; null when url is null.
     */
    private var player: MediaPlayerWrapper? = null

    /**
     * Both are called from the wrapper's prepared and completion listeners while its lock is held,
     * with the wrapper as the handle.
     */
    var onReady: ((VideoPlayerView, PlayerHandle) -> Unit)? = null
    var onEnd: ((VideoPlayerView, PlayerHandle) -> Unit)? = null

    /**
     * Picks a branch in applyScaleTransform; any value without its own branch, including the
     * default 1, fits the video centered.
     */
    var scaleType = 1
        set(value) {
            if (field != value) {
                field = value
                applyScaleTransform()
            }
        }

    /**
     * Stored so a player attached later starts at this volume; the current player gets it on both
     * channels at once.
     */
    var volume: Float = 1.0f
        set(value) {
            field = value
            player?.setVolume(value)
        }

    init {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        surfaceTextureListener = surfaceListener
    }

    /**
     * TextureView stretches each frame over the whole view, so the matrix works relative to that
     * stretch: scaleX and scaleY say how many times larger the video is than the view on each
     * axis, and scaling one axis by their ratio restores the aspect ratio.
     */
    private fun applyScaleTransform() {
        val scrWidth = width.toFloat()
        val scrHeight = height.toFloat()

        val vidWidth = videoWidth.toFloat()
        val vidHeight = videoHeight.toFloat()

        val scaleX = vidWidth / scrWidth
        val scaleY = vidHeight / scrHeight

        val matrix = Matrix()
        when (scaleType) {
            // No scaling
            4 -> {
                matrix.setScale(1f, 1f)
            }
            // Fit, keeping the aspect ratio
            5 -> {
                // The axis where the video overflows more stays at 1 and the other shrinks, so the
                // whole frame fits, anchored top-left.
                if (scaleX > scaleY) {
                    matrix.setScale(1f, (1f / scaleX) * scaleY)
                } else {
                    matrix.setScale((1f / scaleY) * scaleX, 1f)
                }
            }
            // Centered, filling the view while keeping the aspect ratio
            2 -> {
                // The axis that overflows less stays at 1 and the other grows, cropping it; e.g.
                // view 1000x500 and video 1920x1080 give scaleX 1.92 and scaleY 2.16, so y scales
                // by 1.125 and shifts by (500 - 562.5) / 2 = -31.25.
                if (scaleX < scaleY) {
                    matrix.setScale(1f, (1f / scaleX) * scaleY)
                    matrix.postTranslate(0f, (scrHeight - vidHeight / scaleX) / 2)
                } else {
                    matrix.setScale((1f / scaleY) * scaleX, 1f)
                    matrix.postTranslate((scrWidth - vidWidth / scaleY) / 2, 0f)
                }
            }
            // Fit, aligned to the bottom/right
            6 ->  {
                // Same scaling as the plain fit, but all leftover space goes before the video,
                // pushing it to the bottom or right.
                if (scaleX > scaleY) {
                    matrix.setScale(1f, (1f / scaleX) * scaleY)
                    matrix.postTranslate(0f, scrHeight - vidHeight / scaleX)
                } else {
                    matrix.setScale((1f / scaleY) * scaleX, 1f)
                    matrix.postTranslate(scrWidth - vidWidth / scaleY, 0f)
                }
            }
            // Original video size
            3 ->  {
                // Undoing the stretch draws the video at its own pixel size from the top-left
                // corner, cropped where it is larger than the view.
                matrix.setScale(scaleX, scaleY)
            }
            // Original video size, centered
            7 -> {
                matrix.setScale(scaleX, scaleY)
                matrix.postTranslate((scrWidth - vidWidth) / 2, (scrHeight - vidHeight) / 2)
            }
            8 -> {
                if (scaleX > 1 || scaleY > 1) {
                    matrix.setScale(scaleX, scaleY)
                    matrix.postTranslate((scrWidth - vidWidth) / 2, (scrHeight - vidHeight) / 2)
                } else {
                    matrix.setScale(scaleX, scaleY)
                    matrix.postTranslate((scrWidth - vidWidth) / 2, (scrHeight - vidHeight) / 2)
                }
            }
            // Default (1): fit, centered
            else -> {
                // With the numbers above, 1.92 < 2.16, so x scales by 1.92 / 2.16 = 0.889, about
                // 888.9 px wide, and shifts by (1000 - 888.9) / 2 = 55.6 to centre it.
                if (scaleX > scaleY) {
                    matrix.setScale(1f, (1f / scaleX) * scaleY)
                    matrix.postTranslate(0f, (scrHeight - vidHeight / scaleX) / 2)
                } else {
                    matrix.setScale((1f / scaleY) * scaleX, 1f)
                    matrix.postTranslate((scrWidth - vidWidth / scaleY) / 2, 0f)
                }
            }
        }
        setTransform(matrix)
    }

    private fun attachPlayer(url: String?) {
        val pool: PlayerPool = playerPool!!

        // The view's previous player, if any, is paused and cached before a new one is looked up,
        // even when the new url is null.
        pool.releaseView(this)
        player = url?.let { pool.acquire(it, this) }
    }

    /**
     * Called with the wrapper's stored size on attach and with each size change it reports; the
     * transform uses the view's current size.
     */
    private fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        applyScaleTransform()
    }

    /**
     * True only when playback starts at once; a player that must first prepare returns false and
     * starts later through its pending action.
     */
    fun play() =
        player?.requestAction(MediaPlayerWrapper.ACTION_PLAY) ?: false

    /**
     * Maps to rewind: in the playing or paused state it seeks to the start and keeps that state;
     * in other states nothing happens.
     */
    fun stop() {
        player?.requestAction(MediaPlayerWrapper.ACTION_REWIND)
    }

    fun setLooping(looping: Boolean) {
        player?.setLooping(looping)
    }

    interface MediaManager {
        fun releaseAll()
    }

    interface PlayerHandle

    internal class PlayerPool(size: Int) : MediaManager {
        /**
         * Players lent out, one per view; returned ones wait in an LRU cache keyed by url and
         * holding at most size entries.
         */
        private val activePlayers = HashMap<VideoPlayerView, MediaPlayerWrapper>()
        private val inactivePlayers = InactivePlayerCache(size, size)

        /**
         * Evicting the cache releases each cached player through entryRemoved.
         */
        override fun releaseAll() {
            assertMainThread()

            Log.v(logTag, "Releasing MPM")

            for ((_, value) in activePlayers) {
                value.release()
            }

            activePlayers.clear()
            inactivePlayers.evictAll()
        }

        fun acquire(url: String, view: VideoPlayerView): MediaPlayerWrapper {
            assertMainThread()

            // Taking a player out of the cache does not release it, since entryRemoved skips
            // explicit removals; it comes back in whatever state it was cached in.
            val player = (inactivePlayers.remove(url) ?: MediaPlayerWrapper(url))
            activePlayers[view] = player
            player.attachView(view)
            logCounts()
            return player
        }

        /**
         * Routes a surface to the view's active player; does nothing when the view has none.
         */
        fun setSurfaceTexture(view: VideoPlayerView, surfaceTexture: SurfaceTexture) {
            assertMainThread()
            activePlayers[view]?.let {
                it.setSurfaceTexture(surfaceTexture)
            }
        }

        fun releaseView(view: VideoPlayerView) {
            assertMainThread()
            activePlayers.remove(view)?.let {
                // An idle player stays prepared but paused; put() on a url already cached releases
                // the older one through entryRemoved.
                it.requestAction(MediaPlayerWrapper.ACTION_PAUSE)
                inactivePlayers.put(it.url, it)
                it.detachView()
            }
            logCounts()
        }

        /**
         * Each public pool method calls this first, so they all run on the main thread or throw.
         */
        private fun assertMainThread() {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw RuntimeException("Must call from main thread!")
            }
        }

        private fun logCounts() {
            Log.v(logTag, "active (${activePlayers.size}); inactive (${inactivePlayers.size()})")
        }

        internal class InactivePlayerCache(initialCapacity: Int, maxSize: Int)
            : LruCache<String, MediaPlayerWrapper>(maxSize) {

            /**
             * Releases the old player when size pushed it out or a put under the same url replaced
             * it; a plain remove, as in acquire, leaves it alive for the caller.
             */
            override fun entryRemoved(evicted: Boolean,
                                      key: String,
                                      oldValue: MediaPlayerWrapper?,
                                      newValue: MediaPlayerWrapper?) {
                if ((evicted || newValue != null) && oldValue != null) {
                    oldValue.release()
                }
            }
        }
    }

    internal class MediaPlayerWrapper(val url: String) : PlayerHandle {
        /**
         * One MediaPlayer for the wrapper's whole life; completion and errors reset it rather than
         * replace it, and only release() frees it.
         */
        private val mediaPlayer = MediaPlayer()
        /**
         * Guards state and pendingAction between requestAction and the player's listener
         * callbacks.
         */
        private val lock = Any()
        private var state = STATE_NEW
        /**
         * Action to run once preparation ends; 0 means none, which requestAction ignores.
         */
        private var pendingAction = 0
        /**
         * True while a view is attached; a player that finishes preparing with no view drops its
         * pending action and stays prepared.
         */
        private var surfaceAttached = false
        private var videoWidth = 0
        private var videoHeight = 0

        private var onPreparedCallback: ((MediaPlayerWrapper) -> Unit)? = null
        private var onEndCallback: ((MediaPlayerWrapper) -> Unit)? = null
        private var sizeListener: ((Int, Int) -> Unit)? = null

        init {
            mediaPlayer.setVolume(1f, 1f)
            setupListeners()
        }

        private fun setupListeners() {
            mediaPlayer.setOnPreparedListener {
                synchronized(lock) {
                    state = STATE_PREPARED
                    // onReady runs before the pending action, so it sees the prepared state.
                    onPreparedCallback?.invoke(this)
                    if (surfaceAttached)
                        requestAction(pendingAction)
                    else
                        pendingAction = 0
                }
            }

            mediaPlayer.setOnVideoSizeChangedListener { _, width, height ->
                videoWidth = width
                videoHeight = height
                sizeListener?.invoke(videoWidth, videoHeight)
            }

            mediaPlayer.setOnCompletionListener {
                synchronized(lock) {
                    // Completion resets the player and marks it stopped, so the next play goes
                    // back through startPreparing with the same url.
                    resetTo(STATE_STOPPED)
                    onEndCallback?.invoke(this)
                }
            }

            mediaPlayer.setOnErrorListener { _, what, extra ->
                synchronized(lock) {
                    // An error also resets the player; returning true tells MediaPlayer the error
                    // was handled.
                    resetTo(STATE_ERROR)
                }

                Log.v(logTag, "MPW: onError $what, $extra")
                true
            }
        }

        /**
         * Sets the url as data source and starts asynchronous preparation; returns true once
         * prepareAsync is accepted, with the outcome delivered to the prepared or error listener.
         */
        private fun startPreparing(): Boolean {
            var result = false

            try {
                mediaPlayer.setDataSource(App.getInstance(), Uri.parse(url))
                Log.v(logTag, "Data source set: $url")
            } catch (ex: IllegalArgumentException) {
                Log.e(logTag, "IllegalArgumentException in setDataSource()", ex)
            } catch (ex: SecurityException) {
                Log.e(logTag, "SecurityException in setDataSource()", ex)
            } catch (ex: IllegalStateException) {
                Log.e(logTag, "IllegalStateException in setDataSource()", ex)
            } catch (ex: IOException) {
                Log.e(logTag, "IOException in setDataSource()", ex)
            }

            try {
                mediaPlayer.prepareAsync()
                result = true
            } catch (ex: IllegalStateException) {
                Log.e(logTag, "IllegalStateException in prepareAsync()", ex)
            } catch (ex: IOException) {
                Log.e(logTag, "IOException in prepareAsync()", ex)
            }

            return result
        }

        /**
         * reset() returns the MediaPlayer to its idle state so a stopped or failed wrapper can
         * take a data source again; the listeners are then registered anew.
         */
        private fun resetTo(newState: Int) {
            state = newState
            mediaPlayer.reset()
            setupListeners()
        }

        fun setSurfaceTexture(surfaceTexture: SurfaceTexture) {
            mediaPlayer.setSurface(Surface(surfaceTexture))
        }

        /**
         * Binds the view's callbacks and volume, points output at the view's surface if it already
         * exists, and pushes the stored video size so a reused player lays out at once; a new one
         * reports 0x0 until its size listener fires.
         */
        fun attachView(view: VideoPlayerView): Boolean {
            setVolume(view.volume)
            onPreparedCallback = { view.onReady?.invoke(view, this) }
            onEndCallback = { view.onEnd?.invoke(view, this) }
            sizeListener = { width, height -> view.setVideoSize(width, height) }

            view.surfaceTexture?.let {
                mediaPlayer.setSurface(Surface(it))
            }
            view.setVideoSize(videoWidth, videoHeight)

            surfaceAttached = true

            return true
        }

        /**
         * Clearing the surface and callbacks stops this wrapper from drawing into or calling back
         * a view that no longer owns it.
         */
        fun detachView() {
            mediaPlayer.setSurface(null)

            sizeListener = null
            onPreparedCallback = null
            onEndCallback = null
            surfaceAttached = false
        }

        fun release() {
            detachView()
            mediaPlayer.release()

            Log.v(logTag, "Released $this")
        }

        fun setLooping(looping: Boolean) {
            mediaPlayer.isLooping = looping
        }

        override fun toString(): String {
            return "MPW:$url"
        }

        /**
         * Prepared accepts play and stop, playing accepts pause and rewind, paused accepts play
         * and rewind. From new, stopped or error, play starts preparation, is kept pending and
         * returns false; while preparing, the latest action replaces any pending one. Every other
         * pair returns false and changes nothing.
         */
        fun requestAction(action: Int): Boolean {
            synchronized(lock) {
                var result = false
                // Cleared up front so an action replayed from the prepared listener runs only
                // once.
                pendingAction = 0

                when (state) {
                    STATE_PREPARED -> {
                        when (action) {
                            ACTION_PLAY -> {
                                state = STATE_PLAYING
                                mediaPlayer.start()
                                result = true
                            }
                            ACTION_STOP -> {
                                state = STATE_STOPPED
                                mediaPlayer.stop()
                                result = true
                            }
                        }
                    }

                    STATE_PLAYING -> {
                        when (action) {
                            ACTION_PAUSE -> {
                                state = STATE_PAUSED
                                mediaPlayer.pause()
                                result = true
                            }
                            ACTION_REWIND -> {
                                mediaPlayer.seekTo(0)
                                result = true
                            }
                        }
                    }

                    STATE_PAUSED -> {
                        when (action) {
                            ACTION_PLAY -> {
                                state = STATE_PLAYING
                                mediaPlayer.start()
                                result = true
                            }
                            ACTION_REWIND -> {
                                mediaPlayer.seekTo(0)
                                result = true
                            }
                        }
                    }

                    STATE_STOPPED, STATE_ERROR, STATE_NEW -> {
                        if (action == ACTION_PLAY) {
                            state = STATE_PREPARING

                            if (startPreparing())
                                // The pending play runs from the prepared listener if a view is
                                // still attached then.
                                pendingAction = action
                            else
                                resetTo(STATE_ERROR)
                        }
                    }

                    // Still preparing; run the action once prepared
                    STATE_PREPARING -> {
                        pendingAction = action
                    }
                }

                return result
            }
        }

        fun setVolume(volume: Float) {
            mediaPlayer.setVolume(volume, volume)
        }

        companion object {
            const val STATE_NEW = 0x01
            const val STATE_PREPARING = 0x04
            const val STATE_PREPARED = 0x02
            const val STATE_PLAYING = 0x20
            const val STATE_PAUSED = 0x40
            const val STATE_STOPPED = 0x08
            const val STATE_ERROR = 0x10

            const val ACTION_PLAY = 1
            const val ACTION_PAUSE = 3
            const val ACTION_STOP = 2
            const val ACTION_REWIND = 4
        }
    }

    /**
     * create() is how callers obtain a pool that the mediaManager setter accepts.
     */
    companion object FACTORY {
        private val logTag = VideoPlayerView::class.java.simpleName

        internal fun peekMediaManager(view: VideoPlayerView) = view.playerPool

        fun create(size: Int): MediaManager =
                PlayerPool(size)
    }
}
