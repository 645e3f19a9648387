/*
 * Runs a select through one atomically swapped state field. Clause objects queue up as a list, one
 * clause wins by swapping the state to its ClauseNode, and cancellation swaps in a terminal
 * marker. doSelect is the retrying core behind trySelect and selectResult and returns a code from
 * 0 to 3. e and invoke cancel, disposing each clause's handle and clearing the clause list. result
 * holds the chosen message, a value passed to resume, or the marker set on cancel.
 */
package continuation

import dg.b3_2
import dg.c1_2
import dg.k_2
import dg.m_2
import app.coroutines.e0_2
import continuation.c_2
import continuation.d_2
import mf.g_2
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * Select instance that keeps its registered clauses and settles which one of them is selected.
 */
open class CancellableContinuation<R>
constructor(override val context: g_2): k_2(), SelectInstance<R>, b3_2 {
    @Volatile
    private var state: Any? = null
    private var clauses: MutableList<ClauseNode>? = null
    private var result: Any? = null

    private var delegate: Any? = null
    private var resumeMode: Int = 0

    override fun a(task: e0_2<*>, resumeMode: Int) {
        this.delegate = task
        this.resumeMode = resumeMode
    }

    override fun resume(value: Any?) {
        this.result = value
    }

    override fun trySelect(clauseObject: Any, message: Any?): Boolean {
        // Only code 0, meaning this clause won, counts as success; queued (1), cancelled (2) and
        // lost (3) all give false.
        return doSelect(clauseObject, message) == 0
    }

    public override fun e(cause: Throwable?) {
        // Retries until it swaps whatever state it read for the c_2.d() value, which doSelect
        // later reports as 2; if the state already equals c_2.e(), it returns and nothing is
        // disposed.
        while (true) {
            val toCancel = stateUpdater.get(this)
            if (toCancel === c_2.e()) return
            if (stateUpdater.compareAndSet(this, toCancel, c_2.d())) break
        }
        // With no clause list, nothing is disposed and result is left unchanged.
        val clauses = this.clauses ?: return
        for (clause in clauses) {
            clause.disposeHandle()
        }
        this.result = c_2.c()
        this.clauses = null
    }

    override fun invoke(cause: Throwable?) {
        e(cause)
    }

    private fun findClause(clauseObject: Any?): ClauseNode? {
        val clauses = clauses ?: return null
        // Matched by identity, so a clause object must be the same instance that was registered.
        val clause = clauses.find { it.obj === clauseObject }
        if (clause == null) {
            // A missing object is an error rather than a retry; only a null list gives null.
            throw IllegalStateException("Clause with object $clauseObject is not found")
        }
        return clause
    }

    // 0: this clause was selected, 1: the clause object was queued,
    // 2: cancelled or the resume failed, 3: a clause was already selected
    private fun doSelect(clauseObject: Any, message: Any?): Int {
        while (true) {
            val state = stateUpdater.get(this)
            when (state) {
                is m_2 -> {
                    val clause = this.findClause(clauseObject) ?: continue
                    // The handler is built before the swap, so if another thread changes the state
                    // first, the loop retries with a fresh handler.
                    val undelivered = clause.invokeOnCancel(this, message)
                    if (!stateUpdater.compareAndSet(this, state, clause)) continue
                    // selected
                    this.result = message
                    // After winning, c_2.g judges from the previous state and the handler whether
                    // the resume went through; if not, result is cleared and the caller gets 2.
                    return if (c_2.g(state, undelivered)) {
                        0
                    } else {
                        this.result = null
                        2
                    }
                }
                // Covers every state except a ClauseNode; a ClauseNode means a clause already won
                // and falls to the last branch, which returns 3.
                !is CancellableContinuation<*>.ClauseNode -> {
                    when (state) {
                        c_2.e() -> return 3
                        c_2.d() -> return 2
                        // The first queued object replaces the c_2.f() state with a one-element
                        // list.
                        c_2.f() -> if (stateUpdater.compareAndSet(this, state, listOf(clauseObject)))
                            return 1
                        else -> {
                            // Any other state must be the list of queued objects.
                            if (state !is List<*>)
                                throw IllegalStateException("Unexpected state: $state")

                            // The plus operator builds a new list, so the list read is never
                            // mutated and the swap compares against that exact instance; for
                            // example [a] becomes [a, b], and a failed swap re-reads the state and
                            // tries again.
                            if (stateUpdater.compareAndSet(this, state, state + clauseObject))
                                return 1
                        }
                    }
                }
                else -> return 3
            }
        }
    }

    inner class ClauseNode{

        fun invokeOnCancel(selectInstance: SelectInstance<*>, argument: Any?): ((cause: Throwable) -> Unit)? {
            // Passes the node's own stored message plus the caller's argument; with no factory
            // set, the result is null.
            return cancelHandlerFactory?.invoke(selectInstance, this.message, argument)
        }

        fun disposeHandle() {
            val handle = this.handle
            when (handle) {
                is e0_2<*> -> {
                    // Here resumeMode is the node's own field, which shadows the outer one, while
                    // context is the outer instance's.
                    handle.o(resumeMode, null, context)
                }
                is c1_2 -> handle.dispose()
                else -> {}
            }
        }
        private var message: Any? = null
        /**
         * Receives the select instance, the stored message and the argument, and may return null
         * for no handler.
         */
        var cancelHandlerFactory: ((SelectInstance<*>, Any?, Any?) -> ((cause: Throwable) -> Unit)?)? = null
        lateinit var obj: Any
        var handle: Any? = null
        var resumeMode: Int = 0
    }


    fun selectResult(clauseObject: Any, message: Any?): d_2 {
        // Maps doSelect's 0 to 3 code through c_2.b.
        return c_2.b(doSelect(clauseObject, message))
    }
    companion object{
        /**
         * Built once for all instances and targets the private "state" field by name.
         */
        private val stateUpdater = AtomicReferenceFieldUpdater.newUpdater<CancellableContinuation<*>, Any> (
            CancellableContinuation::class.java,
            Any::class.java,
            "state"
        )
    }
}
