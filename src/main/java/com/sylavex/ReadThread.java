package com.sylavex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread reading framed messages from a ByteStream.
 */
public final class ReadThread extends Thread {

    private ByteStream transport;
    private Logger logger;
    private Timer timer;
    private long timerDeadline;
    private static final int bufferSize = 10 * 1024;

    private byte[] readBuffer = new byte[bufferSize];
    private int readLength;
    private static long timeoutMs = 500;

    /**
     * Buffer for all data read from stream.
     */
    private byte[] buffer = new byte[bufferSize];
    /**
     * Number of current relevant (i.e. not yet parsed) bytes in the buffer.
     */
    private int bufferLength = 0;

    /**
     * A null entry is queued when the stream closes and marks the end of the stream for
     * takeMessage() callers.
     */
    private List<ApduCommand> messages = Collections.synchronizedList(new ArrayList<ApduCommand>());

    /**
     * Waits at most once. If it wakes while the list is still empty, it returns null, the same
     * value as the end-of-stream marker, so callers cannot tell the two apart.
     */
    public final synchronized ApduCommand takeMessage() throws InterruptedException {
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("readMessage()...");
        }
        if (messages.isEmpty()) {
            // Releases this monitor so that parseMessages() and run() can add a message and call
            // notify().
            wait();
        }

        ApduCommand message = null;
        if (!messages.isEmpty()) {
            message = messages.remove(0);
        }
        return message;
    }

    public ReadThread(ByteStream transport, Logger logger) {
        this.transport = transport;
        this.logger = logger;

    }

    /**
     * A new Timer is created on every call. The previous one must already be cancelled, which the
     * read loop does before it appends data.
     */
    private void startTimer() {
        this.timer = new Timer();
        final BufferTimeoutTask task = new BufferTimeoutTask(this);
        this.timerDeadline = System.currentTimeMillis() + timeoutMs;
        this.timer.schedule(task, timeoutMs);
    }

    @Override
    public final void run() {
        // read from transport as long as it is open
        try {
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[THREAD R] ______ RUN START ______");
            }
            // Non-positive read counts (timeouts or failures) are skipped, so the loop only stops
            // on interrupt or IOException.
            while (!isInterrupted()) {
                // Puts the number of read bytes into `readLength`
                readLength = transport.read(readBuffer);

                if (readLength > 0) {
                    appendReadData();
                }
            }
        } catch (IOException e) { // connection closed
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("Closed stream " + e.getMessage());
            }
            // Queues the end marker and wakes a waiting takeMessage(). notify() needs this
            // monitor.
            synchronized (this) {
                this.messages.add(null);
                notify();
            }
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[THREAD R] ______ RUN END ______");
        }
    }


    /**
     * Trims the tail back to the last message end (3), ACK (6), NACK (21) or EOT (4). For example,
     * [2,'a',3,'c',2,'x'] with length 6 is trimmed to length 3. Because the last kept byte is 3,
     * the length is then raised to 4, which keeps 'c'.
     */
    final void discardPartialMessage() {
        synchronized (buffer) {
            // A timeout task that was already running when newer data arrived is outdated.
            if (Thread.currentThread() != this && System.currentTimeMillis() < this.timerDeadline) {
                return;
            }
            int validLength = this.bufferLength;
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[TYReadThread] >>> No complete message read after " + timeoutMs + "ms, discarding partial message");
            }
            while (this.bufferLength > 0
                    && this.buffer[this.bufferLength - 1] != 3 // drop trailing bytes back to the last message end
                    && this.buffer[this.bufferLength - 1] != 6 // ACK
                    && this.buffer[this.bufferLength - 1] != 21 // NACK
                    && this.buffer[this.bufferLength - 1] != 4) // EOT
            {
                this.bufferLength--;
            }
            // keep the byte following the message end
            if (this.bufferLength > 0 && this.bufferLength < validLength && this.buffer[this.bufferLength - 1] == 3) {
                this.bufferLength++;
            }
        }
    }

    private void appendReadData() {
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[TYReadThread] >>> " + String.format(Locale.getDefault(), "Processing Stream (length=%d) ...", readLength));
        }
        // cancels the new message timer
        if (this.timer != null) {
            // Stops the pending partial-message timeout, because the new bytes may complete the
            // message that is waiting in the buffer.
            this.timer.cancel();
            this.timer.purge();
        }

        // append any read data to buffer and parse for messages
        synchronized (buffer) {
            // May drop the oldest unparsed bytes so that readLength more bytes fit after
            // bufferLength.
            reserveCapacity(readLength);
            for (int i = 0; i < readLength; i++) {
                buffer[i + bufferLength] = readBuffer[i];
            }
            bufferLength += readLength;
            // parse messages
            parseMessages();
        }
    }

    /**
     * Drop the oldest bytes from `buffer' so that byteCount more bytes fit after `bufferLength'.
     *
     * @param byteCount number of bytes about to be appended
     */
    private void reserveCapacity(int byteCount) {
        // Lock order is buffer first, then this (taken in parseMessages). discardPartialMessage
        // only takes buffer.
        if (bufferLength > buffer.length) {
            bufferLength = buffer.length;
        }
        // For example, with a 10240-byte buffer, bufferLength 10000 and byteCount 500, the
        // overflow is 260, so the 260 oldest bytes are dropped.
        int overflow = bufferLength + byteCount - buffer.length;
        if (overflow > 0) {
            // Never shifts more than bufferLength. Since readBuffer is the same size as buffer,
            // dropping every held byte always leaves room.
            shiftBuffer(Math.min(overflow, bufferLength));
        }
    }

    /**
     * Shift all data in `buffer' by byteCount bytes to the left and update `bufferLength' accordingly.
     *
     * @param byteCount number of bytes to drop from the start of the buffer
     */
    private void shiftBuffer(int byteCount) {
        // Copies the whole array tail, not just the valid bytes. The caller must keep byteCount <=
        // bufferLength, or bufferLength goes negative.
        for (int index = 0; index < buffer.length - byteCount; index++) {
            buffer[index] = buffer[index + byteCount];
        }
        bufferLength -= byteCount;
    }

    /**
     * Synchronized so that notify() is legal. It is called with the buffer lock already held.
     */
    private synchronized void parseMessages() {
        if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
            this.logger.info("[TYReadThread] >>> Buffer content : " + TerminalFrameParser.toReadableString(this.buffer, this.bufferLength));
        }

        //checks message start
        discardInvalidBytes();

        // find complete messages and pass them to messageHandler
        byte[] message = extractMessage(buffer, bufferLength);
        // Every complete frame at the head of the buffer is queued before the loop stops. Each
        // ApduCommand gets its own copy of the bytes.
        while (message != null) {
            if (message.length == 1) {
                if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                    this.logger.info("[TYReadThread] >>> Received ACK/NACK/EOT : " + message[0]);
                }
            } else {
                if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                    this.logger.info("[TYReadThread] >>> Found complete Message");
                }
            }
            this.messages.add(new ApduCommand(message));
            // Removes the frame from the buffer before searching again, so that the next frame
            // starts at index 0.
            shiftBuffer(message.length);
            notify();
            // checks for other messages
            message = extractMessage(buffer, bufferLength);
        }
        // Leftover bytes are an incomplete frame. The timer gives it timeoutMs to complete.
        if (this.bufferLength > 0) {
            // start message timer to detect end of message
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[TYReadThread] >>> Incomplete Message, starting Timer B...");
            }
            startTimer();
        }
    }

    private void discardInvalidBytes() {
        if (this.bufferLength == 0) return;

        // Drops leading bytes until the buffer starts with a message start (2), ACK, NACK or EOT.
        // It stops at an empty buffer.
        while (buffer[0] != 2 && buffer[0] != 6 && buffer[0] != 21
                && buffer[0] != 4 && this.bufferLength > 0) {
            // skip to messageStart
            if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                this.logger.info("[TYReadThread] >>> Found incorrect first byte in buffer, skipping : " + Integer.toHexString(buffer[0]));
            }
            shiftBuffer(1);
        }

        // look for a premature messageStart
        for (int index = 0; index < this.bufferLength; index++) {
            // Looks for a message start (2) inside a message that began with 2, where the start is
            // not directly after a message end (3).
            if (buffer[0] == 2 && index > 0 && buffer[index] == 2 && buffer[index - 1] != 3) {
                // found a message Start before message end
                boolean hasMessageEnd = false;
                for (int indexMsgEnd = 0; indexMsgEnd <= index - 1; indexMsgEnd++) {
                    if (buffer[indexMsgEnd] == 3) {
                        hasMessageEnd = true;
                        break;
                    }
                }
                // No message end lies before the second start, so the earlier frame cannot
                // complete. Everything before the second start is dropped, and the remainder is
                // trimmed back to its last terminator.
                if (hasMessageEnd == false) {
                    // maybe timer has not yet detected end of current message incomplete
                    if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                        this.logger.info("[TYReadThread] >>> Found a message Start before message End ! Need to discard this message before timer detected it");
                    }
                    if (this.timer != null) {
                        this.timer.cancel();
                        this.timer.purge();
                    }
                    if (this.logger != null && this.logger.isLoggable(Level.ALL)) {
                        this.logger.info("[TYReadThread] >>> Shifting by " + index + " bytes");
                    }
                    shiftBuffer(index);
                    discardPartialMessage();
                    break;
                }
            }
        }
    }

    /**
     * Returns the index of the byte following the first 3 found at position 1 or later, but only
     * if that byte lies within indexEnd. For [2,'A',3,x] with length 4 it returns 3. The index
     * parameter is not read.
     */
    private static int findEndIndex(byte[] data, int index, int indexEnd) {
        //start searching for next msgEnd
        if (data.length > 1) {
            for (int cursor = 1; cursor < data.length - 1; cursor++) {
                if (data[cursor] == 3) {
                    if (cursor + 1 < indexEnd) {
                        return cursor + 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns a copy of the first frame, or null if none is complete. A framed message includes
     * the one byte after its 3. ACK, NACK and EOT are one-byte frames.
     */
    private byte[] extractMessage(byte[] data, int dataLength) {
        if ((data == null) || (data.length == 0) || (dataLength <= 0)) {
            return null;
        }
        switch (data[0]) {
            case 2: {
                // Found Message start
                int index = findEndIndex(data, 0, dataLength);
                if (index > 0) {
                    // copyOfRange's end is exclusive, so index + 1 keeps the byte after the
                    // message end.
                    return Arrays.copyOfRange(data, 0, index + 1);
                }
            }
            // A start without a complete end yields null, and the bytes stay buffered.
            break;
            case 6: { // Acknowledge frame
                return Arrays.copyOfRange(data, 0, 1);
            }

            case 21: { // NACK
                return Arrays.copyOfRange(data, 0, 1);
            }

            case 4: { // EOT
                return Arrays.copyOfRange(data, 0, 1);
            }

            default: {
            }
            break;
        }

        return null;
    }
}
