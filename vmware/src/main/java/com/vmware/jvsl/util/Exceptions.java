/*
 * Reads and formats call-stack information: whole traces as text, slices of the current thread's
 * stack found by frame offset or by skipping frames of named classes, caller method and class
 * names, and a short code location for one frame. It can also log an exception before rethrowing
 * it. Each lookup creates a RuntimeException and reads its frames, with frame 0 being the method
 * that created it. Every offset therefore depends on how many helpers of this class stand between
 * that frame and the caller.
 */
package com.vmware.jvsl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class Exceptions {

   /**
    * Returns the same text printStackTrace would print, including any cause chain, by sending it
    * to an in-memory writer instead of standard error.
    */
   public static String getStackTrace(Throwable t) {
      Writer result = new StringWriter();
      PrintWriter printWriter = new PrintWriter(result);
      t.printStackTrace(printWriter);
      return result.toString();
   }

   /**
    * Frame 0 is this method, so skipFromTop 1 starts the listing at the caller; the tab is added
    * here because getCustomStackTrace never prefixes its first frame line.
    */
   public static String getStackTrace() {
      Throwable t = new RuntimeException("stack");
      String prefix = "\t";
      return prefix + getCustomStackTrace(t, prefix, true, 1);
   }

   /**
    * Lists t's frames from index skipFromTop, one per line with the platform line separator,
    * optionally after t's toString line. Every frame line but the first gets prefixStackElement. A
    * skipFromTop at or past the stack length leaves only the optional header.
    */
   public static String getCustomStackTrace(Throwable t, String prefixStackElement, boolean skipThrowableName,
         int skipFromTop) {
      StringBuilder result = new StringBuilder();
      String NEW_LINE = System.getProperty("line.separator");

      if (!skipThrowableName) {
         result.append(t.toString());
         result.append(NEW_LINE);
      }

      StackTraceElement[] stack = t.getStackTrace();
      String prefix = "";
      for (int i = skipFromTop; i < stack.length; i++) {
         StackTraceElement element = stack[i];
         result.append(prefix);
         result.append(element);
         result.append(NEW_LINE);
         prefix = prefixStackElement;
      }

      return result.toString();
   }

   /**
    * Returns {@link java.lang.StackTraceElement} of a current method (that is a caller of
    * this method).
    *
    * Example: public void first(){ second(); }
    *          public void second(){ StackTraceElement = Exceptions.getCurrentStackElement(); }
    *
    * @return {@link java.lang.StackTraceElement} of the second() method
    */
   public static StackTraceElement getCurrentStackElement() {
      // Offset 1 skips this method, so the frame returned belongs to this method's caller.
      return getStackElement(1);
   }

   /**
    * Returns {@link java.lang.StackTraceElement} of a method which is called howManyMethodsBack methods before.
    * For example if a method first() calls second() and second() calls third() and third() calls this
    * getStackElement(1) from third() then it will return {@link java.lang.StackTraceElement} of a second() method.
    *
    * getStackElement method will be skipped in returned result by default.
    *
    * @param howManyMethodsBack the distance of required {@link java.lang.StackTraceElement} to the
    *                           current {@link java.lang.StackTraceElement}
    * @return desired {@link java.lang.StackTraceElement}
    */
   public static StackTraceElement getStackElement(int howManyMethodsBack) {
      // getStackElements adds 1 for itself, so frame 2 + howManyMethodsBack is read: frame 0 is
      // getStackElements, frame 1 this method, frame 2 its caller. A stack too short for that
      // index gives null.
      StackTraceElement[] stackFragment = getStackElements(1 + howManyMethodsBack, 1);
      return stackFragment.length != 0 ? stackFragment[0] : null;
   }

   /**
    * Returns array of {@link java.lang.StackTraceElement} of length='length' started from a
    * {@link java.lang.StackTraceElement} which is got from a method which is called howManyMethodsBack
    * methods before.
    *
    * getStackElements method will be skipped in returned result by default
    *
    * @param howManyMethodsBack  distance to the start {@link java.lang.StackTraceElement}
    * @param length              length of a desired array of {@link java.lang.StackTraceElement}
    * @return Array of {@link java.lang.StackTraceElement}
    */
   public static StackTraceElement[] getStackElements(int howManyMethodsBack, int length) {
      Throwable t = new RuntimeException("stack");
      StackTraceElement[] stackTrace = t.getStackTrace();

      int start = 1 + howManyMethodsBack; // 1 to account for current method
      int count = length;
      // Example with 6 frames: start 4 and length 4 shrink count to 2, so frames 4 and 5 are
      // copied. Start 7 makes count -1, which is raised to 0, and the check below then returns an
      // empty array.
      if ((start + count) > stackTrace.length) {
         count = stackTrace.length - start;
      }
      if (count < 0) {
         count = 0;
      }
      if (start > stackTrace.length) {
         return new StackTraceElement[0];
      }

      StackTraceElement[] result = new StackTraceElement[count];
      System.arraycopy(stackTrace, start, result, 0, count);
      return result;
   }

   /*
    * excludedFrames parameters lets caller to specify which frames to skip e.g since the caller is
    * called through some common logging methods like Slf4jUtil.log
    */
   public static StackTraceElement[] getCallerElements(int length, String... excludedFrames) {
      // Frame 0 is this method, of class Exceptions, so it is always skipped by the list built
      // below.
      StackTraceElement[] stackTrace = new java.lang.RuntimeException().getStackTrace();

      List<String> skipList = new ArrayList<>(excludedFrames.length + 1);
      skipList.add(Exceptions.class.getName());
      for (String clsName : excludedFrames) {
         skipList.add(clsName);
      }

      int first = 0;
      // Only the leading run of frames is skipped, and a frame matches only on an exact class
      // name; an excluded class appearing further down stays in the result.
      while (first < stackTrace.length && skipList.contains(stackTrace[first].getClassName())) {
         first++;
      }

      int count = length;
      if ((first + count) > stackTrace.length) {
         count = stackTrace.length - first;
      }

      StackTraceElement[] result = new StackTraceElement[count];
      System.arraycopy(stackTrace, first, result, 0, count);
      return result;
   }

   public static String getCurrentMethodName() {
      return getStackElement(1).getMethodName();
   }

   public static String getCallerMethod(int howManyMethodsBack) {
      // 2 is added to account for current method and one method between
      // method calling Exceptions.getCallerMethod() and the method we want
      // info about.
      StackTraceElement element = getStackElement(2 + howManyMethodsBack);
      // With howManyMethodsBack 0 this is the caller of the method that called getCallerMethod;
      // the result is null when the stack is not that deep.
      return (element == null) ? null : element.getMethodName();
   }

   /**
    * Formats only the method name and source position, for example run(Worker.java:42), run(Native
    * Method) or run(Unknown Source). A negative line number drops the colon part, and a null
    * element gives an empty string.
    */
   public static String toCodeLocation(StackTraceElement element) {
      StringBuilder sb = new StringBuilder();
      if (element != null) {
         String filename = element.getFileName();
         int lineNumber = element.getLineNumber();
         boolean isNative = element.isNativeMethod();

         String methodName = element.getMethodName();
         sb.append(methodName);
         if (isNative) {
            sb.append("(Native Method)");
         } else if (filename != null) {
            sb.append("(");
            sb.append(filename);
            if (lineNumber >= 0) {
               sb.append(":");
               sb.append(lineNumber);
            }
            sb.append(")");
         } else {
            sb.append("(Unknown Source)");
         }
      }
      return sb.toString();
   }

   /**
    * Declaring throws T lets a checked exception pass with its own type, so callers need only
    * handle or declare T. The same instance is thrown after Slf4jUtil.log receives it. The method
    * never returns normally, though the compiler cannot tell.
    */
   public static <T extends Throwable> void logAndThrow(Logger log, Level level, String message, T t) throws T {
      Slf4jUtil.log(log, level, message, t);
      throw t;
   }

   public static <T extends Throwable> void logAsErrorAndThrow(Logger log, String message, T t) throws T {
      logAndThrow(log, Level.ERROR, message, t);
   }

   public static String getClassName() {
      // Simple name of the class of the method calling this one
      return StringUtil.afterLast(".", getStackElement(1).getClassName());
   }

   public static String getClassName(Class<?> clazz) {
      return StringUtil.afterLast(".", clazz.getName());
   }

   /**
    * A null object gives null instead of failing.
    */
   public static String getClassName(Object obj) {
      String res = null;
      if (obj != null) {
         res = getClassName(obj.getClass());
      }

      return res;
   }

}
