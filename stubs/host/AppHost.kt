/*
 * The app's host for the README's start command: Android under Robolectric. It starts the
 * replacement servers (stubs/backend, stubs/nominatim), points the app at them, launches the app
 * as Android's launcher does (LoveApplication, then MainActivity with ACTION_MAIN), follows the
 * activities the app starts, prints the texts of the screen it ends on and writes a screenshot of
 * it to target/screenshot.png. Not a test: JUnit only carries Robolectric's sandbox.
 */
package stubs.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnotro.loveplace.activities.MainActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendServer
import stubs.nominatim.NominatimServer
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    val backend = BackendServer(args.getOrNull(0)?.toInt() ?: 0).apply { start() }
    val nominatim = NominatimServer(args.getOrNull(1)?.toInt() ?: 0).apply { start() }
    System.setProperty("loveplace.backend", "http://127.0.0.1:${backend.port}/")
    System.setProperty("loveplace.nominatim", "http://127.0.0.1:${nominatim.port}/")
    // Robolectric's native graphics (a true picture of the screen) are not shipped for Arm Linux,
    // so they are asked for on x86_64 only; elsewhere the screenshot is Robolectric's plain drawing.
    if (System.getProperty("os.arch") in listOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
    println("Backend replacement on http://127.0.0.1:${backend.port}/, Nominatim replacement on http://127.0.0.1:${nominatim.port}/")
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    backend.stop()
    nominatim.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppHost {

    @Test
    fun launch() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.jalnotro.loveplace.com.squareup.picasso")
        // Robolectric's Android clock starts in 1970; a device's agrees with the time of day.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Follows the activities the app starts, as Android would, until one stays.
        while (true) {
            settle()
            val next = shadowOf(activity).nextStartedActivity ?: break
            val target = next.component?.className?.let { Class.forName(it) } ?: break
            // Unlike Android, which brings any started activity to the front, this follows a
            // started activity only while the current one is finishing; when the starter stays
            // open, the loop ends on the starter and the started screen is never shown.
            if (!Activity::class.java.isAssignableFrom(target) || !activity.isFinishing) break
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(target as Class<Activity>, next).setup().get()
        }
        println("Screen: ${activity.javaClass.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }

    private fun settle() {
        // Due main-looper work is run twenty times with 50 ms pauses between, a fixed wait rather
        // than a device's open-ended run, so work still pending after these rounds is missing from
        // the screen that is read.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
