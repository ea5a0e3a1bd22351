/*
 * Tests the appender through a private logger context built from inline XML. Events are held in
 * memory for one monitor cycle, merged per message with a trailing count, and written to
 * merged.log on each cycle tick and again when the context stops. A third test logs from several
 * threads under a very short cycle and checks that the counts across all written lines add up to
 * every event sent.
 */
package com.ixvoro.neptune.commons.logger.logback.extension;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AsyncRollingAndMergeFileAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void holdsRepeatsForTheCycleAndWritesThemMergedOnStop() throws Exception {
        // A 60000 ms cycle keeps the periodic write from firing during the test, so only stop can
        // write these events.
        LoggerContext context = configure(60000);
        // The first tick runs at start; log after it.
        Thread.sleep(500);
        Logger logger = context.getLogger("app");
        logger.info("disk full");
        logger.info("Used Time: 5ms");
        logger.info("disk full");

        // Past the default cycle's next tick: a cycle that is ignored writes here.
        Thread.sleep(1000);
        // An empty file proves the three events are still buffered, not written one by one.
        assertTrue(lines().isEmpty());

        context.stop();
        List<String> lines = lines();
        // Three events with two distinct messages give two lines, the repeated one counted 2.
        assertEquals(2, lines.size());
        assertTrue(lines.containsAll(Arrays.asList("INFO app disk full,2", "INFO app Used Time: 5ms,1")));
    }

    @Test
    public void writesEachCycleBeforeStop() throws Exception {
        LoggerContext context = configure(100);
        context.getLogger("app").warn("disk full");

        // Polls for up to 5 seconds instead of one fixed sleep, so a slow first tick of the 100 ms
        // cycle does not fail the test.
        long deadline = System.currentTimeMillis() + 5000;
        while (lines().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The single event is written with count 1 by a cycle tick while the context is still
        // running.
        assertEquals(Arrays.asList("WARN app disk full,1"), lines());
        context.stop();
    }

    @Test
    public void keepsEveryEventLoggedWhileBuffersAreSwapped() throws Exception {
        // A 1 ms cycle swaps buffers many times while four threads log, so any event dropped
        // during a swap would lower the total.
        final LoggerContext context = configure(1);
        Thread[] threads = new Thread[4];
        for (int i = 0; i < threads.length; i++) {
            threads[i] = new Thread() {
                @Override
                public void run() {
                    for (int j = 0; j < 50000; j++) {
                        context.getLogger("app").info("disk full");
                    }
                }
            };
            threads[i].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        context.stop();

        // The same message can appear on many lines, one per cycle, so the counts after the last
        // comma are summed: 4 threads × 50000 = 200000.
        int total = 0;
        for (String line : lines()) {
            total += Integer.parseInt(line.substring(line.lastIndexOf(',') + 1));
        }
        assertEquals(200000, total);
    }

    // The appender is attached to two loggers, so stopping the context stops it twice.
    private LoggerContext configure(long monitorCycle) throws Exception {
        String dir = folder.getRoot().getPath();
        // The encoder pattern yields lines such as "INFO app disk full,2". Additivity false makes
        // events from "app" reach the appender once, not again through root.
        String xml = "<configuration><appender name='M' class='" + AsyncRollingAndMergeFileAppender.class.getName() + "'>"
                + "<file>" + dir + "/merged.log</file>"
                + "<rollingPolicy class='ch.qos.logback.core.rolling.TimeBasedRollingPolicy'>"
                + "<fileNamePattern>" + dir + "/merged.%d.log</fileNamePattern></rollingPolicy>"
                + "<encoder><pattern>%level %logger %msg%n</pattern></encoder>"
                + "<monitorCycle>" + monitorCycle + "</monitorCycle></appender>"
                + "<logger name='app' additivity='false'><appender-ref ref='M'/></logger>"
                + "<root level='INFO'><appender-ref ref='M'/></root></configuration>";
        // A fresh context gives each test its own appender writing into its own temporary folder.
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return context;
    }

    private List<String> lines() throws Exception {
        // Reads only the active file, not rolled ones; readAllLines throws if the file is missing,
        // so the empty check needs the file to exist before the first write.
        return Files.readAllLines(new File(folder.getRoot(), "merged.log").toPath());
    }
}
