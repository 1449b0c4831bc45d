/*
 * Draws a decorative, non-interactive background for sign-in screens by stacking three full-size
 * layers in one Box: a tilted, enlarged grid of gradient tiles, then a dark diagonal veil, then a
 * faint radial glow. The tile grid builds its 56 artworks once and lays them out column by column,
 * so the flat list index is col * Rows + row. Layer order matters because later children draw on
 * top, so the veil dims the tiles and the glow sits above both.
 */
package com.example.myapplication1.ui.signin

import androidx.compose.foundation.background
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.myapplication1.data.Artwork
import com.example.myapplication1.ui.theme.MoodColors
import com.example.myapplication1.ui.theme.MoodTvTheme

/**
 * Static backdrop for the sign-in screens: a tilted wall of gradient tiles, covered by a
 * dimming veil and a faint gold glow.
 */
@Composable
fun SignInBackdrop(modifier: Modifier = Modifier) {
    // clipToBounds stops the scaled, rotated wall from drawing past this Box, since graphicsLayer
    // transforms do not change layout bounds.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MoodColors.background)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn first, so it sits under both overlays.
        PosterWall()

        // Readability veil, darkening from the top-start toward the bottom-end corner.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(
                            MoodColors.background.copy(alpha = 0.50f),
                            MoodColors.background.copy(alpha = 0.88f),
                        ),
                    ),
                ),
        )

        // A faint warm glow fading out from the center.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            MoodColors.gold.copy(alpha = 0.06f),
                            Color.Transparent,
                        ),
                        radius = 1000f,
                    ),
                ),
        )
    }
}

/**
 * Together with Rows this gives 8 * 7 = 56 tiles.
 */
private const val Columns = 8
private const val Rows = 7

@Composable
private fun PosterWall() {
    // remember keeps the same list across recompositions; keys run from "mood-wall-0" to
    // "mood-wall-55".
    val tiles = remember { List(Columns * Rows) { Artwork.of("mood-wall-$it") } }

    val wallModifier = Modifier
        .fillMaxSize()
        .graphicsLayer {
            // The wall is tilted and scaled by 1.7 on both axes around its center, the default
            // graphicsLayer origin.
            rotationZ = -14f
            scaleX = 1.7f
            scaleY = 1.7f
        }
        .alpha(0.75f)

    // Each column takes weight(1f), so the width left after seven 12.dp gaps is split evenly
    // across the eight columns.
    Row(
        modifier = wallModifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Even columns shift up by 34.dp and odd columns down by 22.dp, so column 0 is raised and
        // column 1 lowered.
        repeat(Columns) { col ->
            // Stagger alternate columns vertically.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .offset(y = if (col % 2 == 0) (-34).dp else 22.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // For col 2 and row 3 the tile index is 2 * 7 + 3 = 17.
                repeat(Rows) { row ->
                    val artwork = tiles[col * Rows + row]
                    // Clipping comes before background so the gradient itself gets the rounded
                    // corners.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(TileHeight)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                Brush.verticalGradient(listOf(artwork.top, artwork.bottom)),
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Seven 132.dp tiles plus six 12.dp gaps make each column 996.dp tall before scaling.
 */
private val TileHeight: Dp = 132.dp

@Preview(showBackground = true)
@Composable
private fun SignInBackdropPreview() {
    MoodTvTheme { SignInBackdrop() }
}

/*
 * Holds one reusable composable lambda that draws SignInBackdrop with default arguments.
 */
object ComposableSingletonsSignInBackdrop {
    /**
     * Held in a val, so every read returns the same lambda instance.
     */
    val backdropLambda: @Composable () -> Unit = {
        SignInBackdrop()
    }
}
