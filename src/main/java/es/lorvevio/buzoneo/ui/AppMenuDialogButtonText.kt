/*
 * Renders a menu dialog button's label as plain, unstyled text in its row.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AppMenuDialogButtonText(tab: String) {
    Text(tab)
}
