package com.sylavex;

import java.util.TimerTask;

/**
 * Scheduled by ReadThread when a frame is incomplete: drops the partial frame once no more bytes
 * came in time.
 */
final class BufferTimeoutTask extends TimerTask {

    private final ReadThread readThread;

    BufferTimeoutTask(ReadThread readThread) {
        this.readThread = readThread;
    }

    @Override
    public final void run() {
        readThread.discardPartialMessage();
    }
}
