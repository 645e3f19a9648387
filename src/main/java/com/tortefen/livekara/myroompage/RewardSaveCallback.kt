/*
 * Logs whether the claimReward request sent from MyRoomFragment.onStart succeeded or failed, and
 * ignores the code and payload.
 */
package com.tortefen.livekara.myroompage

import app.model2.ServerApi
import app.util2.AppHelper

class RewardSaveCallback : ServerApi.ObjectCallback {
    override fun onSuccess(code: Int, obj: Any?) {
        AppHelper.log("saveActivityReward success")
    }

    override fun onError(code: Int, msg: String?) {
        AppHelper.log("saveActivityReward failed")
    }
}
