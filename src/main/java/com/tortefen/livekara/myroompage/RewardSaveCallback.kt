package com.tortefen.livekara.myroompage

import app.model2.ServerApi
import logging.Logger2

/**
 * The outcome of a reward claim is only logged; neither branch changes state.
 */
class RewardSaveCallback : ServerApi.ObjectCallback {
    override fun onSuccess(code: Int, obj: Any?) {
        Logger2.log("saveActivityReward success")
    }

    override fun onError(code: Int, msg: String?) {
        Logger2.log("saveActivityReward failed")
    }
}
