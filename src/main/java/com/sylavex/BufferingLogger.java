/*
 * Forwards log messages to an optional delegate Logger and also records them, each prefixed by a
 * timestamp, in two in-memory text buffers that can be switched on separately. Every level method
 * first checks this logger's own level. updateLevel keeps that level at ALL while either buffer is
 * on, and otherwise copies it from the delegate, or sets OFF when there is none. drainBuffer reads
 * and empties the general buffer in one locked step. readHistory remembers how much history it
 * returned, so clearHistory removes only that part. All state except the level is static and
 * shared by every instance.
 */
package com.sylavex;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BufferingLogger extends Logger {
   public static final BufferingLogger instance = new BufferingLogger();
   private static Logger delegate;
   private static Logger fallbackLogger;
   private static final StringBuilder buffer = new StringBuilder();
   private static final StringBuilder historyBuffer = new StringBuilder();
   private static boolean bufferEnabled = false;
   private static boolean historyEnabled = false;
   private static final Calendar baseCalendar;
   private static final Calendar calendar;
   /**
    * Cache for appendTimestamped: the Calendar fields below belong to the millisecond in
    * lastMillis, so messages logged within one millisecond skip the Calendar lookups.
    */
   private static long lastMillis;
   private static int year;
   private static int month;
   private static int day;
   private static int hour;
   private static int minute;
   private static int second;
   private static int millis;
   /**
    * Length of historyBuffer at the last readHistory call, marking the prefix that clearHistory
    * may delete.
    */
   private static int historyMark;

   public BufferingLogger() {
      super(null, null);
   }

   public static void setDelegate(Logger logger) {
      // Storing the instance itself would make severe and the other level methods call themselves
      // without end, so a logger named "logger" with the same level is used instead.
      if (logger instanceof BufferingLogger) {
         delegate = Logger.getLogger("logger");
         delegate.setLevel(logger.getLevel());
      } else {
         delegate = logger;
      }

      updateLevel();
   }

   private static Logger getDelegate() {
      return delegate;
   }

   private static synchronized void appendMessage(String message) {
      if (bufferEnabled) {
         // Past 500000 characters the buffer is emptied whole before the new entry is added, so
         // all earlier entries are lost at once.
         if (buffer.length() > 500000) {
            buffer.setLength(0);
         }

         appendTimestamped(buffer, message);
      }

      if (historyEnabled) {
         if (historyBuffer.length() > 500000) {
            historyBuffer.setLength(0);
            historyMark = 0;
         }

         appendTimestamped(historyBuffer, message);
      }
   }

   @Override
   public final void severe(String message) {
      // While a buffer is on this level is ALL, but the delegate still applies its own level, so a
      // message can be buffered without being forwarded.
      if (this.isLoggable(Level.SEVERE)) {
         if (delegate != null) {
            delegate.severe(message);
         }

         appendMessage(message);
      }

   }

   @Override
   public final void warning(String message) {
      if (this.isLoggable(Level.WARNING)) {
         if (delegate != null) {
            delegate.warning(message);
         }

         appendMessage(message);
      }

   }

   @Override
   public final void info(String message) {
      if (this.isLoggable(Level.INFO)) {
         if (delegate != null) {
            delegate.info(message);
         }

         appendMessage(message);
      }

   }

   @Override
   public final void fine(String message) {
      if (this.isLoggable(Level.FINE)) {
         if (delegate != null) {
            delegate.fine(message);
         }

         appendMessage(message);
      }

   }

   @Override
   public final void finer(String message) {
      if (this.isLoggable(Level.FINER)) {
         if (delegate != null) {
            delegate.finer(message);
         }

         appendMessage(message);
      }

   }

   @Override
   public final void finest(String message) {
      if (this.isLoggable(Level.FINEST)) {
         if (delegate != null) {
            delegate.finest(message);
         }

         appendMessage(message);
      }

   }

   private static Calendar newCalendar() {
      Calendar result;
      (result = (Calendar)baseCalendar.clone()).setTimeInMillis(System.currentTimeMillis());
      return result;
   }

   // Appends "\r\n[yyyy/MM/dd HH:mm:ss.SSS]message"; date fields are cached per millisecond.
   private static synchronized void appendTimestamped(StringBuilder target, String message) {
      long now;
      // lastMillis starts at 0, so the first call always fills the cache, and later calls refresh
      // it only when the clock has moved.
      if (lastMillis != (now = System.currentTimeMillis())) {
         calendar.setTimeInMillis(now);
         lastMillis = now;
         // Indexes are the Calendar constants YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE,
         // SECOND and MILLISECOND; MONTH counts from 0, hence the +1.
         year = calendar.get(1);
         month = calendar.get(2) + 1;
         day = calendar.get(5);
         hour = calendar.get(11);
         minute = calendar.get(12);
         second = calendar.get(13);
         millis = calendar.get(14);
      }

      int currentYear = year;
      int currentMonth = month;
      int currentDay = day;
      int currentHour = hour;
      int currentMinute = minute;
      int currentSecond = second;
      int currentMillis = millis;
      target.append('\r');
      target.append('\n');
      target.append('[');
      target.append(currentYear);
      target.append('/');
      // Month, day, hour, minute and second are padded to two digits, so 3 becomes "03"; the year
      // is written unpadded.
      if (currentMonth < 10) {
         target.append('0');
      }

      target.append(currentMonth);
      target.append('/');
      if (currentDay < 10) {
         target.append('0');
      }

      target.append(currentDay);
      target.append(' ');
      if (currentHour < 10) {
         target.append('0');
      }

      target.append(currentHour);
      target.append(':');
      if (currentMinute < 10) {
         target.append('0');
      }

      target.append(currentMinute);
      target.append(':');
      if (currentSecond < 10) {
         target.append('0');
      }

      target.append(currentSecond);
      target.append('.');
      // Milliseconds are padded to three digits: 7 gives "007", 45 gives "045", and 123 stays
      // "123".
      if (currentMillis < 100) {
         target.append('0');
         if (currentMillis < 10) {
            target.append('0');
         }
      }

      target.append(currentMillis);
      target.append(']');
      target.append(message);
   }

   /**
    * Reading and clearing under the class lock means no entry can be appended between the two
    * steps and then lost.
    */
   private static synchronized String drainBuffer() {
      String content = buffer.toString();
      buffer.setLength(0);
      return content;
   }

   public static void enableBuffer() {
      bufferEnabled = true;
      updateLevel();
   }

   private static void disableBuffer() {
      bufferEnabled = false;
      updateLevel();
   }

   public static synchronized String readHistory() {
      String content = historyBuffer.toString();
      // Example: reading 100 characters sets the mark to 100; if 40 more arrive, clearHistory
      // deletes the first 100 and keeps the 40 unread ones.
      historyMark = content.length();
      return content;
   }

   public static synchronized void clearHistory() {
      // The size cap clears the mark with the history, so entries added after a reset stay.
      if (historyMark <= historyBuffer.length()) {
         historyBuffer.delete(0, historyMark);
      }

      historyMark = 0;
   }

   public static void enableHistory() {
      historyEnabled = true;
      updateLevel();
   }

   public static void disableHistory() {
      historyEnabled = false;
      updateLevel();
   }

   public static boolean isHistoryEnabled() {
      return historyEnabled;
   }

   private static void updateLevel() {
      // With both buffers off only the delegate's level matters, and with no delegate logging is
      // turned off.
      if (!bufferEnabled && !historyEnabled) {
         if (delegate != null) {
            instance.setLevel(delegate.getLevel());
         } else {
            instance.setLevel(Level.OFF);
         }

      } else {
         instance.setLevel(Level.ALL);
      }
   }

   private static void logFallback(String message) {
      if (delegate != null) {
         delegate.severe(message);
         appendMessage(message);
      } else {
         // Without a delegate the message goes to the cached logger named "logger" and to neither
         // buffer, and updateLevel then replaces the ALL set here.
         instance.setLevel(Level.ALL);
         if (fallbackLogger == null) {
            fallbackLogger = Logger.getLogger("logger");
         }

         if (fallbackLogger != null) {
            fallbackLogger.severe(message);
         }

         updateLevel();
      }
   }

   static {
      Calendar initial = Calendar.getInstance();
      baseCalendar = initial;
      // The timestamp cache gets its own clone, so setting its time never changes baseCalendar,
      // which newCalendar copies.
      initial = (Calendar)initial.clone();
      calendar = initial;
      initial.setTimeInMillis(System.currentTimeMillis());
      lastMillis = 0L;
      historyMark = 0;
   }
}
