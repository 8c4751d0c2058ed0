package bravefen.agent;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/** Runtime called by the code instrumented in the client program. */
public class CryptoAgentRuntime {

  /**
   * Shared runtime that all inserted code reaches through getInstance(). It is created on the
   * first call and reused after that.
   */
  protected static CryptoAgentRuntime instance;

  protected Config config = null;
  /**
   * Until setLogger is called, completed records go to a NullLogger, so exits that happen before
   * setup do not fail.
   */
  protected RecordLogger logger = new NullLogger();
  /**
   * When set, every enterBehavior call captures a stack trace, which costs one getStackTrace per
   * traced call.
   */
  protected boolean isTraceEnabled = false;
  /**
   * Each thread has its own stack. Nested instrumented calls push in order and each exit pops the
   * most recent one, so records from different threads never mix.
   */
  protected ThreadLocal<Deque<Record>> recordStacks = ThreadLocal.withInitial(ArrayDeque::new);
  /**
   * While this thread's count of running disabling methods is above zero, both enter and exit
   * return at once. A call made inside a disabling method then neither pushes nor pops.
   */
  protected ThreadLocal<Integer> tracingDisabled = ThreadLocal.withInitial(() -> 0);

  public void setConfig(Config config) {
    this.config = config;
  }

  public void setLogger(RecordLogger logger) {
    this.logger = logger;
  }

  public void enableTrace() {
    isTraceEnabled = true;
  }

  public static CryptoAgentRuntime getInstance() {
    if (instance == null) {
      instance = new CryptoAgentRuntime();
    }
    return instance;
  }

  /**
   * Split the argument names packed in an argument string, separated by colons. An argument
   * string can be the empty string, representing a call that takes no argument.
   */
  public static String[] unpackArgumentNames(String packed) {
    // "".split(":") yields one empty string, so a no-argument call would otherwise report one
    // argument name.
    if (packed.equals("")) {
      return new String[0];
    }
    // For example, "0:1:2" gives {"0", "1", "2"}.
    return packed.split(":");
  }

  /**
   * Drop the first three frames of a stacktrace. These three frames are internals of the
   * instrumentation mecanism, they should not be included in the bravefen.agent trace.
   */
  static StackTraceElement[] dropTracerFrames(StackTraceElement[] trace) {
    // The count of three matches the path getStackTrace, the generic enterBehavior and one
    // fixed-arity overload. A deeper or shallower call path shifts which frames are dropped.
    return Arrays.copyOfRange(trace, 3, trace.length);
  }

  /** Inserted when entering a behavior with no arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames) {
    // Fixed-arity overloads let the inserted source pass arguments directly, without building an
    // array.
    enterBehavior(apiName, className, behaviorName, behaviorType, paramNames, new Object[] {});
  }

  /** Inserted when entering a behavior with 1 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1) {
    enterBehavior(
        apiName, className, behaviorName, behaviorType, paramNames, new Object[] {arg1});
  }

  /** Inserted when entering a behavior with 2 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2) {
    enterBehavior(
        apiName, className, behaviorName, behaviorType, paramNames, new Object[] {arg1, arg2});
  }

  /** Inserted when entering a behavior with 3 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2,
      Object arg3) {
    enterBehavior(
        apiName,
        className,
        behaviorName,
        behaviorType,
        paramNames,
        new Object[] {arg1, arg2, arg3});
  }

  /** Inserted when entering a behavior with 4 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2,
      Object arg3,
      Object arg4) {
    enterBehavior(
        apiName,
        className,
        behaviorName,
        behaviorType,
        paramNames,
        new Object[] {arg1, arg2, arg3, arg4});
  }

  /** Inserted when entering a behavior with 5 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2,
      Object arg3,
      Object arg4,
      Object arg5) {
    enterBehavior(
        apiName,
        className,
        behaviorName,
        behaviorType,
        paramNames,
        new Object[] {arg1, arg2, arg3, arg4, arg5});
  }

  /** Inserted when entering a behavior with 6 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2,
      Object arg3,
      Object arg4,
      Object arg5,
      Object arg6) {
    enterBehavior(
        apiName,
        className,
        behaviorName,
        behaviorType,
        paramNames,
        new Object[] {arg1, arg2, arg3, arg4, arg5, arg6});
  }

  /** Inserted when entering a behavior with 7 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2,
      Object arg3,
      Object arg4,
      Object arg5,
      Object arg6,
      Object arg7) {
    enterBehavior(
        apiName,
        className,
        behaviorName,
        behaviorType,
        paramNames,
        new Object[] {arg1, arg2, arg3, arg4, arg5, arg6, arg7});
  }

  /** Inserted when entering a behavior with 8 arguments */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String paramNames,
      Object arg1,
      Object arg2,
      Object arg3,
      Object arg4,
      Object arg5,
      Object arg6,
      Object arg7,
      Object arg8) {
    enterBehavior(
        apiName,
        className,
        behaviorName,
        behaviorType,
        paramNames,
        new Object[] {arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8});
  }

  /** Generic version for all the above */
  public void enterBehavior(
      String apiName,
      String className,
      String behaviorName,
      String behaviorType,
      String joinedArgumentNames,
      Object[] arguments) {
    // Skipping here without pushing keeps the stack balanced only if the count is still above
    // zero at the matching exit.
    if (tracingDisabled.get() > 0) {
      return;
    }
    // Any failure is printed and swallowed so the client method still runs. In that case no record
    // is pushed for this call.
    try {
      String[] argumentNames = unpackArgumentNames(joinedArgumentNames);
      StackTraceElement[] trace = null;
      if (isTraceEnabled) {
        trace = dropTracerFrames(Thread.currentThread().getStackTrace());
      }
      // getConfig throws if setConfig was never called.
      Record record =
          new Record(
              getConfig(),
              apiName,
              className,
              behaviorName,
              behaviorType,
              argumentNames,
              arguments,
              trace);
      Deque<Record> recordStack = recordStacks.get();
      // addFirst/removeFirst use the deque as a LIFO stack.
      recordStack.addFirst(record);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private Record popRecord() {
    Deque<Record> recordStack = recordStacks.get();
    // On an empty stack this throws NoSuchElementException, which both callers catch.
    return recordStack.removeFirst();
  }

  /** Inserted when exiting a behavior with a result */
  public void exitBehavior(Object returnValue) {
    if (tracingDisabled.get() > 0) {
      return;
    }
    try {
      // Pairs with the most recent enterBehavior on this thread.
      Record currentRecord = popRecord();
      currentRecord.setReturnValue(returnValue);
      // Logging happens at exit so the record already holds the result or the exception.
      logger.logCall(currentRecord);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /** Inserted when exiting a behavior with an exception */
  public void exitBehavior(Throwable throwable) {
    if (tracingDisabled.get() > 0) {
      return;
    }
    try {
      Record currentRecord = popRecord();
      currentRecord.setException(throwable);
      logger.logCall(currentRecord);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * A counter, not a flag: a nested disabling method's enableTracing leaves tracing off while an
   * outer disabling method is still running.
   */
  public void disableTracing() {
    tracingDisabled.set(tracingDisabled.get() + 1);
  }

  public void enableTracing() {
    tracingDisabled.set(tracingDisabled.get() - 1);
  }

  /**
   * Throws a checked Exception while no config has been set.
   */
  public Config getConfig() throws Exception {
    if (config == null) {
      throw new Exception(
          "Configuration was accessed before initialisation in the CryptoAgentRuntime");
    }
    return config;
  }
}
