package com.zalviren.cover.sandboxing;

import java.io.File;
import java.io.FilePermission;
import java.net.SocketPermission;
import java.nio.file.Path;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What user code may not do: exit the JVM, replace the security manager or the System streams,
 * start processes, write or delete files outside the temporary directory, and open network
 * connections other than to the loopback address.
 */
public final class UserCodeExecutionPolicy {
    // Global rather than per thread: Spring may start its context on threads of its own.
    private static final AtomicInteger RELAXED = new AtomicInteger();
    private static final Path TEMP_DIR = normalize(System.getProperty("java.io.tmpdir"));

    private UserCodeExecutionPolicy() {
    }

    /** Lifts the policy while a Spring context starts: it may read files, open ports and so on. */
    public static final class RelaxPermissionsForSpringStartup implements AutoCloseable {
        public RelaxPermissionsForSpringStartup() {
            RELAXED.incrementAndGet();
        }

        @Override
        public void close() {
            RELAXED.decrementAndGet();
        }
    }

    /** The problem user code causes by using the permission, or null if the policy allows it. */
    static String problemWith(final Permission permission) {
        if (RELAXED.get() > 0) {
            return null;
        }
        final String name = permission.getName();
        final String actions = permission.getActions();
        if (permission instanceof RuntimePermission) {
            if (name.startsWith("exitVM")) {
                return "exit the JVM (" + name + ")";
            } else if (name.equals("setSecurityManager")) {
                return "replace the security manager";
            } else if (name.equals("setIO")) {
                return "replace the System streams";
            }
        } else if (permission instanceof FilePermission) {
            if (actions.contains("execute")) {
                return "start a process: " + name;
            } else if ((actions.contains("write") || actions.contains("delete"))
                    && !isInTempDir(name)) {
                return "write or delete a file outside the temporary directory: " + name;
            }
        } else if (permission instanceof SocketPermission) {
            if ((actions.contains("connect") || actions.contains("listen")) && !isLoopback(name)) {
                return "open a network connection: " + name;
            }
        }
        return null;
    }

    private static boolean isInTempDir(final String path) {
        // "<<ALL FILES>>" is never inside; "dir/-" and "dir/*" name what is under dir.
        return !path.equals("<<ALL FILES>>") && normalize(path).startsWith(TEMP_DIR);
    }

    private static Path normalize(final String path) {
        return new File(path).getAbsoluteFile().toPath().normalize();
    }

    private static boolean isLoopback(final String hostAndPorts) {
        final String host;
        if (hostAndPorts.startsWith("[")) {
            host = hostAndPorts.substring(1, hostAndPorts.indexOf(']'));
        } else {
            final int colon = hostAndPorts.indexOf(':');
            host = colon < 0 ? hostAndPorts : hostAndPorts.substring(0, colon);
        }
        return host.equalsIgnoreCase("localhost") || host.startsWith("127.")
                || host.equals("::1") || host.equals("0:0:0:0:0:0:0:1");
    }
}
