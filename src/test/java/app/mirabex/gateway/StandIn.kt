package app.mirabex.gateway

import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the server stand-in (stubs/GatewayServer.java) on 127.0.0.1 for one test, with the given JSON
 * config, and collects the request lines it prints ("METHOD PATH BODY").
 */
class StandIn(config: String = "{}", val token: String = "test-token") : AutoCloseable {
    private val process: Process
    val lines = CopyOnWriteArrayList<String>()
    val port: Int
    val url: String get() = "http://127.0.0.1:$port"

    init {
        val file = File.createTempFile("standin", ".json").apply { writeText(config); deleteOnExit() }
        val java = File(System.getProperty("java.home"), "bin/java").path
        process = ProcessBuilder(java, "stubs/GatewayServer.java", "0", token, file.path)
            .redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("stand-in did not start")
        port = first.removePrefix("listening on ").trim().toInt()
        Thread { out.forEachLine { lines += it } }.apply { isDaemon = true }.start()
    }

    /** Waits until a request line matching [test] has arrived, and returns it. */
    fun await(timeoutMs: Long = 10_000, test: (String) -> Boolean): String {
        val until = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < until) {
            lines.firstOrNull(test)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no such request within $timeoutMs ms; got:\n" + lines.joinToString("\n"))
    }

    override fun close() {
        process.destroy()
    }
}

/**
 * FileProvider keeps its roots in a static cache, which would point the next test at the previous
 * test's files folder; a phone's process has one folder for its life.
 */
fun forgetFileProviderRoots() {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
