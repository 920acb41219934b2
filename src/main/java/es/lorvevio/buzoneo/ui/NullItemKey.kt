package es.lorvevio.buzoneo.ui

object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument and always returns null, whatever is passed in.
     */
    override fun invoke(p1: Any?): Any? = null
}
