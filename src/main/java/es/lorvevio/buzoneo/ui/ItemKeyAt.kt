/*
 * Turns a per-campaign key function into an index lookup; indexes outside items throw.
 */
package es.lorvevio.buzoneo.ui

import es.lorvevio.buzoneo.data.remote.CampaignDto

class ItemKeyAt(
    private val key: (CampaignDto) -> Any,
    private val items: List<CampaignDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
