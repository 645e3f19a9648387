/*
 * Chat listener whose comment and gift callbacks throw NotImplementedError when invoked.
 * Special-gift events return without doing anything, so that data is ignored.
 */
package com.tortefen.livekara.liveroom

import app.liveroom.RoomController
import app.json.SafeJsonObject

class UnsupportedLiveRoomListener : RoomController.ChatListener {
    override fun onComment(
        liveRoom: RoomController?,
        commentData: SafeJsonObject?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onGiftReceived(
        liveRoom: RoomController?,
        data: SafeJsonObject?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onSpecialGift(
        liveRoom: RoomController?,
        data: SafeJsonObject?
    ) {
    }

}
