/*
 * Provides one shared logger that forwards each level call to a delegate Logger. While buffering
 * is on, it also appends each message with a timestamp to one or both in-memory buffers.
 * fullLogForPOS is drained by getLogs, while fullLogForNepSA is read with snapshotNepSALogs and
 * its read part removed later by clearNepSALogs. updateLogLevel sets the shared instance's own
 * level to ALL while any buffer is on, and otherwise to the delegate's level or OFF, so isLoggable
 * decides both forwarding and buffering. All state is static, but only sylavexLogger gets its
 * level updated.
 */
package com.sylavex.common.nepsa.utils;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SylavexLogger extends Logger {

    public static final SylavexLogger sylavexLogger = new SylavexLogger();

    /**
     * Set by setDelegate. While it is null, the level methods only fill the buffers, and always()
     * falls back to alwaysLogger.
     */
    private static Logger logger;
    private static Logger alwaysLogger;

    private static final StringBuilder fullLogForPOS = new StringBuilder();
    private static final StringBuilder fullLogForNepSA = new StringBuilder();

    private static boolean logsBufferActivated;
    private static boolean nepSALogsActivated;

    /**
     * myGlobalCalendar is reused for every timestamp. The last* fields cache its values for
     * lastTimeMillis, so entries written in the same millisecond skip recomputing them.
     */
    private static final Calendar masterCalendar;
    private static final Calendar myGlobalCalendar;
    private static long lastTimeMillis;
    private static int lastYear;
    private static int lastMonth;
    private static int lastDay;
    private static int lastHour;
    private static int lastMinute;
    private static int lastSeconde;
    private static int lastMillisecondes;

    /**
     * Length of fullLogForNepSA at the last snapshot; clearNepSALogs deletes exactly that prefix,
     * so entries appended after the snapshot survive.
     */
    private static int newLogsIndex;

    static {
        logsBufferActivated = false;
        nepSALogsActivated = false;
        masterCalendar = Calendar.getInstance();
        myGlobalCalendar = (Calendar) masterCalendar.clone();
        myGlobalCalendar.setTimeInMillis(System.currentTimeMillis());
        lastTimeMillis = 0;
        newLogsIndex = 0;
    }

    public SylavexLogger() {
        super(null, null);
    }

    /**
     * A SylavexLogger delegate would forward to itself, so the named logger "logger" at its level
     * is used instead.
     */
    public static void setDelegate(Logger delegate) {
        if (delegate instanceof SylavexLogger) {
            SylavexLogger.logger = Logger.getLogger("logger");
            SylavexLogger.logger.setLevel(delegate.getLevel());
        } else {
            SylavexLogger.logger = delegate;
        }
        updateLogLevel();
    }

    private static Logger getDelegate() {
        return logger;
    }

    private static synchronized void appendToBuffers(String aLog) {
        if (logsBufferActivated) {
            // The cap is checked before appending, so a buffer can pass 500000 characters by one
            // entry. At 500001 characters, the next message empties the buffer and leaves only
            // that entry.
            if (fullLogForPOS.length() > 500000) {
                fullLogForPOS.setLength(0);
            }
            appendTimestamped(fullLogForPOS, aLog);
        }
        if (nepSALogsActivated) {
            if (fullLogForNepSA.length() > 500000) {
                fullLogForNepSA.setLength(0);
                newLogsIndex = 0;
            }
            appendTimestamped(fullLogForNepSA, aLog);
        }
    }

    @Override
    public void severe(String aLog) {
        // The own level comes from updateLogLevel. With a buffer on it is ALL, so a message
        // reaches the buffer even when the delegate's own level then drops it.
        if (isLoggable(Level.SEVERE)) {
            if (logger != null) {
                logger.severe(aLog);
            }
            appendToBuffers(aLog);
        }
    }

    @Override
    public void warning(String aLog) {
        if (isLoggable(Level.WARNING)) {
            if (logger != null) {
                logger.warning(aLog);
            }
            appendToBuffers(aLog);
        }
    }

    @Override
    public void info(String aLog) {
        if (isLoggable(Level.INFO)) {
            if (logger != null) {
                logger.info(aLog);
            }
            appendToBuffers(aLog);
        }
    }

    @Override
    public void fine(String aLog) {
        if (isLoggable(Level.FINE)) {
            if (logger != null) {
                logger.fine(aLog);
            }
            appendToBuffers(aLog);
        }
    }

    @Override
    public void finer(String aLog) {
        if (isLoggable(Level.FINER)) {
            if (logger != null) {
                logger.finer(aLog);
            }
            appendToBuffers(aLog);
        }
    }

    @Override
    public void finest(String aLog) {
        if (isLoggable(Level.FINEST)) {
            if (logger != null) {
                logger.finest(aLog);
            }
            appendToBuffers(aLog);
        }
    }

    private static Calendar newCalendarCopy() {
        Calendar copy = (Calendar) masterCalendar.clone();
        copy.setTimeInMillis(System.currentTimeMillis());
        return copy;
    }

    /**
     * Writes "\r\n[yyyy/MM/dd HH:mm:ss.mmm]" and then the message, with no space between them. It
     * is synchronized because the shared calendar and the cached last* fields are read and written
     * here.
     */
    private static synchronized void appendTimestamped(StringBuilder aBuffer, String aLog) {
        long newTimeMillis = System.currentTimeMillis();
        if (lastTimeMillis != newTimeMillis) {
            myGlobalCalendar.setTimeInMillis(newTimeMillis);
            lastTimeMillis = newTimeMillis;
            lastYear = myGlobalCalendar.get(Calendar.YEAR);
            lastMonth = myGlobalCalendar.get(Calendar.MONTH) + 1;
            lastDay = myGlobalCalendar.get(Calendar.DAY_OF_MONTH);
            lastHour = myGlobalCalendar.get(Calendar.HOUR_OF_DAY);
            lastMinute = myGlobalCalendar.get(Calendar.MINUTE);
            lastSeconde = myGlobalCalendar.get(Calendar.SECOND);
            lastMillisecondes = myGlobalCalendar.get(Calendar.MILLISECOND);
        }
        final int year = lastYear;
        final int month = lastMonth;
        final int day = lastDay;
        final int hour = lastHour;
        final int minute = lastMinute;
        final int second = lastSeconde;
        final int millis = lastMillisecondes;

        aBuffer.append('\r');
        aBuffer.append('\n');
        aBuffer.append('[');
        aBuffer.append(year);
        aBuffer.append('/');
        if (month < 10) {
            aBuffer.append('0');
        }
        aBuffer.append(month);
        aBuffer.append('/');
        if (day < 10) {
            aBuffer.append('0');
        }
        aBuffer.append(day);
        aBuffer.append(' ');
        if (hour < 10) {
            aBuffer.append('0');
        }
        aBuffer.append(hour);
        aBuffer.append(':');
        if (minute < 10) {
            aBuffer.append('0');
        }
        aBuffer.append(minute);
        aBuffer.append(':');
        if (second < 10) {
            aBuffer.append('0');
        }
        aBuffer.append(second);
        aBuffer.append('.');
        // Pads milliseconds to three digits: 7 becomes 007 and 45 becomes 045.
        if (millis < 100) {
            aBuffer.append('0');
            if (millis < 10) {
                aBuffer.append('0');
            }
        }
        aBuffer.append(millis);
        aBuffer.append(']');
        aBuffer.append(aLog);
    }

    /**
     * Returns everything buffered so far and empties the buffer under the same lock, so no entry
     * is returned twice or lost between the read and the clear.
     */
    public static synchronized String getLogs() {
        String logs = fullLogForPOS.toString();
        fullLogForPOS.setLength(0);
        return logs;
    }

    public static void enableLogsBuffer() {
        logsBufferActivated = true;
        updateLogLevel();
    }

    private static void disableLogsBuffer() {
        logsBufferActivated = false;
        updateLogLevel();
    }

    /**
     * Unlike getLogs, this leaves the buffer intact and only records its length for a later
     * clearNepSALogs.
     */
    public static synchronized String snapshotNepSALogs() {
        String logs = fullLogForNepSA.toString();
        newLogsIndex = logs.length();
        return logs;
    }

    public static synchronized void clearNepSALogs() {
        // The size cap clears the snapshot length with the buffer, so newer entries stay.
        if (newLogsIndex <= fullLogForNepSA.length()) {
            fullLogForNepSA.delete(0, newLogsIndex);
        }
        newLogsIndex = 0;
    }

    public static void enableNepSALogs() {
        nepSALogsActivated = true;
        updateLogLevel();
    }

    public static void disableNepSALogs() {
        nepSALogsActivated = false;
        updateLogLevel();
    }

    public static boolean isNepSALogsActivated() {
        return nepSALogsActivated;
    }

    /**
     * Example: with both buffers off and a delegate at WARNING, the shared instance moves to
     * WARNING, so info() neither forwards nor buffers.
     */
    private static void updateLogLevel() {
        Level newLevel;
        if (logsBufferActivated || nepSALogsActivated) {
            newLevel = Level.ALL;
        } else {
            if (logger != null) {
                newLevel = logger.getLevel();
            } else {
                newLevel = Level.OFF;
            }
        }
        sylavexLogger.setLevel(newLevel);
    }

    /**
     * Bypasses the level check. With a delegate, it logs at SEVERE and buffers even when
     * isLoggable would refuse. Without one, it writes to the named logger "logger" and does not
     * buffer; it raises the shared level to ALL and then restores it through updateLogLevel.
     */
    public void always(String aLog) {
        if (logger != null) {
            logger.severe(aLog);
            appendToBuffers(aLog);
        } else {
            sylavexLogger.setLevel(Level.ALL);
            if (alwaysLogger == null) {
                alwaysLogger = Logger.getLogger("logger");
            }
            if (alwaysLogger != null) {
                alwaysLogger.severe(aLog);
            }
            updateLogLevel();
        }
    }
}
