/*
 * Stand-in for the PAX USB communication library's CommException (com.pax.gl.commhelper), which no
 * registry serves: the error that the USB host of PaxGLComm raises. Only what PaxUsbThread uses.
 */
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {
    public CommException(String message) {
        super(message);
    }
}
