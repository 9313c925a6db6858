/*
 * Runs a live radio player screen that talks to PlaybackService through a MediaController, which
 * is built asynchronously in onStart and released in onStop. Player events, button taps and a
 * delayed refresh all lead to updateUi, which turns the controller's state into a Mode and from it
 * sets the pill, the rings or spinner, the equalizer, the texts, the main button, the error card
 * and the timer tint. The buttons either call the controller directly (play, pause, prepare) or
 * send custom session commands for stop and the sleep timer. Animators are created once in
 * onCreate, paused or resumed only through setAnimating, and cancelled in onDestroy. A
 * system-settings observer keeps the volume slider in step with the music stream.
 */
package com.talviza.ladigitalsv

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.common.util.concurrent.ListenableFuture

/**
 * Reproductor en primer plano: se conecta por MediaController a PlaybackService.
 *
 * Estados:
 *  - DETENIDO  → anillos quietos e invisibles, botón Play.
 *  - CONECTANDO → spinner en lugar de los anillos, botón para cancelar.
 *  - ERROR     → como conectando, con el bloque de error y Reintentar.
 *  - EN VIVO   → anillos y ecualizador animados, botón Pausa.
 *  - PAUSADA   → anillos quietos, botón Play.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Screen states; only updateUi assigns one, from the controller's current state.
     */
    private enum class Mode { STOPPED, CONNECTING, PLAYING, PAUSED, ERROR }

    /**
     * Replaced by every connectController call and set to null in onStop, so between onStop and
     * the next onStart no controller is reachable.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Yields a controller only when the future has finished and was not cancelled; a failed
     * future's get() throws and runCatching turns that into null, so callers see "not yet
     * connected", "cancelled" and "failed" all as null.
     */
    private val controller: MediaController? get() = controllerFuture?.let {
        if (it.isDone && !it.isCancelled) runCatching { it.get() }.getOrNull() else null
    }

    private lateinit var audioManager: AudioManager
    private lateinit var pill: LinearLayout
    private lateinit var txtPill: TextView
    private lateinit var liveDot: View
    private lateinit var ringViolet: View
    private lateinit var ringCyan: View
    private lateinit var spinner: View
    private lateinit var disc: View
    private lateinit var txtTitle: TextView
    private lateinit var txtSubtitle: TextView
    private lateinit var txtSong: TextView
    private lateinit var txtArtist: TextView
    private lateinit var btnPlay: ImageButton
    private lateinit var btnStop: ImageButton
    private lateinit var btnWhatsapp: ImageButton
    private lateinit var btnTimer: ImageButton
    private lateinit var btnShare: ImageButton
    private lateinit var seekVolume: SeekBar
    private lateinit var errorCard: View
    private lateinit var txtErrorTitle: TextView
    private lateinit var splashOverlay: View

    /**
     * The Play button reads this to choose its action, so it reflects the last updateUi pass
     * rather than the live player state.
     */
    private var mode = Mode.STOPPED
    /**
     * Runs the volume observer callbacks, the splash fade, the timer-icon refresh and refreshUi on
     * the main thread; onDestroy clears everything queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance so that updateUi can remove a pending refresh before it schedules
     * a new one.
     */
    private val refreshUi = Runnable { updateUi() }

    // Animaciones
    private val ringAnimators = ArrayList<ObjectAnimator>()
    private val eqAnimators = ArrayList<ObjectAnimator>()
    /**
     * splashAnimator stays null until the posted block in showSplash runs after layout.
     */
    private var blinkAnimator: ObjectAnimator? = null
    private var spinAnimator: ObjectAnimator? = null
    private var splashAnimator: ObjectAnimator? = null

    /**
     * Registered on all of Settings.System with descendants, so any system setting change re-reads
     * the music volume, not only volume changes.
     */
    private val volumeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) = syncVolume()
    }

    private val playerListener = object : Player.Listener {
        // onEvents delivers a batch of player events at once, giving one updateUi per batch.
        override fun onEvents(player: Player, events: Player.Events) = updateUi()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        // The views must be bound first, because the animation, button and volume setup all use
        // the lateinit view fields.
        bindViews()
        setupAnimations()
        setupButtons()
        setupVolume()

        // The splash shows only on a fresh launch while the service is not already active; after
        // recreation or when playback is running, the overlay is hidden at once.
        if (savedInstanceState == null && !PlaybackService.isActive) showSplash()
        else splashOverlay.visibility = View.GONE

        // No controller exists yet at this point, so this pass always draws the STOPPED state.
        updateUi()
    }

    override fun onStart() {
        super.onStart()
        // A new connection attempt is made on every start, because onStop released the previous
        // one.
        connectController()
        // Paired with the unregister in onStop; the true flag also matches descendant URIs.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver)
        syncVolume()
        updateUi()
    }

    private fun connectController() {
        AppLog.d("Conectando con el servicio de reproducción…")
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // buildAsync returns immediately; the listener below runs on the main executor once the
        // future completes.
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        future.addListener({
            // A released attempt (onStop, or Play tapped before it connected) is cancelled, not failed.
            if (future.isCancelled) return@addListener
            try {
                // get() does not block because the future is already done; on failure it throws an
                // ExecutionException that wraps the real error.
                val ctrl = future.get()
                // The listener is not removed explicitly; it lives as long as this controller,
                // which is released in onStop.
                ctrl.addListener(playerListener)
                AppLog.d("Conectado al servicio. Estado=${ctrl.playbackState}")
                updateUi()
            } catch (e: Exception) {
                AppLog.e("No se pudo conectar al servicio de reproducción", e)
                // Prefers the wrapped cause's message, then the exception's own message, then its
                // class name, so the toast always has some reason text.
                val reason = e.cause?.message ?: e.message ?: e.javaClass.simpleName
                Toast.makeText(this, getString(R.string.player_error, reason),
                    Toast.LENGTH_LONG).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        // releaseFuture cancels a pending connection or releases a connected controller; the
        // connect listener then sees isCancelled and returns early.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        contentResolver.unregisterContentObserver(volumeObserver)
        // Animators are paused rather than cancelled so the next updateUi can resume them from
        // where they stopped.
        pauseAllAnimations()
        super.onStop()
    }

    override fun onDestroy() {
        // Drops any pending refreshUi, splash fade or timer-icon post so none of them runs against
        // a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        (ringAnimators + eqAnimators).forEach { a -> a.cancel() }
        listOfNotNull(blinkAnimator, spinAnimator, splashAnimator).forEach { a -> a.cancel() }
        super.onDestroy()
    }

    private fun bindViews() {
        pill = findViewById(R.id.pill)
        txtPill = findViewById(R.id.txtPill)
        liveDot = findViewById(R.id.liveDot)
        ringViolet = findViewById(R.id.ringViolet)
        ringCyan = findViewById(R.id.ringCyan)
        spinner = findViewById(R.id.spinner)
        disc = findViewById(R.id.disc)
        txtTitle = findViewById(R.id.txtTitle)
        txtSubtitle = findViewById(R.id.txtSubtitle)
        txtSong = findViewById(R.id.txtSong)
        txtArtist = findViewById(R.id.txtArtist)
        btnPlay = findViewById(R.id.btnPlay)
        btnStop = findViewById(R.id.btnStop)
        btnWhatsapp = findViewById(R.id.btnWhatsapp)
        btnTimer = findViewById(R.id.btnTimer)
        btnShare = findViewById(R.id.btnShare)
        seekVolume = findViewById(R.id.seekVolume)
        errorCard = findViewById(R.id.errorCard)
        txtErrorTitle = findViewById(R.id.txtErrorTitle)
        splashOverlay = findViewById(R.id.splashOverlay)
        // A TextView's marquee scrolls only while the view is selected.
        txtSong.isSelected = true // marquee arranca solo
    }

    private fun setupButtons() {
        btnPlay.setOnClickListener {
            val ctrl = controller
            // Without a controller the tap only restarts the connection; playback does not start,
            // and the user has to tap again once it is connected.
            if (ctrl == null) {
                AppLog.w("Play tocado pero el reproductor no está conectado; reintentando conexión")
                Toast.makeText(this, R.string.player_connecting, Toast.LENGTH_SHORT).show()
                controllerFuture?.let { MediaController.releaseFuture(it) }
                connectController()
            } else {
                AppLog.d("Play tocado. Modo=$mode estado=${ctrl.playbackState} playWhenReady=${ctrl.playWhenReady}")
                // PLAYING pauses, CONNECTING or ERROR cancels through the service's stop command,
                // and STOPPED or PAUSED starts playback.
                when (mode) {
                    Mode.PLAYING -> ctrl.pause()
                    Mode.CONNECTING, Mode.ERROR -> sendStop()
                    else -> {
                        // An IDLE or ENDED player does not load media on play() alone, so it is
                        // prepared first; a READY or BUFFERING player is played directly.
                        if (ctrl.playbackState == Player.STATE_IDLE ||
                            ctrl.playbackState == Player.STATE_ENDED) ctrl.prepare()
                        ctrl.play()
                    }
                }
            }
        }
        btnStop.setOnClickListener { sendStop() }
        findViewById<Button>(R.id.btnRetry).setOnClickListener {
            // Does nothing while disconnected; with an idle or ended player it prepares, and
            // otherwise it seeks to the default position to restart the stream.
            val ctrl = controller ?: return@setOnClickListener
            AppLog.d("Reintentar tocado")
            if (ctrl.playbackState == Player.STATE_IDLE ||
                ctrl.playbackState == Player.STATE_ENDED) ctrl.prepare()
            else ctrl.seekToDefaultPosition()
            ctrl.play()
            // Resetting the start time makes the 8-second slow-connect countdown begin again on
            // the next updateUi.
            connectingSinceMs = 0L
        }

        // FAB flotante y tarjeta de contacto
        val contactCard = findViewById<View>(R.id.contactCard)
        // When the number string is blank, the floating button becomes INVISIBLE (it keeps its
        // layout space) and the card is GONE; otherwise the name is filled in and three views
        // share a single click listener.
        if ("50355501234".isBlank()) {
            btnWhatsapp.visibility = View.INVISIBLE
            contactCard.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.txtContactName)
                .text = getString(R.string.contact_name, "Ana López")
            val contactBtn = findViewById<Button>(R.id.btnContact)
            contactBtn.contentDescription = getString(R.string.cd_contact, "Ana López")
            btnWhatsapp.contentDescription =
                getString(R.string.cd_contact, "Ana López")
            val openWa = View.OnClickListener { openWhatsapp() }
            btnWhatsapp.setOnClickListener(openWa)
            contactBtn.setOnClickListener(openWa)
            contactCard.setOnClickListener(openWa)
        }
        btnShare.setOnClickListener {
            // A plain-text send intent shown through a chooser, so the user picks the target app
            // each time.
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, "https://station.example/LaDigitalSV/"))
            }
            startActivity(Intent.createChooser(send, getString(R.string.share_title)))
        }
        btnTimer.setOnClickListener { showTimerDialog() }

        // Créditos del desarrollador → ficha abajo con botón para soportar por email.
        findViewById<View>(R.id.txtDevCredit).setOnClickListener { showDeveloperSheet() }
    }

    private fun showDeveloperSheet() {
        // A new sheet is built on each call; the click handlers below dismiss it after acting.
        val dialog = BottomSheetDialog(this)
        // Inflated with no parent because BottomSheetDialog supplies its own container through
        // setContentView.
        val sheet = layoutInflater.inflate(R.layout.sheet_developer, null)
        sheet.findViewById<TextView>(R.id.txtDevSupport)
            .text = getString(R.string.dev_support, BuildConfig.VERSION_NAME)

        sheet.findViewById<View>(R.id.btnDevEmail).setOnClickListener {
            // ACTION_SENDTO with a bare mailto: URI limits the handlers to email apps; the
            // recipient and subject come from the extras.
            val mail = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:")
                putExtra(Intent.EXTRA_EMAIL, arrayOf("dev@studio.example"))
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.dev_email_subject))
            }
            // Catches the failure when no app can handle the intent; the sheet is dismissed either
            // way.
            try {
                startActivity(mail)
            } catch (e: Exception) {
                // Sin app de correo: no rompemos la ficha.
            }
            dialog.dismiss()
        }
        sheet.findViewById<View>(R.id.btnDevWork).setOnClickListener {
            openUrl("https://studio.example/apps/")
            dialog.dismiss()
        }

        dialog.setContentView(sheet)
        dialog.show()
    }

    private fun sendStop() {
        // A silent no-op while disconnected; the screen changes later through the player events
        // that the service's stop produces.
        controller?.sendCustomCommand(SessionCommand(PlaybackService.CMD_STOP, Bundle.EMPTY), Bundle.EMPTY)
    }

    private fun openWhatsapp() {
        // substringBefore returns the whole name when it contains no space.
        val firstName = "Ana López".substringBefore(' ')
        val message = getString(R.string.whatsapp_message, firstName)
        // The message is URL-encoded so spaces, accents and punctuation survive as the text query
        // parameter.
        openUrl("https://wa.me/50355501234?text=${Uri.encode(message)}")
    }

    private fun openUrl(url: String) {
        // Any failure to start the viewer is swallowed, including when no installed app handles
        // the URL.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            // Sin app que abra el enlace: se ignora.
        }
    }

    private fun showTimerDialog() {
        // The two resource arrays are read as parallel lists: the tapped index selects both the
        // label and the minute count.
        val labels = resources.getStringArray(R.array.timer_options)
        val minutes = resources.getIntArray(R.array.timer_minutes)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.timer_title)
            .setItems(labels) { _, which ->
                val m = minutes[which]
                // The minute count goes to the service as ARG_MINUTES; zero or a negative value
                // produces the "removed" toast instead of "set".
                controller?.sendCustomCommand(
                    SessionCommand(PlaybackService.CMD_SLEEP, Bundle.EMPTY),
                    Bundle().apply { putInt(PlaybackService.ARG_MINUTES, m) }
                )
                val msg = if (m > 0) getString(R.string.timer_set, labels[which])
                else getString(R.string.timer_removed)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                // The icon is recomputed 300 ms later from PlaybackService.sleepEndsAtMs, since
                // the custom command's reply is not awaited here.
                mainHandler.postDelayed({ updateTimerIcon() }, 300L)
            }
            .show()
    }

    private fun updateTimerIcon() {
        // The timer counts as active only while its end time is still in the future; an end time
        // of 0 always reads as inactive.
        val active = PlaybackService.sleepEndsAtMs > System.currentTimeMillis()
        val color = if (active) ContextCompat.getColor(this, R.color.ldsv_cyan) else 0xFFE9E3FF.toInt()
        ImageViewCompat.setImageTintList(btnTimer, ColorStateList.valueOf(color))
    }

    // ── Volumen ──
    private fun setupVolume() {
        // The slider's maximum equals the stream's maximum index, so progress maps one-to-one onto
        // volume steps.
        seekVolume.max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        seekVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fromUser guard stops syncVolume's programmatic progress changes from being
                // written back to the stream; flags 0 shows no system volume UI.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun syncVolume() {
        seekVolume.progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    // ── Animaciones: animators definidos una sola vez y pausados fuera de pantalla ──
    private fun setupAnimations() {
        // Both rings share a 2400 ms cycle, and the cyan ring starts 1200 ms later, half a cycle
        // behind, so the pulses alternate.
        listOf(ringViolet to 0L, ringCyan to 1200L).forEach { (ring, delay) ->
            ring.alpha = 0f
            ringAnimators += ObjectAnimator.ofPropertyValuesHolder(
                ring,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.86f, 1.18f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.86f, 1.18f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.9f, 0f)
            ).apply {
                duration = 2400
                startDelay = delay
                repeatCount = ValueAnimator.INFINITE
            }
        }

        val bars = findViewById<LinearLayout>(R.id.eq)
        // Bars are matched to delays by i % 5, so a sixth bar would reuse the 100 ms delay.
        val delays = longArrayOf(100, 500, 300, 800, 200) // desfase de cada barra
        for (i in 0 until bars.childCount) {
            val bar = bars.getChildAt(i)
            bar.scaleY = 0.25f
            // Posted because height is 0 before layout; after layout the pivot sits at the bar's
            // bottom edge.
            bar.post { bar.pivotY = bar.height.toFloat() } // pivote en la base: la barra "rebota" desde abajo
            eqAnimators += ObjectAnimator.ofFloat(bar, View.SCALE_Y, 0.25f, 1.0f).apply {
                duration = 500
                startDelay = delays[i % delays.size]
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
            }
        }

        blinkAnimator = ObjectAnimator.ofFloat(liveDot, View.ALPHA, 1f, 0.3f).apply {
            duration = 700; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
        }
        spinAnimator = ObjectAnimator.ofFloat(spinner, View.ROTATION, 0f, 360f).apply {
            duration = 1100
            // A linear interpolator keeps the rotation speed constant, so the 360 to 0 wrap has no
            // visible slowdown.
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
        }
    }

    /**
     * Safe to call repeatedly: turning on starts an animator once or resumes a paused one, and
     * turning off pauses a running one. It never cancels, so a paused view stays frozen at its
     * current frame.
     */
    private fun setAnimating(animator: ValueAnimator?, on: Boolean) {
        animator ?: return
        if (on) {
            if (!animator.isStarted) animator.start()
            else if (animator.isPaused) animator.resume()
        } else if (animator.isStarted && !animator.isPaused) {
            animator.pause()
        }
    }

    private fun pauseAllAnimations() {
        (ringAnimators + eqAnimators).forEach { a -> setAnimating(a, false) }
        setAnimating(blinkAnimator, false)
        setAnimating(spinAnimator, false)
    }

    // ── Splash ──
    private fun showSplash() {
        splashOverlay.visibility = View.VISIBLE
        // Alpha is reset because a previous fade leaves the overlay at 0.
        splashOverlay.alpha = 1f
        val track = findViewById<View>(R.id.splashTrack)
        val fill = findViewById<View>(R.id.splashFill)
        // Barrita de progreso indeterminada que cruza la pista.
        track.post {
            splashAnimator = ObjectAnimator.ofFloat(
                fill, View.TRANSLATION_X, -fill.width.toFloat(), track.width.toFloat()
            ).apply {
                duration = 1100
                repeatCount = ValueAnimator.INFINITE
            }.also { it.start() }
        }
        // After 1600 ms the overlay fades out over 350 ms, then is removed from layout and its
        // animator is cancelled.
        mainHandler.postDelayed({
            splashOverlay.animate().alpha(0f).setDuration(350).withEndAction {
                splashOverlay.visibility = View.GONE
                splashAnimator?.cancel()
            }.start()
        }, 1600)
    }

    // ── Estado → UI ──
    private fun updateUi() {
        val ctrl = controller
        // With no controller, the state is treated as IDLE and not playing.
        val state = ctrl?.playbackState ?: Player.STATE_IDLE
        val playWhenReady = ctrl?.playWhenReady ?: false
        val suppressed = (ctrl?.playbackSuppressionReason ?: Player.PLAYBACK_SUPPRESSION_REASON_NONE) !=
            Player.PLAYBACK_SUPPRESSION_REASON_NONE

        // The branches are ordered, so the first match wins; for example, a player that is playing
        // with an error but playWhenReady false skips ERROR and becomes PLAYING.
        mode = when {
            ctrl == null -> Mode.STOPPED
            // An error counts only while the user still wants playback; the same error with
            // playWhenReady false falls through to a later branch.
            ctrl.playerError != null && playWhenReady -> Mode.ERROR
            ctrl.isPlaying -> Mode.PLAYING
            // Playback that is wanted but suppressed (for example by audio focus) shows as PAUSED,
            // and this check comes before CONNECTING so it is not drawn as tuning.
            playWhenReady && suppressed -> Mode.PAUSED
            // For example, playWhenReady true with BUFFERING or IDLE gives CONNECTING.
            playWhenReady && state != Player.STATE_READY -> Mode.CONNECTING
            // Not wanted while READY or BUFFERING gives PAUSED; IDLE or ENDED falls to STOPPED.
            !playWhenReady && (state == Player.STATE_READY || state == Player.STATE_BUFFERING) -> Mode.PAUSED
            else -> Mode.STOPPED
        }

        val tuning = mode == Mode.CONNECTING || mode == Mode.ERROR
        val playing = mode == Mode.PLAYING

        // Pill
        when {
            playing -> setPill(R.drawable.bg_pill_live, R.string.pill_live, R.color.ldsv_live_text, true)
            tuning -> setPill(R.drawable.bg_pill_connecting, R.string.pill_connecting, R.color.ldsv_connect_text, false)
            mode == Mode.PAUSED -> setPill(R.drawable.bg_pill_neutral, R.string.pill_paused, R.color.ldsv_text_soft, false)
            else -> setPill(R.drawable.bg_pill_neutral, R.string.pill_stopped, R.color.ldsv_text_soft, false)
        }
        setAnimating(blinkAnimator, playing)

        // Anillos: pulsan en vivo; al conectar se cambian por el spinner.
        ringViolet.visibility = if (tuning) View.GONE else View.VISIBLE
        ringCyan.visibility = if (tuning) View.GONE else View.VISIBLE
        spinner.visibility = if (tuning) View.VISIBLE else View.GONE
        ringAnimators.forEach { a -> setAnimating(a, playing) }
        // Paused ring animators freeze mid-pulse with some alpha left, so the rings are cleared by
        // hand when stopped or paused; a resumed animator overwrites the alpha on its next frame.
        if (!playing && !tuning) {
            ringViolet.alpha = 0f; ringCyan.alpha = 0f
        }
        setAnimating(spinAnimator, tuning)
        disc.alpha = if (tuning) 0.55f else 1f
        eqAnimators.forEach { a -> setAnimating(a, playing) }

        // Textos
        txtTitle.setText(if (tuning) R.string.connecting_title else R.string.station_name)
        txtSubtitle.setText(if (tuning) R.string.connecting_subtitle else R.string.station_subtitle)

        // Metadato en vivo: canción y artista desde los extras; si no hay canción, el título.
        val extras = ctrl?.mediaMetadata?.extras
        // The extras song comes first, then a title that differs from the station name, then "".
        // For example, a blank extra and a title equal to STATION_NAME give "", and a state
        // placeholder is shown instead.
        val song = extras?.getString(PlaybackService.EXTRA_SONG)
            ?.takeIf { it.isNotBlank() }
            ?: ctrl?.mediaMetadata?.title?.toString()?.takeIf { it.isNotBlank() && it != RadioConfig.STATION_NAME }
            ?: ""
        val artist = extras?.getString(PlaybackService.EXTRA_ARTIST).orEmpty()
        txtSong.text = song.ifBlank {
            when {
                tuning -> getString(R.string.now_playing_tuning)
                playing -> getString(R.string.now_playing_live)
                else -> getString(R.string.now_playing_idle)
            }
        }
        txtArtist.text = artist
        // The artist line is shown only next to a real song, never under a placeholder.
        txtArtist.visibility = if (artist.isNotBlank() && song.isNotBlank()) View.VISIBLE else View.GONE

        // Botón principal
        when {
            playing -> setMainButton(R.drawable.ic_pause, R.string.cd_pause)
            tuning -> setMainButton(R.drawable.ic_stop, R.string.cd_cancel)
            else -> setMainButton(R.drawable.ic_play, R.string.cd_play)
        }

        // Error: solo se muestra con error del stream o tras 8 segundos conectando, y se
        // revisa otra vez justo cuando cumple ese plazo.
        mainHandler.removeCallbacks(refreshUi)
        // Example: the first CONNECTING pass stores now, and a pass 3000 ms later posts a refresh
        // in 5050 ms; that rerun sees at least 8000 ms elapsed and marks it stuck. The extra 50 ms
        // makes the rerun land past the threshold.
        val stuck = if (mode == Mode.CONNECTING) {
            val now = System.currentTimeMillis()
            if (connectingSinceMs == 0L) connectingSinceMs = now
            val elapsed = now - connectingSinceMs
            if (elapsed < SLOW_CONNECT_MS) {
                mainHandler.postDelayed(refreshUi,
                    SLOW_CONNECT_MS - elapsed + 50L)
            }
            elapsed >= SLOW_CONNECT_MS
        } else {
            // Leaving CONNECTING clears the start time, so each connecting episode is timed from
            // its own first pass.
            connectingSinceMs = 0L
            false
        }
        val showError = mode == Mode.ERROR || stuck
        if (showError) {
            // isOnline picks between a station-unreachable title and a no-internet title.
            txtErrorTitle.setText(
                if (isOnline()) R.string.error_no_station else R.string.error_no_internet
            )
            errorCard.visibility = View.VISIBLE
        } else {
            errorCard.visibility = View.GONE
        }

        updateTimerIcon()
    }

    /**
     * 0 means no connecting episode is being timed; updateUi and the Retry button reset it.
     */
    private var connectingSinceMs = 0L

    /**
     * Sets the pill's background, label and text color together, and shows the live dot only when
     * the caller asks for it.
     */
    private fun setPill(bg: Int, text: Int, textColor: Int, liveDotVisible: Boolean) {
        pill.setBackgroundResource(bg)
        txtPill.setText(text)
        txtPill.setTextColor(ContextCompat.getColor(this, textColor))
        liveDot.visibility = if (liveDotVisible) View.VISIBLE else View.GONE
    }

    private fun setMainButton(icon: Int, cd: Int) {
        btnPlay.setImageResource(icon)
        btnPlay.contentDescription = getString(cd)
    }

    private fun isOnline(): Boolean {
        // Without a ConnectivityManager the device is assumed online; with no active network
        // capabilities it counts as offline.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // This checks only that the network claims internet capability, not that the connection
        // was validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        /**
         * How long CONNECTING may last before the error card appears, in milliseconds.
         */
        private const val SLOW_CONNECT_MS = 8_000L
    }
}
