/*
 * Writes each text reply it receives to the app log under a fixed label; a null reply is logged as
 * the text "null".
 */
package com.tortefen.livekara.liveroom

import app.model2.ServerApi2
import app.util2.AppHelper

class ActivityRewardLogger : ServerApi2.TextCallback {
    override fun onMessage(s: String?) {
        AppHelper.log("saveActivityReward: $s")
    }
}
