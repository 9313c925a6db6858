package com.talviza.ladigitalsv

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Reconexión con backoff exponencial durante un plazo máximo; pasado ese
 * plazo sin conexión, deja de reintentar.
 *
 * Extiende `DefaultLoadErrorHandlingPolicy` para heredar su clasificación de
 * errores.
 */
class RadioLoadErrorPolicy : DefaultLoadErrorHandlingPolicy() {

    /**
     * Read and written from loader threads, so every write must be visible to later calls.
     */
    @Volatile
    private var firstErrorAtMs = 0L

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        val now = SystemClock.elapsedRealtime()
        // The first error of a load, or one after a give-up reset, starts the 10-minute window.
        if (loadErrorInfo.errorCount <= 1 || firstErrorAtMs == 0L) {
            firstErrorAtMs = now
        }
        // Plazo total: tras 10 min sin conexión se rinde.
        if (now - firstErrorAtMs > GIVE_UP_MS) {
            firstErrorAtMs = 0L // el siguiente error cuenta desde cero
            // TIME_UNSET tells the player to stop retrying and report the error.
            return C.TIME_UNSET
        }
        // 2s, 4s, 8s, 16s y 32s capado a 30s.
        return (2000L shl (loadErrorInfo.errorCount - 1).coerceIn(0, 4)).coerceAtMost(30_000L)
    }

    companion object {
        const val GIVE_UP_MS = 10 * 60_000L
    }

    // Reintentar indefinidamente mientras dure el plazo de arriba.
    override fun getMinimumLoadableRetryCount(dataType: Int): Int = Int.MAX_VALUE
}
