package com.talviza.ladigitalsv

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Android's part, which Robolectric leaves out: PlaybackService is created and bound for the
 * MediaController as Android binds a MediaSessionService, and MainActivity is started from the
 * launcher intent.
 */
class AndroidHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val service: ServiceController<PlaybackService> = Robolectric.buildService(PlaybackService::class.java).create()

    init {
        // Frames wait for the clock, as on a device, instead of moving it: the looping
        // animations would otherwise run the clock forward by themselves.
        ShadowChoreographer.setPaused(true)
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(
        MainActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)
    ).setup()

    fun stop() {
        activity.pause().stop().destroy()
        service.destroy()
    }
}
