/*
 * Labels the instructions confirm button, asking the user to scroll to the end until confirming is
 * allowed.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.InstructionsConfirmText(canConfirm: Boolean) {
    Text(if (canConfirm) "He leído todo" else "Desplaza hasta el final")
}
