package de.eq3.cbcs.lib.hmiptrxcommadapter;

import static de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter.*;

import de.eq3.cbcs.lib.nrjavaserialdevice.SerialCommDevice;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Stand-in for the radio coprocessor, a device that is not rebuilt here. It answers the adapter's
 * frames on the other end of a serial line (a socat pty) and keeps its state in memory while it
 * runs: it runs its application when one is installed, else its bootloader; entering the bootloader
 * starts an empty image, update frames append to it, and starting the application installs a
 * non-empty image, whose first three bytes become the application version.
 */
public class CoprocessorStandIn {

	private static final byte[] NO_DATA = new byte[0];

	private final OutputStream out;
	private final byte[] sgtin;
	private final int radioAddress;
	private final int testStatus;
	private final String bootloaderVersion;
	private String applicationVersion;
	private boolean applicationRunning;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	private CoprocessorStandIn(final OutputStream out, final String[] args) {
		this.out = out;
		this.sgtin = HexFormat.of().parseHex(args[1]);
		this.radioAddress = Integer.parseInt(args[2], 16);
		this.testStatus = Integer.parseInt(args[3]);
		this.bootloaderVersion = args[4];
		this.applicationVersion = args.length > 5 ? args[5] : null;
		this.applicationRunning = applicationVersion != null;
	}

	public static void main(final String[] args) throws IOException {
		if (args.length < 5) {
			System.err.println("Usage: CoprocessorStandIn PORT SGTIN RADIO_ADDRESS TEST_STATUS BOOTLOADER_VERSION [APPLICATION_VERSION]");
			System.exit(1);
		}
		final SerialCommDevice device = new SerialCommDevice(args[0]);
		final CoprocessorStandIn standIn = new CoprocessorStandIn(device.getOutputStream(), args);
		final DataInputStream in = new DataInputStream(device.getInputStream());
		System.out.println("Coprocessor stand-in ready on " + args[0]);
		while (true) {
			standIn.handle(readFrame(in));
		}
	}

	private void handle(final Frame frame) throws IOException {
		if (frame.kind() != REQUEST) {
			return;
		}
		final int command = frame.command();
		final boolean addressed = command == GET_SGTIN || Arrays.equals(frame.sgtin(), sgtin);
		final byte[] data = addressed ? answer(command, frame.payload()) : null;
		writeFrame(out, data != null ? RESPONSE_SUCCESS : RESPONSE_FAILURE, command, frame.transactionId(), sgtin, data != null ? data : NO_DATA);
		if (data != null && (command == START_BOOTLOADER || command == START_APPLICATION || command == FACTORY_RESET)) {
			sendIdentify();
		}
	}

	/**
	 * @return the response data, or null for a failure response
	 */
	private byte[] answer(final int command, final byte[] payload) {
		switch (command) {
		case GET_SGTIN:
			return sgtin;
		case GET_IDENTIFY:
			return identifyString();
		case START_BOOTLOADER:
			applicationRunning = false;
			image.reset();
			return NO_DATA;
		case START_APPLICATION:
			if (image.size() > 0) {
				final byte[] version = Arrays.copyOf(image.toByteArray(), 3);
				applicationVersion = (version[0] & 0xFF) + "." + (version[1] & 0xFF) + "." + (version[2] & 0xFF);
				image.reset();
			}
			applicationRunning = applicationVersion != null;
			return applicationRunning ? NO_DATA : null;
		}
		if (applicationRunning) {
			switch (command) {
			case GET_APPLICATION_VERSION:
				return applicationVersion.getBytes(StandardCharsets.US_ASCII);
			case GET_DEFAULT_IP:
				return ByteBuffer.allocate(4).putInt(radioAddress).array();
			case GET_TESTSTATUS:
				return ByteBuffer.allocate(4).putInt(testStatus).array();
			case FACTORY_RESET:
				return NO_DATA;
			}
		} else if (command == GET_BOOTLOADER_VERSION) {
			return bootloaderVersion.getBytes(StandardCharsets.US_ASCII);
		} else if (command == UPDATE_FRAME) {
			image.writeBytes(payload);
			return NO_DATA;
		}
		return null;
	}

	private byte[] identifyString() {
		return (applicationRunning ? "HMIP_TRX_App" : "HMIP_TRX_Bl").getBytes(StandardCharsets.US_ASCII);
	}

	private void sendIdentify() throws IOException {
		writeFrame(out, IDENTIFY, 0, 0, sgtin, identifyString());
	}
}
