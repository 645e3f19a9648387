/*
 * An offer's nullable policy, price and enabled flag, with a no-op fetchOffer default.
 */
package app.offers

import app.policy.Policy

interface OfferSource {
    val policy: Policy?
    val price: Double?
    val isEnabled: Boolean?
    suspend fun fetchOffer() = Unit
}
