/*
 * Draws a translucent touch-control overlay and lets the user rearrange it. A Choreographer frame
 * callback polls native code each frame for a flags bitmask, a packed knob offset and a packed pad
 * anchor. It stores them in fields and invalidates only when one changes, and onDraw then renders
 * from those fields. Layout is kept in normalized units (x as a width fraction, y and radius as
 * height fractions) in buttons and dpad; it is loaded from a text file at construction and written
 * back by saveLayout, which also asks native to reload it. Edit mode, reached through the attached
 * instance, lets onTouchEvent select, move and resize controls and use the bottom bar.
 * startPolling must be called for live state to arrive.
 */
package com.beltalio.port

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.math.abs

/**
 * Translucent touch overlay: 5 ring buttons (ring = touch radius), a d-pad,
 * and a knob that shows the current stick position. All state is polled from
 * the native touch layer once per frame. Also hosts an editor for moving and
 * resizing the controls.
 */
class TouchOverlayView(context: Context) : View(context) {

    companion object {
        /**
         * Set on attach and cleared on detach; volatile because enterEditMode may read it from a
         * thread other than the UI thread.
         */
        @Volatile private var instance: TouchOverlayView? = null

        init {
            // Runs once when the class is first initialized, so the library is loaded before any
            // external function below can be called.
            System.loadLibrary("sdl")
        }

        /**
         * Re-enter the editor. Safe to call off the UI thread.
         */
        @JvmStatic fun enterEditMode() { instance?.post { instance?.beginEdit() } }
    }

    /**
     * Bitmap icons are drawn from drawables; the other icons are stroked by drawIcon.
     */
    private enum class Icon { UP_ARROW, CROSSHAIR, BITMAP_SWAP, BITMAP_RETRY, MENU }

    // Default layout.
    private data class Zone(var x: Float, var y: Float, var r: Float, val icon: Icon)
    /**
     * A button's list index is its id in the layout file and selects its pressed bit in flags (bit
     * 2 + index).
     */
    private val defaults = listOf(
        Zone(0.795f, 0.800f, 0.105f, Icon.UP_ARROW),
        Zone(0.868f, 0.585f, 0.105f, Icon.CROSSHAIR),
        Zone(0.945f, 0.800f, 0.115f, Icon.BITMAP_SWAP),
        Zone(0.965f, 0.300f, 0.062f, Icon.BITMAP_RETRY),
        Zone(0.965f, 0.155f, 0.055f, Icon.MENU),
    )
    /**
     * Radius is a fraction of view height, so the pad stays round whatever the aspect ratio.
     */
    private val defDpad = Triple(0.160f, 0.710f, 0.210f) // x,y frac, radius as height frac
    /**
     * Holds copies, so moving or resizing mutates these objects and never the defaults; RESET
     * copies again.
     */
    private var buttons = defaults.map { it.copy() }
    private var dpad = Triple(defDpad.first, defDpad.second, defDpad.third)

    // Live state from native.
    private var flags = 0
    /**
     * Knob offset in units of the pad radius: a native value of 100 becomes 1.0, the pad's edge.
     */
    private var knobX = 0f
    private var knobY = 0f

    // ---- edit mode ----
    private var editing = false
    /**
     * -1 means nothing selected; tapping empty space resets it to -1.
     */
    private var selected = -1 // 0..4 buttons, 5 = d-pad
    private var dragging = 0 // 0 none, 1 move, 2 resize (in edit mode)
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Pointer id captured on ACTION_DOWN; moves are ignored once this pointer is gone.
     */
    private var dragId = -1
    /**
     * True after any move, resize or reset not yet written; drives the UNSAVED hint and the save
     * on exit.
     */
    private var dirty = false
    /**
     * Time of the last successful save; drawEditor shows the green SAVED hint for 900 ms after it.
     */
    private var savedFlashMs = 0L

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.argb(60, 255, 255, 255); strokeWidth = 5f
    }
    private val idle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(26, 255, 255, 255)
    }
    private val pressed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(110, 255, 255, 255)
    }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(215, 30, 30, 38)
        strokeWidth = 14f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Copy constructor keeps the glyph's stroke style, cap and join; only the colour and width
     * differ.
     */
    private val glyphIdle = Paint(glyph).apply { color = Color.argb(175, 255, 255, 255); strokeWidth = 11f }
    private val knobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(150, 255, 255, 255)
    }
    private val knobRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(210, 255, 255, 255); strokeWidth = 4f
    }
    private val selRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.argb(230, 90, 220, 255); strokeWidth = 7f
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(230, 90, 220, 255)
    }
    private val barBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.argb(200, 20, 20, 26)
    }
    private val barText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 44f; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }
    private val editHint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 255, 255, 255); textSize = 36f; textAlign = Paint.Align.CENTER; isFakeBoldText = true
    }

    /**
     * mutate() gives this view its own drawable state, so setTint here does not recolour other
     * users of the same resource.
     */
    private val bmpSwap: Drawable = context.getDrawable(R.drawable.ic_vswap)!!.mutate()
    private val bmpRetry: Drawable = context.getDrawable(R.drawable.ic_vretry)!!.mutate()

    private val choreographer = Choreographer.getInstance()
    /**
     * Runs on every frame while posted and re-posts itself at the end; removing it is the only way
     * to stop it.
     */
    private val poll = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            val f = nativeFlags()
            val kb = nativeKnob()
            val an = nativeAnchor()
            // Low 16 bits are signed x and high 16 bits are signed y, in hundredths. For example,
            // kb = 0xFF9C0032 gives x = 50/100 = 0.5 and y = -100/100 = -1.0.
            val kx = (kb and 0xffff).toShort() / 100f
            val ky = (kb ushr 16).toShort() / 100f
            // -1 is the "no anchor" sentinel and maps both axes to -1. Otherwise each half is in
            // ten-thousandths, so 5000 becomes 0.5.
            val ax = if (an == -1) -1f else (an and 0xffff).toShort() / 10000f
            val ay = if (an == -1) -1f else (an ushr 16).toShort() / 10000f
            // Only wake a redraw when something actually changed: an idle pad
            // should cost nothing.
            if (f != flags || kx != knobX || ky != knobY ||
                ax != anchorX || ay != anchorY
            ) {
                flags = f; knobX = kx; knobY = ky; anchorX = ax; anchorY = ay
                invalidate()
            }
            choreographer.postFrameCallback(this)
        }
    }

    init {
        // Must stay after the buttons and dpad initializers, because Kotlin runs property
        // initializers and init blocks in declaration order.
        loadLayout()
    }

    fun startPolling() {
        // Removed first, so a second call never posts the callback twice.
        choreographer.removeFrameCallback(poll)
        // Without the remove, a repeated call would register poll twice and poll twice per frame.
        choreographer.postFrameCallback(poll)
    }

    // ---------- layout persistence (touchlayout.txt in filesDir) ----------

    private val layoutFile: File get() = File(context.filesDir, "touchlayout.txt")

    /**
     * Each line is "btn i x y r" or "dpad x y r". Unknown lines, wrong field counts, unparsable
     * numbers and out-of-range button indices are skipped line by line. Values are applied as
     * read, without clamping.
     */
    private fun loadLayout() {
        val f = layoutFile
        if (!f.exists()) return
        try {
            f.forEachLine { line ->
                val p = line.trim().split(Regex("\\s+"))
                when {
                    // p[0] always exists, because split returns at least one element. A blank line
                    // yields [""], which matches neither branch.
                    p[0] == "btn" && p.size == 5 -> {
                        // Returning from the lambda skips only this line; the remaining lines are
                        // still read.
                        val i = p[1].toIntOrNull() ?: return@forEachLine
                        val x = p[2].toFloatOrNull() ?: return@forEachLine
                        val y = p[3].toFloatOrNull() ?: return@forEachLine
                        val r = p[4].toFloatOrNull() ?: return@forEachLine
                        if (i in buttons.indices) {
                            buttons[i].x = x; buttons[i].y = y; buttons[i].r = r
                        }
                    }
                    p[0] == "dpad" && p.size == 4 -> {
                        // If any of the three numbers fails to parse, the whole dpad line is
                        // skipped and dpad keeps its previous value.
                        dpad = Triple(
                            p[1].toFloatOrNull() ?: return@forEachLine,
                            p[2].toFloatOrNull() ?: return@forEachLine,
                            p[3].toFloatOrNull() ?: return@forEachLine,
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Corrupt file: keep defaults.
        }
    }

    /** Returns true on success. */
    private fun saveLayout(): Boolean {
        // Rewrites the whole file in the same format loadLayout parses. Button order follows list
        // index.
        return try {
            layoutFile.bufferedWriter().use { w ->
                buttons.forEachIndexed { i, z -> w.write("btn $i ${z.x} ${z.y} ${z.r}\n") }
                w.write("dpad ${dpad.first} ${dpad.second} ${dpad.third}\n")
            }
            // Called after use has closed the writer, so native reads the finished file.
            nativeReloadLayout()
            savedFlashMs = System.currentTimeMillis()
            dirty = false
            true
        } catch (e: Exception) {
            Log.e("BeltaLio", "touch layout save failed", e)
            false
        }
    }

    // ---------- edit mode ----------

    private fun beginEdit() {
        editing = true
        selected = -1
        dirty = false
        // Clickable only while editing; endEdit sets it back to false.
        isClickable = true
        invalidate()
    }

    private fun endEdit() {
        // Leaving the editor saves only when something was moved, resized or reset. It exits even if
        // the save fails.
        if (dirty) saveLayout()
        editing = false
        isClickable = false
        // Notifies native that editing is over before the normal overlay is redrawn.
        nativeSetEditing(false)
        invalidate()
    }

    // Editor bottom bar: label, left x, center y (normalized).
    private val barButtons = listOf(
        Triple("SAVE", 0.18f, 0.93f),
        Triple("RESET", 0.40f, 0.93f),
        Triple("DONE", 0.62f, 0.93f),
    )
    /**
     * barW and barH are width and height fractions. Each bar button spans from its left x to left
     * x + barW.
     */
    private val barW = 0.18f
    private val barH = 0.09f

    /**
     * Index 5 stands for the d-pad; 0..4 index buttons.
     */
    private fun zoneCenter(idx: Int): Pair<Float, Float> =
        if (idx == 5) dpad.first to dpad.second else buttons[idx].x to buttons[idx].y
    private fun zoneRadius(idx: Int): Float =
        if (idx == 5) dpad.third else buttons[idx].r

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false outside the editor lets touches reach whatever is beneath this overlay.
        if (!editing) return false
        val w = width.toFloat(); val h = height.toFloat()
        // Converts to fractions of the view size, matching the stored layout.
        val fx = event.x / w; val fy = event.y / h
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the first pointer of a gesture is tracked.
                dragId = event.getPointerId(0)
                lastX = fx; lastY = fy
                // Bottom bar buttons.
                for ((i, b) in barButtons.withIndex()) {
                    val bx = b.second; val by = b.third
                    // Hit box with 0.02 slop on each side. For SAVE, the centre x is 0.18 + 0.09 =
                    // 0.27, so fx must lie in 0.16..0.38 and fy in 0.865..0.995.
                    if (abs(fx - (bx + barW / 2)) < barW / 2 + 0.02 &&
                        abs(fy - by) < barH / 2 + 0.02
                    ) {
                        // 0 = SAVE, 1 = RESET (marks dirty but writes nothing), anything else =
                        // DONE.
                        when (i) {
                            0 -> saveLayout()
                            1 -> { buttons = defaults.map { it.copy() }
                                dpad = Triple(defDpad.first, defDpad.second, defDpad.third)
                                selected = -1; dirty = true }
                            else -> endEdit()
                        }
                        invalidate()
                        return true
                    }
                }
                // Resize handle of the selected element.
                if (selected >= 0) {
                    val (cx, cy) = zoneCenter(selected)
                    val r = zoneRadius(selected)
                    // r is a height fraction; multiplying by h/w turns it into a width fraction.
                    // With w=2000, h=1000 and r=0.1, the handle sits 0.05 to the right of centre.
                    val hx = cx + r * h / w; val hy = cy
                    val handleDx = (fx - hx) * w; val handleDy = (fy - hy) * h
                    // Grab radius is 0.045·h in pixels, larger than the 0.032·h ring drawn around
                    // the handle.
                    if (handleDx * handleDx + handleDy * handleDy < (h * 0.045f) * (h * 0.045f)) {
                        dragging = 2
                        return true
                    }
                }
                // Pick the element under the finger.
                var pick = -1
                var bdist = 1e9f
                for (i in buttons.indices) {
                    val bz = buttons[i]
                    val dx = (fx - bz.x) * w; val dy = (fy - bz.y) * h
                    val d = dx * dx + dy * dy
                    val hr = bz.r * h * 1.25f
                    if (d < hr * hr && d < bdist) { bdist = d; pick = i }
                }
                val padDx = (fx - dpad.first) * w; val padDy = (fy - dpad.second) * h
                // The d-pad is chosen only if no button matched, which leaves bdist at 1e9.
                if (padDx * padDx + padDy * padDy < (dpad.third * h * 1.15f) * (dpad.third * h * 1.15f) && bdist > 1e8f) {
                    pick = 5
                }
                selected = pick
                dragging = if (pick >= 0) 1 else 0
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // -1 means the tracked pointer is no longer in this event.
                if (event.findPointerIndex(dragId) == -1) return true
                // Applies the delta since the last event, so the element keeps its offset from the
                // finger instead of jumping to it.
                val dx = fx - lastX; val dy = fy - lastY
                lastX = fx; lastY = fy
                if (dragging == 1 && selected >= 0) {
                    dirty = true
                    if (selected == 5) {
                        // The d-pad centre is clamped to 0.05..0.95 and button centres to
                        // 0.04..0.96, so nothing leaves the screen.
                        dpad = Triple((dpad.first + dx).coerceIn(0.05f, 0.95f),
                            (dpad.second + dy).coerceIn(0.05f, 0.95f), dpad.third)
                    } else {
                        val b = buttons[selected]
                        b.x = (b.x + dx).coerceIn(0.04f, 0.96f)
                        b.y = (b.y + dy).coerceIn(0.04f, 0.96f)
                    }
                    invalidate()
                } else if (dragging == 2 && selected >= 0) {
                    dirty = true
                    val (cx, _) = zoneCenter(selected)
                    // New radius is the horizontal distance from the centre, converted to a height
                    // fraction and clamped to 0.03..0.30. With w=2000, h=1000, cx=0.5 and fx=0.6:
                    // 0.1·2 = 0.2. The d-pad also has a floor of 0.08.
                    val newR = (abs(fx - cx) * w / h).coerceIn(0.03f, 0.30f)
                    if (selected == 5) dpad = Triple(dpad.first, dpad.second, newR.coerceAtLeast(0.08f))
                    else buttons[selected].r = newR
                    invalidate()
                }
                return true
            }
            // Ends any move or resize; the selection stays.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragging = 0; dragId = -1; return true }
        }
        return true
    }

    // ---------- drawing ----------

    // Normalized pad center reported by native; negative when there is none.
    private var anchorX = -1f
    private var anchorY = -1f

    override fun onDraw(c: Canvas) {
        if (editing) { drawEditor(c); return }
        // Bit 0 of flags hides every control.
        if (flags and 1 != 0) return // hide-controls
        val w = width.toFloat(); val h = height.toFloat()

        // D-pad / knob pad.
        val padCx = if (anchorX >= 0f) anchorX else dpad.first
        val padCy = if (anchorX >= 0f) anchorY else dpad.second
        val px = padCx * w; val py = padCy * h; val pr = dpad.third * h
        c.drawCircle(px, py, pr, idle)
        c.drawCircle(px, py, pr, ring)
        if (anchorX >= 0f) {
            // Knob: current stick position reported by native.
            val kx = px + knobX * pr; val ky = py + knobY * pr
            c.drawCircle(kx, ky, pr * 0.30f, knobPaint)
            c.drawCircle(kx, ky, pr * 0.30f, knobRing)
        } else {
            c.drawCircle(px, py, pr * 0.30f, ring)
        }

        for (i in buttons.indices) {
            val b = buttons[i]
            val bx = b.x * w; val by = b.y * h; val br = b.r * h
            // Button i reads bit 2 + i. For example, button 3 is lit when flags & 32 is nonzero.
            val on = (flags shr (2 + i)) and 1 != 0
            c.drawCircle(bx, by, br, if (on) pressed else idle)
            c.drawCircle(bx, by, br, ring)
            when (b.icon) {
                Icon.BITMAP_SWAP, Icon.BITMAP_RETRY -> {
                    val d = if (b.icon == Icon.BITMAP_SWAP) bmpSwap else bmpRetry
                    d.setTint(if (on) Color.argb(235, 30, 30, 38) else Color.argb(175, 255, 255, 255))
                    // s is half the side, so the drawable fills a square 1.15 × the radius wide,
                    // centred on the button.
                    val s = br * 1.15f / 2
                    d.setBounds((bx - s).toInt(), (by - s).toInt(), (bx + s).toInt(), (by + s).toInt())
                    d.draw(c)
                }
                else -> drawIcon(c, b.icon, bx, by, br * 0.52f, if (on) glyph else glyphIdle)
            }
        }
    }

    /**
     * Always uses the saved positions, ignoring the native anchor, knob and flags, so the user
     * edits what is persisted.
     */
    private fun drawEditor(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // All elements in the idle editable style.
        val dpx = dpad.first * w; val dpy = dpad.second * h; val dpr = dpad.third * h
        c.drawCircle(dpx, dpy, dpr, idle)
        c.drawCircle(dpx, dpy, dpr, if (selected == 5) selRing else ring)
        c.drawCircle(dpx, dpy, dpr * 0.3f, ring)
        for (i in buttons.indices) {
            val b = buttons[i]
            val bx = b.x * w; val by = b.y * h; val br = b.r * h
            c.drawCircle(bx, by, br, idle)
            c.drawCircle(bx, by, br, if (selected == i) selRing else ring)
            when (b.icon) {
                Icon.BITMAP_SWAP, Icon.BITMAP_RETRY -> {
                    val d = if (b.icon == Icon.BITMAP_SWAP) bmpSwap else bmpRetry
                    d.setTint(Color.argb(175, 255, 255, 255))
                    val s = br * 1.15f / 2
                    d.setBounds((bx - s).toInt(), (by - s).toInt(), (bx + s).toInt(), (by + s).toInt())
                    d.draw(c)
                }
                else -> drawIcon(c, b.icon, bx, by, br * 0.52f, glyphIdle)
            }
        }
        // Resize handle for the selected element (right edge), in blue.
        if (selected >= 0) {
            val (cx, cy) = zoneCenter(selected)
            val r = zoneRadius(selected)
            // Same point the ACTION_DOWN hit test uses, here in pixels: the right edge of the
            // circle at centre height.
            val hx = cx * w + r * h; val hy = cy * h
            c.drawCircle(hx, hy, h * 0.022f, handlePaint)
            c.drawCircle(hx, hy, h * 0.032f, selRing)
        }
        // Flash on save: bright green hint for a short window, else default hint.
        if (System.currentTimeMillis() - savedFlashMs < 900) {
            editHint.color = Color.argb(240, 90, 255, 140)
            c.drawText("SAVED ✓", w / 2, h * 0.06f, editHint)
            if (!postedFlashInvalidate) {
                postedFlashInvalidate = true
                postDelayed({ postedFlashInvalidate = false; invalidate() }, 950)
            }
        } else {
            editHint.color = Color.argb(220, 255, 255, 255)
            c.drawText((if (dirty) "● UNSAVED - " else "") + "DRAG TO MOVE • BLUE HANDLE TO RESIZE",
                w / 2, h * 0.06f, editHint)
        }
        // Bottom bar.
        for ((label, bx, byTop) in barButtons) {
            // The third value is the vertical centre; subtracting half of barH gives the top edge.
            val x0 = bx * w; val y0 = (byTop - barH / 2) * h
            val bw = barW * w; val bh = barH * h
            c.drawRoundRect(x0, y0, x0 + bw, y0 + bh, bh / 3, bh / 3, barBg)
            // The baseline is pushed down 16 px so the 44 px label sits near the vertical middle.
            c.drawText(label, x0 + bw / 2, y0 + bh / 2 + 16f, barText)
        }
    }

    /**
     * True while a delayed redraw for the save flash is pending.
     */
    private var postedFlashInvalidate = false

    /**
     * s is the icon's half-size; every shape scales from it around (x, y).
     */
    private fun drawIcon(c: Canvas, icon: Icon, x: Float, y: Float, s: Float, p: Paint) {
        when (icon) {
            Icon.UP_ARROW -> {
                val path = Path()
                path.moveTo(x - s, y + s * 0.45f)
                path.lineTo(x, y - s * 0.55f)
                path.lineTo(x + s, y + s * 0.45f)
                c.drawPath(path, p)
            }
            Icon.CROSSHAIR -> {
                c.drawCircle(x, y, s * 0.55f, p)
                c.drawPoint(x, y, p)
                c.drawLine(x - s, y, x - s * 0.72f, y, p)
                c.drawLine(x + s * 0.72f, y, x + s, y, p)
                c.drawLine(x, y - s, x, y - s * 0.72f, p)
                c.drawLine(x, y + s * 0.72f, x, y + s, p)
            }
            Icon.MENU -> {
                c.drawLine(x - s * 0.8f, y - s * 0.5f, x + s * 0.8f, y - s * 0.5f, p)
                c.drawLine(x - s * 0.8f, y, x + s * 0.8f, y, p)
                c.drawLine(x - s * 0.8f, y + s * 0.5f, x + s * 0.8f, y + s * 0.5f, p)
            }
            else -> Unit // Bitmap icons are drawn directly in onDraw/drawEditor.
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        instance = this
    }

    /**
     * Stops polling; startPolling must be called again if the view is reattached.
     */
    override fun onDetachedFromWindow() {
        instance = null
        choreographer.removeFrameCallback(poll)
        super.onDetachedFromWindow()
    }

    /**
     * Bitmask: bit 0 hides the controls, and bits 2..6 are buttons 0..4 pressed.
     */
    private external fun nativeFlags(): Int
    private external fun nativeKnob(): Int
    private external fun nativeAnchor(): Int
    private external fun nativeSetEditing(on: Boolean)
    private external fun nativeReloadLayout()
}
