/*
 * Pairs a user profile with the cell type that RankingAdapter uses to pick a row layout; equality
 * and hashing cover both fields, and toString uses its own label.
 */
package rank

import app.model2.UserProfile

data class RankingItem(val account: UserProfile, val cellType: Int) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RankingItem) return false

        if (account != other.account) return false
        return cellType == other.cellType
    }

    override fun hashCode(): Int {
        return 31 * account.hashCode() + cellType
    }

    override fun toString(): String {
        return "BXHUserComponent(VTAccount=$account, cellType=$cellType)"
    }
}
