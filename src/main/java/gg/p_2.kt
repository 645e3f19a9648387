/*
 * A collector whose every emit throws the stored Throwable a.
 */
package gg

import kotlinx.coroutines.flow.FlowCollector

class p_2 : FlowCollector<Any?> {

    lateinit var a: Throwable

    override suspend fun emit(value: Any?) {
        throw a
    }
}
