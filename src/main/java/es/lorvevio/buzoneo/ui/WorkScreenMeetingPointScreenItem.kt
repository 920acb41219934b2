/*
 * Hosts the meeting-point screen as a lazy-list item, passing the state's meeting point and both
 * callbacks straight through.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class WorkScreenMeetingPointScreenItem(
    private val state: MainUiState,
    private val onOpenFreeMap: () -> Unit,
    private val onAcknowledgeMeetingPoint: () -> Unit
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
            // Only meetingPoint is read from state here.
            MeetingPointScreen(
                meetingPoint = state.meetingPoint,
                onOpenFreeMap = onOpenFreeMap,
                onAcknowledgeMeetingPoint = onAcknowledgeMeetingPoint
            )
    }
}
