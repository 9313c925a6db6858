package com.talviza.ladigitalsv

import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val host = AndroidHost()
    private val app = host.app
    private val activity = host.activity.get()

    @After
    fun tearDown() = host.stop()

    private fun <T : View> view(id: Int): T = host.view(id)
    private fun idle(duration: Duration = Duration.ofMillis(100)) = host.idle(duration)
    private fun nextStarted(): Intent = shadowOf(activity).nextStartedActivity

    @Test
    fun freshLaunchShowsTheSplashThenTheStoppedScreen() {
        val splash = view<View>(R.id.splashOverlay)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(Duration.ofSeconds(2))
        assertEquals(View.GONE, splash.visibility)

        assertEquals(app.getString(R.string.pill_stopped), view<TextView>(R.id.txtPill).text.toString())
        assertEquals(app.getString(R.string.station_name), view<TextView>(R.id.txtTitle).text.toString())
        assertEquals(app.getString(R.string.cd_play), view<ImageButton>(R.id.btnPlay).contentDescription)
    }

    @Test
    fun volumeBarFollowsTheMusicStreamBothWays() {
        val audio = app.getSystemService(AudioManager::class.java)
        val seek = view<SeekBar>(R.id.seekVolume)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seek.max)

        seek.progress = 3
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(seek.progress, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(4, seek.progress)

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        app.contentResolver.notifyChange(Settings.System.getUriFor("volume_music_speaker"), null)
        idle()
        assertEquals(9, seek.progress)
    }

    @Test
    fun whatsappButtonsAndCardOpenTheChatWithTheGreeting() {
        val greeting = Uri.encode(app.getString(R.string.whatsapp_message, "Ana"))
        assertEquals(app.getString(R.string.contact_name, "Ana López"),
            view<TextView>(R.id.txtContactName).text.toString())
        for (id in listOf(R.id.btnWhatsapp, R.id.btnContact, R.id.contactCard)) {
            view<View>(id).performClick()
            val intent = nextStarted()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https://wa.me/50355501234?text=$greeting", intent.dataString)
        }
    }

    @Test
    fun shareOpensAChooserAroundThePlainTextLink() {
        view<View>(R.id.btnShare).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString())
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://station.example/LaDigitalSV/"))
    }

    private fun openDeveloperSheet(): android.app.Dialog {
        view<View>(R.id.txtDevCredit).performClick()
        idle()
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun developerSheetMailsAndOpensTheStudioPage() {
        var sheet = openDeveloperSheet()
        assertEquals(app.getString(R.string.dev_support, "1.1.0"),
            sheet.findViewById<TextView>(R.id.txtDevSupport).text.toString())
        sheet.findViewById<View>(R.id.btnDevEmail).performClick()
        val mail = nextStarted()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertEquals(app.getString(R.string.dev_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertFalse(sheet.isShowing)

        // Sin app de correo: startActivity falla y la ficha igual se cierra.
        shadowOf(app).checkActivities(true)
        sheet = openDeveloperSheet()
        sheet.findViewById<View>(R.id.btnDevEmail).performClick()
        assertFalse(sheet.isShowing)
        shadowOf(app).checkActivities(false)

        sheet = openDeveloperSheet()
        sheet.findViewById<View>(R.id.btnDevWork).performClick()
        assertEquals("https://studio.example/apps/", nextStarted().dataString)
        assertFalse(sheet.isShowing)
    }

    @Test
    fun timerDialogListsTheOptionsAndToastsTheChoice() {
        val labels = app.resources.getStringArray(R.array.timer_options)
        val minutes = app.resources.getIntArray(R.array.timer_minutes)
        val set = minutes.indexOfFirst { m -> m > 0 }
        assertEquals(labels.toList(), host.pickTimer(set))
        assertEquals(app.getString(R.string.timer_set, labels[set]), ShadowToast.getTextOfLatestToast())
        host.pickTimer(minutes.indexOf(0))
        assertEquals(app.getString(R.string.timer_removed), ShadowToast.getTextOfLatestToast())
    }
}
