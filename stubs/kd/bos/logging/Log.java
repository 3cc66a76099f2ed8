/*
 * Stand-in for the host platform's Log, writing through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void info(String message, Throwable thrown) {
        logger.log(Level.INFO, message, thrown);
    }
}
