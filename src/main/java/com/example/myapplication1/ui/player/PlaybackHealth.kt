package com.example.myapplication1.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.myapplication1.R
import com.example.myapplication1.data.SettingsStore
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Stream diagnostics for the player overlay.
 *
 * Turns the player's raw signals (stalls, decoder errors, load errors,
 * dropped frames, reconnects, buffer depth, throughput) into one reading:
 * where the problem most likely lives, and what the person can do about it.
 *
 *  - **Network:** repeated rebuffers with a shallow buffer, backed by
 *    throughput short of the stream's bit rate or by the absence of load errors.
 *  - **Source:** load errors and reconnects that keep coming back while the
 *    throughput does not point at the connection.
 *  - **Device:** repeated decoder errors, or heavy frame loss above a deep
 *    buffer.
 *
 * The diagnosis is a pure function of a [HealthSignals] snapshot.
 */

/** Dropped-frame ratio at/above which [HealthSignals] counts as heavy loss.
 *  A modest drop is ignored. */
const val DroppedFrameRatio = 0.02
const val HealthWindowMs = 30_000L
/**
 * Heavy loss also needs at least this many dropped frames, so a small sample cannot pass on ratio
 * alone: 10 dropped of 200 rendered is 5% but is not heavy.
 */
const val MinDroppedFrames = 30
/** A problem signal must happen this many times before we call it a pattern,
 *  not a blip. */
const val MinRepeats = 2
/** Don't diagnose until the player has watched this long. */
const val MinWatchMs = 20_000L
/** Throughput below the stream bit rate times this factor => network can't keep up. */
const val ThroughputHeadroom = 1.2
/** Buffer-ahead depth that separates a shallow buffer from a deep one. */
const val LowBufferMs = 1_500L

/** Classify the most likely source of trouble. Evidence-gated: too short a
 *  watch or too few problem signals reads as healthy. */
fun diagnose(s: HealthSignals): Diagnosis {
    // A short watch reads as healthy whatever the counts are.
    if (s.watchedMs < MinWatchMs) return Diagnosis.Healthy

    // With no rendered frames the ratio is 0.0 rather than a NaN from 0 / 0.0, so heavy loss
    // cannot be flagged.
    val dropRatio =
        if (s.renderedFrames > 0) s.droppedFrames / s.renderedFrames.toDouble() else 0.0
    // Heavy frame loss counts as two problem signals.
    val heavyDrops = s.droppedFrames >= MinDroppedFrames && dropRatio >= DroppedFrameRatio
    // Heavy drops alone reach MinRepeats. One rebuffer plus heavy drops gives 1 + 2 = 3.
    val total = s.rebuffers + s.decoderErrors + s.loadErrors + s.reconnects +
        (if (heavyDrops) 2 else 0)
    if (total < MinRepeats) return Diagnosis.Healthy

    // True when the minimum buffer ahead stayed above LowBufferMs, which is the deep-buffer case
    // the branches below test for.
    val deepBuffer = s.minBufferAheadMs > LowBufferMs
    // Needs both rates known and positive. At streamBps 3_000_000 the bar is 3_600_000, so a
    // throughput of 3_200_000 counts as network.
    val network =
        s.streamBps > 0 && s.throughputBps > 0 && s.throughputBps < s.streamBps * ThroughputHeadroom

    // The first match wins, so repeated decoder errors outrank repeated stalls. Signals that pass
    // the gate but fit no branch, such as one rebuffer and one decoder error, fall to Unstable.
    return when {
        // Repeated decoder errors, or heavy drops with a deep buffer, point at
        // the device.
        s.decoderErrors >= MinRepeats || (heavyDrops && deepBuffer) -> Diagnosis.Device
        // Repeated stalls with a shallow buffer, backed either by throughput
        // below the need or by the absence of load errors.
        s.rebuffers >= MinRepeats && !deepBuffer && (network || s.loadErrors == 0) ->
            Diagnosis.Network
        // Errors that keep coming back while throughput does not point at the
        // connection.
        s.loadErrors + s.reconnects >= MinRepeats && !network -> Diagnosis.Source
        else -> Diagnosis.Unstable
    }
}

/** The plainest message for a [diagnosis]. Strings are resolved through a
 *  [text] lookup (defaulting to the active language store), so callers can
 *  inject a fixed translation reader. Healthy carries no cause or advice;
 *  every problem names a headline, a cause and an advice. */
fun messageFor(diagnosis: Diagnosis, text: (Int) -> String = SettingsStore::text): HealthMessage {
    // Every label is looked up on each call, whatever the diagnosis. Each branch lists the lines
    // in the same order (connection, server, player, device), and the badge draws them in list
    // order.
    val connection = text(R.string.health_link_internet)
    val server = text(R.string.health_link_server)
    val player = text(R.string.health_link_channel)
    val device = text(R.string.health_link_device)
    val okState = text(R.string.health_state_excellent)
    val okLong = text(R.string.health_state_steady)
    val okShort = text(R.string.health_state_normal)
    return when (diagnosis) {
        Diagnosis.Healthy -> HealthMessage(
            "🟢", text(R.string.health_healthy),
            listOf(
                HealthLine(connection, okState),
                HealthLine(server, okLong),
                HealthLine(player, okLong),
                HealthLine(device, okShort)
            ),
            cause = null, advice = null
        )
        // Only the connection line is unsettled, so only it renders bold.
        Diagnosis.Network -> HealthMessage(
            "🔴", text(R.string.health_network),
            listOf(
                HealthLine(connection, text(R.string.health_state_weak), settled = false),
                HealthLine(server, okLong),
                HealthLine(player, okLong),
                HealthLine(device, okShort)
            ),
            cause = text(R.string.health_network_cause),
            advice = text(R.string.health_network_advice)
        )
        Diagnosis.Source -> HealthMessage(
            "🔴", text(R.string.health_source),
            listOf(
                HealthLine(connection, okState),
                HealthLine(server, okLong),
                HealthLine(player, text(R.string.health_state_unsteady), settled = false),
                HealthLine(device, okShort)
            ),
            cause = text(R.string.health_source_cause),
            advice = text(R.string.health_source_advice)
        )
        Diagnosis.Device -> HealthMessage(
            "🟡", text(R.string.health_device),
            listOf(
                HealthLine(connection, okState),
                HealthLine(server, okLong),
                HealthLine(player, okLong),
                HealthLine(device, text(R.string.health_state_struggling), settled = false)
            ),
            cause = text(R.string.health_device_cause),
            advice = text(R.string.health_device_advice)
        )
        // The only diagnosis that changes the connection and server states away from okState and
        // okLong.
        Diagnosis.Unstable -> HealthMessage(
            "🟠", text(R.string.health_unstable),
            listOf(
                HealthLine(connection, text(R.string.health_state_good)),
                HealthLine(server, text(R.string.health_state_unknown)),
                HealthLine(player, text(R.string.health_state_unsteady), settled = false),
                HealthLine(device, okShort)
            ),
            cause = text(R.string.health_unstable_cause),
            advice = text(R.string.health_unstable_advice)
        )
    }
}

/** Headline type size; only labelMedium's size is overridden. */
private val HeadlineSize = 12.sp

/** Checklist body type size; only labelSmall's size is overridden. */
private val DetailSize = 10.sp

/** Mood-coded badge: a small colored dot, the plain headline, then the
 *  four-line checklist (internet, server, channel, device) with a state on
 *  each. Unsettled states render bold in the primary color. */
@Composable
fun HealthBadge(diagnosis: Diagnosis, modifier: Modifier = Modifier) {
    // The default lookup reads SettingsStore on every recomposition, so the text follows the
    // active language.
    val message = messageFor(diagnosis)
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(7.dp))
            .padding(horizontal = 11.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(message.badge, style = BadgeDotStyle)
            Spacer(Modifier.width(5.dp))
            Text(
                message.headline,
                color = MoodColors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.labelMedium.copy(fontSize = HeadlineSize)
            )
        }
        Spacer(Modifier.height(7.dp))
        message.lines.forEach { line ->
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = MoodColors.textTertiary)) {
                        append(line.label + ": ")
                    }
                    // An unsettled state is drawn bold in the primary color so the failing link
                    // stands out.
                    withStyle(
                        SpanStyle(
                            color = if (line.settled) MoodColors.textSecondary else MoodColors.textPrimary,
                            fontWeight = if (line.settled) FontWeight.Normal else FontWeight.Bold
                        )
                    ) {
                        append(line.state)
                    }
                },
                style = MaterialTheme.typography.labelSmall.copy(fontSize = DetailSize)
            )
            // This also follows the last line, leaving 2.dp of extra space at the bottom.
            Spacer(Modifier.height(2.dp))
        }
    }
}

/** Type for the colored badge dot. */
private val BadgeDotStyle: TextStyle
    /**
     * The getter is composable because MaterialTheme.typography can only be read during
     * composition. It builds a new style on each access.
     */
    @Composable get() = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp)
