package com.talviza.ladigitalsv

/**
 * Configuración centralizada de la radio.
 *
 *  - La metadata llega por un endpoint "subscribe" SSE de Zeno.fm.
 */
object RadioConfig {
    // === EMISORA ===
    const val STATION_NAME = "La Digital SV"
    /**
     * The stream and metadata URLs both embed this mount, so one value keeps them pointing at the
     * same station.
     */
    private const val ZENO_MOUNT = "YOUR_ZENO_MOUNT_ID"
    const val STREAM_URL = "https://stream.zeno.fm/$ZENO_MOUNT"
    const val METADATA_URL = "https://api.zeno.fm/mounts/metadata/subscribe/$ZENO_MOUNT"

    // === DESARROLLADOR / EMPRESA ===
    const val CONTACT_NAME = "Mar\u00eda Ejemplo"
    /**
     * Digits only, with no plus sign or spaces.
     */
    const val WHATSAPP_NUMBER = "00000000000"
    const val DEV_NAME = "Dev Ejemplo"
    const val DEV_EMAIL = "dev@example.example"
    const val DEV_BRAND = "Example Apps"
    const val DEV_PAGE_URL = "https://apps.example/apps/"
    const val DOWNLOAD_PAGE_URL = "https://apps.example/download/"
}
