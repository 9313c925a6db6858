package com.talviza.ladigitalsv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZenoMetadataClientTest {

    /** What the SSE server writes next; CLOSE ends the current stream. */
    private val outgoing = LinkedBlockingQueue<String>()
    private val connections = AtomicInteger()
    private val titles = LinkedBlockingQueue<Pair<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/subscribe") { exchange ->
            connections.incrementAndGet()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                while (true) {
                    val chunk = outgoing.take()
                    if (chunk == CLOSE) break
                    out.write(chunk.toByteArray())
                    out.flush()
                }
            }
        }
        start()
    }

    private val client = ZenoMetadataClient("http://127.0.0.1:${server.address.port}/subscribe") { artist, song ->
        titles.put(artist to song)
    }

    @After
    fun tearDown() {
        client.stop()
        outgoing.put(CLOSE)
        server.stop(0)
    }

    private fun nextTitle() = titles.poll(5, TimeUnit.SECONDS)

    @Test
    fun deliversTitlesInOrderSkipsBadEventsReconnectsAndStops() {
        client.start()
        outgoing.put(": keepalive\n\n")
        outgoing.put("data: {\"streamTitle\":\"Artista Uno - Canción Uno\"}\n\n")
        outgoing.put("data: {malformado\n\n")
        outgoing.put("data: {\"streamTitle\":\"   \"}\n\n")
        outgoing.put("event: metadata\ndata: {\"streamTitle\":\ndata: \"Artista Dos - Canción Dos\"}\n\n")
        assertEquals("Artista Uno" to "Canción Uno", nextTitle())
        assertEquals("Artista Dos" to "Canción Dos", nextTitle())

        outgoing.put(CLOSE)
        outgoing.put("data: {\"streamTitle\":\"Artista Tres - Canción Tres\"}\n\n")
        assertEquals("Artista Tres" to "Canción Tres", nextTitle())
        assertEquals(2, connections.get())
        assertNull(titles.poll())

        // The stream ends first: on the JDK, disconnect() waits for a blocked read to return.
        outgoing.put(CLOSE)
        client.stop()
        Thread.sleep(2_500)
        assertEquals(2, connections.get())
    }

    @Test
    fun splitTitleSplitsAtTheFirstSeparatorOnly() {
        assertEquals("A" to "B - C", ZenoMetadataClient.splitTitle("  A - B - C "))
        assertEquals("" to "Solo título", ZenoMetadataClient.splitTitle("Solo título"))
        assertEquals("" to "- Canción", ZenoMetadataClient.splitTitle(" - Canción"))
    }

    private companion object {
        const val CLOSE = "\u0000close"
    }
}
