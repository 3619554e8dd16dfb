/*
 * Adapts a Writer to a logger: characters collect in a buffer until a newline, and each completed
 * line, without the newline, goes to the logger at the level set in the constructor. flush and
 * close send any unterminated remainder as a last line.
 */
package com.zalviren.fuzztest.hints;

import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Writer that forwards each completed line to a logger at the configured level.
 */
@Deprecated
public final class LoggingWriter extends Writer {
    private StringBuffer buffer;
    private Logger logger;
    private Level level;

    public LoggingWriter(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
        buffer = new StringBuffer();
    }

    @Override
    public final void write(char[] cbuf, int off, int len) {
        while (len-- > 0) {
            char c = cbuf[off++];
            if (c == '\n') emitLine();
            else buffer.append(c);
        }
    }

    private void emitLine() {
        String line = buffer.toString();
        switch (level) {
            case INFO: logger.info(line); break;
            case WARN: logger.warn(line); break;
            case ERROR: logger.error(line); break;
        }
        // Clearing after each line keeps characters of one line out of the next.
        buffer.delete(0, buffer.length());
    }

    @Override
    public final void flush() {
        if (buffer.length() > 0) emitLine();
    }

    @Override
    public final void close() {
        flush();
    }
}
