/*
 * Each test starts real processes: socat links two pseudo-terminals, CoprocessorStandIn listens on
 * one end, and the tool runs in a child JVM on the other end. The tests then check the tool's exit
 * code and its merged console output. startCoprocessor must run before run, because it sets port
 * and waits until the device end answers. @After destroys every process started. Port links,
 * update files and logs all live in the per-test temporary folder.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.lib.hmiptrxcommadapter.CoprocessorStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool as a user does, in its own JVM, against the coprocessor stand-in on a socat pty
 * pair.
 */
public class HmipCoproUpdaterTest {

	/**
	 * 24 hex digits, which parse to the 12 bytes the frames carry as the address.
	 */
	private static final String SGTIN = "3014F711A0001F5A49A3B2C4";
	/** Two frames; the first payload starts with the version 2.8.6. */
	private static final String FRAMES_2_8_6 = "0008020806AABBCC00000006112233440000";

	/**
	 * Holds the pty links, update files and log files, so names from one test never clash with
	 * another's.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every child started, socat and CoprocessorStandIn alike, so that stopCoprocessor can end
	 * them even when an assertion fails midway.
	 */
	private final List<Process> processes = new ArrayList<>();
	/**
	 * Set by startLine to the tool end of the latest pty pair; the tests pass it with -p.
	 */
	private String port;
	/**
	 * Console text of the last exec, stdout and stderr together, read after the tool exited.
	 */
	private String output;

	/**
	 * Starts socat and the stand-in with SGTIN, radio address 1A2B3C, test status 5, bootloader
	 * 1.2.3 and the application version given, if any.
	 */
	private void startCoprocessor(final String... applicationVersion) throws Exception {
		// The pty pair must exist before CoprocessorStandIn is started, since it opens the device
		// end as its port.
		final File deviceEnd = startLine("ttyTEST");
		// Positional arguments: port, SGTIN, radio address in hex, test status, bootloader
		// version. With no applicationVersion given, the device has no application and runs its
		// bootloader.
		final List<String> command = java(CoprocessorStandIn.class.getName(), deviceEnd.getPath(), SGTIN, "1A2B3C", "5", "1.2.3");
		command.addAll(Arrays.asList(applicationVersion));
		// Its stderr goes to the test's console; stdout stays piped so the ready line below can be
		// read.
		final Process standIn = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		processes.add(standIn);
		// Blocks until CoprocessorStandIn prints its first line, which comes only after its port
		// is open. If it exits first, readLine gives null and the assert fails.
		final String ready = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8)).readLine();
		assertTrue("stand-in did not start", ready != null && ready.contains("ready"));
	}

	/** Starts a socat pty pair name0/name1; its tool end becomes port, and its device end is returned. */
	private File startLine(final String name) throws Exception {
		// Short names: nrjavaserial's native lock code overflows on a long file name.
		final File toolEnd = new File(folder.getRoot(), name + "0");
		final File deviceEnd = new File(folder.getRoot(), name + "1");
		// raw and echo=0 pass bytes through unchanged and do not echo the tool's requests back to
		// it.
		processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + toolEnd, "pty,raw,echo=0,link=" + deviceEnd).inheritIO().start());
		// Polls at most 50 times, 100 ms apart (about 5 s), until socat has made both links.
		for (int i = 0; i < 50 && !(toolEnd.exists() && deviceEnd.exists()); i++) {
			Thread.sleep(100);
		}
		port = toolEnd.getPath();
		return deviceEnd;
	}

	private static List<String> java(final String... args) {
		// The child uses the same java binary and class path as the test JVM, so it finds the
		// tool, CoprocessorStandIn and their libraries.
		final List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(args));
		return command;
	}

	/** Runs the tool with args; returns its exit code and keeps what it printed in output. */
	private int run(final String... args) throws Exception {
		final List<String> command = java(HmipCoproUpdater.class.getName());
		command.addAll(Arrays.asList(args));
		return exec(command);
	}

	private int exec(final List<String> command) throws Exception {
		final File log = folder.newFile();
		// Merging stderr into stdout keeps usage lines, log lines and results in one text, in the
		// order written. Writing to a file means the child never blocks on a full pipe.
		final Process tool = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		final boolean exited = tool.waitFor(60, TimeUnit.SECONDS);
		// Called either way: it has no effect on a child that already exited, and it ends one that
		// hung, so exitValue below does not throw.
		tool.destroyForcibly();
		// Read before the assert, so a timeout message shows what the tool printed.
		output = Files.readString(log.toPath());
		assertTrue("tool did not exit: " + output, exited);
		return tool.exitValue();
	}

	private String updateFile(final String name, final String hex) throws Exception {
		final File file = new File(folder.getRoot(), name);
		// The file name carries the version the tool expects; updateRefusalsAndOverwrite shows
		// that a name without one is refused.
		Files.writeString(file.toPath(), hex + "\n");
		return file.getPath();
	}

	@After
	public void stopCoprocessor() throws Exception {
		for (final Process process : processes) {
			// CoprocessorStandIn loops forever, so it only ends here. Waiting for each process
			// frees the pty before the next test starts its own.
			process.destroy();
			process.waitFor();
		}
	}

	@Test
	public void startReportsBadOptionsUnopenablePortAndKeepsGivenLogProperty() throws Exception {
		assertEquals(1, run("-p", "/tmp/ttyCOPRO0", "-x"));
		assertTrue(output, output.contains("Unknown option: -x") && output.contains("Usage: "));

		final String missing = new File(folder.getRoot(), "missing").getPath();
		// Built with java directly so that the -D option precedes the class name and reaches the
		// tool's JVM.
		assertEquals(1, exec(java("-Dorg.slf4j.simpleLogger.showLogName=true", HmipCoproUpdater.class.getName(), "-p", missing)));
		assertTrue(output, output.contains("Use system property org.slf4j.simpleLogger.showLogName = true"));
		assertTrue(output, output.contains("[ERROR] " + HmipCoproUpdater.class.getName() + " - Error while trying to open serial port: "));
	}

	@Test
	public void connectReadsSgtinAndFailsWhenNothingAnswers() throws Exception {
		// Only a pty pair with nothing on its device end, so the SGTIN request gets no answer.
		startLine("ttyNIL");
		assertEquals(1, run("-p", port));
		assertTrue(output, output.contains("Error in coprocessor communication: Failed to request SGTIN."));

		// A new pair replaces port; the first socat keeps running until @After.
		startCoprocessor("2.8.5");
		assertEquals(0, run("-p", port));
		assertTrue(output, output.contains("SGTIN = " + SGTIN));
	}

	@Test
	public void printsVersions() throws Exception {
		startCoprocessor("2.8.5");
		assertEquals(0, run("-p", port, "-v"));
		assertTrue(output, output.contains("Bootloader version = 1.2.3") && output.contains("Application version = 2.8.5"));
	}

	@Test
	public void printsRadioAddress() throws Exception {
		startCoprocessor("2.8.5");
		assertEquals(0, run("-p", port, "-a"));
		assertTrue(output, output.contains("Radio address = 1A2B3C"));
	}

	@Test
	public void updateFlashesAnotherVersion() throws Exception {
		startCoprocessor("2.8.5");
		// The update frames carry the image; CoprocessorStandIn takes its first three bytes as the
		// new version when the application starts.
		assertEquals(0, run("-p", port, "-f", updateFile("copro_2.8.6.eq3", FRAMES_2_8_6)));
		assertTrue(output, output.contains("Updating coprocessor from version 2.8.5 to version 2.8.6"));
		assertTrue(output, output.contains("New application Version: 2.8.6"));
	}

	@Test
	public void factoryResets() throws Exception {
		startCoprocessor("2.8.5");
		// Reset and test status are requested in one run.
		assertEquals(0, run("-p", port, "-r", "-t"));
		// the request after the reset must get its own answer, not the reset's
		assertTrue(output, output.contains("Factory reset successful") && output.contains("Teststatus: 5"));
	}

	@Test
	public void requestsTestStatus() throws Exception {
		startCoprocessor("2.8.5");
		assertEquals(0, run("-p", port, "-t"));
		assertTrue(output, output.contains("Teststatus: 5"));
	}

	@Test
	public void optionsCombineInOneRun() throws Exception {
		startCoprocessor("2.8.5");
		assertEquals(0, run("-p", port, "-r", "-f", updateFile("copro_2.8.6.eq3", FRAMES_2_8_6), "-v", "-a", "-t"));
		final String[] expected = { "Factory reset successful", "New application Version: 2.8.6", "Application version = 2.8.6", "Radio address = 1A2B3C",
				"Teststatus: 5" };
		int position = 0;
		for (final String line : expected) {
			// Each search starts where the previous line was found, so the lines must appear in
			// this order, not just be present.
			position = output.indexOf(line, position);
			assertTrue(line + " missing or out of order in " + output, position >= 0);
		}
	}

	@Test
	public void commandlineParameterChecks() {
		// Four failures in turn: no -p, an unknown option, -p without its value and -f without its
		// value.
		assertFalse(new CommandlineParameter(new String[] { "-v" }).parameterOK());
		assertFalse(new CommandlineParameter(new String[] { "-p", "/dev/tty0", "-x" }).parameterOK());
		assertFalse(new CommandlineParameter(new String[] { "-p" }).parameterOK());
		assertFalse(new CommandlineParameter(new String[] { "-p", "/dev/tty0", "-f" }).parameterOK());
		final CommandlineParameter parameter = new CommandlineParameter(new String[] { "-p", "/dev/tty0", "-f", "copro_2.8.6.eq3", "-o", "-r", "-t" });
		assertTrue(parameter.parameterOK());
		assertTrue(parameter.isUpdateFileSet() && parameter.isOverwriteFlag() && parameter.factoryReset && parameter.testStatus);
		assertFalse(parameter.isPrintVersion() || parameter.isPrintRadioAddress());
	}

	@Test
	public void updateRefusalsAndOverwrite() throws Exception {
		// The device already runs 2.8.6, the same version as the file, so the plain update is
		// refused and only -o forces it.
		startCoprocessor("2.8.6");
		final String sameVersion = updateFile("copro_2.8.6.eq3", FRAMES_2_8_6);
		assertEquals(1, run("-p", port, "-f", sameVersion));
		assertTrue(output, output.contains("already has the desired version 2.8.6") && output.contains("No update performed."));
		assertEquals(0, run("-p", port, "-f", sameVersion, "-o"));
		assertTrue(output, output.contains("New application Version: 2.8.6"));

		assertEquals(1, run("-p", port, "-f", updateFile("copro.eq3", FRAMES_2_8_6)));
		assertTrue(output, output.contains("'copro.eq3' does not contain a valid version number"));
		assertEquals(1, run("-p", port, "-f", updateFile("copro_2.8.7.eq3", "0010020806")));
		assertTrue(output, output.contains("The firmware file is corrupt."));
		assertEquals(1, run("-p", port, "-f", new File(folder.getRoot(), "missing_2.8.7.eq3").getPath()));
		assertTrue(output, output.contains("missing_2.8.7.eq3 could not be found"));
	}

	@Test
	public void updateFlashesCoprocessorWithoutApplication() throws Exception {
		// No application version, so the device runs its bootloader and has no application version
		// to compare with.
		startCoprocessor();
		assertEquals(0, run("-p", port, "-f", updateFile("copro_2.8.6.eq3", FRAMES_2_8_6)));
		assertTrue(output, output.contains("Updating regardless of the current version") && output.contains("New application Version: 2.8.6"));
	}
}
