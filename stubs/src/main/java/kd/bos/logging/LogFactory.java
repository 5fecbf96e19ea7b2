// Stand-in for the host platform (kd.bos): loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message) {
                System.err.println(level + " " + name + " - " + message);
            }

            @Override
            public void info(String message) {
                write("INFO", message);
            }

            @Override
            public void info(String format, Object... args) {
                write("INFO", String.format(format.replace("{}", "%s"), args));
            }

            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message + " " + t);
            }

            @Override
            public void error(String message) {
                write("ERROR", message);
            }
        };
    }
}
