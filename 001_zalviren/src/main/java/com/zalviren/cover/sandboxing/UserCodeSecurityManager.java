package com.zalviren.cover.sandboxing;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Enforces {@link UserCodeExecutionPolicy} on threads in the user-code domain; every other thread
 * (the build, the test runner, the engine) runs unhindered.
 */
public final class UserCodeSecurityManager extends SecurityManager {
    public static final UserCodeSecurityManager INSTANCE = new UserCodeSecurityManager();

    // Kept because user code may swallow the exception it was refused with.
    private final AtomicReference<ForbiddenByPolicyException> lastObservedFailure =
            new AtomicReference<>();

    static {
        // Loaded before the manager can be installed: a check uses these classes before it
        // switches to our domain, and loading them then would be checked again, without end.
        ExecutionContext.switchToCodeUnderOurControl().close();
    }

    private UserCodeSecurityManager() {
    }

    /** Returns and clears the last refusal, so the next run starts clean; null if none. */
    public ForbiddenByPolicyException getLastObservedFailure() {
        return lastObservedFailure.getAndSet(null);
    }

    @Override
    public void checkPermission(final Permission permission) {
        if (!ExecutionContext.isUserCode()) {
            return;
        }
        final ForbiddenByPolicyException refusal;
        // The check itself runs as our code: what it loads or reads is not checked again.
        try (TemporaryThreadDomain ours = ExecutionContext.switchToCodeUnderOurControl()) {
            final String problem = UserCodeExecutionPolicy.problemWith(permission);
            if (problem == null) {
                return;
            }
            refusal = new ForbiddenByPolicyException(problem);
            lastObservedFailure.set(refusal);
        }
        throw refusal;
    }

    @Override
    public void checkPermission(final Permission permission, final Object context) {
        checkPermission(permission);
    }
}
