/*
 * Shows AppTabs as a lazy list item, bound to the caller's MutableState that holds the selected
 * tab.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WorkScreenTabsItem(
    private val selectedTab: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // Reading value here makes this item recompose whenever onTabSelected writes a new
            // tab.
            AppTabs (
                selectedTab = selectedTab.value,
                onTabSelected = { selectedTab.value = it }
            )
    }
}
