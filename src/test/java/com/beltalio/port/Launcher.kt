package com.beltalio.port

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The start: runs the app as Android's host here does, on a landscape device, prints its log and
 * saves the window to target/screen.png. Not a test: `mvn test -Dtest=Launcher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test fun launch() {
        // The overlay's frame callback re-posts itself: frames advance only when the clock does.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(HashLinkActivity::class.java).setup().get()
        repeat(60) { ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS) }
        for (log in ShadowLog.getLogs()) if (log.tag == "BeltaLio" || log.tag == "SDL") println("${log.tag}: ${log.msg}")
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png ${screen.width}x${screen.height}")
    }
}
