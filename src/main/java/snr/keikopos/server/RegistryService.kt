package snr.keikopos.server

import java.io.File
import java.sql.Connection
import java.sql.DriverManager

/** Registry toko (tenant) di `<baseDir>/registry.db`, dan DB tiap toko (dibuka sekali). */
class RegistryService(private val baseDir: File) {
    class Tenant(val email: String?)

    private val dbToko = mutableMapOf<String, Connection>()

    /** Baris tabel `tenant` urut id; kosong kalau registry.db belum ada. */
    fun getAllTenants(): List<Tenant> {
        val file = File(baseDir, "registry.db")
        if (!file.exists()) return emptyList()
        return DriverManager.getConnection("jdbc:sqlite:$file").use { c ->
            c.createStatement().executeQuery("SELECT email FROM tenant ORDER BY id").use { rs ->
                generateSequence { if (rs.next()) Tenant(rs.getString(1)) else null }.toList()
            }
        }
    }

    /** DB toko [email]; null kalau filenya tak ada, exception kalau file itu bukan DB SQLite. */
    fun getTenantDb(email: String): Connection? {
        val file = File(baseDir, "tenant/${email.trim().lowercase()}.db")
        if (!file.exists()) return null
        return dbToko.getOrPut(file.path) {
            DriverManager.getConnection("jdbc:sqlite:$file").apply {
                createStatement().use { it.execute("SELECT count(*) FROM sqlite_master") }
            }
        }
    }

    companion object {
        /** Toko milik host (env `KEIKOPOS_HOST_EMAIL`): diaudit walau tak terdaftar. */
        var hostTenantEmail: String? = System.getenv("KEIKOPOS_HOST_EMAIL")
    }
}
