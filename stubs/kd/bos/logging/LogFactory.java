// Stand-in for the host platform: loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.log(Level.INFO, message);
            }

            @Override
            public void info(String format, Object... args) {
                write(Level.INFO, format, args);
            }

            @Override
            public void warn(String message) {
                logger.log(Level.WARNING, message);
            }

            @Override
            public void warn(String format, Object... args) {
                write(Level.WARNING, format, args);
            }

            @Override
            public void error(String message) {
                logger.log(Level.SEVERE, message);
            }

            @Override
            public void error(String format, Object... args) {
                write(Level.SEVERE, format, args);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            /** "{}" placeholders take the arguments in turn; a Throwable last is logged with its stack. */
            private void write(Level level, String format, Object[] args) {
                Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
                StringBuilder sb = new StringBuilder();
                int arg = 0;
                int at = 0;
                String text = String.valueOf(format);
                for (int i = text.indexOf("{}"); i >= 0; i = text.indexOf("{}", at)) {
                    sb.append(text, at, i).append(arg < args.length ? args[arg++] : "{}");
                    at = i + 2;
                }
                sb.append(text.substring(at));
                logger.log(level, sb.toString(), thrown);
            }
        };
    }
}
