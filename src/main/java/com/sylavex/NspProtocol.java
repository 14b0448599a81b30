/*
 * Frames byte messages over a NetworkInterface link as numbered blocks, each ending with a marker
 * byte and a CRC and answered by a one-byte ACK or NAK. receive calls readFirstBlock, which calls
 * readHeader, and then calls readNextBlock for each further block, copying the payloads into one
 * array sized from the header's length field. send cuts data into blockSize chunks, puts a
 * metadata header in front of the first chunk and resends a chunk after a NAK, timeout or stray
 * byte, up to three tries. The static blockSize is shared by every instance: readHeader can raise
 * it, and later sends then use the larger value.
 */
package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;

import java.util.Locale;
import java.util.logging.Level;

/**
 * NSP framing: sends and receives data in CRC-checked blocks with ACK/NAK handshaking.
 */
public final class NspProtocol {
    /**
     * All reads, writes and input purges go through this link. The callers here treat a receive
     * result of 0 as a timeout and a negative result as a broken connection.
     */
    private final NetworkInterface transport;

    /**
     * Written after each block that arrives intact; readHeader also drops this byte when it leads
     * a header.
     */
    private static final byte[] ackBytes = new byte[]{6};

    /**
     * Sent to ask for a block again; send() also sends it after a timeout, before resending its
     * frame.
     */
    private static final byte[] nakBytes = new byte[]{21};

    /**
     * Header of the first outgoing frame: STX, a type byte, four length bytes, two block-size
     * bytes and two block-number bytes, 1 + 1 + 4 + 2 + 2 = 10.
     */
    private static final int framePadding = 10;

    /**
     * Incoming header: STX, a type byte, four length bytes and two block-length bytes. The two
     * block-number bytes that follow are read as part of the first block.
     */
    private static final int headerLength = 8;
    private static final short stxCode = 0x02;
    private static final short ackCode = 0x06;
    /**
     * Written after each block's data and covered by the CRC.
     */
    private static final short blockMarker = 0x03;
    /**
     * With the extra 1 subtracted in receive(), this strips the two block-number bytes, the marker
     * and the two CRC bytes from the first block's length.
     */
    private static final short frameOverhead = 4;
    /**
     * Upper limit for the header's second byte; values from 5 upward switch blockSize to 32768.
     */
    private static final short maxBlockLength = 32;
    /**
     * Static and not final: readHeader can set it to 32768, nothing shown sets it back, and so
     * later send() calls by any instance use the larger chunks.
     */
    private static int blockSize = 2048;

    /**
     * Base timeouts for transport.receive. Block reads add a quarter of the byte count they still
     * expect, for example 1500 + 2054 / 4 = 2013 for a 2054-byte block.
     */
    private static final int shortTimeout = 1500;
    private static final int longTimeout = 2000;
    private static final int sendTimeout = 3500;

    /**
     * Static and optional: when it is set and has a uiCallback, send() posts progress messages for
     * transfers of more than ten blocks.
     */
    public static AllPosClient client = null;

    public NspProtocol(NetworkInterface cldi) {
        transport = cldi;
    }

    /**
     * Fills data[0..7] with the header and parses it, storing the message length in
     * messageLength.counter. Returns 1 on success, 0 on a timeout and -1 on a broken link or an
     * invalid header.
     */
    private int readHeader(byte[] data, AppConfig messageLength, int firstTimeout) {
        int k = 0;
        int timeout;
        int maxLengthToRead = 0;
        int nbReadChar = 0;
        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("NSP::readHeader() header recv before");
        }
        // The caller's timeout applies only until the first bytes arrive.
        timeout = firstTimeout;
        do {
            // Asks only for the bytes still missing, so partial reads add up at offset k.
            nbReadChar = transport.receive(data, k, headerLength - k, timeout, false);
            if (nbReadChar < 0) {
                BufferingLogger.instance.warning("NSP::readHeader() broken connection");
                return -1;
            }
            if (nbReadChar == 0) {
                BufferingLogger.instance.warning("NSP::readHeader() TimeOut");
                return 0;
            }
            maxLengthToRead = nbReadChar;
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readHeader() " + maxLengthToRead + " chars received");
            }
            k = k + maxLengthToRead;
            // Once bytes have been received, the following reads use the short timeout
            timeout = shortTimeout;
            // Drop a leading ACK or NAK
            if (data[0] == ackCode) {
                BufferingLogger.instance.warning("NSP::readHeader() Multiple ACK received");
                // Shifts the buffer left by one and clears the freed slot. Only one leading byte
                // is dropped per pass, and further stray ACK or NAK bytes are dropped on later
                // passes, because the loop keeps reading until eight bytes remain.
                int nb = 0;
                for (nb = 0; nb < k - 1; nb++) {
                    data[nb] = data[nb + 1];
                }
                k -= 1;
                data[k] = 0;
            } else if (data[0] == nakBytes[0]) {
                BufferingLogger.instance.warning("NSP::readHeader() Trash beginning NAK");
                int nb = 0;
                for (nb = 0; nb < k - 1; nb++) {
                    data[nb] = data[nb + 1];
                }
                k -= 1;
                data[k] = 0;
            }
        } while (k < headerLength);
        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("NSP::readHeader() header recv after");
        }
        int j = 0;
        // The first header byte must be STX (0x02).
        if ((data[j++] & 0xFF) != stxCode) {
            BufferingLogger.instance.warning("NSP::readHeader() bad mess 2");
            return -1;
        }
        int nRetVal = data[j++] & 0xFF;
        if (nRetVal > maxBlockLength) {
            BufferingLogger.instance.warning("NSP::readHeader() bad mess 3");
            return -1;
        }
        // Values 5 through 32 set the shared blockSize to 32768 for later sends; smaller values
        // leave it as it is.
        if (nRetVal >= 5) {
            blockSize = 32 * 1024;
        }
        // Big-endian 32-bit length, so bytes 00 00 13 88 give 5000. A first byte of 0x80 or more
        // makes the int negative, and the check below rejects it.
        messageLength.counter = ((data[j++] & 0xFF) << 8 << 8 << 8) + ((data[j++] & 0xFF) << 8 << 8) + ((data[j++] & 0xFF) << 8) + (data[j++] & 0xFF);

        // Lengths above ten million are refused before receive() allocates a buffer of that size.
        if ((messageLength.counter < 0) || (messageLength.counter > 10000000)) {
            BufferingLogger.instance.warning("NSP::readHeader() bad length: " + messageLength.counter);
            return -1;
        }
        return 1;
    }


    /**
     * Reads the first block in the buffer
     */
    private byte[] readFirstBlock(AppConfig messageLength, AppConfig nbByteRead, AppConfig nbBloc, AppConfig blocLength, int firstTimeout) {
        // Results come back through the AppConfig counters, which receive() reads afterwards: the
        // total length, the block count, the block length and this frame's byte count.
        int nbReadChar = 0;

        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("NSP::readFirstBlock() start " + firstTimeout);
        }
        byte[] data = new byte[headerLength];

        // A timeout and a broken link both end in null here, so receive() treats them the same
        // way.
        if (readHeader(data, messageLength, firstTimeout) <= 0) {
            return null;
        }

        // READS FIRST BLOCK
        blocLength.counter = ((data[6] & 0xFF) << 8) + (data[7] & 0xFF);
        // A block length of zero would cause a division by zero in the block count below.
        if (blocLength.counter <= 0) {
            BufferingLogger.instance.warning("NSP::readFirstBlock() Bad header");
            return null;
        }

        // Rounds up: 5000 bytes in 2048-byte blocks give 2 full blocks plus 1 for the 904-byte
        // remainder, so 3 blocks.
        nbBloc.counter = messageLength.counter / blocLength.counter;
        if (messageLength.counter % blocLength.counter != 0) {
            nbBloc.counter += 1;
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readFirstBlock() nbBloc: " + nbBloc.counter);
            }
        }

        // block number, data, ETX and CRC
        if (nbBloc.counter == 1) {
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readFirstBlock() 1 block");
            }
            // The only block holds the whole message, so 300 bytes make a 305-byte frame.
            // Otherwise the first block is full, and 2048 makes 2 + 2048 + 1 + 2 = 2053 bytes.
            nbByteRead.counter = 2 + messageLength.counter + 1 + 2; // Shall be received
        } else {
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readFirstBlock() many blocks");
            }
            nbByteRead.counter = 2 + blocLength.counter + 1 + 2; // Shall be received
        }

        int nnbReadChar = 0;
        int totalReadChar = 0;

        // This frame holds only what follows the 8-byte header.
        byte[] frame = new byte[nbByteRead.counter];

        do {
            nnbReadChar = nbByteRead.counter - totalReadChar;
            // Each read asks for the rest of the frame, and its timeout grows by a quarter of that
            // count.
            nbReadChar = transport.receive(frame, totalReadChar, nnbReadChar, (shortTimeout + (nnbReadChar / 4)), false);
            if (nbReadChar < 0) {
                BufferingLogger.instance.warning("NSP::readFirstBlock() broken connection");
                return null;
            } else if (nbReadChar == 0) {
                BufferingLogger.instance.warning("NSP::readFirstBlock() TimeOut");
                return null;
            }

            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readFirstBlock()" + nbReadChar + " chars received");
            }

            totalReadChar += nbReadChar;
        } while ((nbReadChar >= 0) && (totalReadChar != nbByteRead.counter));

        int k = 0;
        // The first block must carry block number 0.
        int nbBlocReceived = (int) (((frame[k++] & 0xFF) << 8) + (frame[k++] & 0xFF));
        if (nbBlocReceived != 0) {
            BufferingLogger.instance.warning("NSP::readFirstBlock() bad bloc: (" + nbBlocReceived + ") != 0)");
            return null;
        }

        // The CRC starts at 0xFFFF over the 8 header bytes and continues over the frame up to, but
        // not including, its last two bytes. The first result is passed in as the seed of the
        // second call. Those last two bytes hold the expected value, high byte first.
        int crc_result = HexCodec.crc16Seeded(data, headerLength, 0xFFFF);
        crc_result = HexCodec.crc16Seeded(frame, nbByteRead.counter - 2, crc_result);

        if (crc_result != (((frame[nbByteRead.counter - 2] & 0xFF) << 8) + (frame[nbByteRead.counter - 1] & 0xFF))) {
            BufferingLogger.instance.severe("NSP::readFirstBlock() CRC ERROR");
            return null;
        } else {
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readFirstBlock() CRC OK");
            }
        }
        return frame;
    }


    /**
     * Reads a next block in the buffer
     */
    private byte[] readNextBlock(int nbByteToRead, int nbBloc) {

        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("NSP::readNextBlock() start, nbByteToRead: " + nbByteToRead);
        }
        // Expects nbByteToRead bytes: STX, a two-byte block number equal to nbBloc, the data, the
        // marker and a two-byte CRC. Returns null on a timeout, a broken link, a wrong STX, a
        // wrong number or a CRC mismatch.
        int nbReadChar = 0;
        int maxLengthToRead = 0;
        int nnbReadChar = 0;
        int totalReadChar = 0;

        byte[] frame = new byte[nbByteToRead];

        maxLengthToRead = nbByteToRead;
        // The first wait uses the longer base, 2000 plus a quarter of the frame size.
        int timeout = longTimeout + maxLengthToRead / 4;
        do {
            nnbReadChar = nbByteToRead - totalReadChar;

            nbReadChar = transport.receive(frame, totalReadChar, nnbReadChar, timeout, false);
            if (nbReadChar < 0) {
                BufferingLogger.instance.warning("NSP::readNextBlock() broken connection");
                return null;
            } else if (nbReadChar == 0) {
                BufferingLogger.instance.warning("NSP::readNextBlock() TimeOut");
                return null;
            }

            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::readNextBlock() RECV2 FROM COM 3");
            }
            totalReadChar += nbReadChar;
            // As new bytes have been received, the following timeouts should be
            // calculated with the new remaining length to read
            timeout = shortTimeout + ((nbByteToRead - totalReadChar) / 4);
        } while ((nbReadChar >= 0) && (totalReadChar != nbByteToRead));
        int k = 0;
        if ((frame[k++] & 0xFF) != stxCode) {
            BufferingLogger.instance.warning("NSP::readNextBlock() bad mess 2");
            return null;
        }

        // Big-endian block number. receive() passes its loop index here, so blocks must arrive in
        // order.
        int num = ((frame[k++] & 0xFF) << 8) + (frame[k++] & 0xFF);
        if (num != nbBloc) {
            BufferingLogger.instance.warning("NSP::readNextBlock() bad bloc: (" + num + ") != (" + nbBloc + ")");
            return null;
        }
        // The CRC covers every byte before the last two, STX included, and is compared with those
        // two bytes read high byte first.
        if (HexCodec.verifyCrc(frame, nbByteToRead - 2, (((frame[nbByteToRead - 2] & 0xFF) << 8) + (frame[nbByteToRead - 1] & 0xFF)))) {
            return frame;
        } else {
            return null;
        }
    }


    /**
     * Receives a message: reads the first block, then the following blocks,
     * checks block numbers and CRCs and answers each block with ACK or NAK.
     * Returns null on failure.
     */
    public final byte[] receive(int firstTimeout) {

        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("NSP::recv() start");
        }

        // Each AppConfig here serves as a mutable int holder, so readFirstBlock can hand back
        // several values through the counter fields.
        AppConfig messageLength = new AppConfig(this, 0);

        AppConfig blocLength = new AppConfig(this, 0);

        AppConfig nbByteRead = new AppConfig(this, 0);

        AppConfig nbBloc = new AppConfig(this, 0);

        byte[] frame = null;

        int nbTry;
        // Up to three tries for the first block. After a failure, stale input is purged and a NAK
        // is sent, and the retries wait sendTimeout instead of the caller's timeout.
        for (nbTry = 3; nbTry != 0; nbTry--) {

            // Read first block
            frame = readFirstBlock(messageLength, nbByteRead, nbBloc, blocLength, firstTimeout);
            if (frame == null) {
                transport.purgeInput();
                transport.send(nakBytes, 1);
                firstTimeout = sendTimeout;
                continue;
            }
            transport.send(ackBytes, 1);
            if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                BufferingLogger.instance.fine("NSP::recv() messageLength: " + messageLength.counter);
            }
            break;
        }

        // nbTry only reaches 0 when all three tries failed, because a success breaks out of the
        // loop first.
        if (nbTry == 0) {
            return null;
        }
        // At this step, message length is known.
        byte[] data = new byte[messageLength.counter];

        // Copy first block data into data buffer
        System.arraycopy(frame, 2, data, 0, nbByteRead.counter - frameOverhead - 1); // remove header

        // The copy above takes nbByteRead - 5 bytes, which is exactly the payload: 305 - 5 = 300
        // for a 300-byte message. Blocks 1 onward follow, and for a single-block message this loop
        // does not run.
        for (int bloc = 1; bloc < nbBloc.counter; bloc++) {
            // get nbByteRead according to  last or not
            if (bloc != (nbBloc.counter - 1)) {
                if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                    BufferingLogger.instance.fine("NSP::recv() MID");
                }
                // Middle blocks have STX in front of the first block's framing: 3 + 2048 + 1 + 2 =
                // 2054 bytes.
                nbByteRead.counter = 3 + blocLength.counter + 1 + 2;
            } else {
                if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                    BufferingLogger.instance.fine("NSP::recv() LAST");
                }
                // The last block carries the remainder, or a full block when the length divides
                // evenly. With 5000 bytes and 2048-byte blocks, block 2 is 3 + 904 + 3 = 910
                // bytes.
                if ((messageLength.counter % blocLength.counter) != 0) {
                    nbByteRead.counter = 3 + (messageLength.counter % blocLength.counter) + 1 + 2;
                } else {
                    nbByteRead.counter = 3 + blocLength.counter + 1 + 2;
                }
            }

            // Each later block gets its own three tries, with input purged and a NAK sent before
            // each retry.
            int ntr = 3;
            while (ntr != 0) {
                frame = readNextBlock(nbByteRead.counter, bloc);
                if (frame != null) {
                    transport.send(ackBytes, 1);
                    if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                        BufferingLogger.instance.fine("NSP::recv() nbByteToRead: " + nbByteRead.counter);
                    }
                    break;
                }

                transport.purgeInput();
                transport.send(nakBytes, 1);
                ntr--;
            }
            // When every try fails, the whole message is dropped. Otherwise the copy below puts
            // frame bytes 3 through length - 4 at bloc * blocLength, so block 2's 904 bytes go to
            // offset 4096 and end at 5000.
            if (ntr == 0) {
                return null;
            }

            // Copy current block data into data buffer
            System.arraycopy(frame, 3, data, bloc * blocLength.counter, nbByteRead.counter - 6); // remove header
        }

        if (BufferingLogger.instance.isLoggable(Level.FINE)) {
            BufferingLogger.instance.fine("NSP::recv() end");
        }
        // data contains all datas received.
        return data;
    }

    /**
     * Summary : Send data by blocks of blockSize bytes separately and controls ack responses after each block.
     *
     * @param data The data array to be send
     * @return 1 on success, 0 when no acknowledge was received, -1 on error
     */
    public final int send(byte[] data) {
        // Puts 0x04 in the first frame's second byte; readHeader switches to 32768-byte blocks
        // only for values of 5 or more.
        return send(data, (byte) 0x04);
    }

    /**
     * Summary : Send data by blocks of blockSize bytes separately and controls ack responses after each block.
     *
     * @param data The data array to be send.
     */
    public final int send(byte[] data, byte block) {
        // Time of the last progress message; starting at 0 makes the first block of a long
        // transfer post one at once.
        long oldTime = 0;

        int status = 0;

        // Tries left for the current block; it is reset to 3 after each ACK.
        int maxTry = 3;

        int crc_result = 0;

        int dataLength = data.length;

        int nbBlockToSend = 0;

        // Sized for the largest frame, the first one: 10 header bytes, a full block, the marker
        // and two CRC bytes. blockSize is read once here for the whole call.
        byte[] frame = new byte[framePadding + blockSize + 1 + 2];

        // Compute number of blocks needed to send data
        nbBlockToSend = dataLength / blockSize;
        // Rounds up. Empty data gives 0 blocks, so nothing is sent and 1 is returned.
        if ((dataLength % blockSize) != 0) {
            nbBlockToSend += 1;
        }

        BufferingLogger.instance.info("NSP::send() start, len: " + dataLength);

        for (int k = 0; k < nbBlockToSend; k++) {
            int tailleBlock;

            if (k == 0) {
                // first block - start with meta-data
                if (nbBlockToSend == 1) { // only 1 block
                    if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                        BufferingLogger.instance.fine("NSP::send() FIRST AND LAST");
                    }
                    tailleBlock = dataLength;
                } else { // first of many blocks, still send whole block
                    if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                        BufferingLogger.instance.fine("NSP::send() FIRST");
                    }
                    tailleBlock = blockSize;
                }

                int il = 0;
                frame[il++] = (byte) stxCode;
                frame[il++] = (byte) block;
                // The length is written high byte first through division, and 0xFF keeps the low
                // byte of each quotient, so 5000 becomes 00 00 13 88.
                frame[il++] = (byte) (0xFF & (dataLength / 16777216)); // dataLength
                frame[il++] = (byte) (0xFF & (dataLength / 65536));
                frame[il++] = (byte) (0xFF & (dataLength / 256));
                frame[il++] = (byte) (0xFF & (dataLength % 256));
                // The block size lets the reader work out the block count and the size of the last
                // block.
                frame[il++] = (byte) (0xFF & (blockSize / 256)); // blockSize
                frame[il++] = (byte) (0xFF & (blockSize % 256));
                frame[il++] = (byte) (0xFF & (k / 256)); // k
                frame[il++] = (byte) (0xFF & (k % 256));

                System.arraycopy(data, 0, frame, il, tailleBlock);

                il += tailleBlock;
                frame[il++] = blockMarker;

                // The CRC covers everything written so far, from STX through the marker, and is
                // then stored high byte first.
                crc_result = HexCodec.crc16(frame, il);

                // Attach CRC
                frame[il++] = (byte) (0xFF & (crc_result / 256));
                frame[il++] = (byte) (0xFF & (crc_result % 256));

                // tailleBlock now holds the full frame size to transmit, not the payload size.
                tailleBlock = il;
            } else { // Not the first block
                // add block header
                if (k != (nbBlockToSend - 1)) { // add block header, but block is not the last one
                    if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                        BufferingLogger.instance.fine("NSP::send() NEXT");
                    }
                    tailleBlock = blockSize;
                } else { // Send last block
                    if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                        BufferingLogger.instance.fine("NSP::send() LAST");
                    }

                    // With 5000 bytes and 2048-byte blocks, the blocks are 2048, 2048 and then
                    // 904.
                    tailleBlock = dataLength % blockSize;
                    if (tailleBlock == 0) {
                        tailleBlock = blockSize;
                    }
                }

                int il = 0;
                frame[il++] = (byte) stxCode;
                frame[il++] = (byte) (0xFF & (k / 256)); // k
                frame[il++] = (byte) (0xFF & (k % 256));

                // The data for block k starts at k * blockSize.
                System.arraycopy(data, k * blockSize, frame, il, tailleBlock);

                il += tailleBlock;
                frame[il++] = blockMarker;

                crc_result = HexCodec.crc16(frame, il);

                // Attach CRC
                frame[il++] = (byte) (0xFF & (crc_result / 256));
                frame[il++] = (byte) (0xFF & (crc_result % 256));
                tailleBlock = il;
            }

            try {
                // Progress is shown only for transfers of more than ten blocks and at most about
                // once a second, and it counts the blocks already sent. Block 5 of 40960 bytes at
                // 2048 gives 2048 * 5 * 100 / 40960 = 25 %. UI exceptions are logged and the
                // transfer goes on.
                if (nbBlockToSend > 10 && System.currentTimeMillis() > (oldTime + 1000) &&
                        client != null && client.uiCallback != null) {
                    String msg = String.format(Locale.getDefault(), "TELECHARGEMENT EN COURS\n     %d %%", ((blockSize * k) * 100) / dataLength);
                    client.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, msg, MessageCode.TERMINAL_FILE_LOADING));
                    oldTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
                BufferingLogger.instance.severe("NSP::send() " + e);
            }


            // Resends the same frame until an ACK arrives or the tries run out.
            while (true) {
                status = transport.send(frame, tailleBlock);

                // A short write is an error with no retry.
                if (status != tailleBlock) {
                    BufferingLogger.instance.severe("NSP::send() status ERROR");
                    return -1;
                }

                byte[] buffer = new byte[2];
                // Waits for one answer byte for 3500 plus a quarter of the frame size; the last
                // argument is true only on the final try.
                int nbReadChar = transport.receive(buffer, 0, 1, sendTimeout + (tailleBlock / 4), maxTry == 1);

                // On a timeout, a NAK is sent and the frame goes out again. Three timeouts return
                // 0, while the other failures return -1.
                if (nbReadChar == 0) {
                    maxTry--;
                    if (maxTry <= 0) {
                        BufferingLogger.instance.severe("NSP::send() Ack not Received : 3 tries already failed");
                        return 0;
                    }
                    BufferingLogger.instance.severe("NSP::send() Ack not Received new try");
                    transport.send(nakBytes, 1);
                    continue;
                }

                if (nbReadChar < 0) {
                    BufferingLogger.instance.severe("NSP::send() broken connection we don't retry");
                    return -1;
                }

                // On a stray byte, input is drained with short reads until one of them returns
                // something other than one byte. The drain reads into buffer[0], so the byte
                // tested below is the last one drained, and a trailing ACK or NAK still counts.
                if ((buffer[0] != ackBytes[0]) && (buffer[0] != nakBytes[0])) {
                    int nbTrashChar = 0;
                    do {
                        nbReadChar = transport.receive(buffer, 0, 1, 10, false);
                        if (nbReadChar > 0) {
                            nbTrashChar += nbReadChar;
                        }
                    } while (nbReadChar == 1);
                    if (nbTrashChar > 0) {
                        BufferingLogger.instance.severe("NSP::send() " + nbTrashChar + " char(s) trashed");
                    }
                }
                // Process acknowledge
                if (buffer[0] == ackBytes[0]) {
                    if (BufferingLogger.instance.isLoggable(Level.FINE)) {
                        BufferingLogger.instance.fine("NSP::send() ACK Received maxLengthToRead: " + nbReadChar);
                    }
                    maxTry = 3;
                    break;
                }

                // On a NAK, the frame is resent without anything being sent back first.
                if (buffer[0] == nakBytes[0]) {
                    maxTry--;
                    if (maxTry <= 0) {
                        BufferingLogger.instance.severe("NSP::send() NAK Received : 3 tries already failed");
                        return -1;
                    }
                    BufferingLogger.instance.severe("NSP::send() NAK Received new try");
                    continue;
                }

                // Any other byte counts as a failed try, and the frame is resent.
                maxTry--;
                if (maxTry <= 0) {
                    BufferingLogger.instance.severe("NSP::send() TRASH Received : 3 tries already failed");
                    return -1;
                }
                BufferingLogger.instance.severe("NSP::send() TRASH Received new try");
            }
        }

        try {
            // Final message for long transfers, posted after every block was acknowledged.
            if ((nbBlockToSend > 10) && (client != null) && (client.uiCallback != null)) {
                client.uiCallback.postUIRequest(new UIRequest(ActionType.MESSAGE, "OK", MessageCode.TERMINAL_FILE_LOADED));
            }
        } catch (Exception e) {
            e.printStackTrace();
            BufferingLogger.instance.severe("NSP::send() " + e);
        }

        return 1;
    }
}
