/*
 * Turns a per-campaign content-type function into an index-based one by reading items at that
 * index.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignDto

class ItemContentTypeAt(
    private val contentType: (CampaignDto) -> Any?,
    private val items: List<CampaignDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
