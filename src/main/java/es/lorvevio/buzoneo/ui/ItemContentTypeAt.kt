package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignDto

class ItemContentTypeAt(
    private val contentType: Function1<CampaignDto, Any?>,
    private val items: List<CampaignDto>,
) : Function1<Int, Any?> {
    /**
     * Works like ItemKeyAt but returns the item's content type, which may be null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
