/*
 * Holds the terminal's screen model: a main grid and an alternate grid of Cells, a bounded
 * scrollback deque that scrollUp fills from the main screen, the cursor, selection and search
 * state. Writers such as putChar, newLine, the scroll methods and the clear methods change the
 * cells of activeScreen in place through copyFrom and reset, so each row array keeps its identity.
 * Readers go through getLineAt, where negative rows address scrollback; getLineString,
 * getSelectedText and search all build on it. Most methods synchronize on lock, and search records
 * its matches and moves scrollOffset through scrollToMatch.
 */
package org.dordevel.terminal.emulator

import java.util.ArrayDeque
import java.util.regex.Pattern

/**
 * Two-dimensional grid of Cells representing the visible terminal screen.
 * Plus a scrollback ring buffer for lines that scrolled off the top.
 *
 * All coordinates: (row, col) where row=0 is the top of the screen.
 * Scrollback lines are NOT addressable by row index in the screen[][] array;
 * they live in [scrollback] ArrayDeque.
 */
class TerminalBuffer(
    var rows: Int = 24,
    var cols: Int = 80,
    var maxScrollback: Int = 10_000
) {
    // The active screen — [row][col]
    var screen: Array<Array<Cell>> = Array(rows) { Array(cols) { Cell() } }

    // Alternate screen buffer (for vim, htop, etc.)
    var altScreen: Array<Array<Cell>> = Array(rows) { Array(cols) { Cell() } }
    /**
     * Flipping this changes which grid activeScreen returns. The main grid is left untouched while
     * the alternate grid is active, and scrollUp keeps nothing from the alternate grid.
     */
    var isAltScreenActive: Boolean = false
        private set

    // What's been scrolled off the top (index 0 = oldest)
    val scrollback: ArrayDeque<Array<Cell>> = ArrayDeque()

    // Cursor position
    var cursorRow: Int = 0
    /**
     * May equal cols after putChar fills the last column, which is a pending-wrap state. Code that
     * indexes a row with cursorCol has to allow for that.
     */
    var cursorCol: Int = 0
    var isCursorVisible: Boolean = true

    // Saved cursor state (DEC saved cursor)
    private var savedCursorRow: Int = 0
    /**
     * Restoring this pair clamps it to the current size, because a resize may come between save
     * and restore.
     */
    private var savedCursorCol: Int = 0

    // Guards all buffer state
    val lock = Any()

    // Text selection: (row, col) pairs in screen coordinate space
    // Rows can be negative to refer scrollback lines
    var selectionStart: Pair<Int, Int>? = null
    /**
     * Either end may come first; getSelectedText orders the pair before reading.
     */
    var selectionEnd: Pair<Int, Int>? = null

    // Scroll offset for scrollback viewing (0 = live, >0 = scrolled back N lines)
    var scrollOffset: Int = 0

    /** Active screen (respects alt-screen mode). */
    val activeScreen: Array<Array<Cell>>
        get() = if (isAltScreenActive) altScreen else screen

    // -------------------------------------------------------------------------
    // Resize
    // -------------------------------------------------------------------------

    fun resize(newRows: Int, newCols: Int): Unit = synchronized(lock) {
        // Rejecting non-positive sizes keeps rows - 1 and cols - 1 valid for the clamps below, and
        // an unchanged size skips the copy.
        if (newRows <= 0 || newCols <= 0 || (newRows == rows && newCols == cols)) return

        val oldRows = rows
        val oldCols = cols

        // Only the top-left overlap is kept. For example, going from 24x80 to 30x100 copies rows
        // 0..23 and columns 0..79 and fills the rest with blank Cells. Shrinking drops the bottom
        // rows and the right columns without pushing them to scrollback.
        val newScreen = Array(newRows) { r ->
            Array(newCols) { c ->
                if (r < oldRows && c < oldCols) screen[r][c].clone()
                else Cell()
            }
        }
        val newAlt = Array(newRows) { r ->
            Array(newCols) { c ->
                if (r < oldRows && c < oldCols) altScreen[r][c].clone()
                else Cell()
            }
        }

        screen = newScreen
        altScreen = newAlt
        rows = newRows
        cols = newCols

        // Clamp cursor
        cursorRow = cursorRow.coerceIn(0, rows - 1)
        // A pending-wrap cursor at the old cols ends up on the last column of the new width.
        cursorCol = cursorCol.coerceIn(0, cols - 1)
    }

    // -------------------------------------------------------------------------
    // Alt screen
    // -------------------------------------------------------------------------

    fun enterAltScreen() = synchronized(lock) {
        if (!isAltScreenActive) {
            isAltScreenActive = true
            // The flag is set first, so clearScreen wipes the alternate grid and leaves the main
            // one alone.
            clearScreen()
            cursorRow = 0
            cursorCol = 0
        }
    }

    fun exitAltScreen() = synchronized(lock) {
        if (isAltScreenActive) {
            // Only the flag changes. The main grid shows again as it was, and the cursor keeps its
            // current position.
            isAltScreenActive = false
        }
    }

    // -------------------------------------------------------------------------
    // Cursor save/restore
    // -------------------------------------------------------------------------

    fun saveCursor() = synchronized(lock) {
        savedCursorRow = cursorRow
        savedCursorCol = cursorCol
    }

    fun restoreCursor() = synchronized(lock) {
        // Restoring into a smaller screen clamps the saved values, for example col 90 becomes 79
        // when cols is 80.
        cursorRow = savedCursorRow.coerceIn(0, rows - 1)
        cursorCol = savedCursorCol.coerceIn(0, cols - 1)
    }

    // -------------------------------------------------------------------------
    // Character writing
    // -------------------------------------------------------------------------

    /**
     * Write a character at the cursor position with the given attributes,
     * then advance the cursor. Handles line-wrap.
     */
    fun putChar(ch: Char, cellTemplate: Cell) {
        synchronized(lock) {
            // Wrapping is deferred. With 80 cols, a character written at col 79 leaves cursorCol
            // at 80, and the line only breaks when the next character arrives, which then goes to
            // col 0 of the following row.
            if (cursorCol >= cols) {
                newLine()
            }
            val row = activeScreen[cursorRow]
            // The template supplies the attributes, and then the character overwrites whatever
            // char the template carried.
            row[cursorCol].also { cell ->
                cell.copyFrom(cellTemplate)
                cell.char = ch
            }
            cursorCol++
        }
    }

    /**
     * Move cursor to next line, scrolling if necessary.
     * Like \r\n in display output.
     */
    fun newLine() = synchronized(lock) {
        if (cursorRow < rows - 1) {
            cursorRow++
        } else {
            // On the bottom row, the content moves up instead of the cursor moving down.
            scrollUp()
        }
        cursorCol = 0
    }

    fun backspace() = synchronized(lock) {
        if (cursorCol > 0) cursorCol--
    }

    fun setCursorPosition(row: Int, col: Int) = synchronized(lock) {
        cursorRow = row.coerceIn(0, rows - 1)
        cursorCol = col.coerceIn(0, cols - 1)
    }

    // -------------------------------------------------------------------------
    // Scrolling
    // -------------------------------------------------------------------------

    /**
     * Scroll the entire screen up by one line.
     * The top line is pushed into scrollback.
     */
    fun scrollUp() = synchronized(lock) {
        // Lines scrolled off the alternate screen are discarded.
        if (!isAltScreenActive) {
            // Add top line to scrollback
            if (scrollback.size >= maxScrollback) {
                // Evicting the oldest line first keeps the deque at most maxScrollback long.
                scrollback.removeFirst()
            }
            val topLine = screen[0]
            // Each cell is cloned because the shift below overwrites screen[0] in place; storing
            // the row itself would show the next line's text.
            scrollback.addLast(topLine.map { it.clone() }.toTypedArray())
        }

        val buf = activeScreen
        for (r in 0 until rows - 1) {
            for (c in 0 until cols) {
                // Contents are copied cell by cell instead of moving row arrays, so a row
                // reference from getLineAt sees the new contents.
                buf[r][c].copyFrom(buf[r + 1][c])
            }
        }
        // Clear new bottom line
        for (c in 0 until cols) buf[rows - 1][c].reset()
    }

    /**
     * Scroll down: new blank line at top, last line pushed off.
     * Used when cursor moves up at top of screen.
     */
    fun scrollDown() = synchronized(lock) {
        // Unlike scrollUp, nothing is saved: the bottom line is simply overwritten.
        val buf = activeScreen
        for (r in rows - 1 downTo 1) {
            for (c in 0 until cols) {
                buf[r][c].copyFrom(buf[r - 1][c])
            }
        }
        for (c in 0 until cols) buf[0][c].reset()
    }

    // -------------------------------------------------------------------------
    // Clear operations
    // -------------------------------------------------------------------------

    /** ED — Erase in Display */
    fun clearScreen(mode: Int = 2) = synchronized(lock) {
        val buf = activeScreen
        when (mode) {
            0 -> {
                // Clear from cursor to end of screen
                for (c in cursorCol until cols) buf[cursorRow][c].reset()
                for (r in cursorRow + 1 until rows) {
                    for (c in 0 until cols) buf[r][c].reset()
                }
            }
            1 -> {
                // Clear from beginning to cursor
                for (r in 0 until cursorRow) {
                    for (c in 0 until cols) buf[r][c].reset()
                }
                // The coercion keeps the index inside the row when cursorCol sits at cols.
                for (c in 0..cursorCol.coerceAtMost(cols - 1)) buf[cursorRow][c].reset()
            }
            2, 3 -> {
                // Clear entire screen. Mode 3 also erases the scrollback
                // buffer (main screen only).
                for (r in 0 until rows) {
                    for (c in 0 until cols) buf[r][c].reset()
                }
                // Mode 3 also empties scrollback, but only on the main screen; on the alternate
                // screen it acts like mode 2.
                if (mode == 3 && !isAltScreenActive) {
                    scrollback.clear()
                }
            }
        }
    }

    /** EL — Erase in Line */
    fun clearLine(mode: Int = 0) = synchronized(lock) {
        val buf = activeScreen
        when (mode) {
            // Mode 0 uses an exclusive range and mode 1 an inclusive one clamped to cols - 1, so
            // both stay in bounds when cursorCol equals cols. Unknown modes change nothing.
            0 -> for (c in cursorCol until cols) buf[cursorRow][c].reset()
            1 -> for (c in 0..cursorCol.coerceAtMost(cols - 1)) buf[cursorRow][c].reset()
            2 -> for (c in 0 until cols) buf[cursorRow][c].reset()
        }
    }

    // -------------------------------------------------------------------------
    // Scrollback access (for reading)
    // -------------------------------------------------------------------------

    /**
     * Returns a line by absolute row index.
     * Negative rows reference the scrollback buffer (-1 = most recent scrollback line).
     * Positive or zero rows reference the visible screen.
     */
    fun getLineAt(absoluteRow: Int): Array<Cell>? = synchronized(lock) {
        when {
            absoluteRow < 0 -> {
                // With 100 scrollback lines, -1 maps to index 99 (the newest), -100 to index 0
                // (the oldest), and -101 gives null.
                val idx = scrollback.size + absoluteRow
                if (idx < 0 || idx >= scrollback.size) null
                else scrollback.elementAt(idx)
            }
            absoluteRow < rows -> {
                // Returns the live row of whichever grid is active, not a copy.
                activeScreen[absoluteRow]
            }
            else -> null
        }
    }

    /**
     * Get a line as a String (for search / export).
     * Trailing spaces are trimmed.
     */
    fun getLineString(absoluteRow: Int): String {
        val cells = getLineAt(absoluteRow) ?: return ""
        // Trailing whitespace is trimmed, so a row past either end and a blank row both give "".
        return buildString { cells.forEach { append(it.char) } }.trimEnd()
    }

    /**
     * Counts scrollback plus screen rows, whichever grid is active.
     */
    fun totalLinesCount(): Int = synchronized(lock) { scrollback.size + rows }

    // -------------------------------------------------------------------------
    // Selection
    // -------------------------------------------------------------------------

    fun selectAll() = synchronized(lock) {
        // The selection spans from column 0 of the oldest scrollback line to the bottom-right
        // cell.
        selectionStart = Pair(-scrollback.size, 0)
        selectionEnd = Pair(rows - 1, cols - 1)
    }

    fun clearSelection() {
        selectionStart = null
        selectionEnd = null
    }

    fun getSelectedText(): String = synchronized(lock) {
        val start = selectionStart ?: return ""
        val end = selectionEnd ?: return ""

        // Normalize so start <= end
        val (r1, c1, r2, c2) = if (start.first < end.first ||
            (start.first == end.first && start.second <= end.second)
        ) {
            listOf(start.first, start.second, end.first, end.second)
        } else {
            listOf(end.first, end.second, start.first, start.second)
        }

        val sb = StringBuilder()
        for (row in r1..r2) {
            val line = getLineAt(row) ?: continue
            // Columns are clamped to the current width, even for scrollback rows.
            val startC = if (row == r1) c1.coerceIn(0, cols - 1) else 0
            // Scrollback lines keep the width they had before a resize
            val endC = (if (row == r2) c2.coerceIn(0, cols - 1) else cols - 1)
                .coerceAtMost(line.size - 1)
            val lineStr = buildString {
                for (c in startC..endC) append(line[c].char)
            }.trimEnd()
            sb.append(lineStr)
            // A newline goes between rows but not after the last one. Rows skipped by continue add
            // neither text nor a newline.
            if (row < r2) sb.append('\n')
        }
        return sb.toString()
    }

    // -------------------------------------------------------------------------
    // Search
    // -------------------------------------------------------------------------

    data class SearchMatch(val row: Int, val startCol: Int, val endCol: Int)

    val searchMatches: MutableList<SearchMatch> = mutableListOf()
    var currentSearchIndex: Int = -1

    /**
     * Search all visible + scrollback lines for [query].
     * Returns true if at least one match was found.
     */
    fun search(query: String, caseSensitive: Boolean, isRegex: Boolean): Boolean =
        synchronized(lock) {
            searchMatches.clear()
            currentSearchIndex = -1
            // Earlier results are already cleared, so an empty query also resets the search.
            if (query.isEmpty()) return false

            val pattern = try {
                // Plain queries are quoted so that characters such as '.' or '(' match literally.
                // An invalid regex returns false with no matches.
                if (isRegex) Regex(query, if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
                else Regex(Pattern.quote(query), if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE))
            } catch (_: Exception) {
                return false
            }

            // Scan all lines (scrollback + screen)
            val startRow = -scrollback.size
            val endRow = rows - 1
            // Rows are scanned from the oldest scrollback line down to the bottom screen row, so
            // matches are ordered by row and then by column.
            for (row in startRow..endRow) {
                val line = getLineString(row)
                if (line.isEmpty()) continue
                pattern.findAll(line).forEach { m ->
                    searchMatches.add(SearchMatch(row, m.range.first, m.range.last + 1))
                }
            }

            if (searchMatches.isNotEmpty()) {
                // Starts at the last match, the one nearest the bottom of the screen. A following
                // findNext wraps around to the oldest match.
                currentSearchIndex = searchMatches.size - 1
                scrollToMatch(searchMatches[currentSearchIndex])
                return true
            }
            return false
        }

    fun findNext(): Boolean = synchronized(lock) {
            if (searchMatches.isEmpty()) return false
            // From the last index, this wraps back to 0.
            currentSearchIndex = (currentSearchIndex + 1) % searchMatches.size
            scrollToMatch(searchMatches[currentSearchIndex])
            true
        }

    fun findPrevious(): Boolean = synchronized(lock) {
            if (searchMatches.isEmpty()) return false
            currentSearchIndex = if (currentSearchIndex - 1 < 0) searchMatches.size - 1
                                 else currentSearchIndex - 1
            scrollToMatch(searchMatches[currentSearchIndex])
            true
        }

    private fun scrollToMatch(match: SearchMatch) {
        // Ensure the matched line is visible
        if (match.row < 0) {
            // A match on scrollback row -5 sets scrollOffset to 5, which shows five lines back.
            // Matches on screen rows return to the live view.
            scrollOffset = -match.row
        } else {
            scrollOffset = 0
        }
    }

    fun clearSearch() = synchronized(lock) {
        // scrollOffset is left as it was, so the view stays wherever the last match moved it.
        searchMatches.clear()
        currentSearchIndex = -1
    }
}
