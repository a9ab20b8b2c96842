// Stand-in for an ESC/POS receipt printer on the LAN (raw TCP, port 9100 by default): a socket on
// 127.0.0.1 that keeps the bytes of each connection as one print job.
package stubs.printer

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class EscPosLanPrinter(port: Int = 0) : AutoCloseable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    private val jobs = LinkedBlockingQueue<ByteArray>()
    val port: Int = server.localPort

    init {
        thread(isDaemon = true, name = "escpos-lan-printer") {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                client.use { jobs += it.getInputStream().readBytes() }
            }
        }
    }

    /** The bytes of the next finished job, or null when none arrives within [timeoutMillis]. */
    fun nextJob(timeoutMillis: Long = 5_000): ByteArray? = jobs.poll(timeoutMillis, TimeUnit.MILLISECONDS)

    override fun close() = server.close()
}

/** Runs the stand-in on its own: `EscPosLanPrinter [port]` shows each job's size and bytes as text. */
fun main(args: Array<String>) {
    val printer = EscPosLanPrinter(args.firstOrNull()?.toInt() ?: 9100)
    println("ESC/POS printer stand-in on 127.0.0.1:${printer.port}")
    while (true) {
        val job = printer.nextJob(Long.MAX_VALUE) ?: continue
        println("--- job of ${job.size} bytes\n${String(job, Charsets.UTF_8)}")
    }
}
