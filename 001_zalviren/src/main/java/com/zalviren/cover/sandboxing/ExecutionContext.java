package com.zalviren.cover.sandboxing;

/**
 * The domain of the current thread: user code, which the sandbox policy restricts, or code under
 * our control, which runs unhindered. Threads started by user code inherit its domain.
 */
public final class ExecutionContext {
    // null means code under our control; no lambda or boxing work happens here, because the
    // security manager reads it on every permission check.
    private static final ThreadLocal<Boolean> USER_CODE = new InheritableThreadLocal<>();

    private ExecutionContext() {
    }

    /** Runs our own work (e.g. Mockito stubbing) unrestricted until the result is closed. */
    public static TemporaryThreadDomain switchToCodeUnderOurControl() {
        return switchTo(Boolean.FALSE);
    }

    /** Puts the current thread in the user-code domain until the result is closed. */
    public static TemporaryThreadDomain switchToUserCode() {
        return switchTo(Boolean.TRUE);
    }

    static boolean isUserCode() {
        return USER_CODE.get() == Boolean.TRUE;
    }

    static void setUserCode(final Boolean userCode) {
        USER_CODE.set(userCode);
    }

    private static TemporaryThreadDomain switchTo(final Boolean userCode) {
        final TemporaryThreadDomain previous = new TemporaryThreadDomain(USER_CODE.get());
        USER_CODE.set(userCode);
        return previous;
    }
}
