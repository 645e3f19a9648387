/*
 * Room event listener in which only the members update has a body that runs anything, and it
 * throws NotImplementedError. The points and moderator callbacks return without acting, so those
 * events are dropped.
 */
package com.tortefen.livekara.liveroom

import app.liveroom.RoomController
import app.json.SafeJsonObject

class LiveRoomLifecycleListener : RoomController.RoomEventListener {
    override fun onMembersUpdated(liveRoom: RoomController?) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onUserPointsUpdated(
        liveRoom: RoomController?,
        data: SafeJsonObject?
    ) {
    }

    override fun onRoomPointsUpdated(
        liveRoom: RoomController?,
        data: SafeJsonObject?
    ) {
    }

    override fun onModeratorChanged(liveRoom: RoomController) {

    }
}
