/*
 * Runs one satuPutaran round over stores in a temporary folder and checks the log it writes,
 * keeping only the text after the first ' | ' of each line. The sqlite helper builds a database
 * from a schema resource plus extra statements.
 */
package snr.keikopos.server

import java.io.File
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** DB SQLite [url] berisi skema resource [skema] lalu [sql]. */
fun sqlite(url: String, skema: String, vararg sql: String) = DriverManager.getConnection(url).apply {
    val teks = RegistryService::class.java.getResource("/$skema")!!.readText()
    // The schema is cut at each semicolon, and blank pieces such as the one after the last
    // semicolon are skipped.
    createStatement().use { st -> (teks.split(';') + sql).filter { it.isNotBlank() }.forEach { st.execute(it) } }
}

class AuditHarianServerTest {
    private val dir = Files.createTempDirectory("audit").toFile()
    private val log = File(dir, "audit.log")
    private fun putaran(host: String?): List<String> {
        // hostTenantEmail is a shared companion variable, so each round sets it first.
        RegistryService.hostTenantEmail = host
        runBlocking { satuPutaran(RegistryService(dir), log) }
        return log.readLines().map { it.substringAfter(" | ") }
    }
    private fun toko(email: String, vararg sql: String) = sqlite("jdbc:sqlite:$dir/tenant/$email.db", "tenant.sql", *sql).close()

    @Test
    fun `putaran mengaudit tiap toko dan melewati yang gagal`() {
        val isi = "INSERT INTO tenant(email) VALUES ('tanpanota@x'), ('A@x'), (NULL), ('kosong@x'), ('tanpaopname@x'), ('rusak@x')"
        sqlite("jdbc:sqlite:$dir/registry.db", "registry.sql", isi).close()
        // The tenant folder must exist before toko can create database files in it.
        File(dir, "tenant").mkdir()
        toko(
            "a@x", "INSERT INTO produk VALUES (1, 'Teh', 700, 0)", "INSERT INTO nota VALUES (1, 'w', 5000)",
            "INSERT INTO rincian_nota VALUES (1, 1, 1, 2, 1000, NULL)"
        )
        toko("tanpanota@x", "DROP TABLE nota")
        toko("tanpaopname@x", "DROP TABLE opname")
        File(dir, "tenant/rusak@x.db").writeText("bukan database")
        val harap = listOf(
            "tanpanota@x GAGAL audit",
            "A@x [ok] stamp=1 nota=1 rp=3000 | nota=1 tanpaStempel=0 diskonJanggal=0",
            "A@x [STOK] berubah=1 jangkar=0 tetap=0 negatif=1 epoch=1",
            "tanpaopname@x [ok] stamp=0 nota=0 rp=0 | nota=0 tanpaStempel=0 diskonJanggal=0",
            "tanpaopname@x [STOK] GAGAL",
            "rusak@x GAGAL buka DB",
            "ringkasan: stamp=1 nota=1 tenant=5 stokBerubah=1"
        )
        // Failure lines carry SQLite error text after ': [SQLITE', which is cut off before
        // comparing.
        assertEquals(harap, putaran("a@X ").map { it.substringBefore(": [SQLITE") })
    }

    @Test
    fun `ringkasan tanpa tenant, hanya host, dan log dipangkas`() {
        // A prefilled log of 513 long lines is expected to be cut to 400 by the round; no
        // registry.db is created in this test.
        log.writeText(("y".repeat(999) + "\n").repeat(513))
        val baris = putaran(null)
        assertEquals(400, baris.size)
        assertEquals("tidak ada tenant terdaftar", baris.last())
        assertEquals("ringkasan: stamp=0 nota=0 tenant=1 (tidak ada tenant terdaftar; hanya host) stokBerubah=0", putaran("host@x").last())
    }
}
