/*
 * Shows the about screen with the app version and a random line from a string array, and runs a
 * tap-driven sequence on the logo. Each logo tap logs an event and plays a rotate-and-scale
 * animation on the name image, choosing keyframes by tap count; the fifth tap also starts
 * playDropOffAnimations. That drops four views off screen with staggered offsets and hides each
 * one through DropOffListener. It then fades the background and, after that, fades in the hidden
 * text. injectActivity must bind the views in onCreate before the listener can fire.
 */
package org.gallalia.crosswords.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.inject.ViewInjector.InjectView
import app.inject.injectActivity
import ui.dialog.appVersionName
import org.gallalia.crosswords.R
import org.gallalia.crosswords.analytics.TrackerUtils
import java.util.Random

class AboutActivity : BaseActivity() {

    @InjectView(layoutId = R.id.version)
    private lateinit var versionText: TextView

    @InjectView(layoutId = R.id.author)
    private lateinit var authorText: TextView

    @InjectView(layoutId = R.id.logo)
    private lateinit var logoImage: ImageView

    @InjectView(layoutId = R.id.name)
    private lateinit var nameImage: ImageView

    @InjectView(layoutId = R.id.container)
    private lateinit var containerView: View

    @InjectView(layoutId = R.id.coops_dream)
    private lateinit var coopsDreamText: TextView

    /**
     * Number of logo taps so far. It only grows, so the index passed to animateLogoRotation goes
     * 0, 1, 2, 3, 4 and on, and the clamp there keeps every tap from the fourth on using the last
     * keyframe set.
     */
    private var easterEggCount = 0
    private val easterEggClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            TrackerUtils.logEvent("About", "easterEggActivated", easterEggCount.toLong())
            animateLogoRotation(easterEggCount)
            // The comparison uses the value before the increment, so the drop-off runs on the
            // fifth tap (count 4 equals the four keyframe sets). Because the count then moves past
            // 4, it runs only once.
            if (easterEggCount++ == rotationKeyframes.size) {
                // Drop the views off the screen and fade out the background
                playDropOffAnimations()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        injectActivity()
        versionText.setText(getString(R.string.version_info, this.appVersionName))
        logoImage.setOnClickListener(easterEggClickListener)
        // Hidden until the background fade ends; the second animator then fades in its text
        // colour.
        coopsDreamText.visibility = View.GONE

        val strings = resources.getStringArray(R.array.coop_things)
        // With an empty array the view keeps whatever text the layout gives it.
        if (strings.isNotEmpty()) {
            coopsDreamText.text = strings[Random().nextInt(strings.size)]
        }

        // statusBarColor exists only from API 21, so older devices keep the default colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window?.let { it.statusBarColor = ContextCompat.getColor(this, R.color.status_dimmed_background_default) }
        }
    }

    private fun playDropOffAnimations() {
        val views = arrayOf(logoImage, nameImage, authorText, versionText)
        // Durations pair with views by index. With the 25 ms stagger from startOffset, the version
        // text starts at 75 ms and lands about 1275 ms after the tap.
        val durations = intArrayOf(600, 800, 1000, 1200)

        for ((i, view) in views.withIndex()) {
            val anim = AnimationUtils.loadAnimation(this, R.anim.drop_off_screen)
            anim.startOffset = (i * 25).toLong()
            anim.duration = durations[i].toLong()
            anim.setAnimationListener(DropOffListener(i, view, this, durations))
            view.startAnimation(anim)
        }

        // Background
        val colorAnim = ValueAnimator.ofObject(ArgbEvaluator(),
                ContextCompat.getColor(this, R.color.about_bg_default),
                ContextCompat.getColor(this, R.color.about_faded_bg_default))
        colorAnim.duration = resources.getInteger(R.integer.about_bg_fade_out_duration_ms).toLong()
        colorAnim.addUpdateListener {
            containerView.setBackgroundColor(it.animatedValue as Int)
        }

        // Coop's Dream text
        colorAnim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                coopsDreamText.visibility = View.VISIBLE
            }
        })

        val colorAnim2 = ValueAnimator.ofObject(ArgbEvaluator(),
                ContextCompat.getColor(this, R.color.about_faded_bg_default),
                ContextCompat.getColor(this, R.color.about_peaks_text_color))
        colorAnim2.duration = resources.getInteger(R.integer.about_peaks_fade_in_duration_ms).toLong()
        colorAnim2.addUpdateListener { animation ->
            coopsDreamText.setTextColor(animation.animatedValue as Int)
        }

        // playSequentially starts the text colour fade only after the background fade ends, which
        // is the same moment the text becomes visible.
        val animatorSet = AnimatorSet()
        animatorSet.playSequentially(colorAnim, colorAnim2)
        animatorSet.start()
    }

    @SuppressLint("ObjectAnimatorBinding")
    private fun animateLogoRotation(keyframeIdx: Int) {
        val duration = resources.getInteger(R.integer.about_name_animation_duration_ms)

        // Keeps the index within the four keyframe sets: tap counts 3, 4 and above all map to
        // index 3, the full turn.
        val idx = when {
            keyframeIdx < 0 -> 0
            keyframeIdx >= rotationKeyframes.size -> rotationKeyframes.size - 1
            else -> keyframeIdx
        }

        // Rotation and a 1 to 1.2 to 1 scale pulse run together under one duration; the overshoot
        // interpolator carries each past its keyframes before it settles.
        val animatorSet = AnimatorSet()
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.duration = duration.toLong()
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(nameImage, "rotation", *rotationKeyframes[idx]),
                ObjectAnimator.ofFloat(nameImage, "scaleX", 1f, 1.2f, 1f),
                ObjectAnimator.ofFloat(nameImage, "scaleY", 1f, 1.2f, 1f))
        animatorSet.start()
    }

    // Hides the view once it has dropped off the screen
    class DropOffListener(
            index: Int, private val view: View, activity: AboutActivity,
            hideAfterMs: IntArray) : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }

    companion object {
        /**
         * Rotation keyframes in degrees, one set per tap. The first three swing out and back by
         * 30, 60 and 90, and the last makes one full turn.
         */
        private val rotationKeyframes = arrayOf(
                floatArrayOf(0f, 30f, 0f),
                floatArrayOf(0f, 60f, 0f),
                floatArrayOf(0f, 90f, 0f),
                floatArrayOf(0f, 360f))
    }
}
