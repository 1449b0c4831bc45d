package com.example.myapplication1.ui.player

import com.example.myapplication1.R
import com.example.myapplication1.data.SettingsStore

/**
 * The tracks a stream offers for each [TrackKind], and the callback that
 * selects one of them.
 */
data class PlaybackControls(
    val video: List<TrackChoice> = emptyList(),
    val audio: List<TrackChoice> = emptyList(),
    val text: List<TrackChoice> = listOf(TrackChoice(OFF, off(), selected = true)),
    val select: (TrackKind, TrackChoice) -> Unit = { _, _ -> },
) {
    fun of(kind: TrackKind): List<TrackChoice> = when (kind) {
        TrackKind.Video -> video
        TrackKind.Audio -> audio
        TrackKind.Text -> text
    }

    /**
     * The current choice for a track kind as display text, with a fallback
     * when nothing is selected.
     */
    fun summaryOf(kind: TrackKind): String {
        val current = of(kind).firstOrNull { it.selected }
            ?: return when (kind) {
                TrackKind.Video -> SettingsStore.text(R.string.track_auto)
                TrackKind.Audio -> SettingsStore.text(R.string.track_default)
                TrackKind.Text -> off()
            }
        return when (kind) {
            // Text shows only the label; other kinds put label and detail on separate lines,
            // skipping nulls.
            TrackKind.Text -> current.label
            else -> listOfNotNull(current.label, current.detail).joinToString("\n")
        }
    }

    companion object {
        const val OFF = "off"
        fun off(): String = SettingsStore.text(R.string.track_off)

        /**
         * Wraps the value in Unicode left-to-right isolate marks so digits and units keep their
         * order inside right-to-left text.
         */
        fun ltr(value: String): String = "\u2066$value\u2069"

        /** A bitrate is always a number, so it never takes part in the layout direction. */
        fun rate(bitsPerSecond: Int): String? = when {
            bitsPerSecond <= 0 -> null
            // From one million up this gives two decimals in Mbps, so 2_500_000 gives 2.50 Mbps;
            // below, integer division gives 640_900 as 640 kbps.
            bitsPerSecond >= 1_000_000 -> ltr("%.2f Mbps".format(bitsPerSecond / 1_000_000.0))
            else -> ltr("${bitsPerSecond / 1_000} kbps")
        }

        fun channels(count: Int): String? = when {
            count <= 0 -> null
            count == 1 -> SettingsStore.text(R.string.audio_mono)
            count == 2 -> SettingsStore.text(R.string.audio_stereo)
            // Six and eight channels read as surround layouts.
            count == 6 -> "5.1"
            count == 8 -> "7.1"
            else -> SettingsStore.text(R.string.audio_channels, count)
        }
    }
}
