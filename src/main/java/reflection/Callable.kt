/*
 * Callable member contract: invocation by position or map, plus parameter, return, visibility and
 * modifier metadata.
 */
package reflection

import kotlin.reflect.KAnnotatedElement as Annotated
import kotlin.reflect.KType as TypeRef

interface Callable<out R> : Annotated {
    fun call(vararg partArr: Any?): R
    /**
     * Arguments are keyed by Any rather than by typed parameter objects.
     */
    fun callBy(partMap: Map<Any, Any?>): R

    val parameters: List<Any>
    val returnType: TypeRef
    val typeParameters: List<Any>

    val visibility: Visibility?
    val isAbstract: Boolean
    val isFinal: Boolean
    val isOpen: Boolean
    val isSuspend: Boolean
}
