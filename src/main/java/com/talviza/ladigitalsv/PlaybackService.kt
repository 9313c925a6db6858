package com.talviza.ladigitalsv

import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/**
 * Servicio de reproducción en segundo plano (media3 `MediaSession`).
 *
 * - Un solo [ExoPlayer] que comparten el activity y el controlador: el audio no se
 *   corta al salir de la app.
 * - El sistema publica y maneja la notificación de “en reproducción” en la barra de
 *   notificaciones y en la pantalla bloqueada (play/pausa del sistema integrados).
 * - Metadatos estables (mediaId fijo + metadata completo en CADA ítem, tanto en la
 *   construcción como en los reemplazos), para que el renderizado no se rompa.
 * - La notificación muestra la canción y el artista en vivo (por SSE + ICY).
 * - Botón de la barra de notificación para asegurar el STOP.
 * - Temporizador para dormir la radio (comando de sesión, solo desde la propia app).
 */
class PlaybackService : MediaSessionService() {

    companion object {
        private const val MEDIA_ID = "la-digital-sv-en-vivo"
        private const val MAX_TITLE_CHARS = 150

        // Ventana en la que el SSE manda sobre los ICY.
        private const val SSE_PRIORITY_MS = 90_000L

        /** Cuánto tiene que haber pasado en pausa para volver al streaming en vivo. */
        private const val LIVE_RESYNC_MS = 5_000L

        /** True mientras el reproductor quiere reproducir (playWhenReady). */
        @Volatile
        var isActive: Boolean = false
            private set

        // Comandos personalizados de la sesión y claves de los extras del metadata.
        const val CMD_STOP = "com.talviza.ladigitalsv.STOP"
        const val CMD_SLEEP = "com.talviza.ladigitalsv.SLEEP"
        const val ARG_MINUTES = "minutes"
        const val EXTRA_SONG = "song"
        const val EXTRA_ARTIST = "artist"

        /** Instante (reloj de pared, epoch ms) en que expira el temporizador activo; 0 si no hay. */
        @Volatile
        var sleepEndsAtMs: Long = 0L
            private set
    }

    private var mediaSession: MediaSession? = null
    private lateinit var player: ExoPlayer
    private var metadataClient: ZenoMetadataClient? = null

    private val handler = Handler(Looper.getMainLooper())

    /** Momento en que el reproductor se pausó por última vez (monotónico). */
    private var pausedAtMs: Long = 0L

    /** Momento en que entró una supresión de audio (llamada, etc.). */
    private var suppressedAtMs: Long = 0L

    /** Momento (monotónico) del último dato autoritativo del SSE. */
    private var lastSseAtMs: Long = 0L

    private val stopCommand = SessionCommand(CMD_STOP, Bundle.EMPTY)
    private val sleepCommand = SessionCommand(CMD_SLEEP, Bundle.EMPTY)

    private var currentSong: String = ""
    private var currentArtist: String = ""

    private var connectivityManager: ConnectivityManager? = null

    /** Foto para la notificación; null si no se pudo cargar (sin foto, no rompe). */
    private val artworkBytes: ByteArray? by lazy {
        try {
            // If the resource is missing or unreadable, the result is null and the item is created
            // without artwork.
            resources.openRawResource(R.drawable.notif_artwork).use { it.readBytes() }
        } catch (e: Exception) {
            null
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        AppLog.d("Pidieron la sesión: ${controllerInfo.packageName}")
        return mediaSession
    }

    /**
     * El usuario deslizó la app de recientes: si se está reproduciendo, la radio sigue
     * sonando, así que NO nos detenemos. Solo frenamos si no se está reproduciendo.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = mediaSession?.player
        // The service stays alive only while playback is requested, there is an item, and the
        // player is not IDLE. In any other case, swiping the app away ends the service.
        if (p != null && p.playWhenReady && p.mediaItemCount != 0 && p.playbackState != Player.STATE_IDLE) {
            return
        }
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.d("Servicio de reproducción creado")

        // Build del mediaItem en un helper: se reusa en más de un lugar.

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Política propia de errores de carga para el stream.
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setLoadErrorHandlingPolicy(RadioLoadErrorPolicy())

        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            // handleAudioFocus = true: el reproductor maneja el foco de audio
            // (p. ej. llamadas de teléfono).
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        player.setMediaItem(buildMediaItem())

        // El listener vuelve al vivo tras pausas largas y reengancha el stream
        // si termina mientras se quiere reproducir.
        player.addListener(playerListener)

        val buttonStop = CommandButton.Builder()
            .setDisplayName(getString(R.string.notif_stop))
            .setIconResId(R.drawable.ic_stop)
            .setSessionCommand(stopCommand)
            .build()

        // Tocar la notificación abre la MainActivity (sin duplicarla si ya está arriba).
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity)
            .setCallback(SessionCallback())
            .setCustomLayout(ImmutableList.of(buttonStop))
            .build()

        // Metadatos en vivo por SSE: se aplican en el hilo principal vía updateNowPlaying().
        metadataClient = ZenoMetadataClient(
            "https://api.zeno.fm/mounts/metadata/subscribe/4kk22cpf408uv"
        ) { artist, song ->
            handler.post {
                // This is set before the update so that ICY metadata arriving right after yields
                // to it.
                lastSseAtMs = SystemClock.elapsedRealtime()
                updateNowPlaying(artist, song)
            }
        }.also { it.start() }

        // Red disponible otra vez: si quedamos con error, reintentar ya que hay red.
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        try {
            // If registration fails, the manager is set to null so that onDestroy does not try to
            // unregister.
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            connectivityManager = null
        }
    }

    private fun buildMediaItem(): MediaItem {
        // mediaId fijo y metadata completa en cada ítem.
        val kicker = getString(R.string.notif_live)
        // When there is no song yet, the station name is shown instead of an empty title.
        val titulo = currentSong.ifBlank { RadioConfig.STATION_NAME }
        val subtitulo = if (currentArtist.isNotBlank()) "$currentArtist · ${RadioConfig.STATION_NAME}"
            else "${RadioConfig.STATION_NAME} · $kicker"
        val metadata = MediaMetadata.Builder()
            .setTitle(titulo)
            .setArtist(subtitulo)
            .setStation(RadioConfig.STATION_NAME)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setExtras(
                Bundle().apply {
                    putString(EXTRA_SONG, currentSong)
                    putString(EXTRA_ARTIST, currentArtist)
                }
            )
        artworkBytes?.let { metadata.setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER) }
        return MediaItem.Builder()
            .setMediaId(MEDIA_ID)
            .setUri("https://stream.zeno.fm/4kk22cpf408uv")
            .setMediaMetadata(metadata.build())
            .build()
    }

    override fun onDestroy() {
        // Pending callbacks, including the sleep runnable and the ENDED retry, are removed so they
        // cannot run against a released player.
        handler.removeCallbacksAndMessages(null)
        sleepEndsAtMs = 0L
        isActive = false
        metadataClient?.stop()
        metadataClient = null
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // ya desregistrado
        }
        // The player is released before the session, and both are created together in onCreate.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    private fun updateNowPlaying(artist: String, song: String) {
        // Both fields are capped at 150 characters, and buildMediaItem shows these exact values.
        val a = artist.trim().take(MAX_TITLE_CHARS)
        val s = song.trim().take(MAX_TITLE_CHARS)
        // If neither value changed after trimming, the item is not rebuilt, which avoids redundant
        // notification refreshes.
        if (a == currentArtist && s == currentSong) return
        currentArtist = a
        currentSong = s
        // Reemplazo (no set): el sistema de medios lee el metadata de ESTE ítem.
        // mediaId constante y metadata completa → la notificación se renderiza fijo.
        if (player.mediaItemCount > 0) {
            // Using replace instead of set keeps the player prepared and the position intact while
            // only the metadata changes.
            player.replaceMediaItem(0, buildMediaItem())
        } else {
            player.setMediaItem(buildMediaItem())
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onMetadata(metadata: Metadata) {
            // ICY solo sirve de respaldo fuera de la ventana priorizada del SSE.
            if (lastSseAtMs > 0 && SystemClock.elapsedRealtime() - lastSseAtMs < SSE_PRIORITY_MS) return
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                if (entry is IcyInfo && !entry.title.isNullOrBlank()) {
                    val (artist, song) = ZenoMetadataClient.splitTitle(entry.title!!)
                    updateNowPlaying(artist, song)
                }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            isActive = playWhenReady
            if (!playWhenReady) {
                // This timestamp is monotonic, so changes to the wall clock cannot trigger a false
                // resync.
                pausedAtMs = SystemClock.elapsedRealtime()
                return
            }
            // Play tras una pausa larga → al live edge.
            resyncIfStale(pausedAtMs)
            // It is cleared so that a later play without an intermediate pause does not reuse an
            // old timestamp.
            pausedAtMs = 0L
            // After stop() or an error the player is IDLE, so pressing play must prepare it again
            // or nothing would sound.
            if (player.playbackState == Player.STATE_IDLE) player.prepare()
        }

        override fun onPlaybackSuppressionReasonChanged(suppressionReason: Int) {
            if (suppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                suppressedAtMs = SystemClock.elapsedRealtime()
            } else {
                // When suppression ends, such as after a call, the player goes to the live edge if
                // the gap was long.
                resyncIfStale(suppressedAtMs)
                suppressedAtMs = 0L
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            AppLog.d("Estado del reproductor: $playbackState (1=parado 2=cargando 3=listo 4=terminado)")
            if (playbackState != Player.STATE_ENDED) return
            if (!player.playWhenReady) return
            // The check is repeated after 1.5 s because the user may have paused or playback may
            // have recovered in the meantime. In both cases no seek happens.
            handler.postDelayed({
                if (player.playWhenReady && player.playbackState == Player.STATE_ENDED) {
                    player.seekToDefaultPosition()
                }
            }, 1500L)
        }

        override fun onPlayerError(error: PlaybackException) {
            // onPlayWhenReadyChanged re-prepara al reanudar.
            AppLog.e("Error del reproductor: ${error.errorCodeName}", error)
        }
    }

    private fun resyncIfStale(sinceMs: Long) {
        if (sinceMs <= 0) return
        // Pauses of five seconds or less resume where they were. For example, a 12 s pause is past
        // LIVE_RESYNC_MS, so playback seeks to the live edge.
        if (SystemClock.elapsedRealtime() - sinceMs <= LIVE_RESYNC_MS) return
        // En STATE_IDLE no hay nada cargado que reposicionar.
        if (player.playbackState != Player.STATE_IDLE) {
            AppLog.d("Volviendo al vivo después de una pausa")
            player.seekToDefaultPosition()
        }
    }

    /** El sistema volvió a tener internet: si la radio quedó parada reintentando, despertarla. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                // Reintentar solo si quería reproducir y quedó con error.
                if (player.playWhenReady && player.playerError != null) {
                    AppLog.d("Volvió la red: reintentando")
                    player.prepare()
                }
            }
        }
    }

    private inner class SessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            val isOurApp = controller.packageName == packageName
            val isMediaNotificationController = session.isMediaNotificationController(controller)
            val availableSessionCommands =
                super.onConnect(session, controller).availableSessionCommands
                    .buildUpon()
                    // STOP para la propia app y la notificación; SLEEP solo para la propia app.
                    .apply {
                        // Other controllers do not receive STOP or SLEEP.
                        if (isOurApp || isMediaNotificationController) add(stopCommand)
                        if (isOurApp) add(sleepCommand)
                    }
                    .build()
            // Un solo stream en vivo: nadie cambia el ítem, la metadata de la
            // playlist ni la selección de pistas.
            val playerCommands = Player.Commands.Builder()
                .addAllCommands()
                .removeAll(
                    Player.COMMAND_SET_MEDIA_ITEM,
                    Player.COMMAND_CHANGE_MEDIA_ITEMS,
                    Player.COMMAND_SET_PLAYLIST_METADATA,
                    Player.COMMAND_SET_TRACK_SELECTION_PARAMETERS
                )
                .build()
            AppLog.d("Conexión de ${controller.packageName} (app=$isOurApp, notificación=$isMediaNotificationController)")
            return MediaSession.ConnectionResult.accept(
                availableSessionCommands,
                playerCommands
            )
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            when (customCommand.customAction) {
                CMD_STOP -> stopPlayback()
                // Solo desde la propia app.
                CMD_SLEEP -> if (controller.packageName == packageName) {
                    setSleepTimer(args.getInt(ARG_MINUTES, 0))
                }
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        // Reanudación de la reproducción (p. ej. botón de medios de los auriculares).
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            isForPlayback: Boolean
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    listOf(buildMediaItem()),
                    0,
                    C.TIME_UNSET // = en vivo: posición por defecto (live edge)
                )
            )
    }

    private fun stopPlayback() {
        // The pending sleep timer is cancelled so that it does not fire again after a manual STOP.
        handler.removeCallbacks(sleepRunnable)
        sleepEndsAtMs = 0L
        player.pause()
        // stop() leaves the player IDLE, and the next play re-prepares it through
        // onPlayWhenReadyChanged.
        player.stop()
    }

    private fun setSleepTimer(minutes: Int) {
        handler.removeCallbacks(sleepRunnable)
        // Valid values range from 1 to 1440 minutes (24 h). Any other value, including the default
        // 0, cancels the timer. For example, 30 gives 1,800,000 ms.
        if (minutes in 1..1440) {
            val delayMs = minutes.toLong() * 60_000L
            // Wall-clock time is used so the UI can display when the timer ends, while the actual
            // trigger uses the handler's delay.
            sleepEndsAtMs = System.currentTimeMillis() + delayMs
            handler.postDelayed(sleepRunnable, delayMs)
        } else {
            sleepEndsAtMs = 0L
        }
    }

    private val sleepRunnable = Runnable {
        sleepEndsAtMs = 0L
        stopPlayback()
    }
}
