package com.zalviren.cover.common.io;

import com.zalviren.cover.logging.LogFactory;
import com.zalviren.cover.sandboxing.ExecutionContext;
import com.zalviren.cover.sandboxing.TemporaryThreadDomain;
import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;

/** Keeps what user code prints to System.out and System.err out of the engine's own output. */
public final class UserCodeIOCapture {
    private static final Logger LOG = LogFactory.getLogger(UserCodeIOCapture.class);

    private static boolean active;

    private UserCodeIOCapture() {
    }

    /**
     * Replaces System.out and System.err with a capturing stream until the handle is closed;
     * while a capture is already active, returns a handle that does nothing.
     */
    public static synchronized UserCodeIOCaptureHandle tryCaptureIO() {
        if (active) {
            return () -> { };
        }
        active = true;
        return new Capture();
    }

    private static final class Capture implements UserCodeIOCaptureHandle {
        private final PrintStream out = System.out;
        private final PrintStream err = System.err;
        private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

        Capture() {
            final PrintStream capturing = new PrintStream(captured, true);
            setStreams(capturing, capturing);
        }

        @Override
        public void close() {
            setStreams(out, err);
            synchronized (UserCodeIOCapture.class) {
                active = false;
            }
            LOG.debug("User code output: {}", captured);
        }

        private static void setStreams(final PrintStream out, final PrintStream err) {
            // Replacing the streams is refused to user code, and this may run on its thread.
            try (TemporaryThreadDomain ours = ExecutionContext.switchToCodeUnderOurControl()) {
                System.setOut(out);
                System.setErr(err);
            }
        }
    }
}
