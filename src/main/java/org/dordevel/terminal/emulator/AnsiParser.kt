/*
 * Turns terminal output into edits on a TerminalBuffer, one character at a time, using a small
 * state machine. processBytes decodes a chunk as UTF-8, holding back a character split at its end
 * for the next chunk, and passes it to processString, which sends each character to the handler
 * for the current state. The state and the partial parameter and OSC text survive between calls,
 * so a sequence split across two chunks still completes. Finished CSI sequences become cursor,
 * erase, scroll, mode or SGR actions. SGR changes currentAttrs, which is passed with every later
 * printed character, and OSC strings may fire onTitleChanged.
 */
package org.dordevel.terminal.emulator

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction

/**
 * ANSI Parser - Interpreta códigos de escape ANSI/VT100.
 * Suporta: cores 8/256/RGB, cursor movement, clear screen, SGR modes.
 */
class AnsiParser(
    val buffer: TerminalBuffer,
    var onTitleChanged: ((String) -> Unit)? = null,
    var onBell: (() -> Unit)? = null
) {
    /**
     * GROUND prints text and handles control characters. ESCAPE follows ESC. CSI follows ESC [
     * before any parameter. CSI_PARAM collects parameters. OSC collects text after ESC ] until its
     * terminator.
     */
    private enum class State { GROUND, ESCAPE, CSI, CSI_PARAM, OSC }

    private var state = State.GROUND
    /**
     * Holds the raw parameter text of the current CSI sequence and is cleared on each ESC [.
     */
    private val paramBuffer = StringBuilder()
    /**
     * Holds the OSC text, including the ESC of a pending ESC-backslash terminator.
     */
    private val oscBuffer = StringBuilder()
    /**
     * Set by a '?' right after ESC [ and reset on each new CSI; it selects the DEC private-mode
     * branch in handleCsiCommand.
     */
    private var isPrivateMode = false

    // Cor/estilo atual do parser
    val currentAttrs = Cell()

    private val decoder = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
    private var pendingBytes: ByteBuffer = ByteBuffer.allocate(0)

    /**
     * Only the first length bytes are decoded, so a reused read buffer can be passed directly. An
     * incomplete UTF-8 sequence at the end is kept in pendingBytes and decoded with the next chunk.
     */
    fun processBytes(data: ByteArray, length: Int) {
        val input = ByteBuffer.allocate(pendingBytes.remaining() + length).put(pendingBytes).put(data, 0, length)
        input.flip()
        val out = CharBuffer.allocate(input.remaining())
        decoder.decode(input, out, false)
        pendingBytes = input
        processString(out.flip().toString())
    }

    fun processString(str: String) {
        for (ch in str) {
            when (state) {
                State.GROUND -> handleGround(ch)
                State.ESCAPE -> handleEscape(ch)
                State.CSI -> handleCsi(ch)
                State.CSI_PARAM -> handleCsiParam(ch)
                State.OSC -> handleOsc(ch)
            }
        }
    }

    private fun handleGround(ch: Char) {
        when {
            ch == '\u001B' -> state = State.ESCAPE
            ch == '\r' -> buffer.cursorCol = 0
            ch == '\n' -> buffer.newLine()
            ch == '\t' -> {
                // Moves to the next multiple of 8 after the cursor, clamped to the last column:
                // column 5 gives 8 and column 8 gives 16.
                val nextTab = ((buffer.cursorCol / 8) + 1) * 8
                buffer.cursorCol = nextTab.coerceAtMost(buffer.cols - 1)
            }
            // The bell is reported only when onBell is set.
            ch == '\u0007' -> onBell?.invoke()        // BEL
            ch == '\u0008' -> buffer.backspace()        // BS
            // Any other C0 control character is dropped without output.
            ch < ' ' -> { /* ignora outros controles */ }
            else -> buffer.putChar(ch, currentAttrs)
        }
    }

    /**
     * Handles the single character after ESC. 'c' clears the screen, homes the cursor and resets
     * the attributes. Any unrecognised character is discarded and the parser returns to GROUND.
     */
    private fun handleEscape(ch: Char) {
        when (ch) {
            '[' -> { state = State.CSI; paramBuffer.clear(); isPrivateMode = false }
            ']' -> { state = State.OSC; oscBuffer.clear() }
            '7' -> { buffer.saveCursor(); state = State.GROUND }
            '8' -> { buffer.restoreCursor(); state = State.GROUND }
            'M' -> { buffer.scrollDown(); state = State.GROUND }  // RI - Reverse Index
            'c' -> { buffer.clearScreen(2); buffer.setCursorPosition(0, 0); currentAttrs.reset(); state = State.GROUND }
            else -> state = State.GROUND
        }
    }

    private fun handleCsi(ch: Char) {
        when {
            // '?' is recognised only here, before the first parameter character, and the state
            // stays CSI.
            ch == '?' -> { isPrivateMode = true }
            // The first parameter character moves the parser to CSI_PARAM. Any other character is
            // taken as the final byte and runs the command at once with no parameters.
            ch in '0'..'9' || ch == ';' || ch == ':' -> {
                paramBuffer.append(ch)
                state = State.CSI_PARAM
            }
            else -> {
                handleCsiCommand(ch)
                state = State.GROUND
            }
        }
    }

    private fun handleCsiParam(ch: Char) {
        when {
            ch in '0'..'9' || ch == ';' || ch == ':' -> paramBuffer.append(ch)
            else -> {
                handleCsiCommand(ch)
                state = State.GROUND
            }
        }
    }

    private fun handleOsc(ch: Char) {
        // BEL or ESC followed by a backslash ends the string. The ESC has already been appended,
        // so it is stripped before the string is interpreted.
        if (ch == '\u0007' || (ch == '\\' && oscBuffer.endsWith("\u001B"))) {
            val osc = oscBuffer.toString().removeSuffix("\u001B")
            handleOscCommand(osc)
            state = State.GROUND
        } else {
            oscBuffer.append(ch)
        }
    }

    private fun handleCsiCommand(cmd: Char) {
        // Both ';' and ':' separate parameters, and empty or non-numeric fields become 0, so
        // "1;;4" yields [1, 0, 4].
        val params = if (paramBuffer.isEmpty()) emptyList()
                     else paramBuffer.split(';', ':').map { it.toIntOrNull() ?: 0 }

        // Private sequences act only on h and l with their first parameter: 25 shows or hides the
        // cursor, and 1049 and 47 switch the alternate screen. Everything else is ignored.
        if (isPrivateMode) {
            val p1 = params.getOrElse(0) { 0 }
            when (cmd) {
                'h' -> when (p1) {
                    25 -> buffer.isCursorVisible = true
                    1049, 47 -> buffer.enterAltScreen()
                }
                'l' -> when (p1) {
                    25 -> buffer.isCursorVisible = false
                    1049, 47 -> buffer.exitAltScreen()
                }
            }
            return
        }

        // Movement counts default to 1 and are raised to at least 1, so ESC[0A still moves up one
        // row, and the results are clamped to the screen. H and f turn 1-based row;column into
        // 0-based, so ESC[5;10H calls setCursorPosition(4, 9). Erase modes default to 0, and S and
        // T scroll at least once.
        when (cmd) {
            // Cursor movement
            'A' -> buffer.cursorRow = (buffer.cursorRow - (params.getOrElse(0){1}.coerceAtLeast(1))).coerceAtLeast(0)
            'B' -> buffer.cursorRow = (buffer.cursorRow + (params.getOrElse(0){1}.coerceAtLeast(1))).coerceAtMost(buffer.rows-1)
            'C' -> buffer.cursorCol = (buffer.cursorCol + (params.getOrElse(0){1}.coerceAtLeast(1))).coerceAtMost(buffer.cols-1)
            'D' -> buffer.cursorCol = (buffer.cursorCol - (params.getOrElse(0){1}.coerceAtLeast(1))).coerceAtLeast(0)
            'E' -> { buffer.cursorRow = (buffer.cursorRow + (params.getOrElse(0){1}.coerceAtLeast(1))).coerceAtMost(buffer.rows-1); buffer.cursorCol = 0 }
            'F' -> { buffer.cursorRow = (buffer.cursorRow - (params.getOrElse(0){1}.coerceAtLeast(1))).coerceAtLeast(0); buffer.cursorCol = 0 }
            'G' -> buffer.cursorCol = (params.getOrElse(0){1} - 1).coerceIn(0, buffer.cols-1)
            'H', 'f' -> { buffer.setCursorPosition((params.getOrElse(0){1}-1), (params.getOrElse(1){1}-1)) }

            // Erase
            'J' -> buffer.clearScreen(params.getOrElse(0){0})
            'K' -> buffer.clearLine(params.getOrElse(0){0})

            // Scroll
            'S' -> repeat((params.getOrElse(0){1}).coerceAtLeast(1)) { buffer.scrollUp() }
            'T' -> repeat((params.getOrElse(0){1}).coerceAtLeast(1)) { buffer.scrollDown() }

            // SGR (cores e estilos)
            'm' -> handleSgr(params)

            // Save/Restore
            's' -> buffer.saveCursor()
            'u' -> buffer.restoreCursor()
        }
    }

    /**
     * An empty list (ESC[m) resets everything. Otherwise the codes apply left to right, so
     * ESC[0;1;31m resets, then sets bold, then sets foreground index 1.
     */
    private fun handleSgr(params: List<Int>) {
        if (params.isEmpty()) { currentAttrs.reset(); return }
        var i = 0
        while (i < params.size) {
            // Bright codes 90–97 and 100–107 map to indices 8–15, so 91 gives 9. Unlisted codes
            // are ignored.
            when (val p = params[i]) {
                0 -> currentAttrs.reset()
                1 -> currentAttrs.bold = true
                2 -> currentAttrs.dim = true
                3 -> currentAttrs.italic = true
                4 -> currentAttrs.underline = true
                7 -> currentAttrs.reverse = true
                22 -> { currentAttrs.bold = false; currentAttrs.dim = false }
                23 -> currentAttrs.italic = false
                24 -> currentAttrs.underline = false
                27 -> currentAttrs.reverse = false

                // Cores de primeiro plano 8/16
                in 30..37 -> currentAttrs.fgColor = p - 30
                // Consumes its sub-parameters by advancing i. 38;5;n stores palette index n as
                // given. 38;2;r;g;b packs the clamped components into an opaque ARGB int, so
                // 255;128;0 becomes 0xFFFF8000; white, which would pack to the default -1, becomes
                // 231, the white of the 256-colour cube. If too few parameters follow, only the
                // 38 is consumed and the rest are read as ordinary codes.
                38 -> {
                    // Estendido: 38;5;n ou 38;2;r;g;b
                    if (i + 1 < params.size) {
                        when (params[i + 1]) {
                            5 -> if (i + 2 < params.size) { currentAttrs.fgColor = params[i+2]; i += 2 }
                            2 -> if (i + 4 < params.size) {
                                val r = params[i+2].coerceIn(0,255)
                                val g = params[i+3].coerceIn(0,255)
                                val b = params[i+4].coerceIn(0,255)
                                currentAttrs.fgColor = ((0xFF shl 24) or (r shl 16) or (g shl 8) or b).let { if (it == -1) 231 else it }
                                i += 4
                            }
                        }
                    }
                }
                // -1 is the default-colour value that Cell also starts with.
                39 -> currentAttrs.fgColor = -1

                // Cores de fundo 8/16
                in 40..47 -> currentAttrs.bgColor = p - 40
                // Uses the same sub-parameter layout as 38, applied to the background.
                48 -> {
                    if (i + 1 < params.size) {
                        when (params[i + 1]) {
                            5 -> if (i + 2 < params.size) { currentAttrs.bgColor = params[i+2]; i += 2 }
                            2 -> if (i + 4 < params.size) {
                                val r = params[i+2].coerceIn(0,255)
                                val g = params[i+3].coerceIn(0,255)
                                val b = params[i+4].coerceIn(0,255)
                                currentAttrs.bgColor = ((0xFF shl 24) or (r shl 16) or (g shl 8) or b).let { if (it == -1) 231 else it }
                                i += 4
                            }
                        }
                    }
                }
                49 -> currentAttrs.bgColor = -1

                // Cores brilhantes
                in 90..97 -> currentAttrs.fgColor = p - 82
                in 100..107 -> currentAttrs.bgColor = p - 92
            }
            // Moves past the current code; an extended colour has already skipped the
            // sub-parameters it used.
            i++
        }
    }

    /**
     * Acts only on commands 0 and 2, passing everything after the first ';' as the title. semiIdx
     * > 0 requires a non-empty number before the ';'. Other OSC commands are dropped.
     */
    private fun handleOscCommand(osc: String) {
        // Formato: "0;title" ou "2;title" para alterar título
        val semiIdx = osc.indexOf(';')
        if (semiIdx > 0) {
            val cmd = osc.substring(0, semiIdx).toIntOrNull()
            val value = osc.substring(semiIdx + 1)
            when (cmd) {
                0, 2 -> onTitleChanged?.invoke(value)
            }
        }
    }
}
