/*
 * A static logging facade with six entry points: error, warn, info, verbose, and debug and error
 * variants that also take a Throwable. Each entry point builds an AspectJ JoinPoint from its
 * prepared static part. It then reads the logging flag from the shared context returned by
 * getInstance() and builds a tag prefixed with "SecLib:". Any Throwable raised along the way is
 * passed with that join point to the ExceptionHandler singleton and then rethrown. The static
 * parts are filled in by the class initializer, so they are ready before the first call.
 */
package com.ixvoza.lib.seclibng.comms;

import com.ixvoza.lib.seclibng.ExceptionHandler;
import com.ixvoza.lib.seclibng.SecLibContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Logger extends SecLibContext
{
  /**
   * Signature descriptions for the methods, assigned once in initJoinPoints and read by every call
   * to build its per-call JoinPoint.
   */
  private static JoinPoint.StaticPart infoJoinPoint;
  private static JoinPoint.StaticPart warnJoinPoint;
  private static JoinPoint.StaticPart debugThrowableJoinPoint;
  private static JoinPoint.StaticPart errorThrowableJoinPoint;
  private static JoinPoint.StaticPart errorJoinPoint;
  private static JoinPoint.StaticPart verboseJoinPoint;

  /**
   * Runs at class load, so each static part is assigned before any logging method can pass it to
   * makeJP.
   */
  static
  {
    initJoinPoints();
  }

  /**
   * No instances are made; all entry points are static.
   */
  private Logger()
  {
  }

  /**
   * Passes null for both this and target because the method is static, and tag and message become
   * the join point's two arguments.
   */
  public static void error(String tag, String message)
  {
    // Built before the try so the catch block has it when reporting a failure.
    JoinPoint joinPoint = Factory.makeJP(errorJoinPoint, null, null, tag, message);
    try
    {
      // With tag "Net", the prefixed tag is "SecLib:Net".
      if (getInstance().isLoggingEnabled())
      {
        // The prefixed tag is built, but nothing is written out
        String prefixedTag = "SecLib:" + tag;
      }
      return;
    }
    catch (Throwable failure)
    {
      // The handler sees the join point with the call's arguments, and the same Throwable then
      // propagates to the caller unchanged.
      ExceptionHandler.getInstance().handleException(joinPoint, failure);
      throw failure;
    }
  }

  public static void debugWithThrowable(String tag, String message, Throwable thr)
  {
    // The three arguments go in an Object array, unlike the two-argument calls, which pass tag and
    // message directly.
    JoinPoint joinPoint = Factory.makeJP(debugThrowableJoinPoint, null, null, new Object[] { tag, message, thr });
    try
    {
      if (getInstance().isLoggingEnabled())
      {
        // The prefixed tag is built, but nothing is written out
        String prefixedTag = "SecLib:" + tag;
      }
      return;
    }
    catch (Throwable failure)
    {
      ExceptionHandler.getInstance().handleException(joinPoint, failure);
      throw failure;
    }
  }

  public static void info(String tag, String message)
  {
    JoinPoint joinPoint = Factory.makeJP(infoJoinPoint, null, null, tag, message);
    try
    {
      if (getInstance().isLoggingEnabled())
      {
        // The prefixed tag is built, but nothing is written out
        String prefixedTag = "SecLib:" + tag;
      }
      return;
    }
    catch (Throwable failure)
    {
      ExceptionHandler.getInstance().handleException(joinPoint, failure);
      throw failure;
    }
  }

  public static void errorWithThrowable(String tag, String message, Throwable thr)
  {
    // The Throwable argument is carried inside the join point's argument array, so the handler can
    // see it alongside tag and message.
    JoinPoint joinPoint = Factory.makeJP(errorThrowableJoinPoint, null, null, new Object[] { tag, message, thr });
    try
    {
      if (getInstance().isLoggingEnabled())
      {
        // The prefixed tag is built, but nothing is written out
        String prefixedTag = "SecLib:" + tag;
      }
      return;
    }
    catch (Throwable failure)
    {
      ExceptionHandler.getInstance().handleException(joinPoint, failure);
      throw failure;
    }
  }

  /**
   * Package-private, so only classes in this package can call it; otherwise it follows the same
   * flow as the public levels.
   */
  static void verbose(String tag, String message)
  {
    JoinPoint joinPoint = Factory.makeJP(verboseJoinPoint, null, null, tag, message);
    try
    {
      if (getInstance().isLoggingEnabled())
      {
        // The prefixed tag is built, but nothing is written out
        String prefixedTag = "SecLib:" + tag;
      }
      return;
    }
    catch (Throwable failure)
    {
      ExceptionHandler.getInstance().handleException(joinPoint, failure);
      throw failure;
    }
  }

  public static void warn(String tag, String message)
  {
    JoinPoint joinPoint = Factory.makeJP(warnJoinPoint, null, null, tag, message);
    try
    {
      if (getInstance().isLoggingEnabled())
      {
        // The prefixed tag is built, but nothing is written out
        String prefixedTag = "SecLib:" + tag;
      }
      return;
    }
    catch (Throwable failure)
    {
      ExceptionHandler.getInstance().handleException(joinPoint, failure);
      throw failure;
    }
  }

  /**
   * Each static part pairs the "method-execution" kind with a signature given as colon-separated
   * parameter types and names, plus the declaring class and a void return.
   */
  private static void initJoinPoints()
  {
    // One Factory, bound to the source file name and Logger's class, creates every static part.
    Factory factory = new Factory("Logger.java", Logger.class);
    // The signature strings are used as they stand; the joinpoint fields and the methods that read
    // them are linked only by these assignments, so moving a line here changes which signature a
    // method reports.
    infoJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "i", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String", "tag:message", "", "void"), 27);
    factory.makeSJP("method-execution", factory.makeMethodSig("9", "w", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String:java.lang.Throwable", "tag:message:thr", "", "void"), 39);
    warnJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "w", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String", "tag:message", "", "void"), 51);
    debugThrowableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "d", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String:java.lang.Throwable", "tag:message:thr", "", "void"), 64);
    factory.makeSJP("method-execution", factory.makeMethodSig("9", "d", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String", "tag:message", "", "void"), 76);
    errorThrowableJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "e", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String:java.lang.Throwable", "tag:message:thr", "", "void"), 89);
    errorJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("9", "e", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String", "tag:message", "", "void"), 100);
    verboseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("8", "v", "com.ixvoza.lib.seclibng.comms.Logger", "java.lang.String:java.lang.String", "tag:message", "", "void"), 111);
  }
}
