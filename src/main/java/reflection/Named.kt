package reflection

/**
 * name() may return null, so callers must handle a missing name.
 */
interface Named<out T> : Declaration, Annotated {
    fun name(): String?
}
