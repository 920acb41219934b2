package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignDto

class ItemKeyAt(
    private val key: Function1<CampaignDto, Any>,
    private val items: List<CampaignDto>,
) : Function1<Int, Any> {
    /**
     * Turns a list index into the key of the item at that index. The index must lie within items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
