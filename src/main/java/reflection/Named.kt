/*
 * Declaration container able to report a name, which may be null.
 */
package reflection

import kotlin.reflect.KAnnotatedElement as Annotated
import kotlin.reflect.KDeclarationContainer as Declaration

interface Named<out T> : Declaration, Annotated {
    fun name(): String?
}
