/*
 * Callback interface with a float offset-and-position notification and an integer
 * position-and-value notification.
 */
package app.feed

interface PositionListener {
    fun onOffsetChanged(value: Float, position: Float)
    fun onPositionChanged(position: Int, value: Int)
}
