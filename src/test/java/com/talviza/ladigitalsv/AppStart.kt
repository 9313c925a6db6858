package com.talviza.ladigitalsv

import android.app.Notification
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start (start.sh): the app as Android runs it, under Robolectric, against the station's
 * stand-in. Plays the user's part from the system property "steps", one per line: a number waits
 * that many seconds, anything else taps a view by its id name or an item of the open dialog or
 * sheet by its text. After each step it prints what a person would see; at the end it writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class AppStart {

    private val host = AndroidHost(secondsPerTitle = 20)
    private val activity = host.activity.get()

    /** The window on top: the open dialog or sheet, else the activity. */
    private fun top(): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: activity.window.decorView

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun tap(step: String) {
        val id = activity.resources.getIdentifier(step, "id", activity.packageName)
        val view = views(top()).firstOrNull { it.isShown && ((id != 0 && it.id == id) || (it as? TextView)?.text?.toString() == step) }
            ?: error("nothing to tap called \"$step\"")
        val list = view.parent as? AdapterView<*>
        if (list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
    }

    private fun wait(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < end) host.step()
    }

    private fun show(step: String) {
        println("── $step")
        println("  pantalla: " + views(top()).filter { it.isShown }
            .mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotBlank) }.joinToString(" | "))
        ShadowToast.getTextOfLatestToast()?.let { println("  aviso: $it") }
        while (true) println("  abre: " + (shadowOf(host.app).nextStartedActivity ?: break).toUri(0))
        shadowOf(host.service.get()).lastForegroundNotification?.let { n ->
            println("  notificación: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " +
                n.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + n.actions.orEmpty().joinToString { it.title } + "]")
        }
    }

    private fun screenshot(file: File) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        val dialog = top()
        if (dialog !== screen) {
            canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
            dialog.draw(canvas)
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── captura: $file")
    }

    @Test
    fun run() {
        try {
            host.idle()
            show("inicio")
            for (step in System.getProperty("steps").orEmpty().lines().filter(String::isNotBlank)) {
                val seconds = step.toDoubleOrNull()
                if (seconds != null) wait(seconds) else {
                    tap(step)
                    host.idle()
                }
                show(step)
            }
            screenshot(File("target/screen.png"))
        } finally {
            host.stop()
            Station.stop()
        }
    }
}
