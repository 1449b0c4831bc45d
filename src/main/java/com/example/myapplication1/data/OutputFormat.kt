package com.example.myapplication1.data

/**
 * The stream output format: MPEG-TS or HLS.
 */
enum class OutputFormat(val label: String, val extension: String) {
    /** MPEG-TS. */
    MpegTs("MPEG-TS", "ts"),

    /** HLS — segmented .m3u8. */
    Hls("HLS", "m3u8");

    /** The other format. */
    val other: OutputFormat get() = if (this == MpegTs) Hls else MpegTs
}
