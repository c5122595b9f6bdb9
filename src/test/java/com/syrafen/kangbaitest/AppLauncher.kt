/*
 * Runs in Robolectric with native graphics, so drawing makes real pixels, on an 800 by 480 dp
 * screen. Robolectric only records startService, so the service the activity asked for is created
 * by hand. The main looper is idled every 50 ms so that posted work and coroutine results reach
 * the views before the capture.
 */
package com.syrafen.kangbaitest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.syrafen.kangbaitest.ksf.KsfMainActivity
import com.syrafen.kangbaitest.ksf.UploadService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/** Starts the app here, with the service it starts, for 5 s; then writes target/screenshot.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
class AppLauncher {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(KsfMainActivity::class.java).setup()
        val service = Robolectric.buildService(UploadService::class.java, shadowOf(main.get()).nextStartedService).create()
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val window = main.get().window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder is missing.
        FileOutputStream("target/screenshot.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        main.pause().stop().destroy()
        service.destroy()
    }
}
