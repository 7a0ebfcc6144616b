/*
 * Stores the app's Config as config.json in the app's private files directory, with one nested
 * JSON object per section (general, appearance, terminal) and an array of saved commands, all
 * under snake_case keys. load parses that file, fills any absent key with a fixed default and
 * passes the result through validate. save builds the same shape and writes it through a temporary
 * file. load's key names and types must stay in step with save's. Exceptions in both methods are
 * caught: load falls back to a default Config, and save logs the error.
 */
package org.dordevel.terminal.repository

import android.content.Context
import android.util.Log
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.dordevel.terminal.model.AppearanceConfig
import org.dordevel.terminal.model.Config
import org.dordevel.terminal.model.GeneralConfig
import org.dordevel.terminal.model.SavedCommand
import org.dordevel.terminal.model.TerminalConfig

class ConfigRepository(private val context: Context) {

    /**
     * load and save both resolve the target through this helper, and save's temporary file sits in
     * the same directory.
     */
    private fun getConfigFile(): File {
        return File(context.filesDir, "config.json")
    }

    fun load(): Config {
        val file = getConfigFile()
        if (!file.exists()) {
            // On first run the validated defaults are written out, so later loads read a real
            // file.
            val defaults = Config().validate()
            save(defaults)
            return defaults
        }

        return try {
            val content = file.readText()
            val json = JSONObject(content)

            // General
            val genObj = json.optJSONObject("general") ?: JSONObject()
            // A missing key and an explicit JSON null both become Kotlin null, so the
            // JSONObject.NULL that save writes for these fields round-trips as null.
            val general = GeneralConfig(
                shell = if (genObj.has("shell") && !genObj.isNull("shell")) genObj.getString("shell") else null,
                workingDirectory = if (genObj.has("working_directory") && !genObj.isNull("working_directory")) genObj.getString("working_directory") else null,
                confirmOnClose = genObj.optBoolean("confirm_on_close", true),
                restoreWindowState = genObj.optBoolean("restore_window_state", true)
            )

            // Appearance
            val apObj = json.optJSONObject("appearance") ?: JSONObject()
            // Numbers are read as doubles and narrowed to Float; for example, a missing font_size
            // yields 12.0f.
            val appearance = AppearanceConfig(
                theme = apObj.optString("theme", "kitty-dark"),
                appFontFamily = apObj.optString("app_font_family", "Poppins"),
                fontFamily = apObj.optString("font_family", "Monospace"),
                fontWeight = apObj.optString("font_weight", "normal"),
                fontSize = apObj.optDouble("font_size", 12.0).toFloat(),
                lineSpacing = apObj.optDouble("line_spacing", 1.0).toFloat(),
                opacity = apObj.optDouble("opacity", 1.0).toFloat(),
                cursorShape = apObj.optString("cursor_shape", "block"),
                cursorBlink = apObj.optString("cursor_blink", "system")
            )

            // Terminal
            val termObj = json.optJSONObject("terminal") ?: JSONObject()
            // scrollback_lines is read as a Long and defaults to 10000.
            val terminal = TerminalConfig(
                scrollbackLines = termObj.optLong("scrollback_lines", 10000),
                audibleBell = termObj.optBoolean("audible_bell", false),
                copyOnSelect = termObj.optBoolean("copy_on_select", false)
            )

            // Saved Commands
            val commands = mutableListOf<SavedCommand>()
            // A missing key differs from an empty array: only a missing key produces the two
            // sample commands, while the empty array that save writes for no commands loads as an
            // empty list.
            val commandsArr = json.optJSONArray("saved_commands")
            if (commandsArr != null) {
                for (i in 0 until commandsArr.length()) {
                    // getJSONObject throws on a non-object element, which sends the whole load to
                    // the default Config in the catch below.
                    val cObj = commandsArr.getJSONObject(i)
                    // An entry without an id gets a fresh random UUID on every load until a save
                    // writes that id back.
                    commands.add(
                        SavedCommand(
                            id = cObj.optString("id", UUID.randomUUID().toString()),
                            name = cObj.optString("name", "Command"),
                            command = cObj.optString("command", "")
                        )
                    )
                }
            } else {
                // Default suggestions if key missing
                commands.addAll(listOf(
                    SavedCommand(name = "SSH Server", command = "ssh host.example"),
                    SavedCommand(name = "System Monitor", command = "htop")
                ))
            }

            Config(general, appearance, terminal, savedCommands = commands).validate()
        } catch (e: Exception) {
            // Unreadable or malformed JSON yields defaults, but unlike the first-run path, the
            // file on disk is not overwritten here.
            Config().validate()
        }
    }

    fun save(config: Config) {
        try {
            val json = JSONObject()

            // General
            val genObj = JSONObject()
            // Null is stored as JSONObject.NULL so the key stays present with a JSON null value.
            genObj.put("shell", config.general.shell ?: JSONObject.NULL)
            genObj.put("working_directory", config.general.workingDirectory ?: JSONObject.NULL)
            genObj.put("confirm_on_close", config.general.confirmOnClose)
            genObj.put("restore_window_state", config.general.restoreWindowState)
            json.put("general", genObj)

            // Appearance
            val apObj = JSONObject()
            apObj.put("theme", config.appearance.theme)
            apObj.put("app_font_family", config.appearance.appFontFamily)
            apObj.put("font_family", config.appearance.fontFamily)
            apObj.put("font_weight", config.appearance.fontWeight)
            // Floats are widened to Double here, and load narrows them back with toFloat.
            apObj.put("font_size", config.appearance.fontSize.toDouble())
            apObj.put("line_spacing", config.appearance.lineSpacing.toDouble())
            apObj.put("opacity", config.appearance.opacity.toDouble())
            apObj.put("cursor_shape", config.appearance.cursorShape)
            apObj.put("cursor_blink", config.appearance.cursorBlink)
            json.put("appearance", apObj)

            // Terminal
            val termObj = JSONObject()
            termObj.put("scrollback_lines", config.terminal.scrollbackLines)
            termObj.put("audible_bell", config.terminal.audibleBell)
            termObj.put("copy_on_select", config.terminal.copyOnSelect)
            json.put("terminal", termObj)

            // Saved Commands
            val commandsArr = JSONArray()
            config.savedCommands.forEach { cmd ->
                val cObj = JSONObject()
                cObj.put("id", cmd.id)
                cObj.put("name", cmd.name)
                cObj.put("command", cmd.command)
                commandsArr.put(cObj)
            }
            json.put("saved_commands", commandsArr)

            // Write to a temporary file, then rename it over the config file
            val tempFile = File(context.filesDir, "config.json.tmp")
            // toString(2) pretty-prints the JSON with a two-space indent.
            tempFile.writeText(json.toString(2))
            // Writing the temporary file first means an interrupted write never leaves config.json
            // half written.
            tempFile.renameTo(getConfigFile())
        } catch (e: Exception) {
            Log.e("ConfigRepository", "Failed to save config: ${e.message}")
        }
    }
}
