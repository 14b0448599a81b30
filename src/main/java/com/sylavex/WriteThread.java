/*
 * Sends ApduCommand frames through a ByteStream on the calling thread. run is empty, so starting
 * this thread adds no background sending.
 */
package com.sylavex;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class WriteThread extends Thread {

    private ByteStream connection;
    private Logger logger;

    public WriteThread(ByteStream connection, Logger logger) {
        super();
        this.connection = connection;
        this.logger = logger;
    }

    /**
     * The write happens before logging, and the readable and hex forms are built only when
     * Level.ALL is loggable.
     */
    public final void writeMessage(final ApduCommand message) throws IOException {
        connection.write(message.data);

        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[TYWriteThread] Message sent : " + TerminalFrameParser.toReadableString(message.data, message.length()));
            this.logger.info("[TYWriteThread] Message sent : " + HexCodec.encode(message.data));
        }
    }

    @Override
    public final void run() {
        // messages are written synchronously by writeMessage()
    }

}
