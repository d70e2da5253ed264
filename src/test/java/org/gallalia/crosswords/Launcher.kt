package org.gallalia.crosswords

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.gallalia.crosswords.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start in its host, Robolectric: not a test (it asserts nothing, and Surefire's default
 * patterns leave it out). tools/start.sh runs it with the intent given on the command line:
 * start.action, start.data, start.extras (key=value,... ; key:int=, key:long=, key:bool=) and
 * start.png (where the screen goes). Without an action it opens MainActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // An empty start.action counts as none, so the explicit MainActivity intent is used.
        val intent = System.getProperty("start.action")?.takeIf { it.isNotEmpty() }?.let { Intent(it) }
            ?: Intent(app, MainActivity::class.java)
        System.getProperty("start.data")?.takeIf { it.isNotEmpty() }?.let { intent.data = Uri.parse(it) }
        // Entries without '=' are dropped, and a value cannot hold a comma. For example,
        // "id:long=5,title=X" gives a Long extra id=5 and a String extra title="X".
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            // limit = 2 keeps any further '=' in the value: "q=a=b" gives key q and value "a=b".
            val (key, value) = it.split('=', limit = 2)
            // With no colon the suffix is "", so the extra is a String. An unknown suffix such as
            // "x:float" keeps the whole key as a String extra. toInt and toLong throw on bad
            // numbers, and toBoolean is false for anything but "true".
            when (key.substringAfter(':', "")) {
                "int" -> intent.putExtra(key.substringBefore(':'), value.toInt())
                "long" -> intent.putExtra(key.substringBefore(':'), value.toLong())
                "bool" -> intent.putExtra(key.substringBefore(':'), value.toBoolean())
                else -> intent.putExtra(key, value)
            }
        }
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?: error("No activity answers $intent")
        // Makes the intent explicit, so the activity receives the component of the class that is
        // built from it.
        intent.setClassName(app, info.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<Activity>
        // As a user who presses "Allow": the permissions that the manifest requests are granted.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.let { shadowOf(app).grantPermissions(*it) }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // The screen's background work (e.g. ImportTask) finishes before the texts are printed.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
        shadowOf(Looper.getMainLooper()).idle()

        println("== ${info.name}")
        val root = activity.window.decorView
        printTexts(root)
        // The size comes from layout during setup(). createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("start.png") ?: "target/screen.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen: $png")
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not VISIBLE, so hidden subtrees are
        // skipped whole.
        if (!view.isShown) return
        if (view is TextView && !view.text.isNullOrBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
