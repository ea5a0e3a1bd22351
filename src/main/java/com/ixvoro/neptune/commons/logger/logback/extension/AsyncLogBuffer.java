/*
 * Merges repeated logging events by message text, keeping one count per distinct message. append
 * stores the first event as a sample and counts repeats; getLogs rebuilds one event per message,
 * taking the level and logger name from that sample.
 */
package com.ixvoro.neptune.commons.logger.logback.extension;

import ch.qos.logback.classic.spi.LoggingEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncLogBuffer {

    private final ConcurrentMap<String, AtomicInteger> logMap;

    private final AtomicInteger counter;

    private LoggingEvent sample;

    public AsyncLogBuffer(int initialCapacity) {
        logMap = new ConcurrentHashMap<String, AtomicInteger>(initialCapacity);
        counter = new AtomicInteger(0);
    }

    public void append(LoggingEvent event) {

        // Only the first event becomes the sample; the level and logger name of later events are
        // not kept.
        if (sample == null) {
            this.sample = event;
        }

        // putIfAbsent returns null for a new message, so counter counts distinct messages:
        // appending "a", "a", "b" gives counts 2 and 1 and a size of 2.
        AtomicInteger count = logMap.putIfAbsent(event.getMessage(), newAtomicInteger());
        if (count != null) {
            count.incrementAndGet();
        } else {
            counter.incrementAndGet();
        }
    }

    public List<LoggingEvent> getLogs() {
        List<LoggingEvent> logs = new ArrayList<LoggingEvent>(logMap.size());

        for (Map.Entry<String, AtomicInteger> entry : logMap.entrySet()) {
            logs.add(packageLog(entry));
        }

        return logs;
    }

    public int size() {
        return counter.intValue();
    }

    private LoggingEvent packageLog(Map.Entry<String, AtomicInteger> entry) {

        if (sample == null) {
            throw new RuntimeException("sample is null.");
        }

        // The rebuilt text is the message, a comma and its count, e.g. "done,3".
        String message = String.format("%s,%d", entry.getKey(), entry.getValue().intValue());

        LoggingEvent loggingEvent = new LoggingEvent();
        loggingEvent.setLevel(sample.getLevel());
        loggingEvent.setLoggerName(sample.getLoggerName());
        loggingEvent.setMessage(message);
        // The timestamp is when the logs are rebuilt, not when the events were logged.
        loggingEvent.setTimeStamp(System.currentTimeMillis());

        return loggingEvent;
    }

    private AtomicInteger newAtomicInteger() {
        return new AtomicInteger(1);
    }
}
