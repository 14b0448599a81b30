/*
 * Declares the byte transport contract: open an address, send, wait for data, read, purge input,
 * close and reset.
 */
package com.sylavex;

public interface NetworkInterface {


   int open(String address);
   
   int send(byte[] sendBuf, int nbByteToSend);
   
   boolean hasData(int delaiMs);
   
   int receive(byte[] recv_buffer, int offset, int len, int delaiMs, boolean max);
   
   int close();
   
   int purgeInput();
   
   void reset();
}
