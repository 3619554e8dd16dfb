/*
 * Runs one reflective call under a time limit and wraps its outcome in a Result. execute hands a
 * ReplayTask to runWithTimeout. The task invokes the method through ReflectiveInvoker with the
 * access recorder. A normal return becomes a ValueResult, and an exception thrown by the called
 * code becomes an ExceptionResult. Any other throwable, an interrupt or a timeout becomes a Result
 * whose getFailure holds the cause.
 */
package com.zalviren.fuzztest.assertions;

import com.zalviren.cover.sandboxing.TimedExecutor;
import com.zalviren.fuzztest.hints.ReflectiveInvoker;

import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;

/**
 * Replays a specific access.
 */
public class ReplayExecutor extends TimedExecutor<ReplayExecutor.Result> {

  public interface Result {
    /**
     * Every accessor defaults to null, so each implementation overrides only the one it carries.
     */
    default Object getValue() { return null; }

    default Throwable getTargetException() { return null; }

    default Throwable getFailure() { return null; }

  }

  /**
   * Executes the given target with a timeout
   *
   * @param recorder the access recorder
   * @param method the method to replay
   * @param timeout_millis the timeout
   * @param target the target object
   * @param args the arguments
   * @return the result
   */
  public final Result execute(
      AccessRecorder recorder,
      Executable method,
      long timeout_millis,
      Object target,
      Object... args) {
    return runWithTimeout(
        timeout_millis,
        new ReplayTask(recorder, method, target, args));
  }

  @Override
  protected Result handleInterruptedException(InterruptedException e) {
    return ReplayTask.failed(e);
  }

  @Override
  protected Result handleTimeout() {
    return ReplayTask.failed(new TimeoutException("timed run timed out"));
  }

  static final class ReplayTask extends Future<Result> {
    private AccessRecorder recorder;
    private Executable method;
    private Object target;
    private Object[] args;

    ReplayTask(AccessRecorder recorder, Executable method, Object target, Object[] args) {
      this.recorder = recorder;
      this.method = method;
      this.target = target;
      this.args = args;
    }

    /**
     * Builds the Result for a replay that could not complete. The assert rejects a null cause,
     * which would otherwise make the Result carry nothing at all.
     */
    static Result failed(Throwable ex) {
      assert ex != null;

      return new Result() {
        @Override
        public Throwable getFailure() {
          return ex;
        }
      };
    }

    @Override
    protected final void executeTask() {
      try {
        final Object result = invokeTarget();
        setResult(new ValueResult(result));
      } catch (ThreadDeath ex) {
        throw ex;
      } catch (InvocationTargetException ex) {
        // The replayed method's own exception arrives wrapped by reflection, so only the cause is
        // kept.
        final Throwable cause = ex.getCause();
        setResult(new ExceptionResult(cause));
      } catch (Throwable ex) {
        setResult(failed(ex));
      }
    }

    private Object invokeTarget() throws IllegalAccessException, InvocationTargetException {
      return ReflectiveInvoker.invoke(
          method, method.getDeclaringClass(), target, args, null, recorder, false, null);
    }
  }

}
