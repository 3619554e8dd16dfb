/*
 * Pairs a class with a member name for use as a map key. Also holds helpers that run a Callable
 * and turn what it throws into an ErrorInfo from ErrorFactory. callToResult does the
 * classification and returns a Result. callOrThrow builds on it, returning the value or throwing
 * the ErrorInfo. Errors of types not handled below propagate to the caller unconverted.
 */
package com.zalviren.fuzztest.errors;

import com.zalviren.cover.sandboxing.ForbiddenByPolicyException;
import com.zalviren.fuzztest.main.TirReplayer;
import com.zalviren.index.IndexedClass;
import com.zalviren.tir.TirException;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * A method key: the owner of a method and its member name.
 */
public class MethodKey {

    /**
     * Owner of the method.
     */
    public final IndexedClass owner;
    /** Method signature */
    public final String memberName;

    /**
     * Wrapper for ErrorInfo-throwing computations.
     *
     * Runs the computation and throws the resulting ErrorInfo if it failed.
     */
    public static <ReturnType> ReturnType callOrThrow(
            final Callable<ReturnType> callable, final ReturnType defaultValue) {
        // The ErrorInfo is thrown without a throws clause, so it is unchecked, and a successful
        // value is returned even when it is null.
        final Result<ReturnType> r = callToResult(callable);
        if (r.error != null) {
            throw r.error;
        } else {
            return r.value;
        }
    }

    /**
     * Convert a computation into a safe, inspectable, version.
     *
     * This method is intended to provide a foundation for other helper methods.
     */
    static <ReturnType> Result<ReturnType> callToResult(final Callable<ReturnType> callable) {
        // Catch clauses are tried top to bottom. An ErrorInfo already built by the callable passes
        // through unchanged, and the final Exception clause gets only what no earlier clause
        // matched.
        try {
            return new Result<>(callable.call());
        } catch (final ErrorInfo e) {
            return new Result<>(e);
        } catch (final TimeoutException e) {
            // A TimeoutException's message becomes the timeout detail.
            return new Result<>(ErrorFactory.timeout(e.getMessage()));
        } catch (final ForbiddenByPolicyException e) {
            return new Result<>(ErrorFactory.sandboxingViolation(e.getProblem(), e));
        } catch (final TypeNotPresentException
                | NoClassDefFoundError
                | ClassNotFoundException e) {
            // Missing-type problems map to cannotLoadClass whether they arrive as checked
            // exceptions or as errors.
            return new Result<>(ErrorFactory.cannotLoadClass(e.getMessage(), e));
        } catch (final UnsupportedClassVersionError e) {
            return new Result<>(ErrorFactory.classVersionMismatch(e.getMessage(), e));
        } catch (final ExceptionInInitializerError e) {
            return new Result<>(ErrorFactory.staticInitializerFailed(e));
        } catch (final TirReplayer.ReplayException e) {
            return new Result<>(ErrorFactory.testReplayFailed(e));
        } catch (final TirException e) {
            return new Result<>(ErrorFactory.reflectionOperationFailure(e.getMessage(), e));
        } catch (final ExecutionException e) {
            // A future wraps the callable's throwable in an ExecutionException, so this unwraps
            // it, or keeps the ExecutionException when it has no cause.
            final Throwable originalException = e.getCause() != null ? e.getCause() : e;
            // A sandbox refusal that surfaces as an Error wrapping ForbiddenByPolicyException
            // still becomes a sandboxing violation instead of propagating.
            if (originalException instanceof Error
                    && originalException.getCause() instanceof ForbiddenByPolicyException) {
                final ForbiddenByPolicyException cause =
                        (ForbiddenByPolicyException) originalException.getCause();
                return new Result<>(
                        ErrorFactory.sandboxingViolation(cause.getProblem(), cause));
            } else if (originalException instanceof ErrorInfo) {
                return new Result<>(((ErrorInfo) originalException));
            } else if (originalException instanceof Error) {
                // Any other Error is rethrown without conversion.
                throw (Error) originalException;
            } else {
                // Any other cause is reported with the whole ExecutionException as cause and its
                // toString in the message.
                return new Result<>(
                        ErrorFactory.unrecoverableRuntime("Exception: " + e.toString(), e));
            }
        } catch (final Exception e) {
            return new Result<>(
                    ErrorFactory.unrecoverableRuntime("Exception: " + e.toString(), e));
        }
    }

    public MethodKey(final IndexedClass owner, final String memberName) {
        this.owner = owner;
        this.memberName = memberName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final MethodKey methodKey = (MethodKey) o;
        // Owners compare by reference, so two distinct IndexedClass objects never give equal keys,
        // even if they describe the same class.
        return owner == methodKey.owner && Objects.equals(memberName, methodKey.memberName);
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since identical owners with equal names always produce the same
        // hash.
        return Objects.hash(owner, memberName);
    }
}
