package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Stand-in for the platform's log factory, on java.util.logging ({@code {}} is the placeholder). */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                // Info is logged at FINE, which default java.util.logging configuration does not
                // print.
                logger.log(Level.FINE, message);
            }

            @Override
            public void info(String format, Object arg) {
                logger.log(Level.FINE, format.replace("{}", String.valueOf(arg)));
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }
        };
    }
}
