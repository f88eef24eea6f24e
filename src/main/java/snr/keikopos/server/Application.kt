/*
 * Starts a Ktor CIO server on port 8080 whose module calls pasangAuditHarian with a
 * RegistryService over the data folder.
 */
package snr.keikopos.server

import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import java.io.File

/** Folder data: env `KEIKOPOS_DIR` (default `~/keikopos`). */
fun main() {
    val baseDir = File(System.getenv("KEIKOPOS_DIR") ?: File(System.getProperty("user.home"), "keikopos").path)
    embeddedServer(CIO, port = 8080) { pasangAuditHarian(RegistryService(baseDir), baseDir) }.start(wait = true)
}
