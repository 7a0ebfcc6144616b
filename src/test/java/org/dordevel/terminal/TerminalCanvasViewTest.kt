/*
 * Exercises TerminalCanvasView against a real shell. It covers key and soft-keyboard input
 * reaching the pty as terminal bytes, the grid following view size and zoom, and touch for focus,
 * selection and scrolling. It also checks what draw paints. Input goes straight into the view
 * through onKeyDown, its input connection or synthetic MotionEvents. Results are read from the
 * pane's buffer or from pixels of a rendered bitmap.
 */
package org.dordevel.terminal

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.graphics.toArgb
import org.dordevel.terminal.Ui.click
import org.dordevel.terminal.Ui.screen
import org.dordevel.terminal.Ui.settle
import org.dordevel.terminal.Ui.shows
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TerminalCanvasViewTest {
    /**
     * Calls onKeyDown directly, bypassing the window's key dispatch.
     */
    private fun key(view: View, code: Int, meta: Int = 0) =
        view.onKeyDown(code, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta))

    /** A press at the first point, moves through the others, and a release at the last. */
    private fun touch(view: View, vararg points: Pair<Float, Float>) {
        val down = SystemClock.uptimeMillis()
        // All events share one down time and are 10 ms apart, so the gesture reads as one
        // continuous drag.
        val send = { i: Int, action: Int -> view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10L, action, points[i].first, points[i].second, 0)) }
        send(0, MotionEvent.ACTION_DOWN)
        for (i in 1 until points.size) send(i, MotionEvent.ACTION_MOVE)
        send(points.size - 1, MotionEvent.ACTION_UP)
        settle()
    }

    @Test
    fun keysAndModifierBarReachTheShellAsTerminalBytes() {
        val activity = Ui.start()
        val view = activity.activeTab!!.activePane.canvasView!!
        // cat -v prints control bytes visibly: ESC shows as ^[ and Ctrl+A as ^A.
        view.onCreateInputConnection(EditorInfo()).commitText("echo ready; cat -v", 1)
        key(view, KeyEvent.KEYCODE_ENTER)
        // Keys typed before the shell hands the terminal back to line mode would reach it, not cat.
        repeat(20) { if (!shows(activity.activeTab, "ready")) settle() }
        // For the expected row, Up gives ^[[A, Escape ^[, Ctrl+A ^A and x itself. The bar's ▶
        // gives ^[[C, and CTRL followed by two | clicks adds a single |.
        key(view, KeyEvent.KEYCODE_DPAD_UP)
        key(view, KeyEvent.KEYCODE_ESCAPE)
        key(view, KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON)
        key(view, KeyEvent.KEYCODE_X)
        click("▶")
        click("CTRL")
        click("|")
        click("|")
        key(view, KeyEvent.KEYCODE_ENTER)
        settle(1000)
        assertTrue(screen(activity.activeTab), shows(activity.activeTab, "^[[A^[^Ax^[[C|"))
    }

    @Test
    fun sizeAndZoomSetTheGrid() {
        val activity = Ui.start()
        val pane = activity.activeTab!!.activePane
        val view = pane.canvasView!!
        val (rows, cols) = pane.buffer.rows to pane.buffer.cols
        // Halving the view must halve the grid, allowing one cell less for rounding. stty size
        // then shows that the pty was resized to match.
        view.layout(0, 0, view.width / 2, view.height / 2)
        assertTrue("${pane.buffer.cols} of $cols", pane.buffer.cols in cols / 2 - 1..cols / 2)
        assertTrue("${pane.buffer.rows} of $rows", pane.buffer.rows in rows / 2 - 1..rows / 2)
        pane.ptySession!!.write("stty size\r")
        settle(1000)
        assertTrue(screen(activity.activeTab).contains("${pane.buffer.rows} ${pane.buffer.cols}"))

        val half = pane.buffer.cols
        // Zooming in enlarges cells so fewer columns fit. Reset restores the half-size grid, and
        // three zoom-outs fit more columns.
        view.zoomIn()
        assertTrue(pane.buffer.cols < half)
        view.zoomReset()
        assertEquals(half, pane.buffer.cols)
        repeat(3) { view.zoomOut() }
        assertTrue("${pane.buffer.cols} of $half", pane.buffer.cols > half)
    }

    @Test
    fun touchActivatesSelectsAndScrolls() {
        val activity = Ui.start()
        val tab = activity.activeTab!!
        // Ctrl+Shift+M splits the tab and focuses the new secondary pane. A tap on the primary
        // must move focus back.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON))
        settle(1500)
        val primary = tab.primaryPane
        assertEquals(tab.secondaryPane, tab.activePane)
        touch(primary.canvasView!!, 5f to 5f)
        assertEquals(primary, tab.activePane)

        primary.ptySession!!.write("clear; seq 10 60\r")
        settle(1000)
        val buffer = primary.buffer
        val view = primary.canvasView!!
        // y is the middle of row 1. The drag from the first cell to the middle of the sixth covers
        // that row's two-digit number, so the selection equals the trimmed row.
        val (cell, y) = view.width.toFloat() / buffer.cols to view.height.toFloat() / buffer.rows * 1.5f
        touch(view, 1f to y, cell * 3 to y, cell * 5.5f to y)
        assertTrue(buffer.getSelectedText(), buffer.getSelectedText().matches(Regex("\\d\\d")))
        assertEquals(buffer.getLineString(1).trim(), buffer.getSelectedText())

        val step = view.height.toFloat() / buffer.rows
        // Dragging down over five rows scrolls back into history, and any typed text returns the
        // view to the bottom.
        touch(view, 5f to step, 5f to step * 3, 5f to step * 6)
        assertTrue(buffer.scrollOffset > 0)
        view.onCreateInputConnection(EditorInfo()).commitText(" ", 1)
        assertEquals(0, buffer.scrollOffset)
    }

    @Test
    fun drawsColoursSelectionAndSearchMatches() {
        val activity = Ui.start()
        val pane = activity.activeTab!!.activePane
        val buffer = pane.buffer
        // After clear, row 0 holds three cells on palette colour 1 background, a blank, needle at
        // columns 4 to 9, a blank, and one true-colour white cell at column 11.
        pane.ptySession!!.write("clear; printf '\\033[41m   \\033[0m needle \\033[48;2;255;255;255m \\033[0m\\n'\r")
        settle(1000)
        buffer.search("needle", caseSensitive = true, isRegex = false)
        buffer.selectionStart = 0 to 1
        buffer.selectionEnd = 0 to 1
        val view = pane.canvasView!!
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val theme = activity.currentTheme
        // Samples two pixels into the given column on the top row.
        val pixel = { col: Int -> bitmap.getPixel((view.width.toFloat() / buffer.cols * col + 2).toInt(), 2) }
        assertEquals(theme.paletteColors[1].toArgb(), pixel(0))
        assertEquals(theme.selectionBackgroundColor.toArgb(), pixel(1))
        assertEquals(theme.backgroundColor.toArgb(), pixel(3))
        // Column 4 starts the needle match and must carry this fixed colour rather than a theme
        // colour.
        assertEquals(0xFF14B8A6.toInt(), pixel(4))
        assertEquals(android.graphics.Color.WHITE, pixel(11))
    }

    @Test
    fun paneLeavesHeaderSearchBarAndSidebarVisible() {
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val activity = Ui.start()
        click("Search")
        click("Show sidebar")
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The pane's window position bounds the checks. Something other than the theme background
        // must be painted above the pane, and to its left in the upper half.
        val pane = IntArray(2).also { activity.activeTab!!.activePane.canvasView!!.getLocationInWindow(it) }
        val background = activity.currentTheme.backgroundColor.toArgb()
        val painted = { x: IntRange, y: IntRange -> x.any { i -> y.any { j -> bitmap.getPixel(i, j) != background } } }
        assertTrue("header and search bar", painted(0 until window.width, 0 until pane[1]))
        assertTrue("sidebar", painted(0 until pane[0], pane[1] until window.height / 2))
    }
}
