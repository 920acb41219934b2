package es.lorvevio.buzoneo.data.remote

import kotlinx.serialization.Serializable

/**
 * A list reply wrapped in a data field.
 */
@Serializable
data class PageDto<T>(
    val data: List<T> = emptyList(),
)
