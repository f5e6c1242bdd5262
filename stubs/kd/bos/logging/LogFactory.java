/*
 * Stand-in for the platform class kd.bos.logging.LogFactory: hands out loggers. Here they write
 * through java.util.logging to a logger named after the class.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> type) {
		return new JulLog(Logger.getLogger(type.getName()));
	}

	private static final class JulLog implements Log {

		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void info(String msg, Object... args) {
			log(Level.INFO, msg, args);
		}

		@Override
		public void error(String msg, Object... args) {
			log(Level.SEVERE, msg, args);
		}

		/** Fills each {} with the next argument; a Throwable left over as the last argument is logged as thrown. */
		private void log(Level level, String msg, Object[] args) {
			if (!logger.isLoggable(level)) {
				return;
			}
			int argCount = args == null ? 0 : args.length;
			int used = 0;
			String text;
			if (msg == null) {
				text = null;
			} else {
				StringBuilder sb = new StringBuilder(msg.length() + 16);
				int from = 0;
				int at;
				while (used < argCount && (at = msg.indexOf("{}", from)) >= 0) {
					sb.append(msg, from, at).append(String.valueOf(args[used++]));
					from = at + 2;
				}
				sb.append(msg, from, msg.length());
				text = sb.toString();
			}
			LogRecord record = new LogRecord(level, text);
			record.setLoggerName(logger.getName());
			record.setSourceClassName(logger.getName());
			record.setSourceMethodName(null);
			if (used < argCount && args[argCount - 1] instanceof Throwable) {
				record.setThrown((Throwable) args[argCount - 1]);
			}
			logger.log(record);
		}
	}
}
