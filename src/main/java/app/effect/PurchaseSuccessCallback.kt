/*
 * Ends a purchase: hides loading and reports success, whatever state it receives.
 */
package app.effect

import app.model2.ServerApi2

class PurchaseSuccessCallback(private val dialog: EffectPurchaseDialog) : ServerApi2.StatusCallback{
    override fun onResult(state: Int, message: String?) {
        dialog.fragment.hideLoading()
        dialog.callback.invoke(true, null)
    }
}
