/*
 * Builds one terminal pane. On construction it prepares the shell environment and startup files in
 * the app's files directory, then starts a PtySession. Output from the session is fed through an
 * AnsiParser into a TerminalBuffer, and the attached canvas view, if any, is asked to redraw.
 * Titles reported by the parser update the observable title and are forwarded to the caller's
 * callback. close ends the session.
 */
package org.dordevel.terminal.model

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.UUID
import org.dordevel.terminal.emulator.AnsiParser
import org.dordevel.terminal.emulator.TerminalBuffer
import org.dordevel.terminal.pty.PtySession
import org.dordevel.terminal.renderer.TerminalCanvasView

/**
 * Represents a single terminal pane (one PtySession + one Canvas renderer).
 */
class TerminalPane(
    val id: String = UUID.randomUUID().toString(),
    context: Context,
    val initialShell: String = PtySession.detectDefaultShell(),
    val initialCwd: String? = null,
    val initialCommand: String? = null,
    val onTitleChanged: (String) -> Unit = {},
    val onBell: () -> Unit = {},
    val onExit: () -> Unit = {},
) {
    // Compose-observable state, so UI that reads it recomposes when the parser reports a new
    // title; it stays "DordeVel" until one arrives.
    var title: String by mutableStateOf("DordeVel")

    val buffer = TerminalBuffer()
    // The title callback updates the pane's own title before forwarding it, so the observable
    // state and the caller see the same value.
    val parser = AnsiParser(buffer, onTitleChanged = { newTitle ->
        title = newTitle
        onTitleChanged(newTitle)
    }, onBell = onBell)

    var ptySession: PtySession? = null

    // Assigned from outside once a renderer exists; output arriving while it is null is still
    // parsed into the buffer, just not redrawn.
    var canvasView: TerminalCanvasView? = null

    init {
        val cwd = initialCwd ?: context.filesDir.absolutePath
        val binDir = "${context.filesDir.absolutePath}/bin"
        val basePath = System.getenv("PATH") ?: "/system/bin:/system/xbin"
        // Prepends the app's bin directory unless PATH already starts with it, so its tools win
        // lookup without being added twice; e.g. "/system/bin" becomes
        // "<filesDir>/bin:/system/bin".
        val path = if (basePath.startsWith(binDir)) basePath else "$binDir:$basePath"

        // Startup script (sourced via ENV) that sets up the prompt for bash or mksh.
        val rcFile = File(context.filesDir, ".termxrc")
        // The script is rewritten when it is missing or lacks the _dordevel_prompt marker, so a file
        // that already contains the marker, edited or not, is kept.
        if (!rcFile.exists() || !rcFile.readText().contains("_dordevel_prompt")) {
            rcFile.writeText("""
                if [ -n "${'$'}BASH_VERSION" ]; then
                    PS1='\w \${'$'} '
                else
                    function _dordevel_prompt {
                        local d="${'$'}{PWD:-/}"
                        local h="${'$'}{HOME:-}"
                        local d_rel="${'$'}d"
                        local h_rel="${'$'}h"
                        case "${'$'}d_rel" in
                            /data/user/0/*) d_rel="${'$'}{d_rel#/data/user/0/}" ;;
                            /data/data/*)   d_rel="${'$'}{d_rel#/data/data/}" ;;
                        esac
                        case "${'$'}h_rel" in
                            /data/user/0/*) h_rel="${'$'}{h_rel#/data/user/0/}" ;;
                            /data/data/*)   h_rel="${'$'}{h_rel#/data/data/}" ;;
                        esac
                        if [ -n "${'$'}h_rel" ] && [ "${'$'}d_rel" = "${'$'}h_rel" ]; then
                            REPLY="~"
                        elif [ -n "${'$'}h_rel" ] && [ "${'$'}{d_rel#${'$'}h_rel/}" != "${'$'}d_rel" ]; then
                            REPLY="~/${'$'}{d_rel#${'$'}h_rel/}"
                        elif [ -z "${'$'}d" ]; then
                            REPLY="/"
                        else
                            REPLY="${'$'}d"
                        fi
                    }
                    if (( USER_ID )); then _s='${'$'}'; else _s='#'; fi
                    PS1='${'$'}{| _dordevel_prompt; } '"${'$'}{_s} "
                    unset _s
                fi
                export PS1
                [ -f "${'$'}HOME/.mkshrc" ] && . "${'$'}HOME/.mkshrc"
            """.trimIndent() + "\n")
        }
        
        // Don't overwrite an existing .bashrc.
        val bashRc = File(context.filesDir, ".bashrc")
        if (!bashRc.exists()) {
            // The generated .bashrc only sources .termxrc when it exists, so bash, which reads
            // .bashrc from HOME, gets the same prompt setup as shells that read ENV.
            bashRc.writeText("[ -f \"\$HOME/.termxrc\" ] && . \"\$HOME/.termxrc\"\n")
        }

        // HOME is the files directory, so the .bashrc and .termxrc written above are found there;
        // PS1 is a plain fallback that the startup script overrides.
        val env = mapOf(
            "HOME" to context.filesDir.absolutePath,
            "PATH" to path,
            "TMPDIR" to context.cacheDir.absolutePath,
            "ENV" to rcFile.absolutePath,
            "PS1" to "~ \$ "
        )
        ptySession = PtySession(
            command = initialShell,
            workingDirectory = cwd,
            environment = env,
            onOutput = { bytes, length ->
                parser.processBytes(bytes, length)
                canvasView?.postInvalidate()
            },
            onExit = { 
                onExit()
            }
        )
        if (!initialCommand.isNullOrBlank()) {
            // The command is typed into the shell followed by a carriage return, like pressing
            // Enter; null or blank commands send nothing.
            ptySession?.write("$initialCommand\r")
        }
    }

    fun close() {
        // Only the session is closed; the buffer, parser and view reference are left untouched.
        ptySession?.close()
    }
}
