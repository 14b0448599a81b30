package com.sylavex;

/**
 * Indicates the current display format.
 * Such a format may be either of following:
 * <ul>
 * <li>TEXT: plain text data</li>
 * <li>HTML: HTML data</li>
 * </ul>
 */
public enum DisplayFormat {
    /**
     * UNKNOWN.
     */
    UNKNOWN,
    /**
     * Plain text data.
     */
    TEXT,
    /**
     * HTML data.
     */
    HTML
}
