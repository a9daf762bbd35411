package de.eq3.cbcs.util.logging.slf4j;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replacement for the maker's SLF4J logging backend, which is not to be had: each call goes to the
 * SLF4J logger of the same class.
 */
public class Slf4jLoggerFactory extends EQ3LoggerFactory {

	@Override
	protected IEQ3Logger createLogger(final Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new IEQ3Logger() {
			public void debug(final String message) {
				logger.debug(message);
			}

			public void info(final String message) {
				logger.info(message);
			}

			public void warn(final String message) {
				logger.warn(message);
			}

			public void error(final String message) {
				logger.error(message);
			}

			public void error(final String message, final Throwable throwable) {
				logger.error(message, throwable);
			}
		};
	}
}
