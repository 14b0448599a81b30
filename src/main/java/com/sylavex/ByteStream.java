package com.sylavex;

import java.io.IOException;

/**
 * The byte link to a card reader (Bluetooth socket or USB bulk endpoints): ReadThread reads frames
 * from it and WriteThread writes them to it.
 */
public interface ByteStream {

    /**
     * @return the number of bytes read into buffer; a value below 1 means nothing was read
     */
    int read(byte[] buffer) throws IOException;

    void write(byte[] buffer) throws IOException;
}
