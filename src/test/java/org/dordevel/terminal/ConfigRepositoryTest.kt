/*
 * Checks that ConfigRepository round-trips a Config through config.json in the app's files
 * directory, and that load repairs whatever it finds there. Tests plant raw JSON in the file and
 * compare the result with Config().validate(). A missing file, missing keys, malformed text and
 * out-of-range values each end up as valid settings.
 */
package org.dordevel.terminal

import java.io.File
import org.dordevel.terminal.model.AppearanceConfig
import org.dordevel.terminal.model.Config
import org.dordevel.terminal.model.GeneralConfig
import org.dordevel.terminal.model.SavedCommand
import org.dordevel.terminal.model.TerminalConfig
import org.dordevel.terminal.repository.ConfigRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * This is the path the repository reads and writes, so tests can plant text in it and check
     * what was left on disk.
     */
    private val file = File(context.filesDir, "config.json")
    private val repo = ConfigRepository(context)

    @Test
    fun savedConfigLoadsBackUnchanged() {
        val config = Config(
            general = GeneralConfig(shell = "/bin/sh", workingDirectory = null, confirmOnClose = false),
            appearance = AppearanceConfig(theme = "dracula", fontSize = 20f, lineSpacing = 1.5f, cursorShape = "underline", cursorBlink = "off"),
            terminal = TerminalConfig(scrollbackLines = 500, audibleBell = true, copyOnSelect = true),
            savedCommands = listOf(SavedCommand(name = "List", command = "ls -la")),
        )
        repo.save(config)
        assertEquals(config, repo.load())
        // An empty list must persist as empty. A missing saved_commands key yields the default
        // commands instead, as the next test shows.
        repo.save(config.copy(savedCommands = emptyList()))
        assertEquals(emptyList<SavedCommand>(), repo.load().savedCommands)
    }

    @Test
    fun missingFileOrKeysGiveDefaults() {
        assertEquals(Config().validate(), repo.load())
        // The second load reads the file the first load wrote, so it must also give defaults.
        assertEquals(Config().validate(), repo.load())
        assertTrue(file.exists())

        file.writeText("""{"appearance": {"theme": "github-light"}}""")
        val loaded = repo.load()
        assertEquals(AppearanceConfig(theme = "github-light"), loaded.appearance)
        assertEquals(GeneralConfig(), loaded.general)
        assertEquals(listOf("ssh host.example", "htop"), loaded.savedCommands.map { it.command })
    }

    @Test
    fun malformedFileGivesDefaultsAndIsKept() {
        // Unparseable text and well-formed JSON with a wrong element type both give defaults, and
        // the file is left as written.
        for (text in listOf("{not json", """{"saved_commands": [42]}""")) {
            file.writeText(text)
            assertEquals(Config().validate(), repo.load())
            assertEquals(text, file.readText())
        }
    }

    @Test
    fun outOfRangeValuesAreCorrectedOnLoad() {
        file.writeText(
            """{"appearance": {"theme": "no-such-theme", "font_size": 99, "line_spacing": 0, "opacity": 3,
               "cursor_shape": "triangle", "cursor_blink": "sometimes"}, "terminal": {"scrollback_lines": -5}}"""
        )
        val loaded = repo.load()
        // Font size 99 is clamped to 36, and every other bad appearance value ends up equal to its
        // default. Scrollback -5 becomes 0, and font size 2 is raised to 8.
        assertEquals(AppearanceConfig(fontSize = 36f), loaded.appearance)
        assertEquals(0L, loaded.terminal.scrollbackLines)
        file.writeText("""{"appearance": {"font_size": 2}}""")
        assertEquals(8f, repo.load().appearance.fontSize)
    }
}
