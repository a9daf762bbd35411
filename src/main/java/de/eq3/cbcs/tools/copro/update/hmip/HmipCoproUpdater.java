/*
 * Runs a command-line coprocessor tool: it sets up SLF4J simple logging, opens the serial port
 * given on the command line, wraps it in a HomeMaticIPTRXCommAdapter and drives a
 * TRXAdapterUpdater. The steps run in a fixed order: read the SGTIN, then an optional factory
 * reset, firmware update, version print, radio address print and test status request. Once the
 * adapter is open, each error path closes it before exiting with status 1, and a full run exits
 * with 0.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class HmipCoproUpdater {

	/**
	 * Initialized statically so the logging properties are in place before any logger, including
	 * the one in TRXAdapterUpdater, is created.
	 */
	private static IEQ3Logger logger = initializeLogging();

	/**
	 * Exits the JVM with status 1 if the SLF4J factory class is not on the classpath; the null
	 * return only satisfies the compiler after System.exit.
	 */
	private static IEQ3Logger initializeLogging() {
		try {
			EQ3LoggerFactory.setLoggingFactory("de.eq3.cbcs.util.logging.slf4j.Slf4jLoggerFactory");

			// SLF4J simple logger properties have to be set BEFORE obtaining
			// loggers
			setSystemProperty("org.slf4j.simpleLogger.logFile", "System.out");
			setSystemProperty("org.slf4j.simpleLogger.showThreadName", "false");
			setSystemProperty("org.slf4j.simpleLogger.showLogName", "false");
			setSystemProperty("org.slf4j.simpleLogger.levelInBrackets", "true");
			// Only errors are shown by default; the next two properties raise this class and
			// TRXAdapterUpdater to trace so their info and debug output stays visible.
			setSystemProperty("org.slf4j.simpleLogger.defaultLogLevel", "error");

			setSystemProperty("org.slf4j.simpleLogger.log.de.eq3.cbcs.tools.copro.update.hmip.HmipCoproUpdater", "trace");
			setSystemProperty("org.slf4j.simpleLogger.log.de.eq3.cbcs.tools.copro.update.hmip.TRXAdapterUpdater", "trace");

			return EQ3LoggerFactory.getLogger(HmipCoproUpdater.class);
		} catch (ClassNotFoundException e) {
			System.err.println("Error while trying to initialize logging:");
			e.printStackTrace();
			System.err.println("Exiting update tool.");
			System.exit(1);
			return null;
		}
	}

	/**
	 * Sets a system property. If the key is already defined, the supplied value
	 * is ignored.
	 * 
	 * @param propertyName
	 *            name of the property
	 * @param value
	 *            default value that will be set if the property is currently
	 *            not defined
	 */
	private static void setSystemProperty(final String propertyName, final String value) {
		// Values passed with -D win over the defaults written here; the existing value is echoed
		// to standard out instead.
		if (System.getProperties().containsKey(propertyName)) {
			System.out.println("Use system property " + propertyName + " = " + System.getProperty(propertyName));
		} else {
			System.setProperty(propertyName, value);
		}
	}

	public static void main(String[] args) {

		CommandlineParameter parameter = new CommandlineParameter(args);

		if (!parameter.parameterOK()) {
			System.exit(1);
		}

		// getImplementationVersion reads the jar manifest and yields null when run outside a
		// packaged jar.
		logger.info("Homematic IP coprocessor update tool V" + HmipCoproUpdater.class.getPackage().getImplementationVersion());

		HomeMaticIPTRXCommAdapter commadapter = null;

		// If the port cannot be opened the process exits, so commadapter is non-null in the block
		// below.
		try {
			commadapter = new HomeMaticIPTRXCommAdapter(new SerialCommDevice(parameter.getComport()));
		} catch (final Exception e) {
			logger.error("Error while trying to open serial port: " + e.getMessage());
			logger.info("Exiting update tool.");
			System.exit(1);
		}

		try {

			// The constructor already talks to the coprocessor and throws if the SGTIN request
			// gets no answer within 4 s; that lands in the generic catch below.
			final TRXAdapterUpdater updater = new TRXAdapterUpdater(commadapter);

			final String coproSgtin = updater.getSgtin();

			if (coproSgtin != null) {
				logger.info("SGTIN = " + coproSgtin);
			} else {
				// A null SGTIN means the coprocessor answered the request with a failure.
				logger.error("Unable to read SGTIN from coprocessor. Continuing anyway ...");
			}

			if (parameter.factoryReset) {
				logger.info("Performing factory reset ...");
				updater.factoryReset();
			}

			if (parameter.isUpdateFileSet()) {
				final File updateFile = new File(parameter.getUpdateFile());
				logger.info("Performing update with firmware file '" + updateFile.getAbsolutePath() + "' ...");
				// False when the file version equals the installed one without the overwrite flag,
				// or when a frame got no answer or a failed answer.
				if (!updater.updateTrxAdapter(updateFile, parameter.isOverwriteFlag())) {
					logger.error("No update performed.");
					commadapter.close();
					logger.info("Exiting update tool.");
					System.exit(1);
				}
			}

			if (parameter.isPrintVersion()) {
				logger.info("Checking coprocessor firmware version ...");
				logger.info("Bootloader version = " + updater.getBootloaderVersion(false));
				final String appVersion = updater.getApplicationVersion(false);
				if (appVersion != null) {
					logger.info("Application version = " + appVersion);
				} else {
					logger.info("No application installed.");
				}
			}

			if (parameter.isPrintRadioAddress()) {
				final int radioAddress = updater.getRadioAddress(false);
				// The updater reports -1 when the address could not be read; zero is also treated
				// as unreadable here.
				if (radioAddress > 0) {
					final String radioAddressHexString = ByteArrayUtils.getHexString(ByteArrayUtils.getBytes(radioAddress, 3));
					logger.info("Radio address = " + radioAddressHexString);
				} else {
					logger.info("Unable to read radio address from coprocessor.");
				}
			}

			// Skipped without an SGTIN because every coprocessor request is addressed by it.
			if (parameter.testStatus && coproSgtin != null) {
				logger.info("Requesting test status ...");
				updater.getTeststatus();
			}

			commadapter.close();

		} catch (final FileNotFoundException e) {
			logger.error("The update file " + parameter.getUpdateFile() + " could not be found");
			try {
				commadapter.close();
			} catch (final Exception e1) {
				logger.error("Error while closing serial communication adapter: " + e1.getMessage());
				e1.printStackTrace();
			}
			logger.info("Exiting update tool.");
			System.exit(1);
		} catch (final Exception e) {
			logger.error("Error in coprocessor communication: " + e.getMessage());
			e.printStackTrace();
			try {
				commadapter.close();
			} catch (final Exception e1) {
				logger.error("Error while closing serial communication adapter: " + e1.getMessage());
				e1.printStackTrace();
			}
			logger.info("Exiting update tool.");
			System.exit(1);
		}
		System.exit(0);

	}
}
