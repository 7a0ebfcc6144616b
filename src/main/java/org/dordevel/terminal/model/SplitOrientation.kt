/*
 * Enumerates three split orientations, with NONE alongside HORIZONTAL and VERTICAL.
 */
package org.dordevel.terminal.model

enum class SplitOrientation { NONE, HORIZONTAL, VERTICAL }
