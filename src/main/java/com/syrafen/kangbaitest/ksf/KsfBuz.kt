/*
 * Drives the camera module over one serial port. open creates the port and starts a coroutine that
 * sends HB every second and posts a HeartBeatEvent. request writes one command line, reads the
 * reply up to a newline and lets a callback read raw bytes after it. Because request and close are
 * synchronized on the KsfBuz, a heartbeat and a loadSn request never interleave on the wire, and
 * close waits for a request in progress.
 */
package com.syrafen.kangbaitest.ksf

import com.syrafen.kangbaitest.MApp
import com.syrafen.kangbaitest.util.EventBus
import com.syrafen.kangbaitest.util.getImgPath
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import serialport.SerialPort
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

class HeartBeatEvent(val online: Boolean)

object RefreshTopDataEvent

/** [sn] is the SN read before the failure, or null. */
class SerialException(val sn: String?, message: String) : Exception(message)

/** The camera module on the serial line: a command line gets "OK <payload>" or "ERR <message>". */
class KsfBuz {
    /**
     * Cancelled by close; coroutines launched into a cancelled scope never run, so sendHeartBeat
     * after close starts nothing.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var port: SerialPort? = null
    private var heartBeat: Job? = null

    fun open() {
        port = SerialPort("/dev/ttyS4", 115200)
        sendHeartBeat()
    }

    /** (Re)starts the heartbeats: about once a second, whether the module answered is posted. */
    fun sendHeartBeat() {
        stopHeartBeat()
        heartBeat = scope.launch {
            while (true) {
                EventBus.post(HeartBeatEvent(runCatching { request("HB") }.isSuccess))
                delay(1000)
            }
        }
    }

    fun stopHeartBeat() {
        heartBeat?.cancel()
    }

    @Synchronized
    fun close() {
        scope.cancel()
        port?.close()
        port = null
    }

    /** Sends [command] and returns the reply's payload; [body] reads what follows the reply line. */
    @Synchronized
    fun request(command: String, body: (InputStream, String) -> Unit = { _, _ -> }): String {
        val port = port ?: throw IOException("串口未打开")
        port.outputStream.write("$command\n".toByteArray())
        val line = ByteArrayOutputStream()
        while (true) {
            val b = port.inputStream.read()
            // A read of -1 means the stream has no more bytes and counts as no answer.
            if (b < 0) throw IOException("模块无应答")
            if (b == '\n'.code) break
            line.write(b)
        }
        val reply = line.toString("UTF-8")
        // Any reply not starting with OK is an error: "ERR no photo" throws an IOException with
        // the message "no photo".
        if (!reply.startsWith("OK")) throw IOException(reply.removePrefix("ERR "))
        // "OK 1234" yields "1234" and a bare "OK" yields an empty payload; body runs while the
        // lock is held, with the stream placed just after the reply's newline.
        return reply.removePrefix("OK").trim().also { body(port.inputStream, it) }
    }
}

/** Reads the module's SN and photo into [vm], with the heartbeats paused meanwhile. */
fun loadSn(vm: KsfMainVM) {
    val buz = vm.ksfBuz
    buz.stopHeartBeat()
    // Declared outside the try so that a failure after the SN reply still carries the SN.
    var sn: String? = null
    try {
        sn = buz.request("SN")
        val name = "${System.currentTimeMillis()}.jpg"
        buz.request("PHOTO") { input, length ->
            val photo = ByteArray(length.toInt())
            DataInputStream(input).readFully(photo)
            File(getImgPath(MApp.app, name)).writeBytes(photo)
        }
        vm.sn = sn
        vm.imgName = name
    } catch (e: Exception) {
        throw SerialException(sn, e.message ?: e.toString())
    }
    buz.sendHeartBeat()
}
