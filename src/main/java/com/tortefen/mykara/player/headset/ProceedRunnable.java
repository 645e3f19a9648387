/*
 * UI-thread step after the raw conversion, reaching the activity through the decode chain to call
 * proceedToPlayer.
 */
package com.tortefen.mykara.player.headset;

class ProceedRunnable implements Runnable {
    final SemiDecodeRunnable owner;

    ProceedRunnable(SemiDecodeRunnable pc) {
        this.owner = pc;
    }

    @Override
    public void run() {
        owner.owner.activity.proceedToPlayer();
    }
}
