/*
 * Invoked as a lazy list item, it shows MeetingPointActiveCard for one point and passes both
 * callbacks through unchanged.
 */
package es.lorvevio.buzoneo.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import es.lorvevio.buzoneo.data.remote.MeetingPointDto

internal class WorkScreenMeetingPointItem(
    private val point: MeetingPointDto,
    private val onOpenFreeMap: () -> Unit,
    private val onAcknowledgeMeetingPoint: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
            // The names differ here: the card's onAcknowledge receives onAcknowledgeMeetingPoint.
            MeetingPointActiveCard(
                point = point,
                onOpenFreeMap = onOpenFreeMap,
                onAcknowledge = onAcknowledgeMeetingPoint
            )
    }
}
