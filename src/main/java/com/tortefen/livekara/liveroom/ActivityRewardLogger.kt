package com.tortefen.livekara.liveroom

import app.model2.ServerApi2
import app.log.Logger2

class ActivityRewardLogger : ServerApi2.TextCallback {
    /**
     * The server reply is only logged. A null reply is logged as the text "null".
     */
    override fun onMessage(s: String?) {
        Logger2.log("saveActivityReward: $s")
    }
}
