/*
 * Sealed base type that MainDispatcherLoader exposes as its main dispatcher.
 */
package app.dispatch

import dg.h2_2
import dg.t0_2

internal sealed class MainDispatcher: h2_2(), t0_2
