package com.sylavex;

public interface NetworkInterface {


   int open2(String address);
   
   int send5(byte[] sendBuf, int nbByteToSend);
   
   boolean hasData(int delaiMs);
   
   int receive(byte[] recv_buffer, int offset, int len, int delaiMs, boolean max);
   
   int close2();
   
   int purgeInput();
   
   void reset2();
}
