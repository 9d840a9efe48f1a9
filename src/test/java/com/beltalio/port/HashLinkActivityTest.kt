/*
 * Runs HashLinkActivity under Robolectric on an 800x400 landscape screen and checks asset
 * extraction, the SDL start, the fixed orientation, the display mode choice, and the touch
 * overlay's drawing and layout editor. Helpers address the overlay by fractions of its size. They
 * render it to a bitmap to read alpha and feed it MotionEvents. ShadowTouchOverlayView supplies
 * the engine words the overlay reads, and tests set them directly. The choreographer is paused
 * before each test, so engine or edit-mode changes must be followed by frames() before drawing or
 * taps are checked.
 */
package com.beltalio.port

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.Display
import android.view.MotionEvent
import android.view.ViewGroup
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** What the app does, run as the launcher starts it: an 800x400 px landscape screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HashLinkActivityTest {
    @Before fun pauseFrames() {
        // Paused, frames run only when frames() moves the main looper clock, so each test sees
        // exactly the frames it asks for.
        ShadowChoreographer.setPaused(true)
    }

    private fun launch(): ActivityController<HashLinkActivity> =
        Robolectric.buildActivity(HashLinkActivity::class.java).setup().also { frames() }

    /**
     * Two 16 ms clock steps let two frames run, so the overlay picks up whatever the engine shadow
     * or edit mode changed.
     */
    private fun frames() = repeat(2) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

    private fun edit() {
        // enterEditMode is called on the class, not an instance; the editor bar answers taps only
        // after the frames that follow.
        TouchOverlayView.enterEditMode()
        frames()
    }

    private val HashLinkActivity.content get() = findViewById<ViewGroup>(android.R.id.content)!!
    /**
     * The overlay is the content view's last child, after SDL's view; the launch test checks there
     * are exactly two.
     */
    private val HashLinkActivity.overlay get() = content.getChildAt(content.childCount - 1) as TouchOverlayView
    private val TouchOverlayView.engine get() = Shadow.extract<ShadowTouchOverlayView>(this)

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /** Alpha of the overlay's pixel at (x, y), fractions of its width and height. */
    private fun TouchOverlayView.alphaAt(x: Float, y: Float): Int {
        // The overlay is rendered at its own size, so on 800x400 the point (0.5, 0.5) reads pixel
        // (400, 200).
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        return Color.alpha(bitmap.getPixel((x * width).toInt(), (y * height).toInt()))
    }

    /**
     * The result says whether the overlay consumed the event; false means the touch falls through
     * to SDL's view.
     */
    private fun TouchOverlayView.touch(action: Int, x: Float, y: Float): Boolean =
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x * width, y * height, 0))

    private fun TouchOverlayView.drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        // A single move jumps straight to the end point, so the checks compare against that point
        // only.
        touch(MotionEvent.ACTION_DOWN, fromX, fromY)
        touch(MotionEvent.ACTION_MOVE, toX, toY)
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    private fun TouchOverlayView.tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    // Bar buttons, at their centers.
    private fun TouchOverlayView.save() = tap(0.27f, 0.93f)
    private fun TouchOverlayView.reset() = tap(0.49f, 0.93f)
    private fun TouchOverlayView.done() = tap(0.71f, 0.93f)

    /** touchlayout.txt as "btn i" / "dpad" to its numbers. */
    private fun HashLinkActivity.savedLayout(): Map<String, List<Float>> =
        File(filesDir, "touchlayout.txt").readLines().associate { line ->
            val p = line.split(" ")
            // A "btn" line is keyed with its index, as in "btn 0"; any other line is keyed by its
            // first word, so "dpad x y r" maps "dpad" to three numbers.
            if (p[0] == "btn") "btn ${p[1]}" to p.drop(2).map { it.toFloat() } else p[0] to p.drop(1).map { it.toFloat() }
        }

    private fun assertNumbers(expected: List<Float>, actual: List<Float>?) {
        // Sizes are checked first because zip stops at the shorter list and would hide a missing
        // number.
        assertEquals(expected.size, actual!!.size)
        expected.zip(actual).forEach { (e, a) -> assertEquals(e, a, 1e-4f) }
    }

    @Test fun launchExtractsAssetsStartsSdlAndLaysTheOverlay() {
        val activity = launch().get()
        val files = activity.filesDir
        assertTrue(File(files, ".extracted_v2").isFile)
        // Files inside subdirectories of filesDir are the extracted assets; top-level files such
        // as the marker are left out.
        val nested = files.walk().filter { it.isFile && it.parentFile != files }.toList()
        assertTrue(nested.isNotEmpty())
        // A failed hdll copy is logged and the launch goes on.
        assertTrue(logs("BeltaLio").any { it.startsWith("hdll copy failed: fish") })
        // SDL is handed filesDir and the hlboot.dat path inside it as its arguments.
        assertEquals(listOf("load c++_shared, sdl, openalrt, hl, hllauncher; run SDL_main of libhllauncher.so with " +
            "${files.absolutePath}, ${files.absolutePath}/hlboot.dat"), logs("SDL"))
        assertEquals(2, activity.content.childCount)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.overlay.layoutParams.width)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.overlay.layoutParams.height)
        // The overlay spans exactly the same width as SDL's view.
        assertEquals(activity.content.getChildAt(0).width, activity.overlay.width)

        // A later launch finds the marker and copies nothing.
        nested[0].delete()
        launch()
        assertTrue(logs("BeltaLio").contains("Assets already extracted"))
        // The deleted file stays missing, so the marker alone decides, not a check of each asset.
        assertFalse(nested[0].exists())
    }

    @Test fun screenStaysLandscape() {
        val controller = launch()
        val activity = controller.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Even when the game asks for a portrait window through setOrientationBis, sensor
        // landscape comes back.
        activity.setOrientationBis(400, 800, false, "Portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // A configuration change to portrait also ends in sensor landscape, read from the
        // controller's current activity.
        controller.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_PORTRAIT
        })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().requestedOrientation)
    }

    @Test fun resumePicksTheHighestRefreshRateAtTheCurrentResolution() {
        // Modes 1, 2 and 4 share 800x400 at 60, 120 and 90 Hz. Mode 3 has the top rate of 144 Hz
        // but at 1600x800, so mode 2 is chosen.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            Display.Mode(1, 800, 400, 60f), Display.Mode(2, 800, 400, 120f),
            Display.Mode(3, 1600, 800, 144f), Display.Mode(4, 800, 400, 90f))
        val activity = launch().get()
        assertEquals(2, activity.window.attributes.preferredDisplayModeId)
    }

    @Test fun overlayDrawsTheEnginesState() {
        val overlay = launch().get().overlay
        // Idle: the pad at its layout place, button 0 idle; touches fall through.
        assertEquals(26, overlay.alphaAt(0.22f, 0.71f))
        // Both the idle pad and idle button 0 draw at alpha 26.
        assertEquals(26, overlay.alphaAt(0.795f, 0.875f))
        assertFalse(overlay.touch(MotionEvent.ACTION_DOWN, 0.795f, 0.8f))

        // Button 0 pressed; a finger on the pad at the middle with the knob at its left rim.
        overlay.engine.flags = 1 shl 2
        // Flags 4 sets bit 2, which presses button 0. Both anchor halves are 5000 ten-thousandths,
        // putting the pad center at (0.5, 0.5).
        overlay.engine.anchor = (5000 shl 16) or 5000
        // The low half 0xff9c is -100 as a signed 16-bit value, or -1.00 in hundredths, and the
        // high half is 0, so the knob sits at the left rim level with the center.
        overlay.engine.knob = 0xff9c
        frames()
        assertEquals(110, overlay.alphaAt(0.795f, 0.875f))
        assertEquals(0, overlay.alphaAt(0.22f, 0.71f))
        // The pad radius 0.21 is in height units, 84 px, which is 0.21/2 of the 800 px width. The
        // knob is strong there, while a quarter radius right of center shows only the pad's 26.
        assertTrue(overlay.alphaAt(0.5f - 0.21f / 2, 0.5f) > 150)
        assertEquals(26, overlay.alphaAt(0.5f + 0.21f / 4, 0.5f))

        // Bit 0 hides everything.
        overlay.engine.flags = 1 or (1 shl 2)
        // Flags 5 sets bit 0 along with the press, and bit 0 wins.
        frames()
        assertEquals(0, overlay.alphaAt(0.795f, 0.875f))
        assertEquals(0, overlay.alphaAt(0.5f, 0.5f))
    }

    @Test fun editorMovesResizesSavesResetsAndLeaves() {
        val activity = launch().get()
        val overlay = activity.overlay
        // Entering edit mode is called from another thread and joined, and takes effect after the
        // frames that follow.
        Thread { TouchOverlayView.enterEditMode() }.apply { start(); join() }
        frames()
        // Button 0 picked and moved by (0.1, -0.1), then its handle (0.105 * 400 / 800 right of it)
        // dragged to 0.1 of the width from its center: radius 0.1 * 800 / 400.
        overlay.drag(0.795f, 0.8f, 0.895f, 0.7f)
        // The handle starts at 0.895 + 0.0525 = 0.9475 and ends 0.1 of 800 px, or 80 px, from the
        // center, which is 80 / 400 = 0.2 in height units.
        overlay.drag(0.9475f, 0.7f, 0.995f, 0.7f)
        overlay.save()
        assertNumbers(listOf(0.895f, 0.7f, 0.2f), activity.savedLayout()["btn 0"])
        assertEquals(1, overlay.engine.reloads)

        // RESET restores the defaults; the following SAVE is reload 2.
        overlay.reset()
        overlay.save()
        assertNumbers(listOf(0.795f, 0.8f, 0.105f), activity.savedLayout()["btn 0"])

        // DONE saves the moved pad, leaves the editor and tells the engine.
        overlay.drag(0.16f, 0.71f, 0.26f, 0.61f)
        overlay.done()
        assertNumbers(listOf(0.26f, 0.61f, 0.21f), activity.savedLayout()["dpad"])
        // The DONE save is reload 3. Editing is reported off, and touches on the moved pad fall
        // through again.
        assertEquals(3, overlay.engine.reloads)
        assertEquals(false, overlay.engine.editing)
        assertFalse(overlay.touch(MotionEvent.ACTION_DOWN, 0.26f, 0.61f))
        // With nothing changed, DONE saves nothing.
        edit()
        overlay.done()
        assertEquals(3, overlay.engine.reloads)
        // RESET counts as a change: DONE saves the defaults.
        edit()
        overlay.reset()
        overlay.done()
        assertNumbers(listOf(0.16f, 0.71f, 0.21f), activity.savedLayout()["dpad"])
        // The fourth reload comes from this DONE.
        assertEquals(4, overlay.engine.reloads)
    }

    @Test fun editorClampsPositionsAndRadii() {
        val activity = launch().get()
        val overlay = activity.overlay
        edit()
        // Positions clamp to 0.96 at the far edges and 0.05 at the near ones.
        overlay.drag(0.795f, 0.8f, 1.5f, 1.5f)
        overlay.drag(0.16f, 0.71f, -1f, -1f)
        // The pad's handle, dragged onto its center.
        overlay.drag(0.05f + 0.21f / 2, 0.05f, 0.05f, 0.05f)
        // Button 3 grown past the largest radius, button 4 shrunk past the smallest.
        overlay.tap(0.965f, 0.3f)
        // Button 3's default radius 0.062 puts its handle 0.031 right. Dragging it 0.5 of the
        // width asks for 400 / 400 = 1.0, which clamps to 0.30.
        overlay.drag(0.965f + 0.031f, 0.3f, 0.465f, 0.3f)
        overlay.tap(0.965f, 0.155f)
        // Button 4's handle at 0.0275 means a radius of 0.055; dragged onto the center it clamps
        // to 0.03, lower than the pad's floor of 0.08.
        overlay.drag(0.965f + 0.0275f, 0.155f, 0.965f, 0.155f)
        overlay.save()
        val saved = activity.savedLayout()
        assertNumbers(listOf(0.96f, 0.96f, 0.105f), saved["btn 0"])
        assertNumbers(listOf(0.05f, 0.05f, 0.08f), saved["dpad"])
        assertNumbers(listOf(0.965f, 0.3f, 0.30f), saved["btn 3"])
        assertNumbers(listOf(0.965f, 0.155f, 0.03f), saved["btn 4"])
    }

    @Test fun savedLayoutIsReadAndMalformedLinesSkipped() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // The lines are a good btn 1, btn 2 with a non-number, btn 9 beyond buttons 0..4, btn 3
        // and the first dpad one number short, a blank line, and a full dpad line.
        File(files, "touchlayout.txt").writeText(
            "btn 1 0.5 0.4 0.1\nbtn 2 x 0.4 0.1\nbtn 9 0.5 0.4 0.1\nbtn 3 0.5 0.4\n\ndpad 0.3 0.4\n" +
                "dpad 0.3 0.4 0.2\n")
        val activity = launch().get()
        edit()
        // SAVE writes back what was read, so the saved file shows which lines were kept.
        activity.overlay.save()
        val saved = activity.savedLayout()
        assertNumbers(listOf(0.5f, 0.4f, 0.1f), saved["btn 1"])
        // Skipped lines leave that button at its default.
        assertNumbers(listOf(0.945f, 0.8f, 0.115f), saved["btn 2"])
        assertNumbers(listOf(0.965f, 0.3f, 0.062f), saved["btn 3"])
        // The short dpad line is skipped and the full one later in the file is used.
        assertNumbers(listOf(0.3f, 0.4f, 0.2f), saved["dpad"])
    }

    @Test fun unreadableLayoutKeepsTheDefaults() {
        val files = RuntimeEnvironment.getApplication().filesDir
        // A directory in the file's place makes reading the layout fail.
        File(files, "touchlayout.txt").mkdirs()
        val overlay = launch().get().overlay
        // With the read failed, pad and button 0 still draw idle at their default places.
        assertEquals(26, overlay.alphaAt(0.22f, 0.71f))
        assertEquals(26, overlay.alphaAt(0.795f, 0.875f))
    }
}
