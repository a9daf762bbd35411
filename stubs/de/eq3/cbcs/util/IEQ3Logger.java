package de.eq3.cbcs.util;

/**
 * Replacement for the maker's logging interface, which is not to be had: the calls the update tool
 * makes.
 */
public interface IEQ3Logger {

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);

	void error(String message, Throwable throwable);
}
