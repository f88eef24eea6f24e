/*
 * Checks both maintenance routines on in-memory SQLite databases built from the tenant.sql schema,
 * comparing each result's fields as one string.
 */
package snr.keikopos.db.maintenance

import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.server.sqlite

class PerawatanTest {
    private fun kolom(db: java.sql.Connection, sql: String) = db.angka(sql).map { it[0] }

    @Test
    fun `AuditNota menstempel harga pokok dan merapikan diskon`() {
        val db = sqlite(
            "jdbc:sqlite::memory:", "tenant.sql", "INSERT INTO produk VALUES (1, 'Teh', 700, 0)",
            "INSERT INTO nota VALUES (1, 'w', 5000), (2, 'w', -500), (3, 'w', 100)",
            "INSERT INTO rincian_nota VALUES (1, 1, 1, 2, 1000, NULL), (2, 2, 9, 1, 300, NULL), (3, 3, 1, 1, 500, 650)"
        )
        fun perbaiki() = AuditNota.perbaiki(db).run {
            "$rincianDistempel $notaDiskonDirapikan $diskonDirapikanRupiah ${sesudah.perluPerhatian} ${sesudah.ringkasSatuBaris()}"
        }
        // Item 1 gets 700, item 2's product 9 does not exist, and item 3 already has 650, so one
        // stamp. Notes 1 and 2 are clamped by 3000 and 500, while note 3's 100 fits its 500
        // subtotal.
        assertEquals("1 2 3500 true nota=3 tanpaStempel=1 diskonJanggal=0", perbaiki())
        assertEquals(listOf(700L, 0, 650), kolom(db, "SELECT harga_pokok FROM rincian_nota"))
        assertEquals(listOf(2000L, 0, 100), kolom(db, "SELECT diskon FROM nota"))
        // Removing the only unstamped item makes the second run find nothing, showing clamped
        // discounts stay put.
        db.createStatement().execute("DELETE FROM rincian_nota WHERE id = 2")
        assertEquals("0 0 0 false nota=3 tanpaStempel=0 diskonJanggal=0", perbaiki())
    }

    @Test
    fun `HitungUlangStok dari opname terakhir, pembelian dan penjualan`() {
        val db = sqlite(
            "jdbc:sqlite::memory:", "tenant.sql", "INSERT INTO produk VALUES (1, 'Teh', 0, 0), (2, 'Kopi', 0, 0), (3, 'Gula', 0, 6)",
            "INSERT INTO opname VALUES (1, '02', 1, 10), (2, '01', 1, 99)",
            "INSERT INTO pembelian VALUES (1, '01 12:00', 1, 50), (2, '03', 1, 5), (3, '01', 3, 6)",
            "INSERT INTO nota VALUES (1, '01 12:00', 0), (2, '03', 0)",
            "INSERT INTO rincian_nota VALUES (1, 1, 1, 7, 0, 0), (2, 2, 1, 3, 0, 0), (3, 2, 2, 4, 0, 0)"
        )
        fun hitung(simpan: Boolean) = HitungUlangStok.hitungUlangStokDariDokumen(db, simpan)
            .run { "$berubah $berjangkarOpname $stokTetap $negatifHasilHitung $epoch" }
        // Product 1: the latest opname '02' gives 10, plus purchase 5 minus sale 3 after it, so
        // 12. Product 2: no opname and a sale of 4, so −4. Product 3: purchase 6 equals its stok
        // 6. Without simpan nothing is written and epoch stays 0.
        assertEquals("2 1 1 1 0", hitung(false))
        assertEquals(listOf(0L, 0, 6), kolom(db, "SELECT stok FROM produk"))
        assertEquals("2 1 1 1 1", hitung(true))
        assertEquals(listOf(12L, -4, 6), kolom(db, "SELECT stok FROM produk"))
        // Nothing differs any more, so the epoch is not bumped again.
        assertEquals("0 1 3 1 1", hitung(true))
    }
}
