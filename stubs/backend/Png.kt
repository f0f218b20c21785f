// Stands in for the app's server (which cannot be had): the placeholder picture behind every
// "/images/..." url, a plain solid-colour PNG built by hand (no AWT needed).
package backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

/** A `size`×`size` RGB PNG filled with `rgb` (0xRRGGBB). */
fun solidPng(rgb: Int, size: Int = 32): ByteArray {
    val row = 1 + 3 * size // filter byte 0, then the pixels
    val pixels = ByteArray(row * size) { i -> if (i % row == 0) 0 else (rgb shr (16 - 8 * ((i % row - 1) % 3))).toByte() }
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(-119, 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, data: ByteArray) {
        val t = type.toByteArray()
        val crc = CRC32().apply { update(t); update(data) }
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(t)
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", ByteArrayOutputStream().also { z -> DeflaterOutputStream(z).use { it.write(pixels) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
