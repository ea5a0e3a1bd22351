/*
 * Checks that the buffer collapses events with equal formatted messages into one event per
 * message, with the repeat count added after a comma. The test also expects every merged event to
 * carry the level and logger name of the first event appended, even for a message first logged at
 * another level and logger.
 */
package com.ixvoro.neptune.commons.logger.logback.extension;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

public class AsyncLogBufferTest {

    @Test
    public void mergesRepeatsIntoOneEventPerMessage() {
        AsyncLogBuffer buffer = new AsyncLogBuffer(16);
        buffer.append(event(Level.WARN, "first", "disk full"));
        buffer.append(event(Level.INFO, "second", "Used Time: 5ms"));
        buffer.append(event(Level.INFO, "second", "disk full"));

        // Three appends hold two distinct messages, "disk full" twice and "Used Time: 5ms" once,
        // so two entries remain.
        assertEquals(2, buffer.size());
        Set<String> messages = new HashSet<String>();
        for (LoggingEvent event : buffer.getLogs()) {
            messages.add(event.getFormattedMessage());
            assertEquals(Level.WARN, event.getLevel());
            assertEquals("first", event.getLoggerName());
        }
        // A set is compared, so the order getLogs returns does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("disk full,2", "Used Time: 5ms,1")), messages);
    }

    private static LoggingEvent event(Level level, String loggerName, String message) {
        // No arguments are set, so the formatted message equals the raw message.
        LoggingEvent event = new LoggingEvent();
        event.setLevel(level);
        event.setLoggerName(loggerName);
        event.setMessage(message);
        return event;
    }
}
