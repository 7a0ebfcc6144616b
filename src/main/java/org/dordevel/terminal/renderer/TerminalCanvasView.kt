/*
 * Classic Android View that draws a TerminalBuffer cell by cell and turns touch and key input into
 * terminal actions. PaneContainer creates one per pane and binds its buffer, PTY session, theme,
 * config and callbacks. The cell size follows the configured font (or the zoomed size), and a size
 * change resizes both the buffer and the PTY to the rows and columns that fit. Typed text and keys
 * are written to the PTY as the bytes a terminal sends; a tap activates the pane, a long press asks
 * for the context menu, a horizontal drag selects text and a vertical drag scrolls the scrollback.
 */
package org.dordevel.terminal.renderer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.graphics.toArgb
import kotlin.math.abs
import org.dordevel.terminal.emulator.TerminalBuffer
import org.dordevel.terminal.model.BuiltinThemes
import org.dordevel.terminal.model.Config
import org.dordevel.terminal.model.Theme
import org.dordevel.terminal.pty.PtySession

/**
 * Drawing and the drag handler read and change the buffer inside synchronized(buf.lock). Setters
 * may run before layout: resizeGrid does nothing until the view has a size, and onSizeChanged fits
 * the grid once it has one. Until setBuffer is called, only the background is drawn.
 */
class TerminalCanvasView(context: Context) : View(context) {
    private var buffer: TerminalBuffer? = null
    private var ptySession: PtySession? = null
    private var theme: Theme = BuiltinThemes.get("kitty-dark")
    /**
     * A default Config lets init measure cells before setConfig supplies the real one.
     */
    private var config: Config = Config()
    private var onPaneActivated: () -> Unit = {}
    private var onContextMenuRequested: (Float, Float) -> Unit = { _, _ -> }

    /** Font size set by zooming; null means the configured size. */
    private var zoomedSize: Float? = null
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint()
    /**
     * A one-char array reused for every glyph, so drawText needs no new String per cell.
     */
    private val glyph = CharArray(1)
    /**
     * Both cell sizes stay at least 1, so resizeGrid, cellAt and the scroll step never divide by
     * zero.
     */
    private var cellWidth = 1f
    private var cellHeight = 1f
    private var baseline = 0f

    private var cursorBlinkOn = true
    /**
     * Flips the cursor phase and reposts itself every 500 ms, so it keeps running until
     * onDetachedFromWindow removes it.
     */
    private val blinker = object : Runnable {
        override fun run() {
            cursorBlinkOn = !cursorBlinkOn
            invalidate()
            postDelayed(this, 500)
        }
    }

    // Touch state: a drag becomes either a selection or a scroll, decided by its first direction.
    private var selecting = false
    private var scrolling = false
    /**
     * Scroll distance not yet worth a whole line, carried between onScroll calls so slow drags
     * still scroll.
     */
    private var scrollRemainder = 0f

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true from onDown makes the detector follow the gesture; without it no tap,
        // long press or scroll would be reported.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            requestFocus()
            onPaneActivated()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            onContextMenuRequested(e.x, e.y)
        }

        // e1 is the down event. The drag's kind is fixed at its first move by whichever axis moved
        // more; for example, dx 30 and dy 10 start a selection. onTouchEvent clears this choice
        // when the gesture ends.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val buf = buffer ?: return false
            val start = e1 ?: return false
            if (!selecting && !scrolling) {
                if (abs(e2.x - start.x) > abs(e2.y - start.y)) selecting = true else scrolling = true
            }
            synchronized(buf.lock) {
                if (selecting) {
                    // Both ends are recomputed on every move from the down point and the current
                    // point, so the selection stays anchored where the drag began.
                    buf.selectionStart = cellAt(buf, start)
                    buf.selectionEnd = cellAt(buf, e2)
                } else {
                    // Dragging down (negative distance) goes back into the scrollback.
                    scrollRemainder += distanceY
                    // toInt truncates toward zero, and the remainder keeps the rest. For example,
                    // with cellHeight 40 and a remainder of -100, lines is -2, the remainder
                    // becomes -20, and scrollOffset grows by 2, clamped to 0..scrollback size.
                    val lines = (scrollRemainder / cellHeight).toInt()
                    scrollRemainder -= lines * cellHeight
                    buf.scrollOffset = (buf.scrollOffset - lines).coerceIn(0, buf.scrollback.size)
                }
            }
            invalidate()
            return true
        }
    })

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        updateMetrics()
    }

    fun setBuffer(buffer: TerminalBuffer) {
        this.buffer = buffer
        // The buffer takes its scrollback cap from the current config before it is sized to the
        // view.
        buffer.maxScrollback = config.terminal.scrollbackLines.toInt()
        resizeGrid()
    }

    fun setPtySession(session: PtySession?) {
        ptySession = session
        resizeGrid()
    }

    fun setTheme(theme: Theme) {
        this.theme = theme
    }

    fun setConfig(config: Config) {
        // Computed before the assignment below. Any appearance change, not only a font change,
        // causes a remeasure and resize; the scrollback cap is reapplied on every call.
        val fontChanged = config.appearance != this.config.appearance
        this.config = config
        buffer?.maxScrollback = config.terminal.scrollbackLines.toInt()
        if (fontChanged) {
            updateMetrics()
            resizeGrid()
        }
    }

    fun setOnPaneActivated(callback: () -> Unit) {
        onPaneActivated = callback
    }

    fun setOnContextMenuRequested(callback: (Float, Float) -> Unit) {
        onContextMenuRequested = callback
    }

    /**
     * Steps from the zoomed size, or from the configured size if there is none. For example, from
     * a configured 12, two zoomIn calls give 14, and zoomIn at 36 stays at 36.
     */
    fun zoomIn() = zoomTo((zoomedSize ?: config.appearance.fontSize) + 1f)

    fun zoomOut() = zoomTo((zoomedSize ?: config.appearance.fontSize) - 1f)

    fun zoomReset() = zoomTo(null)

    private fun zoomTo(size: Float?) {
        // Uses the same 8..36 bounds as Config.validate; null clears the zoom. The grid and the
        // PTY are refitted to the new cell size before the redraw.
        zoomedSize = size?.coerceIn(8f, 36f)
        updateMetrics()
        resizeGrid()
        invalidate()
    }

    /** Measures one monospace cell for the current font, size and line spacing. */
    private fun updateMetrics() {
        val ap = config.appearance
        val style = if (ap.fontWeight.equals("bold", ignoreCase = true)) Typeface.BOLD else Typeface.NORMAL
        textPaint.typeface = Typeface.create(ap.fontFamily.lowercase(), style)
        // SP units follow the system font scale.
        textPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, zoomedSize ?: ap.fontSize, resources.displayMetrics
        )
        val fm = textPaint.fontMetrics
        cellWidth = textPaint.measureText("M").coerceAtLeast(1f)
        // For example, an ascent of -30, a descent of 8 and a line spacing of 1.5 give a 57 px
        // cell.
        cellHeight = ((fm.descent - fm.ascent) * ap.lineSpacing).coerceAtLeast(1f)
        // ascent is negative, so baseline is the positive offset from a cell's top to where glyphs
        // sit.
        baseline = -fm.ascent
    }

    /** Fits the buffer and the PTY to the rows and columns the view can show. */
    private fun resizeGrid() {
        // Before layout there is no size to fit, so the buffer and the PTY keep their grids.
        if (width <= 0 || height <= 0) return
        // Only whole cells count. For example, 1080x1920 px with 20x40 px cells gives 48 rows and
        // 54 columns; a view smaller than one cell still gets a 1x1 grid.
        val rows = (height / cellHeight).toInt().coerceAtLeast(1)
        val cols = (width / cellWidth).toInt().coerceAtLeast(1)
        buffer?.resize(rows, cols)
        ptySession?.resize(rows, cols, width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resizeGrid()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With blink off, the blinker is never started, and onDraw shows the cursor whatever the
        // phase.
        if (config.appearance.cursorBlink != "off") postDelayed(blinker, 500)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(blinker)
        super.onDetachedFromWindow()
    }

    /** -1 is the theme default, 0..255 a palette index (xterm cube and greys past 15), else ARGB. */
    private fun resolveColor(value: Int, default: Int): Int {
        val palette = theme.paletteColors
        return when {
            value == -1 -> default
            // A palette entry wins whenever the theme's palette has that index, ahead of the
            // computed cube and greys.
            value in 0..255 && value < palette.size -> palette[value].toArgb()
            value in 16..231 -> {
                val i = value - 16
                val level = { n: Int -> if (n == 0) 0 else 55 + n * 40 }
                android.graphics.Color.rgb(level(i / 36), level(i / 6 % 6), level(i % 6))
            }
            value in 232..255 -> (8 + (value - 232) * 10).let { android.graphics.Color.rgb(it, it, it) }
            // Reached only for 0..15 when the palette is shorter than the index; such colours use
            // the default.
            value in 0..15 -> default
            else -> value
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The whole view is filled first with the theme background at the configured opacity, even
        // without a buffer.
        val defaultBg = theme.backgroundColor.toArgb()
        val defaultFg = theme.foregroundColor.toArgb()
        fillPaint.color = theme.backgroundColor.copy(alpha = config.appearance.opacity).toArgb()
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
        val buf = buffer ?: return
        synchronized(buf.lock) {
            val (selStart, selEnd) = orderedSelection(buf)
            val cursorCol = buf.cursorCol.coerceAtMost(buf.cols - 1)
            // The cursor shows only on the live screen, when the buffer marks it visible, and in
            // the blink's on phase unless blinking is off.
            val showCursor = buf.isCursorVisible && buf.scrollOffset == 0 &&
                (cursorBlinkOn || config.appearance.cursorBlink == "off")
            for (r in 0 until buf.rows) {
                // Screen rows map to buffer rows shifted by scrollOffset; with an offset of 3,
                // screen row 0 shows row -3. A row with no line stays background.
                val row = r - buf.scrollOffset
                val line = buf.getLineAt(row) ?: continue
                val y = r * cellHeight
                // Indices into the full match list are kept so each match can be compared with
                // currentSearchIndex.
                val matches = buf.searchMatches.withIndex().filter { it.value.row == row }
                // Bounded by both the line and the grid, so lines of a different width after a
                // resize still draw.
                for (c in 0 until minOf(line.size, buf.cols)) {
                    val cell = line[c]
                    var fg = resolveColor(cell.fgColor, defaultFg)
                    var bg = resolveColor(cell.bgColor, defaultBg)
                    if (cell.reverse) fg = bg.also { bg = fg }
                    if (selStart != null && selEnd != null && inRange(row, c, selStart, selEnd)) {
                        bg = theme.selectionBackgroundColor.toArgb()
                        fg = theme.selectionForegroundColor.toArgb()
                    }
                    // Applied after the selection colours, so a match overrides them. A
                    // non-current match uses palette index 3, resolved like a cell colour.
                    matches.find { c >= it.value.startCol && c < it.value.endCol }?.let {
                        // The current match is teal, the others the theme's yellow.
                        bg = if (it.index == buf.currentSearchIndex) 0xFF14B8A6.toInt() else resolveColor(3, defaultFg)
                        fg = defaultBg
                    }
                    val isCursor = showCursor && row == buf.cursorRow && c == cursorCol
                    // Applied last, so a block cursor takes precedence over reverse, selection and
                    // match colours.
                    if (isCursor && config.appearance.cursorShape == "block") {
                        bg = theme.cursorColor.toArgb()
                        fg = theme.cursorForegroundColor.toArgb()
                    }
                    val x = c * cellWidth
                    // Cells on the default background are not drawn over, so the opacity fill
                    // shows through them.
                    if (bg != defaultBg) {
                        fillPaint.color = bg
                        canvas.drawRect(x, y, x + cellWidth, y + cellHeight, fillPaint)
                    }
                    // Non-block cursors draw over the cell background and under the glyph: a 2 px
                    // line at the bottom for underline, and a 2 px left bar for any other shape.
                    if (isCursor && config.appearance.cursorShape != "block") {
                        fillPaint.color = theme.cursorColor.toArgb()
                        if (config.appearance.cursorShape == "underline") {
                            canvas.drawRect(x, y + cellHeight - 2f, x + cellWidth, y + cellHeight, fillPaint)
                        } else {
                            canvas.drawRect(x, y, x + 2f, y + cellHeight, fillPaint)
                        }
                    }
                    if (cell.char != ' ') {
                        textPaint.color = fg
                        // Setting the colour above resets alpha for each cell, so dimming never
                        // carries over to the next glyph.
                        if (cell.dim) textPaint.alpha = 0x99
                        textPaint.isFakeBoldText = cell.bold
                        textPaint.textSkewX = if (cell.italic) -0.25f else 0f
                        textPaint.isUnderlineText = cell.underline
                        glyph[0] = cell.char
                        canvas.drawText(glyph, 0, 1, x, y + baseline, textPaint)
                    }
                }
            }
        }
    }

    /**
     * Returns the selection ends in reading order, or two nulls if either end is unset; for
     * example, (5, 10) and (3, 2) become (3, 2) to (5, 10).
     */
    private fun orderedSelection(buf: TerminalBuffer): Pair<Pair<Int, Int>?, Pair<Int, Int>?> {
        val a = buf.selectionStart ?: return null to null
        val b = buf.selectionEnd ?: return null to null
        return if (a.first < b.first || (a.first == b.first && a.second <= b.second)) a to b else b to a
    }

    private fun inRange(row: Int, col: Int, start: Pair<Int, Int>, end: Pair<Int, Int>): Boolean {
        if (row < start.first || row > end.first) return false
        if (row == start.first && col < start.second) return false
        return !(row == end.first && col > end.second)
    }

    /** The (row, col) cell under a touch point, with rows in the buffer's absolute numbering. */
    private fun cellAt(buf: TerminalBuffer, e: MotionEvent): Pair<Int, Int> {
        // The row is clamped to the visible grid before the offset is subtracted, so a touch below
        // the last row selects the bottom line.
        val row = (e.y / cellHeight).toInt().coerceIn(0, buf.rows - 1) - buf.scrollOffset
        val col = (e.x / cellWidth).toInt().coerceIn(0, buf.cols - 1)
        return row to col
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The detector sees every event first; the end of a drag is handled here because its
        // listener has no callback for it.
        gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Copies only after a selection drag and only with copyOnSelect on; an empty selection
            // copies nothing.
            val text = if (selecting) buffer?.getSelectedText().orEmpty() else ""
            if (text.isNotEmpty() && config.terminal.copyOnSelect) {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("DordeVel Selection", text))
            }
            selecting = false
            scrolling = false
            scrollRemainder = 0f
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Enter sends CR, Backspace sends DEL 0x7f, and forward delete, the arrows, Home and End
        // send ESC [ sequences.
        val out = when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> "\r"
            KeyEvent.KEYCODE_DEL -> "\u007f"
            KeyEvent.KEYCODE_FORWARD_DEL -> "\u001b[3~"
            KeyEvent.KEYCODE_TAB -> "\t"
            KeyEvent.KEYCODE_ESCAPE -> "\u001b"
            KeyEvent.KEYCODE_DPAD_UP -> "\u001b[A"
            KeyEvent.KEYCODE_DPAD_DOWN -> "\u001b[B"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "\u001b[C"
            KeyEvent.KEYCODE_DPAD_LEFT -> "\u001b[D"
            KeyEvent.KEYCODE_MOVE_HOME -> "\u001b[H"
            KeyEvent.KEYCODE_MOVE_END -> "\u001b[F"
            else -> {
                // For example, Ctrl+C gives 3, since the key codes for A..Z are consecutive.
                if (event.isCtrlPressed && keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                    // Ctrl+A..Z become the control bytes 0x01..0x1A.
                    (keyCode - KeyEvent.KEYCODE_A + 1).toChar().toString()
                } else {
                    // Ctrl is removed from the meta state so getUnicodeChar still yields the
                    // character. A result of 0 means no printable character, and Alt prefixes ESC.
                    val ch = event.getUnicodeChar(event.metaState and KeyEvent.META_CTRL_MASK.inv())
                    if (ch == 0) null else (if (event.isAltPressed) "\u001b" else "") + String(Character.toChars(ch))
                }
            }
        } ?: return super.onKeyDown(keyCode, event)
        // Reached only for mapped keys; unmapped ones return super.onKeyDown, so the system still
        // handles them.
        send(out)
        return true
    }

    private fun send(text: String) {
        // Typing returns the view to the live screen, as terminals do.
        buffer?.scrollOffset = 0
        ptySession?.write(text)
    }

    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        // A null input type makes soft keyboards send key events; committed text is written as is.
        outAttrs.inputType = InputType.TYPE_NULL
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        return object : BaseInputConnection(this, false) {
            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                send(text.toString().replace('\n', '\r'))
                return true
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Sends one DEL per character before the cursor; for example, beforeLength 3 sends
                // three.
                repeat(beforeLength) { send("\u007f") }
                return true
            }
        }
    }
}
