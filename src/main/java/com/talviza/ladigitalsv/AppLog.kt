/*
 * Sends debug, warning and error messages to Android's Log under one shared tag, optionally
 * attaching a throwable to errors.
 */
package com.talviza.ladigitalsv

import android.util.Log

/**
 * Log centralizado.
 */
object AppLog {

    private const val TAG = "LaDigitalSV"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    /**
     * error defaults to null, so an error can be logged without an exception.
     */
    fun e(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }
}
