/*
 * Pairs an account, or null for a loading row, with an integer selection state.
 */
package app.accountlist

import app.model2.UserProfile

class AccountItem(
    val account: UserProfile?,
) {
    var state = State.DEFAULT

    companion object State {
        const val SELECTED = 1

        const val DEFAULT = 3
    }
}
