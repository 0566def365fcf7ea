package com.github.axet.djvulibre

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException

/**
 * Stand-in for the djvulibre library (com.github.axet:djvulibre), which no registry serves here.
 * It hands the work on to Debian's djvulibre-bin: djvused for the page count and a page's size,
 * ddjvu to render a page. A file that is not DjVu makes them fail, and this throws.
 */
class DjvuLibre(fd: FileDescriptor) {

    class Page(val width: Int, val height: Int)

    private val file = File.createTempFile("djvulibre", ".djvu").apply {
        deleteOnExit()
        // The descriptor stays open: it is the caller's.
        outputStream().use { FileInputStream(fd).copyTo(it) }
    }

    val pagesCount: Int = String(run("djvused", file.path, "-e", "n")).trim().toInt()

    fun getPageInfo(page: Int): Page {
        val size = String(run("djvused", file.path, "-e", "select ${page + 1}; size"))
        fun value(key: String) = Regex("$key=(\\d+)").find(size)!!.groupValues[1].toInt()
        return Page(value("width"), value("height"))
    }

    /**
     * Draws the page, scaled to w x h with its corner at (x, y) in bitmap coordinates, into the
     * bitmap's rectangle (bx, by, bw, bh).
     */
    fun renderPage(
        bitmap: Bitmap, page: Int, x: Int, y: Int, w: Int, h: Int, bx: Int, by: Int, bw: Int, bh: Int
    ) {
        // ddjvu measures a segment's offset from the bottom of the page.
        val ppm = run(
            "ddjvu", "-format=ppm", "-page=${page + 1}", "-size=${w}x$h", "-aspect=no",
            "-segment=${bw}x$bh+${bx - x}+${h - (by - y) - bh}", file.path
        )
        // Binary PPM: "P6", width, height and maximum value, each after white space, then RGB.
        var pos = 0
        val fields = (1..4).map {
            while (ppm[pos].toInt().toChar().isWhitespace()) pos++
            val start = pos
            while (!ppm[pos].toInt().toChar().isWhitespace()) pos++
            String(ppm, start, pos - start)
        }
        pos++
        val width = fields[1].toInt()
        val height = fields[2].toInt()
        val pixels = IntArray(width * height) { i ->
            val p = pos + i * 3
            Color.rgb(ppm[p].toInt() and 0xff, ppm[p + 1].toInt() and 0xff, ppm[p + 2].toInt() and 0xff)
        }
        bitmap.setPixels(pixels, 0, width, bx, by, width, height)
    }

    fun close() {
        file.delete()
    }

    private fun run(vararg command: String): ByteArray {
        val process = ProcessBuilder(*command).start()
        val output = process.inputStream.readBytes()
        val error = process.errorStream.bufferedReader().readText()
        if (process.waitFor() != 0) {
            throw IOException(error.lines().firstOrNull { it.isNotBlank() } ?: "${command[0]} failed")
        }
        return output
    }
}
