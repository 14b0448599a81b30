/*
 * Holds an NspProtocol field and an integer index, which construction sets to zero.
 */
package com.sylavex;

final class Cursor {
    private NspProtocol nsp;
    private int i;

    Cursor(NspProtocol nsp, int reset) {
        this.i = 0;
    }
}
