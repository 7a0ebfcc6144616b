/*
 * Prepares the app's private files directory for command-line tools by making sure bin and .ssh
 * exist, then linking tool names in bin to libraries from the app's native library directory.
 * install does all of this and logs failures instead of throwing, and getBinDir returns the same
 * bin path for callers.
 */
package org.dordevel.terminal.util

import android.content.Context
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File

object BinaryInstaller {
    private const val TAG = "BinaryInstaller"

    fun getBinDir(context: Context): File {
        return File(context.filesDir, "bin")
    }

    fun install(context: Context) {
        try {
            val binDir = getBinDir(context)
            if (!binDir.exists()) {
                binDir.mkdirs()
            }
            
            // Create .ssh directory in files dir
            val sshDir = File(context.filesDir, ".ssh")
            // chmod runs only when .ssh is newly created, so an existing directory keeps its
            // current mode.
            if (!sshDir.exists()) {
                sshDir.mkdirs()
                // Set permissions to 700 for .ssh directory
                try {
                    Os.chmod(sshDir.absolutePath, OsConstants.S_IRWXU)
                } catch (e: Throwable) {
                    // Setting permissions is best-effort
                }
            }

            val nativeLibDir = File(context.applicationInfo.nativeLibraryDir)
            val dropbearLib = File(nativeLibDir, "libdropbearmulti.so")
            
            // All five names point at the same library; if it is absent, nothing is linked and any
            // links already in bin stay as they are.
            if (dropbearLib.exists()) {
                // Create symlinks for the tools Dropbear supports
                createSymlink(dropbearLib.absolutePath, File(binDir, "ssh"))
                createSymlink(dropbearLib.absolutePath, File(binDir, "scp"))
                createSymlink(dropbearLib.absolutePath, File(binDir, "dbclient"))
                createSymlink(dropbearLib.absolutePath, File(binDir, "ssh-keygen"))
                createSymlink(dropbearLib.absolutePath, File(binDir, "dropbearkey"))
            }

            // Also check for standard curl binary
            val curlLib = File(nativeLibDir, "libcurl.so")
            if (curlLib.exists()) {
                createSymlink(curlLib.absolutePath, File(binDir, "curl"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error installing binaries: ${e.message}", e)
        }
    }

    private fun createSymlink(targetPath: String, linkFile: File) {
        try {
            // Os.symlink fails when the path exists, so the old entry is deleted first. exists()
            // is false for a dangling link, and the canonical-path check catches that case. A
            // failure is only logged, so the remaining links are still attempted.
            if (linkFile.exists() || linkFile.canonicalPath != linkFile.absolutePath) {
                linkFile.delete()
            }
            Os.symlink(targetPath, linkFile.absolutePath)
        } catch (e: Throwable) {
            Log.e(TAG, "Failed to create symlink for ${linkFile.name}: ${e.message}")
        }
    }
}
