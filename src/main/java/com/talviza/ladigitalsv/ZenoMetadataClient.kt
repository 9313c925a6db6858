/*
 * Streams server-sent events over a plain HttpURLConnection on one daemon thread and reports each
 * non-blank streamTitle to onTitle as an (artist, song) pair. Lines starting with "data:" are
 * gathered until a blank line ends the event, which is then parsed as JSON. The start call
 * launches the loop; stop clears running, closes the live connection and interrupts the thread so
 * a blocked read or sleep ends. onTitle runs on that background thread, not on the caller's.
 */
package com.talviza.ladigitalsv

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Cliente del endpoint SSE de metadata de Zeno.fm. Puro JDK.
 *
 * Reconexión con backoff 2s→60s, sin rendirse.
 */
class ZenoMetadataClient(
    private val url: String,
    private val onTitle: (artist: String, song: String) -> Unit,
) {
    @Volatile private var running = false
    /**
     * Volatile so stop, called from another thread, can disconnect the exact connection the loop
     * is blocked reading.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({ loop() }, "zeno-metadata").apply { isDaemon = true }.also { it.start() }
    }

    fun stop() {
        running = false
        connection?.disconnect()
        thread?.interrupt()
        thread = null
    }

    private fun loop() {
        // Doubles after every dropped or failed connection (2, 4, 8, 16, 32, then 60 s) and resets
        // to 2 s once a stream opens.
        var backoffMs = 2_000L
        while (running) {
            try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    // If no line, keepalive comments included, arrives within two minutes,
                    // readLine throws and the loop reconnects.
                    readTimeout = 120_000
                    setRequestProperty("Accept", "text/event-stream")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                connection = conn
                conn.inputStream.bufferedReader().use { reader ->
                    backoffMs = 2_000L
                    val data = StringBuilder()
                    while (running) {
                        val line = reader.readLine() ?: break // EOF → reconectar
                        when {
                            line.isEmpty() -> {
                                if (data.isNotEmpty()) { // fin de evento
                                    handleEvent(data.toString())
                                    data.setLength(0)
                                }
                            }
                            line.startsWith("data:") -> {
                                // Several data lines in one event are joined with newlines before
                                // parsing.
                                if (data.isNotEmpty()) data.append('\n')
                                data.append(line.substring(5).trimStart())
                            }
                            // "event:", ":comentario" (keepalive) y demás: ignorar
                        }
                    }
                }
            } catch (_: Exception) {
                // caída de red / timeout: se reconecta con backoff abajo
            } finally {
                connection?.disconnect()
                connection = null
            }
            // Skips the backoff sleep once stop has been called.
            if (!running) break
            try {
                Thread.sleep(backoffMs)
            } catch (_: InterruptedException) {
                return
            }
            backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
        }
    }

    private fun handleEvent(json: String) {
        val streamTitle = try {
            // A missing key gives an empty string, so that event is dropped below.
            JSONObject(json).optString("streamTitle", "")
        } catch (_: Exception) {
            "" // evento malformado: se ignora
        }
        if (streamTitle.isBlank()) return
        val (artist, song) = splitTitle(streamTitle)
        onTitle(artist, song)
    }

    companion object {
        /**
         * Parte el título crudo por el PRIMER " - " en (artista, canción);
         * sin separador, el artista queda vacío y todo es el título.
         */
        fun splitTitle(title: String): Pair<String, String> {
            val trimmed = title.trim()
            val sep = trimmed.indexOf(" - ")
            // The first separator wins: "A - B - Live" gives ("A", "B - Live"), and "Song" gives
            // ("", "Song").
            return if (sep > 0) {
                trimmed.substring(0, sep).trim() to trimmed.substring(sep + 3).trim()
            } else {
                "" to trimmed
            }
        }
    }
}
