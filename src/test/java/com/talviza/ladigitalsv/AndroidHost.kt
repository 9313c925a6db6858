package com.talviza.ladigitalsv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.media3.session.MediaSessionService
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Android's part, which Robolectric leaves out: PlaybackService is created and bound for the
 * MediaController as Android binds a MediaSessionService, and MainActivity is started from the
 * launcher intent. The station's stand-in runs beside it.
 */
class AndroidHost(secondsPerTitle: Int = 3) {
    init {
        // Before anything opens HTTPS: the stand-in's key is the JVM's trust store.
        Station.start(secondsPerTitle)
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val service: ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java).create()

    init {
        // Frames wait for the clock, as on a device, instead of moving it: the looping
        // animations would otherwise run the clock forward by themselves.
        ShadowChoreographer.setPaused(true)
        // The device is online: its network has internet, as the stand-in is reachable.
        val network = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, internet)
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    fun <T : View> view(id: Int): T = activity.get().findViewById(id)

    /** Moves the clock in frame-sized steps, so that work waiting for the next frame runs too. */
    fun idle(duration: Duration = Duration.ofMillis(100)) =
        repeat((duration.toMillis() / 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    /** One step with the looper and the wall clock running together (network, the stand-in). */
    fun step() {
        idle(Duration.ofMillis(20))
        Thread.sleep(20)
    }

    /** Steps until [done] holds. */
    fun waitUntil(seconds: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    /** btnTimer, then the dialog's entry [index]; returns the labels the dialog listed. */
    fun pickTimer(index: Int): List<String> {
        view<View>(R.id.btnTimer).performClick()
        idle()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        list.performItemClick(null, index, index.toLong())
        idle(Duration.ofMillis(400))
        return labels
    }

    fun stop() {
        activity.pause().stop().destroy()
        service.destroy()
    }
}

/** The station's stand-in (stubs/Station.java), run as its own process as the servers would be. */
object Station {
    private const val TITLES = "stubs/titles.txt"
    val titles: List<String> = File(TITLES).readLines().map { it.trim() }.filter { it.isNotEmpty() }
    private var process: Process? = null

    fun start(secondsPerTitle: Int = 3) {
        if (process?.isAlive == true) return
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "stubs/Station.java", TITLES, "target/station.p12", "$secondsPerTitle")
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("the station's stand-in did not start")
            if (line.startsWith("Station on the air")) break
        }
        process = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        process = null
    }
}
