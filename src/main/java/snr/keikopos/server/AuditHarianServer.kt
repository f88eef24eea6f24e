package snr.keikopos.server

import io.ktor.server.application.Application
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.maintenance.AuditNota
import snr.keikopos.db.maintenance.HitungUlangStok

/**
 * Audit berkala: tiap putaran mengaudit dan merapikan nota tiap tenant, lalu
 * (kalau aktif) menghitung ulang stok dari dokumen.
 *
 *  - Putaran PERTAMA tidak langsung dijalankan; ia menunggu
 *    `KEIKOPOS_AUDIT_AWAL_MENIT` (default 10) menit.
 *  - Interval antar-putaran: `KEIKOPOS_AUDIT_JAM` (default 24) jam.
 *  - Nonaktifkan: env `KEIKOPOS_AUDIT_JAM=0` (atau negatif) → tak dijadwal.
 *  - Tenant yang DB-nya tak terbuka dilewati.
 *
 * Log ke file (`KEIKOPOS_AUDIT_LOG`, default `~/keikopos/audit-harian.log`):
 * selalu ditulis, lalu dipangkas ke 400 baris akhir saat melewati 500 KB.
 */
fun Application.pasangAuditHarian(registryService: RegistryService, baseDir: File?) {
    // A non-numeric value falls back to 24 hours rather than disabling the scheduler.
    val intervalJam = System.getenv("KEIKOPOS_AUDIT_JAM")?.toIntOrNull() ?: 24
    if (intervalJam <= 0) {
        println("[Audit] penjadwal harian DIMATIKAN (KEIKOPOS_AUDIT_JAM=$intervalJam)")
        return
    }
    val awalMenit = System.getenv("KEIKOPOS_AUDIT_AWAL_MENIT")?.toIntOrNull() ?: 10
    val logFile = File(
        System.getenv("KEIKOPOS_AUDIT_LOG")
            ?: File(baseDir ?: File(System.getProperty("user.home"), "keikopos"), "audit-harian.log").absolutePath
    )
    // Hitung ulang stok ikut dijalankan tiap putaran. Matikan dengan
    // KEIKOPOS_AUDIT_STOK=0.
    val stokAktif = System.getenv("KEIKOPOS_AUDIT_STOK")?.trim() != "0"

    launch(Dispatchers.IO) {
        println(
            "[Audit] penjadwal aktif: tiap $intervalJam jam, putaran pertama " +
                "+${awalMenit} menit, hitung ulang stok=${if (stokAktif) "AKTIF" else "MATI"}"
        )
        // A negative start delay is clamped to 0, so the first round runs at once.
        delay(awalMenit.coerceAtLeast(0) * 60_000L)
        while (true) {
            // A failed round is only logged, and the loop still waits and runs the next round.
            try {
                satuPutaran(registryService, logFile, stokAktif)
            } catch (e: Exception) {
                tulis(logFile, "GAGAL putaran audit: ${e.message ?: e::class.simpleName}")
            }
            // The Long literal keeps the product out of Int range, e.g. 24 hours → 86_400_000 ms.
            delay(intervalJam * 3_600_000L)
        }
    }
}

/** Satu putaran: audit+perbaiki tiap tenant, lalu (kalau [hitungUlangStok])
 *  hitung ulang stok dari dokumen tiap tenant, best-effort. */
internal suspend fun satuPutaran(registryService: RegistryService, logFile: File, hitungUlangStok: Boolean = true) {
    val emailRegistry = registryService.getAllTenants().mapNotNull { it.email }
    val tenants = daftarTenantAudit(emailRegistry, RegistryService.hostTenantEmail)
    var totalStamp = 0
    var totalNota = 0
    var totalBerubah = 0
    for (email in tenants) {
        // A null DB skips the tenant without a log line; only an exception is logged.
        val db = try {
            registryService.getTenantDb(email) // null → lewati
                ?: continue
        } catch (e: Exception) {
            tulis(logFile, "$email GAGAL buka DB: ${e.message}")
            continue
        }
        val h = try {
            AuditNota.perbaiki(db, laporkan = true)
        } catch (e: Exception) {
            tulis(logFile, "$email GAGAL audit: ${e.message}")
            continue
        }
        totalStamp += h.rincianDistempel
        totalNota += h.notaDiskonDirapikan
        val tanda = if (h.sesudah.perluPerhatian) "PERHATIAN" else "ok"
        tulis(
            logFile,
            "$email [$tanda] stamp=${h.rincianDistempel} nota=${h.notaDiskonDirapikan} " +
                "rp=${h.diskonDirapikanRupiah} | ${h.sesudah.ringkasSatuBaris()}"
        )
        if (hitungUlangStok) {
            try {
                val s = HitungUlangStok.hitungUlangStokDariDokumen(db, simpan = true)
                totalBerubah += s.berubah
                tulis(
                    logFile,
                    "$email [STOK] berubah=${s.berubah} jangkar=${s.berjangkarOpname} " +
                        "tetap=${s.stokTetap} negatif=${s.negatifHasilHitung} epoch=${s.epoch}"
                )
            } catch (e: Exception) {
                // Satu toko gagal sapu stok tak boleh batalkan audit toko lain.
                tulis(logFile, "$email [STOK] GAGAL: ${e.message ?: e::class.simpleName}")
            }
        }
    }
    // Computed without the host, so it is empty when every audited tenant came from the host
    // alone; this picks the "host only" summary.
    val adaRegistry = daftarTenantAudit(emailRegistry, null).isNotEmpty()
    when {
        tenants.isEmpty() ->
            tulis(logFile, "tidak ada tenant terdaftar")
        !adaRegistry ->
            tulis(
                logFile,
                "ringkasan: stamp=$totalStamp nota=$totalNota tenant=${tenants.size} " +
                    "(tidak ada tenant terdaftar; hanya host) stokBerubah=$totalBerubah"
            )
        else ->
            tulis(
                logFile,
                "ringkasan: stamp=$totalStamp nota=$totalNota tenant=${tenants.size} " +
                    "stokBerubah=$totalBerubah"
            )
    }
}

/**
 * Daftar tenant yang diaudit: email registry (urutan asli) ditambah host
 * kalau ada. Dedup case-insensitive; bentuk dari registry yang dipakai.
 */
fun daftarTenantAudit(registry: List<String>, hostEmail: String?): List<String> {
    // Registry entries go in first, so putIfAbsent keeps the registry's spelling when the host
    // email differs only in case or spacing.
    val hasil = linkedMapOf<String, String>() // lowercase → bentuk asli (registry menang)
    for (e in registry) {
        val bersih = e.trim()
        if (bersih.isNotEmpty()) hasil.putIfAbsent(bersih.lowercase(), bersih)
    }
    val host = hostEmail?.trim().orEmpty()
    if (host.isNotEmpty()) hasil.putIfAbsent(host.lowercase(), host)
    return hasil.values.toList()
}

private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

// Zona waktu stempel log: KEIKOPOS_AUDIT_TZ, default Asia/Makassar; kalau
// zonanya tak valid, pakai zona sistem.
private val ZONA: ZoneId = runCatching {
    // ZoneId.of throws on an invalid ID, which triggers the fallback below.
    ZoneId.of(System.getenv("KEIKOPOS_AUDIT_TZ") ?: "Asia/Makassar")
}.getOrElse { ZoneId.systemDefault() }

/**
 * Write errors go only to stdout, so a broken log file never stops an audit round.
 */
private fun tulis(logFile: File, baris: String) {
    try {
        logFile.parentFile?.mkdirs()
        logFile.appendText("${ZonedDateTime.now(ZONA).format(FORMAT)} | $baris\n")
        // 512_000 bytes is the 500 KB limit. Trimming rewrites the file with only its last 400
        // lines, so the size drops until it grows past the limit again.
        if (logFile.length() > 512_000L) {
            val sisa = logFile.readLines().takeLast(400)
            logFile.writeText(sisa.joinToString("\n", postfix = "\n"))
        }
    } catch (e: Exception) {
        println("[Audit] gagal menulis log ${logFile.absolutePath}: ${e.message}")
    }
}
