package com.talviza.ladigitalsv

/**
 * Log centralizado.
 */
object AppLog {

    /**
     * The tag is declared, but none of the three functions below uses it; each one discards its
     * message.
     */
    private const val TAG = "LaDigitalSV"

    fun d(message: String) {
    }

    fun w(message: String) {
    }

    fun e(message: String, error: Throwable? = null) {
    }
}
