package com.example.myapplication1

import java.io.File
import java.net.Socket

/**
 * Starts the stand-in servers (stubs/stand_in.py) once for the test run, on the port the build
 * points BuildConfig.PANEL_URL and the TMDB client at.
 */
object StandIn {
    val port: Int = System.getProperty("stub.port", "8790").toInt()
    val url: String get() = "http://127.0.0.1:$port"

    @Synchronized
    fun start(): String {
        if (listening()) return url
        val process = ProcessBuilder("python3", "stubs/stand_in.py", "--port", "$port", "--quiet")
            .directory(File(System.getProperty("user.dir")))
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (listening()) return url
            Thread.sleep(100)
        }
        error("the stand-in did not start on $port")
    }

    private fun listening(): Boolean = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}
