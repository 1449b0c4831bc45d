/*
 * Draws one row of a category list inside a lazy list. It looks up the category at the given
 * index, checks whether that row is the selected one, and shows its title on a rounded 38 dp strip
 * whose tint depends on the selection and on whether the list is active. Tapping the row passes
 * its index back through onTap.
 */
package com.example.myapplication1.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

import com.example.myapplication1.data.CatalogCategory
import com.example.myapplication1.ui.components.onTouchTap
import com.example.myapplication1.ui.theme.MoodColors

/**
 * Holds one snapshot of the list state; selected is compared with each index, so a value outside
 * the items' range highlights no row.
 */
internal class CategoryListItem(
    private val items: List<CatalogCategory>,
    private val selected: Int,
    private val onTap: (Int) -> Unit,
    private val active: Boolean,
) {
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        val highlighted = index == selected
        val onClick = { onTap(index) }
        // The selected row of an active list gets 16% white, the selected row of an inactive list
        // gets 7%, and every other row gets none.
        val bg = when {
            highlighted && active -> Color.White.copy(0.16f)
            highlighted -> Color.White.copy(0.07f)
            else -> Color.Transparent
        }
        // Background comes before padding in the chain, so the tint fills the whole row and only
        // the text is inset by 10 dp.
        Box(
            modifier = Modifier
                .onTouchTap(onClick)
                .fillMaxWidth()
                .height(38.dp)
                .background(bg, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                category.title,
                style = MaterialTheme.typography.titleSmall,
                color = MoodColors.textPrimary,
                fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
