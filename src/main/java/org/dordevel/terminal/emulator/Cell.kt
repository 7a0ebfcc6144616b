/*
 * Holds one character with its colours and style flags, and the parser also uses it to hold the
 * current attributes. reset restores the defaults in place, and clone returns a new separate
 * instance.
 */
package org.dordevel.terminal.emulator

data class Cell(
    var char: Char = ' ',
    var fgColor: Int = -1,      // -1 = cor padrão
    var bgColor: Int = -1,
    var bold: Boolean = false,
    var dim: Boolean = false,
    var italic: Boolean = false,
    var underline: Boolean = false,
    var reverse: Boolean = false
) {
    fun reset() {
        char = ' '; fgColor = -1; bgColor = -1
        bold = false; dim = false; italic = false
        underline = false; reverse = false
    }
    /**
     * Overwrites this instance field by field, so anything already holding it sees the new values.
     */
    fun copyFrom(other: Cell) {
        char = other.char; fgColor = other.fgColor; bgColor = other.bgColor
        bold = other.bold; dim = other.dim; italic = other.italic
        underline = other.underline; reverse = other.reverse
    }
    fun clone(): Cell = Cell(char, fgColor, bgColor, bold, dim, italic, underline, reverse)
}
