package com.zalviren.cover.common.hooks;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ExecutionContext;
import com.zalviren.cover.sandboxing.TemporaryThreadDomain;
import com.zalviren.cover.sandboxing.UserCodeSecurityManager;

import java.util.ArrayDeque;
import java.util.Deque;

import org.slf4j.Logger;

/** Installs the sandbox and marks where user code is entered and left. */
public enum ExecutionHooks {
    INSTANCE;

    public static final ExecutionHooks HOOKS = INSTANCE;

    private static final Logger LOG = LogFactory.getLogger(ExecutionHooks.class);

    // The domains replaced by enter(), restored by exit(); enter/exit pairs nest.
    private final ThreadLocal<Deque<TemporaryThreadDomain>> entered =
            ThreadLocal.withInitial(ArrayDeque::new);

    private boolean installed;

    /** Installs UserCodeSecurityManager once; later calls do nothing. */
    public synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            System.setSecurityManager(UserCodeSecurityManager.INSTANCE);
        } catch (UnsupportedOperationException e) {
            // JDK 18 and later without -Djava.security.manager=allow.
            LOG.warn("Cannot install the security manager, user code runs without a sandbox", e);
        }
    }

    /** Switches the current thread to the user-code domain. */
    public void enter() {
        entered.get().push(ExecutionContext.switchToUserCode());
    }

    /** Switches the current thread back to the domain it had before the matching enter(). */
    public void exit() {
        entered.get().pop().close();
    }
}
