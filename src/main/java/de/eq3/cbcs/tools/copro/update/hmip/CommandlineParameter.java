/*
 * Parses the arguments once, in the constructor, into fields that the getters and the two public
 * flags only read. Parsing stops at the first error, so at most one message and one usage line are
 * printed.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

/**
 * The update tool's options. A missing -p, an unknown option or -p/-f without its value is
 * reported on stderr with the usage line, and parameterOK() is then false.
 */
public class CommandlineParameter {

	private static final String USAGE = "Usage: java -jar copro-updater.jar -p PORT [-f FILE [-o]] [-v] [-a] [-r] [-t]";

	public boolean factoryReset;
	public boolean testStatus;
	private String comport;
	private String updateFile;
	private boolean overwriteFlag;
	private boolean printVersion;
	private boolean printRadioAddress;
	private boolean parameterOK = true;

	public CommandlineParameter(final String[] args) {
		// Both parameterOK and the bounds end the loop. -p and -f take the next argument by
		// advancing i, so in {"-p", "COM3", "-v"} COM3 is the port and -v is read as an option.
		for (int i = 0; i < args.length && parameterOK; i++) {
			switch (args[i]) {
			case "-p":
				// A repeated -p overwrites the earlier port.
				comport = getValue(args, ++i);
				break;
			case "-f":
				updateFile = getValue(args, ++i);
				break;
			case "-o":
				overwriteFlag = true;
				break;
			case "-v":
				printVersion = true;
				break;
			case "-a":
				printRadioAddress = true;
				break;
			case "-r":
				factoryReset = true;
				break;
			case "-t":
				testStatus = true;
				break;
			default:
				fail("Unknown option: " + args[i]);
			}
		}
		if (parameterOK && comport == null) {
			fail("The serial port is missing (-p PORT).");
		}
	}

	private String getValue(final String[] args, final int index) {
		if (index < args.length) {
			return args[index];
		}
		// Reached only when index == args.length, so args[index - 1] is the option itself; for
		// {"-p"} the message names -p. The field stays null.
		fail("Option " + args[index - 1] + " needs a value.");
		return null;
	}

	private void fail(final String message) {
		System.err.println(message);
		System.err.println(USAGE);
		parameterOK = false;
	}

	public boolean parameterOK() {
		return parameterOK;
	}

	public String getComport() {
		return comport;
	}

	public boolean isUpdateFileSet() {
		return updateFile != null;
	}

	public String getUpdateFile() {
		return updateFile;
	}

	public boolean isOverwriteFlag() {
		return overwriteFlag;
	}

	public boolean isPrintVersion() {
		return printVersion;
	}

	public boolean isPrintRadioAddress() {
		return printRadioAddress;
	}
}
