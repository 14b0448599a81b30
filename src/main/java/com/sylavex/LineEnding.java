package com.sylavex;

/**
 * Describes the line separator for a given flow.
 */
public enum LineEnding {
    /**
     * UNKNOWN.
     */
    UNKNOWN,
    /**
     * None.
     */
    NONE,
    /**
     * Carriage return (\r).
     */
    CR,
    /**
     * Line feed (\n).
     */
    LF,
    /**
     * Carriage return and line feed (\r\n).
     */
    CRLF
}
