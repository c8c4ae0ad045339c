/*
 * Fills a lazy list with effect-mode choices. When invoked with a LazyListScope, it adds four
 * full-width clickable cards. Each card shows modeName for its index and passes that index to the
 * change callback when tapped.
 */
package com.zendano.scanking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChangingEffectItems(private val change : (Int) -> Unit) :
    Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // One selectable card per effect mode
        for (i in 0 until 4) {
            // Each card is its own lazy item and captures its own i, so tapping the third card
            // calls change(2).
            lazyColumn.item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = {
                            change(i)
                        })
                ) {
                    Text(
                        text = modeName(i),
                        modifier = Modifier.padding(10.dp)
                    )
                }
            }
        }
    }
}
