/*
 * Executable returning Unit, used as the base for Property.Setter.
 */
package reflection

interface ExecutableUnit<in V> : Executable<Unit>
