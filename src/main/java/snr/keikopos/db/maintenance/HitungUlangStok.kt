/*
 * Rebuilds each product's stock from its documents. One query yields recorded and derived stock
 * per product, and changed rows are optionally written back. A stok_epoch counter in meta is
 * bumped once per saving run that changes anything.
 */
package snr.keikopos.db.maintenance

import java.sql.Connection

/** Hitung ulang stok tiap produk dari dokumen: opname terakhir, pembelian, dan penjualan. */
object HitungUlangStok {
    class Hasil(val berubah: Int, val berjangkarOpname: Int, val stokTetap: Int, val negatifHasilHitung: Int, val epoch: Long)

    private const val EPOCH = "stok_epoch"
    /**
     * With no opname every document counts; otherwise only documents strictly after the latest
     * opname, picked by waktu then id descending.
     */
    private const val SESUDAH = "(o.waktu IS NULL OR %s.waktu > o.waktu)"

    /** Stok = opname terakhir (atau 0) + pembelian − penjualan sesudahnya; [simpan] menulis yang beda. */
    fun hitungUlangStokDariDokumen(db: Connection, simpan: Boolean = false): Hasil {
        // Kolom: id, stok tercatat, berjangkar (0/1), stok hasil hitung.
        val produk = db.angka(
            "SELECT p.id, p.stok, o.id IS NOT NULL, coalesce(o.qty, 0) + (SELECT coalesce(sum(b.qty), 0) FROM pembelian b " +
                "WHERE b.produk_id = p.id AND ${SESUDAH.format("b")}) - (SELECT coalesce(sum(r.qty), 0) FROM rincian_nota r " +
                "JOIN nota n ON n.id = r.nota_id WHERE r.produk_id = p.id AND ${SESUDAH.format("n")}) FROM produk p LEFT JOIN " +
                "opname o ON o.id = (SELECT x.id FROM opname x WHERE x.produk_id = p.id ORDER BY x.waktu DESC, x.id DESC LIMIT 1)"
        )
        val berubah = produk.filter { it[1] != it[3] }
        if (simpan && berubah.isNotEmpty()) {
            for (p in berubah) db.siapkan("UPDATE produk SET stok = ? WHERE id = ?", p[3], p[0]).use { it.executeUpdate() }
            db.siapkan("INSERT INTO meta VALUES (?, 1) ON CONFLICT(kunci) DO UPDATE SET nilai = nilai + 1", EPOCH).use { it.executeUpdate() }
        }
        // Read even when nothing was saved; 0 if meta has no row yet.
        val epoch = db.angka("SELECT nilai FROM meta WHERE kunci = ?", EPOCH).firstOrNull()?.get(0) ?: 0
        // Products whose computed stock equals the recorded one count as stokTetap, so berubah
        // plus stokTetap equals the product count.
        return Hasil(berubah.size, produk.count { it[2] == 1L }, produk.size - berubah.size, produk.count { it[3] < 0 }, epoch)
    }
}
