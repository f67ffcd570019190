package com.ibm.storage.hw.log;

import com.ibm.storage.rm.util.PropertyException;
import com.ibm.storage.rm.util.PropertyReader;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Diagnostic output for the hardware layer.  Each call writes one line on standard out with the
 * time, the level, the source class, the method and the text.  Levels are bit flags: a call is
 * written when its level is switched on in the mask, which is read once from the TRACE_MASK key of
 * the HardwareLayer property file (default 6144: levels 2048 and 4096 on, the verbose level 8192
 * off).  Entry and exit traces count as level 8192, exceptions as level 4096 and are written with
 * their stack trace.  Messages are always written, as their key and inserts.
 */
public final class Trace
{
  /**
   * Mask used when the property file or its TRACE_MASK value cannot be read.
   */
  private static final long DEFAULT_TRACE_MASK = 6144L;

  /**
   * Entry, exit and exception traces use these fixed levels, not one given by the caller.
   */
  private static final long ENTRY_EXIT_LEVEL = 8192L;
  private static final long EXCEPTION_LEVEL = 4096L;

  private static final String TRACE_MASK_KEY = "TRACE_MASK";

  /**
   * Read once when the class loads, so later changes to the file are not seen.
   */
  private static final long traceMask = readTraceMask();

  /**
   * SimpleDateFormat is not thread-safe; it is used only inside the System.out lock in write.
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private Trace() { }

  /**
   * Writes a trace line when the level is switched on.
   *
   * @param level the trace level (a bit flag)
   * @param src the object, or the Class, the trace comes from
   * @param method the method the trace comes from
   * @param text the text to write
   */
  public static void trace(long level, Object src, String method, String text)
  {
    // A level with several bits is written if any one of them is on, e.g. 12288 (4096 and 8192)
    // passes the default 6144.
    if ((level & traceMask) != 0) {
      write(Long.toString(level), src, method, text);
    }
  }

  /**
   * Writes a trace line followed by the given values when the level is switched on.
   *
   * @param level the trace level (a bit flag)
   * @param src the object, or the Class, the trace comes from
   * @param method the method the trace comes from
   * @param text the text to write
   * @param values the values listed after the text
   */
  public static void trace(long level, Object src, String method, String text, String[] values)
  {
    if ((level & traceMask) != 0) {
      write(Long.toString(level), src, method, text + " " + listValues(values));
    }
  }

  /**
   * Traces the entry into a method (level 8192).
   *
   * @param src the object, or the Class, the trace comes from
   * @param method the method entered
   * @param text the text to write
   */
  public static void entry(Object src, String method, String text)
  {
    if ((ENTRY_EXIT_LEVEL & traceMask) != 0) {
      write("ENTRY", src, method, text);
    }
  }

  /**
   * Traces the exit from a method (level 8192).
   *
   * @param src the object, or the Class, the trace comes from
   * @param method the method left
   * @param text the text to write
   */
  public static void exit(Object src, String method, String text)
  {
    if ((ENTRY_EXIT_LEVEL & traceMask) != 0) {
      write("EXIT", src, method, text);
    }
  }

  /**
   * Traces an exception with its stack trace (level 4096).
   *
   * @param src the object, or the Class, the exception was caught in
   * @param method the method the exception was caught in
   * @param ex the exception
   */
  public static void exception(Object src, String method, Throwable ex)
  {
    if ((EXCEPTION_LEVEL & traceMask) != 0) {
      // Holding the lock across both writes keeps the line and its stack trace together. Write
      // takes the same lock again, which Java allows.
      synchronized (System.out) {
        write("EXCEPTION", src, method, String.valueOf(ex));
        ex.printStackTrace(System.out);
      }
    }
  }

  /**
   * Writes a message as its key and inserts; messages are always written.
   *
   * @param key the message key
   * @param inserts the message inserts
   */
  public static void message(String key, String[] inserts)
  {
    // Not masked: messages are written whatever TRACE_MASK holds.
    write("MESSAGE", null, null, key + " " + listValues(inserts));
  }

  private static void write(String level, Object src, String method, String text)
  {
    StringBuffer line = new StringBuffer();
    PrintStream out = System.out;
    synchronized (out) {
      line.append(timeFormat.format(new Date())).append(" [").append(level).append("] ");
      // A null source, as for messages, leaves out the class and method.
      if (src != null) {
        Class srcClass = (src instanceof Class) ? (Class)src : src.getClass();
        line.append(srcClass.getName()).append('.').append(method).append(": ");
      }
      line.append(text);
      out.println(line.toString());
    }
  }

  private static String listValues(String[] values)
  {
    StringBuffer list = new StringBuffer("[");
    // A null array is listed as "[]".
    for (int i = 0; values != null && i < values.length; i++) {
      if (i > 0) list.append(", ");
      list.append(values[i]);
    }
    return list.append("]").toString();
  }

  private static long readTraceMask()
  {
    try {
      String mask = new PropertyReader("HardwareLayer").getPropertyValue(TRACE_MASK_KEY);
      // Parsed as a decimal long, e.g. 14336 switches on 2048, 4096 and 8192.
      if (mask != null) return Long.parseLong(mask);
    } catch (PropertyException ex) {
      // no property file: keep the default mask
    } catch (NumberFormatException ex) {
      // not a number: keep the default mask
    }
    // Also reached when the TRACE_MASK key is missing.
    return DEFAULT_TRACE_MASK;
  }
}
