package de.eq3.cbcs.util;

/**
 * Replacement for the maker's logger factory, which is not to be had: the backend is a subclass
 * chosen by class name, and getLogger hands out its loggers.
 */
public abstract class EQ3LoggerFactory {

	private static EQ3LoggerFactory loggingFactory;

	protected abstract IEQ3Logger createLogger(Class<?> clazz);

	public static void setLoggingFactory(final String className) throws ClassNotFoundException {
		try {
			loggingFactory = (EQ3LoggerFactory) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException | ClassCastException e) {
			throw new ClassNotFoundException(className, e);
		}
	}

	public static IEQ3Logger getLogger(final Class<?> clazz) {
		return loggingFactory.createLogger(clazz);
	}
}
