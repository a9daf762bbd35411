/*
 * Talks to the coprocessor through the comm adapter as request/response pairs matched by a
 * transaction counter. Each request carries the current transactionId; responseReceived keeps a
 * response only when its id matches and signals responseEvent, and the caller waits with a timeout
 * and then advances the counter. IdentifyReceived records the identify string the coprocessor
 * announces and signals identifyEvent, which StartBootloader and StartApplication use to learn
 * whether the bootloader or the application is running. Version and radio address readers switch
 * the coprocessor into the needed mode first and cache their results. A firmware update compares
 * the version in the file name with the installed one, decodes the hex file into frames, enters
 * the bootloader and sends the frames one by one.
 */
package de.eq3.cbcs.tools.copro.update.hmip;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.AutoResetEvent;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.FirmwareVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TRXAdapterUpdater implements IResponseListener, IIdentifyEventListener {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TRXAdapterUpdater.class);

	/**
	 * Set by identify; read in the constructor to decide whether to fetch the bootloader version.
	 */
	private TRXAdapterState systemState;
	private AutoResetEvent responseEvent;
	private AutoResetEvent identifyEvent;
	/**
	 * Starts as "-", which matches no identifier set, so the first mode switch always sends a real
	 * start request.
	 */
	private String lastIdentifyString;
	private HomeMaticIPTRXCommAdapter commAdapter;
	private HMIPTRXCommAdapterResponse lastResponse;
	private String sgtin;
	private String cachedBootloaderVersion;
	private String cachedApplicationVersion;
	/**
	 * -1 means "not read", so a failed read is retried on the next call.
	 */
	private int cachedRadioAddress = -1;

	/**
	 * Matches three dot-separated numbers such as "2.8.6".
	 */
	private static final String VERSION_REGEX_PATTERN = "(\\d+\\.\\d+\\.\\d+)";

	public TRXAdapterUpdater(HomeMaticIPTRXCommAdapter commAdapter) throws Exception {
		this.systemState = TRXAdapterState.unknown;
		this.responseEvent = new AutoResetEvent(false);
		this.identifyEvent = new AutoResetEvent(false);
		this.lastIdentifyString = "-";
		this.commAdapter = commAdapter;
		// Listeners are registered before the first request so its response cannot be missed.
		commAdapter.addResponseListener(this);
		commAdapter.addIdentifyReceivedListener(this);

		// transactionId is 0 here: field initializers run before the constructor body even though
		// the field is declared further down.
		commAdapter.getSGTIN(transactionId);
		// Waits up to 4 s for a response with the matching id; a coprocessor that does not answer
		// fails the construction.
		if (this.responseEvent.waitOne(4000) == false) {
			throw new Exception("Failed to request SGTIN.");
		}

		// On a failed answer sgtin stays null and no identify or version request is made.
		if (this.lastResponse.isCommandSuccess()) {
			// The SGTIN is the uppercase hex of the response bytes.
			this.sgtin = byteArrayToHexString((byte[]) lastResponse.getResponsedata());
			ICommDevice communicationDevice = commAdapter.setAccessPointIdToDefaultCommunicationData(sgtin);
			if (communicationDevice instanceof SerialCommDevice) {
				((SerialCommDevice) communicationDevice).setAccessPointId(this.sgtin);
			}

			this.transactionId++;
			this.identify();

			// Unless identify saw the bootloader, getBootloaderVersion(true) switches the
			// coprocessor into the bootloader and caches its version.
			if (this.systemState != TRXAdapterState.bootloader) {
				this.getBootloaderVersion(true);
			}
		}

	}

	private static Set<String> getSupportedBootloaderIdentifiers() {
		Set<String> supportedIdentifiers = new HashSet<String>();
		supportedIdentifiers.add("HMIP_TRX_Bl");
		return supportedIdentifiers;
	}

	private static Set<String> getSupportedApplicationIdentifiers() {
		Set<String> supportedIdentifiers = new HashSet<String>();
		supportedIdentifiers.add("HMIP_TRX_App");
		supportedIdentifiers.add("DualCoPro_App");
		return supportedIdentifiers;
	}

	/**
	 * Each frame in the image is a two-byte big-endian length L, then L-2 payload bytes, then two
	 * bytes that are skipped. Example: 00 05 AA BB CC x y gives L = 5, copies the three bytes AA
	 * BB CC into the frame and moves past x y.
	 */
	private static ArrayList<ByteBuffer> splitToFrames(byte[] updateData) throws IOException {
		ByteBuffer data = ByteBuffer.wrap(updateData);

		ArrayList<ByteBuffer> frameList = new ArrayList<ByteBuffer>();

		while (data.hasRemaining()) {

			// Masking with 0xFF keeps bytes above 0x7F from sign-extending into the combined
			// length.
			int frameLength = (((data.get() & 0xFF) << 8) | (data.get() & 0xFF)) & 0xFFFF;
			ByteBuffer frame = ByteBuffer.allocate(frameLength);

			for (int i = 0; i < frameLength - 2; i++) {

				try {
					frame.put(data.get());
				} catch (BufferUnderflowException e) {
					throw new IOException("The firmware file is corrupt.", e);
				}

			}

			// Skips the two bytes after the payload; they are not sent.
			data.position(data.position() + 2);

			// The buffer was allocated with L bytes but holds only L-2, so flip sets the limit to
			// the bytes actually written.
			frame.flip();
			frameList.add(frame);
		}

		return frameList;

	}

	/**
	 * Returns false when the versions match without overwrite, or at the first frame that gets no
	 * answer or a failed one; throws for a file name without a version or when the bootloader
	 * cannot be entered.
	 */
	public boolean updateTrxAdapter(File updateFile, boolean overwriteFirmware) throws Exception, FileNotFoundException {
		/*
		 * get version from file name
		 */
		final Pattern fileVersionPattern = Pattern.compile(VERSION_REGEX_PATTERN + "$");
		// Every ".eq3" is removed and the version must then end the name, e.g. "fw-2.8.6.eq3"
		// becomes "fw-2.8.6" and yields "2.8.6".
		final Matcher fileVersionMatcher = fileVersionPattern.matcher(updateFile.getName().replace(".eq3", ""));
		if (!fileVersionMatcher.find()) {
			throw new Exception("The firmware file name '" + updateFile.getName() + "' does not contain a valid version number.");
		}
		final FirmwareVersion availableVersion = new FirmwareVersion(fileVersionMatcher.group());

		/*
		 * read firmware version from Homematic IP co-processor
		 */
		try {
			// This may switch the coprocessor into the application; a reply of "-" fails the
			// pattern below and, like any other error here, only logs and lets the update go on.
			final String coproVersion = this.getApplicationVersion(false);
			final Pattern coproVersionPattern = Pattern.compile(VERSION_REGEX_PATTERN + "$");
			final Matcher coproVersionMatcher = coproVersionPattern.matcher(coproVersion);

			if (!coproVersionMatcher.find()) {
				throw new Exception("The coprocessor version string '" + coproVersion + "' does not contain a valid version number.");
			}

			final FirmwareVersion currentVersion = new FirmwareVersion(coproVersionMatcher.group());

			// Only an equal version stops the update; an older file is installed like a newer one.
			if (availableVersion.compareTo(currentVersion) == 0) {
				logger.warn("The coprocessor already has the desired version " + currentVersion.getVersionAsMajorMinorPatch());
				if (!overwriteFirmware) {
					return false;
				}
				logger.info("Updating anyway because the overwrite flag is set ...");
			}

			logger.info(
					"Updating coprocessor from version " + currentVersion.getVersionAsMajorMinorPatch() + " to version " + availableVersion.getVersionAsMajorMinorPatch());

		} catch (final Exception e) {
			logger.error("Error while reading current coprocessor application version:", e);
			logger.info("Updating regardless of the current version ...");
		}

		// The whole image must be a hex string on the first line of the file; later lines are
		// ignored.
		try (FileReader fr = new FileReader(updateFile); BufferedReader br = new BufferedReader(fr);) {

			byte[] updateData = hexStringToByteArray(br.readLine());
			// The file is decoded and split before the coprocessor is touched, so a corrupt file
			// fails without changing its mode.
			ArrayList<ByteBuffer> updateFrames = splitToFrames(updateData);

			if (!this.StartBootloader()) {
				throw new Exception("Failed to enter bootloader");
			}

			logger.info("Entering bootloader ...");
			// StartBootloader returns at once here because the identify string now names the
			// bootloader, so this only re-reads the version.
			logger.info("Bootloader version: " + getBootloaderVersion(true));

			logger.debug("Send update frames ...");

			for (ByteBuffer byteBuffer : updateFrames) {
				// Each frame waits up to 4 s; the counter advances only on an answered frame, and
				// a failure returns without starting the application.
				commAdapter.sendUpdateFrame(byteBuffer, sgtin, transactionId);
				if (this.responseEvent.waitOne(4000) == true) {
					transactionId++;
					if (this.lastResponse.isCommandSuccess() == false) {
						return false;
					}
				} else {
					// no response!
					return false;
				}

			}
		}

		logger.info("Starting application ...");
		// The forced refresh runs StartApplication, which leaves the bootloader.
		logger.info("New application Version: " + getApplicationVersion(true));

		return true;

	}

	/**
	 * Reads pairs of hex digits, high nibble first: "1A" becomes 0x1A (26).
	 */
	private static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Two uppercase hex digits per byte, negative bytes as unsigned: {0x0A, (byte) 0xFF} becomes
	 * "0AFF".
	 */
	private static String byteArrayToHexString(byte[] byteArray) {
		String hexString = "";
		for (int i = 0; i < byteArray.length; i++) {
			hexString += String.format("%02X", byteArray[i]);

		}
		return hexString;
	}

	public String getSgtin() {
		return this.sgtin;
	}

	/**
	 * Returns "-" on timeout or a failed answer; the counter advances either way, so a late answer
	 * with the old id is dropped by responseReceived.
	 */
	private String getBootloaderVersionFromCopro() throws Exception {
		String version = "-";
		logger.debug("Request bootloader version ...");
		commAdapter.getBootloaderVersion(sgtin, transactionId);
		if (responseEvent.waitOne(1000) == true) {
			if (lastResponse.isCommandSuccess() == true) {
				version = (String) lastResponse.getResponsedata();
			}
		}
		transactionId++;
		return version;
	}

	public String getBootloaderVersion(boolean forceRefresh) throws Exception {

		// A cached "-" is not null, so a failed read stays cached until forceRefresh is passed; a
		// thrown error also leaves "-".
		if (this.cachedBootloaderVersion == null || forceRefresh == true) {
			try {
				if (!this.StartBootloader()) {
					this.cachedBootloaderVersion = "-";
					throw new Exception("Failed to enter bootloader.");
				}
				this.cachedBootloaderVersion = getBootloaderVersionFromCopro();
			} catch (Exception e) {
				this.cachedBootloaderVersion = "-";
				throw new Exception("Failed to request bootloader version.", e);
			}
		}

		return this.cachedBootloaderVersion;
	}

	public String getBootloaderVersion() throws Exception {
		return getBootloaderVersion(false);
	}

	private String getApplicationVersionFromCopro() throws Exception {
		String version = "-";
		logger.debug("Request application version ...");
		commAdapter.getApplicationVersion(sgtin, transactionId);
		if (responseEvent.waitOne(1000) == true) {
			if (lastResponse.isCommandSuccess() == true) {
				version = (String) lastResponse.getResponsedata();
			}
		}

		transactionId++;

		return version;
	}

	/**
	 * Works like getBootloaderVersion, but switches to the application and caches its version.
	 */
	public String getApplicationVersion(boolean forceRefresh) throws Exception {

		if (this.cachedApplicationVersion == null || forceRefresh == true) {
			try {
				if (!this.StartApplication()) {
					this.cachedApplicationVersion = "-";
					throw new Exception("Failed to start application.");
				}
				// requested twice, only the second answer is kept
				this.cachedApplicationVersion = getApplicationVersionFromCopro();
				this.cachedApplicationVersion = getApplicationVersionFromCopro();
			} catch (Exception e) {
				this.cachedApplicationVersion = "-";
				throw new Exception("Failed to request application version.", e);
			}
		}

		return this.cachedApplicationVersion;
	}

	public String getApplicationVersion() throws Exception {
		return getApplicationVersion(false);
	}

	/**
	 * Returns -1 on timeout or a failed answer; the counter advances either way.
	 */
	private int getRadioAddressFromCopro() throws Exception {
		int address = -1;
		logger.debug("Request radio address ...");
		commAdapter.getDefaultIP(sgtin, transactionId);
		if (responseEvent.waitOne(1000) == true) {
			if (lastResponse.isCommandSuccess() == true) {
				address = (int) lastResponse.getResponsedata();
			}
		}
		transactionId++;
		return address;
	}

	public int getRadioAddress(boolean forceRefresh) throws Exception {
		if (this.cachedRadioAddress == -1 || forceRefresh == true) {
			try {
				if (!this.StartApplication()) {
					this.cachedRadioAddress = -1;
					throw new Exception("Failed to start application.");
				}
				this.cachedRadioAddress = getRadioAddressFromCopro();
			} catch (Exception e) {
				this.cachedRadioAddress = -1;
				throw new Exception("Failed to request radio address.", e);
			}
		}
		return this.cachedRadioAddress;
	}

	@Deprecated
	public String getNewApplicationVersion() throws Exception {
		return getApplicationVersion();
	}

	/**
	 * Waits 2 s for the identify answer and classifies it: a bootloader identifier, an application
	 * identifier, or unknown for anything else, a timeout or a failed answer.
	 */
	private void identify() throws Exception {

		commAdapter.getIdentify(sgtin, transactionId);
		if (responseEvent.waitOne(2000) == false) {
			this.systemState = TRXAdapterState.unknown;
			return;
		}

		transactionId++;

		if (this.lastResponse.isCommandSuccess() == false) {
			this.systemState = TRXAdapterState.unknown;
			return;
		}

		this.lastIdentifyString = (String) this.lastResponse.getResponsedata();

		if (getSupportedBootloaderIdentifiers().contains(lastIdentifyString)) {
			this.systemState = TRXAdapterState.bootloader;
		} else if (getSupportedApplicationIdentifiers().contains(lastIdentifyString)) {
			this.systemState = TRXAdapterState.application;
		} else {
			this.systemState = TRXAdapterState.unknown;
		}

	}

	/**
	 * Returns true at once if the last identify string already names the bootloader; otherwise it
	 * sends the start request and needs a successful answer within 4 s.
	 */
	private boolean StartBootloader() throws Exception {
		logger.debug("Start bootloader ...");

		if (this.lastIdentifyString != null) {
			if (getSupportedBootloaderIdentifiers().contains(this.lastIdentifyString)) {
				logger.debug("Already in Bootloader.");
				return true;
			}
		}

		commAdapter.startBootloader(sgtin, transactionId);

		if (responseEvent.waitOne(4000) == false) {
			return false;
		}

		transactionId++;

		if (lastResponse.isCommandSuccess() == false) {
			return false;
		}

		/* compare identify to bootloader supported version */
		identifyEvent.waitOne(5000);

		if (getSupportedBootloaderIdentifiers().contains(lastIdentifyString)) {
			logger.debug("Bootloader running");
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Same pattern as StartBootloader, but here the identify announcement must arrive within 9 s,
	 * or the method returns false.
	 */
	private boolean StartApplication() throws Exception {
		logger.debug("Start application ...");

		if (this.lastIdentifyString != null) {
			if (getSupportedApplicationIdentifiers().contains(this.lastIdentifyString)) {
				logger.debug("Already in application.");
				return true;
			}
		}

		commAdapter.startApplication(sgtin, transactionId);

		if (responseEvent.waitOne(4000) == false) {
			return false;
		}

		transactionId++;

		if (this.lastResponse.isCommandSuccess() == false) {
			return false;
		}

		if (identifyEvent.waitOne(9000) == false) {
			return false;
		}

		if (getSupportedApplicationIdentifiers().contains(lastIdentifyString)) {
			logger.debug("Application '" + lastIdentifyString + "' running");
			return true;
		} else {
			return false;
		}

	}

	/*
	 * overrides
	 */
	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {

		// Answers with any other id, such as late answers to requests that already timed out, do
		// not wake the waiting caller.
		if (response.getTransactionId() == this.transactionId) {
			lastResponse = response;
			this.responseEvent.set();
		} else {
			logger.debug("Wrong transaction ID for copro response");
		}
	}

	private int transactionId = 0;

	@Override
	public void IdentifyReceived(Object sender, String identifyString) {
		this.lastIdentifyString = identifyString;
		this.identifyEvent.set();
	}

	/**
	 * The reset is only sent once the application is running; failures are logged, not thrown.
	 */
	public void factoryReset() throws Exception {
		if (this.StartApplication() == true) {

			logger.debug("Start factory reset ...");

			commAdapter.factoryReset(sgtin, transactionId);

			// Success is judged by the response to this request, then the coprocessor identifying
			// again within 8 s.
			if (responseEvent.waitOne(4000) == true && lastResponse.isCommandSuccess() == true && identifyEvent.waitOne(8000) == true) {
				logger.info("Factory reset successful");
			} else {
				logger.error("Factory reset failed");
			}
			// Advanced once whatever the outcome, so any late answer to the reset request is
			// ignored.
			transactionId++;

		} else {
			logger.error("Error while traing to start the coprocessor application.");
		}
	}

	/**
	 * Logs the status only on a successful answer within 4 s; errors are logged, not thrown.
	 */
	public void getTeststatus() {
		try {
			if (this.StartApplication() == false) {
				logger.error("Unable to start application.");
				return;
			}
			commAdapter.getTeststatus(sgtin, transactionId);
			if (responseEvent.waitOne(4000) == true) {
				if (lastResponse.isCommandSuccess() == true) {
					int testStatus = (int) lastResponse.getResponsedata();
					logger.info("Teststatus: " + testStatus);
				}
			}
		} catch (Exception e) {
			logger.error("Error retrieving test status.", e);
		} finally {
			// The counter advances on every path, even when StartApplication failed and no status
			// request was sent.
			transactionId++;
		}

	}

}
