import ch.qos.logback.classic.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Logs each line of standard input at INFO, then stops the logger context, which writes the last
 * cycle and lets the program end.
 */
public class MergeExample {

    public static void main(String[] args) throws Exception {
        Logger logger = LoggerFactory.getLogger(MergeExample.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            logger.info(line);
        }
        ((LoggerContext) LoggerFactory.getILoggerFactory()).stop();
    }
}
