/*
 * Runs the binary installer once, when the application process is created.
 */
package org.dordevel.terminal

import android.app.Application
import org.dordevel.terminal.util.BinaryInstaller

class DordeVelApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Instalar binários ao iniciar
        BinaryInstaller.install(this)
    }
}
