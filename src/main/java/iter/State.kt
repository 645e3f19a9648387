package iter

/**
 * Where AbstractIterator stands: a value is ready, none is computed yet, the end is reached, or
 * computeNext returned without setting either.
 */
internal enum class State {
    Ready, NotReady, Done, Failed
}
