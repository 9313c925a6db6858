package com.talviza.ladigitalsv

import android.app.Notification
import android.content.ComponentName
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.Player
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** MainActivity ↔ MediaController ↔ PlaybackService as the app joins them, against the station's stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {

    private val host = AndroidHost()
    private val app = host.app
    private val session get() = host.service.get().sessions.single()
    private val player: Player get() = session.player

    @After
    fun tearDown() {
        host.stop()
        Station.start()
    }

    private fun text(id: Int) = host.view<TextView>(id).text.toString()
    private fun tap(id: Int) = host.view<View>(id).performClick()
    private fun icon() = shadowOf(host.view<ImageButton>(R.id.btnPlay).drawable).createdFromResId
    private fun pillIs(string: Int) = text(R.id.txtPill) == app.getString(string)

    /** The activity's own controller, not the notification's, is connected to the session. */
    private fun activityConnected() = host.service.get().sessions.firstOrNull()?.let { s ->
        s.connectedControllers.any { it.packageName == app.packageName && !s.isMediaNotificationController(it) }
    } ?: false

    private fun playLive() {
        host.waitUntil { activityConnected() }
        host.idle() // the answer reaches the activity's controller
        tap(R.id.btnPlay)
        host.waitUntil { pillIs(R.string.pill_live) }
    }

    @Test
    fun playBeforeTheControllerConnectsThenLiveAndPause() {
        assertFalse(activityConnected())
        tap(R.id.btnPlay)
        assertEquals(app.getString(R.string.player_connecting), ShadowToast.getTextOfLatestToast())

        playLive()
        // The dropped attempt is cancelled, not failed: no 'could not connect' toast.
        assertEquals(app.getString(R.string.player_connecting), ShadowToast.getTextOfLatestToast())
        assertEquals(R.drawable.ic_pause, icon())
        tap(R.id.btnPlay)
        host.waitUntil { pillIs(R.string.pill_paused) }
        assertEquals(R.drawable.ic_play, icon())

        // El servicio no se deja enlazar: aviso con el motivo.
        host.activity.pause().stop()
        shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
        host.activity.start().resume()
        host.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(app.getString(R.string.player_error, "")) == true }
    }

    @Test
    fun stopLeavesThePlayerIdleAndCancelsTheTimer() {
        playLive()
        host.pickTimer(0)
        assertTrue(PlaybackService.sleepEndsAtMs > 0)
        tap(R.id.btnStop)
        host.waitUntil { player.playbackState == Player.STATE_IDLE && pillIs(R.string.pill_stopped) }
        assertEquals(R.drawable.ic_play, icon())
        assertEquals(0L, PlaybackService.sleepEndsAtMs)
    }

    private fun joined(m: MediaMetadata) = m.extras?.run { "${getString("artist")} - ${getString("song")}" }

    @Test
    fun feedTitlesReachTheScreenAndTheItemAndIcyWaitsWhileTheFeedIsFresh() {
        playLive()
        var current = joined(player.mediaMetadata)
        val feedTitles = ArrayList<String?>()
        var icyOther = 0
        var icyApplied = 0
        player.addListener(object : Player.Listener {
            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                if (joined(mediaMetadata) != current) current = joined(mediaMetadata).also { feedTitles += it }
            }
            // Runs after PlaybackService's listener: an item changed by now was changed by the ICY title.
            override fun onMetadata(metadata: Metadata) {
                val icy = (0 until metadata.length()).mapNotNull { (metadata[it] as? IcyInfo)?.title }
                if (icy.isEmpty()) return
                if (joined(player.mediaMetadata) != current) icyApplied++
                if (icy.any { it != current }) icyOther++
            }
        })
        host.waitUntil { feedTitles.size >= 2 }
        assertTrue(Station.titles.containsAll(feedTitles))
        assertEquals(0, icyApplied)
        assertTrue(icyOther > 0)

        val (artist, song) = ZenoMetadataClient.splitTitle(current!!)
        assertEquals(song, text(R.id.txtSong))
        assertEquals(artist, text(R.id.txtArtist))
        assertEquals(song, player.mediaMetadata.title.toString())
        assertEquals("$artist · La Digital SV", player.mediaMetadata.artist.toString())
    }

    @Test
    fun notificationShowsTheSongAndStopsAndOtherAppsGetNoCommands() {
        playLive()
        fun notification(): Notification? = shadowOf(host.service.get()).lastForegroundNotification
        host.waitUntil { notification()?.extras?.getCharSequence(Notification.EXTRA_TITLE) == player.mediaMetadata.title }
        val stop = notification()!!.actions.single { it.title == app.getString(R.string.notif_stop) }
        host.service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 1)
        host.waitUntil { player.playbackState == Player.STATE_IDLE && pillIs(R.string.pill_stopped) }

        // Otra app (el gestor de paquetes la reconoce) conecta su propio controlador.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName, "com.otra.app")
        val otherApp = object : ContextWrapper(app) { override fun getPackageName() = "com.otra.app" }
        val future = MediaController.Builder(otherApp, session.token).buildAsync()
        host.waitUntil { future.isDone }
        val other = future.get()
        assertFalse(other.isSessionCommandAvailable(SessionCommand(PlaybackService.CMD_STOP, Bundle.EMPTY)))
        assertFalse(other.isSessionCommandAvailable(SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY)))
        assertFalse(other.isCommandAvailable(Player.COMMAND_SET_MEDIA_ITEM))
        other.release()
    }

    @Test
    fun sleepTimerTintsTheIconAndStopsWhenItFires() {
        val minutes = app.resources.getIntArray(R.array.timer_minutes)
        val cyan = ContextCompat.getColor(app, R.color.ldsv_cyan)
        fun tint() = ImageViewCompat.getImageTintList(host.view(R.id.btnTimer))?.defaultColor
        playLive()
        host.pickTimer(minutes.indexOf(15))
        assertEquals(15 * 60_000.0, (PlaybackService.sleepEndsAtMs - System.currentTimeMillis()).toDouble(), 2_000.0)
        assertEquals(cyan, tint())
        host.pickTimer(minutes.indexOf(0))
        assertEquals(0L, PlaybackService.sleepEndsAtMs)
        assertTrue(tint() != cyan)

        host.pickTimer(minutes.indexOf(15))
        host.idle(Duration.ofMinutes(15))
        host.waitUntil { player.playbackState == Player.STATE_IDLE && pillIs(R.string.pill_stopped) }
        assertEquals(0L, PlaybackService.sleepEndsAtMs)
    }

    @Test
    fun withoutTheStationItConnectsThenShowsTheErrorAndRetryPlays() {
        host.waitUntil { activityConnected() }
        Station.stop()
        tap(R.id.btnPlay)
        host.waitUntil { pillIs(R.string.pill_connecting) }
        assertEquals(View.VISIBLE, host.view<View>(R.id.spinner).visibility)
        assertEquals(app.getString(R.string.connecting_title), text(R.id.txtTitle))
        assertEquals(View.GONE, host.view<View>(R.id.errorCard).visibility)

        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        network.setDefaultNetworkActive(false)
        host.waitUntil(12) { host.view<View>(R.id.errorCard).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.error_no_internet), text(R.id.txtErrorTitle))

        network.setDefaultNetworkActive(true)
        tap(R.id.btnRetry)
        host.idle()
        assertEquals(View.GONE, host.view<View>(R.id.errorCard).visibility)
        host.waitUntil(12) { host.view<View>(R.id.errorCard).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.error_no_station), text(R.id.txtErrorTitle))

        Station.start()
        tap(R.id.btnRetry)
        // The stream's loader comes back at its next retry (RadioLoadErrorPolicy: 30 s at most).
        host.idle(Duration.ofSeconds(30))
        host.waitUntil { pillIs(R.string.pill_live) }
    }
}
