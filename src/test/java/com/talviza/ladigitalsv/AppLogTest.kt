package com.talviza.ladigitalsv

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppLogTest {

    @Test
    fun eachFunctionWritesUnderTheAppTag() {
        val error = IllegalStateException("boom")
        AppLog.d("debug")
        AppLog.w("warn")
        AppLog.e("error", error)

        val logs = ShadowLog.getLogsForTag("LaDigitalSV")
        assertEquals(listOf(Log.DEBUG, Log.WARN, Log.ERROR), logs.map { it.type })
        assertEquals(listOf("debug", "warn", "error"), logs.map { it.msg })
        assertSame(error, logs[2].throwable)
    }
}
