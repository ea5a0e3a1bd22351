package com.ixvoro.neptune.commons.logger.logback.extension;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * <pre>
 * 核心思路：合并冗余日志后再写入文件。
 * 
 * 1、冗余日志有两种:
 *      1，某条不变的log重复打印多次
 *      2，某条变动的log打印多次。 如 Used Time:  *ms ...，此处耗时每次都有细微的差别
 * 
 * 2、本实现思路如下:
 *      1，使用一个“临时”map来存储出现过的不同日志
 *      2，该map记录每种不同日志输出的次数。
 *      3，每隔一定时间间隔merge一次
 *      4，merge时，根据map重新生成日志，写入日志文件。
 * </pre>
 */
public class AsyncRollingAndMergeFileAppender extends RollingFileAppender<LoggingEvent> {

    private static final long DEFAULT_MONITOR_INTERVAL = 1000L;

    private static final int DEFAULT_CAPACITY = 1024;

    private int initialCapacity;

    private long monitorCycle;

    private AsyncLogBuffer logBuffer;

    private volatile boolean shouldFlushLog = false;

    private final Object lock = new Object();

    private ExecutorService pool;

    private Timer timer;

    /**
     * Sets the defaults (1024, 1000 ms). Setters run after this constructor, so the buffer and the
     * timer are created in start().
     */
    public AsyncRollingAndMergeFileAppender() {
        if (this.initialCapacity == 0) {
            this.initialCapacity = DEFAULT_CAPACITY;
        }

        if (this.monitorCycle == 0) {
            this.monitorCycle = DEFAULT_MONITOR_INTERVAL;
        }
    }

    @Override
    public void start() {
        logBuffer = new AsyncLogBuffer(this.initialCapacity);
        pool = Executors.newSingleThreadExecutor();

        startMonitor();
        super.start();
    }

    /**
     * Writes what was buffered since the last tick, then closes the file.
     */
    @Override
    public void stop() {
        // Logback stops an appender once for each logger it is attached to.
        if (pool.isShutdown()) {
            return;
        }
        timer.cancel();
        synchronized (lock) {
            switchBuffer();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.stop();
    }

    public void setInitialCapacity(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }

    public void setMonitorCycle(long monitorCycle) {
        this.monitorCycle = monitorCycle;
    }

    /**
     * Events are only buffered here. The file is written later, on the pool thread. The lock keeps a
     * swap from handing the old buffer to the pool while an event is still being added to it.
     */
    @Override
    protected void subAppend(LoggingEvent event) {
        synchronized (lock) {
            logBuffer.append(event);
        }
    }

    private void startMonitor() {
        timer = new Timer();
        // The timer runs immediately and then every monitorCycle ms. Each tick sets the flag and
        // then swaps the buffer, so every tick flushes.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                setFlushStatus();
                
                if (shouldFlushLog) {
                    synchronized (lock) {
                        if (shouldFlushLog) {
                            shouldFlushLog = false;
                            switchBuffer();
                        }
                    }
                }
            }
        }, new Date(), this.monitorCycle);
    }

    private void checkFlushStatus() {
        if (logBuffer.size() > initialCapacity * 0.75) {
            setFlushStatus();
        }
    }

    private void setFlushStatus() {
        if (!shouldFlushLog) {
            synchronized (lock) {
                if (!shouldFlushLog) {
                    shouldFlushLog = true;
                }
            }
        }
    }

    /**
     * New events go to the fresh buffer while the old one is written. The single-thread pool keeps
     * flushes in swap order.
     */
    private void switchBuffer() {
        final AsyncLogBuffer oldBuffer = logBuffer;
        logBuffer = new AsyncLogBuffer(this.initialCapacity);

        pool.execute(new Runnable() {
            public void run() {
                writeLogs(oldBuffer.getLogs());
            }
        });
    }

    private void writeLogs(List<LoggingEvent> logs) {
        for (LoggingEvent event : logs) {
            // This calls the parent write directly, skipping the buffering override.
            super.subAppend(event);
        }
    }
}
