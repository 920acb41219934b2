/*
 * Content-type function that returns null for every item, whatever is passed.
 */
package es.lorvevio.buzoneo.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
