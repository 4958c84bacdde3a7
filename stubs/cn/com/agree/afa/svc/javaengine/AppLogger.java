package cn.com.agree.afa.svc.javaengine;

/** Stand-in for the AFA platform's logger: writes its lines to the console. */
public class AppLogger {
    public enum LogLevel {
        ERROR(1), INFO(2), DEBUG(4);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        public static LogLevel valueOf(int level) {
            for (LogLevel logLevel : values()) {
                if (logLevel.level == level) {
                    return logLevel;
                }
            }
            throw new IllegalArgumentException("no log level " + level);
        }
    }

    public static void log(LogLevel level, String message) {
        System.out.println(level + " [" + Thread.currentThread().getName() + "] " + message);
    }
}
