/*
 * Stand-in for the serial port and the camera module on it, a device this machine lacks. The
 * module answers from the folder that the system property module.dir names: sn.txt holds its SN,
 * photo.jpg the photo it takes; with no sn.txt it is unplugged and writes fail.
 */
package serialport

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * The baudrate argument is ignored here, while a real serial port sets the line speed with it.
 */
class SerialPort(private val device: String, baudrate: Int) {
    private val dir get() = File(System.getProperty("module.dir", "module"))
    private val command = ByteArrayOutputStream()
    private var reply: InputStream = ByteArrayInputStream(ByteArray(0))
    private var closed = false

    /** The last reply, then -1 as a read that timed out. */
    val inputStream = object : InputStream() {
        override fun read() = reply.read()
        override fun read(b: ByteArray, off: Int, len: Int) = reply.read(b, off, len)
    }

    val outputStream = object : OutputStream() {
        override fun write(b: Int) {
            val sn = File(dir, "sn.txt")
            if (closed || !sn.exists()) throw IOException("$device: write failed")
            if (b != '\n'.code) return command.write(b)
            val photo = File(dir, "photo.jpg")
            reply = ByteArrayInputStream(when (command.toString()) {
                "HB" -> "OK\n".toByteArray()
                "SN" -> "OK ${sn.readText().trim()}\n".toByteArray()
                "PHOTO" -> if (photo.exists()) "OK ${photo.length()}\n".toByteArray() + photo.readBytes() else "ERR no photo\n".toByteArray()
                else -> "ERR unknown command\n".toByteArray()
            })
            command.reset()
        }
    }

    fun close() {
        closed = true
    }
}
