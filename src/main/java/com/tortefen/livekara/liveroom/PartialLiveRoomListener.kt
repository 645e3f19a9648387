/*
 * Turn listener for the live room controller in which onTurnRegistered is the only callback that
 * returns normally. Every other turn callback throws NotImplementedError when it is invoked, so
 * any caller that dispatches those events to this listener gets that exception. Nothing is stored
 * between calls, and no call order is assumed.
 */
package com.tortefen.livekara.liveroom

import app.liveroom.RoomController
import app.model2.QueueEntry

class PartialLiveRoomListener : RoomController.TurnListener {
    override fun onTurnRegisterSuccess(
        liveRoom: RoomController?,
        queueEntry: QueueEntry?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnBegin(
        liveRoom: RoomController?,
        data: String?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnApproved(
        liveRoom: RoomController?,
        queueEntry: QueueEntry?,
        isApproved: Boolean
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnStarted(
        liveRoom: RoomController?,
        queueEntry: QueueEntry?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnsChanged(
        liveRoom: RoomController?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnRemoved(
        liveRoom: RoomController?,
        queueEntry: QueueEntry?,
        queueId: Long
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnRegistered(
        liveRoom: RoomController?,
        queueEntry: QueueEntry?
    ) {
        // The room property is read through a safe call and its value is discarded, so a null
        // liveRoom means nothing is done and no other state changes here.
        liveRoom?.room
    }

    override fun onTurnEnded(
        liveRoom: RoomController?,
        queueEntry: QueueEntry?,
        postSongDurationInMilliSeconds: Int
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    override fun onTurnTimeout(
        liveRoom: RoomController?,
        data: String?
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

}
