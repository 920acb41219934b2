/*
 * Invoked as a lazy list item, it renders its message through Notice, with Green as the second
 * argument.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorkScreenGreenNoticeItem(
    private val message: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            Notice(message, Green)
    }
}
