/*
 * Repairs the sales notes of one store database. perbaiki first copies missing cost prices onto
 * line items. It then measures and clamps discounts outside 0..subtotal, and finally recounts into
 * an Audit. The SQL fragments below only work inside queries over nota n. angka reads every row as
 * a LongArray, with getLong turning NULL into 0.
 */
package snr.keikopos.db.maintenance

import java.sql.Connection

/** Audit dan perbaikan nota penjualan satu toko. */
object AuditNota {
    /** Jumlah nota, rincian tanpa harga pokok, dan nota berdiskon di luar 0..subtotal. */
    class Audit(val nota: Long, val tanpaStempel: Long, val diskonJanggal: Long) {
        val perluPerhatian get() = tanpaStempel > 0 || diskonJanggal > 0
        fun ringkasSatuBaris() = "nota=$nota tanpaStempel=$tanpaStempel diskonJanggal=$diskonJanggal"
    }

    class Hasil(val rincianDistempel: Int, val notaDiskonDirapikan: Int, val diskonDirapikanRupiah: Long, val sesudah: Audit)

    /**
     * A note with no line items has subtotal 0, so any positive discount on it clamps to 0.
     */
    private const val SUBTOTAL = "(SELECT coalesce(sum(r.qty * r.harga), 0) FROM rincian_nota r WHERE r.nota_id = n.id)"
    private const val JANGGAL = "n.diskon < 0 OR n.diskon > $SUBTOTAL"
    private const val RAPI = "max(0, min(n.diskon, $SUBTOTAL))"

    /** Stempel harga pokok rincian, rapikan diskon ke 0..subtotal, lalu audit ulang. */
    fun perbaiki(db: Connection, laporkan: Boolean = false): Hasil {
        // Only NULL rows whose product has a cost price are stamped; items of unknown or unpriced
        // products stay NULL and count as tanpaStempel.
        val stempel = db.siapkan(
            "UPDATE rincian_nota SET harga_pokok = (SELECT p.harga_pokok FROM produk p WHERE p.id = produk_id) " +
                "WHERE harga_pokok IS NULL AND produk_id IN (SELECT id FROM produk WHERE harga_pokok IS NOT NULL)"
        ).use { it.executeUpdate() }
        // Must run before the clamping UPDATE, which leaves no row matching JANGGAL. Example:
        // diskon 5000 on a 2×1000 subtotal moves 3000 and diskon −500 moves 500, giving 2 notes
        // and 3500; with no odd notes the NULL sum reads as 0.
        val (nota, rupiah) = db.angka("SELECT count(*), sum(abs(n.diskon - $RAPI)) FROM nota n WHERE $JANGGAL")[0]
        db.siapkan("UPDATE nota AS n SET diskon = $RAPI WHERE $JANGGAL").use { it.executeUpdate() }
        val (n, t, d) = db.angka(
            "SELECT (SELECT count(*) FROM nota), (SELECT count(*) FROM rincian_nota WHERE harga_pokok IS NULL), " +
                "(SELECT count(*) FROM nota n WHERE $JANGGAL)"
        )[0]
        val hasil = Hasil(stempel, nota.toInt(), rupiah, Audit(n, t, d))
        if (laporkan) println("[Audit] nota: stamp=$stempel nota=$nota rp=$rupiah | ${hasil.sesudah.ringkasSatuBaris()}")
        return hasil
    }
}

/** Statement [sql] dengan parameter [p]. */
internal fun Connection.siapkan(sql: String, vararg p: Any?) =
    prepareStatement(sql).apply { p.forEachIndexed { i, v -> setObject(i + 1, v) } }

/** Baris hasil [sql] sebagai angka per kolom (NULL jadi 0). */
internal fun Connection.angka(sql: String, vararg p: Any?) = siapkan(sql, *p).use { st ->
    st.executeQuery().use { rs -> generateSequence { if (rs.next()) LongArray(rs.metaData.columnCount) { rs.getLong(it + 1) } else null }.toList() }
}
