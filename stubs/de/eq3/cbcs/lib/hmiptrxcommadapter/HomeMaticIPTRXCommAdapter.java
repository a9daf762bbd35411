package de.eq3.cbcs.lib.hmiptrxcommadapter;

import de.eq3.cbcs.lib.commdevice.ICommDevice;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the maker's coprocessor protocol adapter, which is not to be had. Every message
 * is one frame: FRAME_START, a big-endian 16-bit body length, then the body: kind, command, the
 * int transaction id, the 12-byte SGTIN it is addressed to (or sent from) and the payload. A reader
 * thread hands responses to the response listeners and unsolicited identify frames to the identify
 * listeners.
 */
public class HomeMaticIPTRXCommAdapter {

	static final byte FRAME_START = (byte) 0xFD;
	static final int SGTIN_LENGTH = 12;

	static final int REQUEST = 0;
	static final int RESPONSE_SUCCESS = 1;
	static final int RESPONSE_FAILURE = 2;
	static final int IDENTIFY = 3;

	static final int GET_SGTIN = 1;
	static final int GET_IDENTIFY = 2;
	static final int GET_BOOTLOADER_VERSION = 3;
	static final int GET_APPLICATION_VERSION = 4;
	static final int GET_DEFAULT_IP = 5;
	static final int START_BOOTLOADER = 6;
	static final int START_APPLICATION = 7;
	static final int FACTORY_RESET = 8;
	static final int GET_TESTSTATUS = 9;
	static final int UPDATE_FRAME = 10;

	private final ICommDevice commDevice;
	private final OutputStream out;
	private final List<IResponseListener> responseListeners = new CopyOnWriteArrayList<>();
	private final List<IIdentifyEventListener> identifyListeners = new CopyOnWriteArrayList<>();
	private volatile boolean closed;
	private String accessPointId;

	public HomeMaticIPTRXCommAdapter(final ICommDevice commDevice) throws IOException {
		this.commDevice = commDevice;
		this.out = commDevice.getOutputStream();
		final DataInputStream in = new DataInputStream(commDevice.getInputStream());
		final Thread reader = new Thread(() -> {
			try {
				while (!closed) {
					dispatch(readFrame(in));
				}
			} catch (final IOException e) {
				if (!closed) {
					e.printStackTrace();
				}
			}
		}, "coprocessor-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** One frame's body, as writeFrame writes it and readFrame reads it. */
	record Frame(int kind, int command, int transactionId, byte[] sgtin, byte[] payload) {
	}

	static Frame readFrame(final DataInputStream in) throws IOException {
		while (in.readByte() != FRAME_START) {
			// skips bytes up to the next frame
		}
		final byte[] body = new byte[in.readUnsignedShort()];
		in.readFully(body);
		final ByteBuffer buffer = ByteBuffer.wrap(body);
		final int kind = buffer.get();
		final int command = buffer.get();
		final int transactionId = buffer.getInt();
		final byte[] sgtin = new byte[SGTIN_LENGTH];
		buffer.get(sgtin);
		final byte[] payload = new byte[buffer.remaining()];
		buffer.get(payload);
		return new Frame(kind, command, transactionId, sgtin, payload);
	}

	static void writeFrame(final OutputStream out, final int kind, final int command, final int transactionId, final byte[] sgtin, final byte... payload)
			throws IOException {
		final int length = 2 + 4 + SGTIN_LENGTH + payload.length;
		final ByteBuffer frame = ByteBuffer.allocate(3 + length).put(FRAME_START).putShort((short) length);
		frame.put((byte) kind).put((byte) command).putInt(transactionId).put(sgtin).put(payload);
		out.write(frame.array());
		out.flush();
	}

	private void dispatch(final Frame frame) {
		if (frame.kind() == IDENTIFY) {
			for (final IIdentifyEventListener listener : identifyListeners) {
				listener.IdentifyReceived(this, new String(frame.payload(), StandardCharsets.US_ASCII));
			}
		} else if (frame.kind() == RESPONSE_SUCCESS || frame.kind() == RESPONSE_FAILURE) {
			final boolean success = frame.kind() == RESPONSE_SUCCESS;
			final Object data = success ? toResponseData(frame.command(), frame.payload()) : null;
			final HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(frame.transactionId(), success, data);
			for (final IResponseListener listener : responseListeners) {
				listener.responseReceived(response);
			}
		}
	}

	private static Object toResponseData(final int command, final byte[] payload) {
		switch (command) {
		case GET_SGTIN:
			return payload;
		case GET_IDENTIFY:
		case GET_BOOTLOADER_VERSION:
		case GET_APPLICATION_VERSION:
			return new String(payload, StandardCharsets.US_ASCII);
		case GET_DEFAULT_IP:
		case GET_TESTSTATUS:
			return ByteBuffer.wrap(payload).getInt();
		default:
			return null;
		}
	}

	private void send(final int command, final String sgtin, final int transactionId, final byte... payload) throws IOException {
		final byte[] address = sgtin == null ? new byte[SGTIN_LENGTH] : HexFormat.of().parseHex(sgtin);
		writeFrame(out, REQUEST, command, transactionId, address, payload);
	}

	public void addResponseListener(final IResponseListener listener) {
		responseListeners.add(listener);
	}

	public void addIdentifyReceivedListener(final IIdentifyEventListener listener) {
		identifyListeners.add(listener);
	}

	public ICommDevice setAccessPointIdToDefaultCommunicationData(final String sgtin) {
		this.accessPointId = sgtin;
		return commDevice;
	}

	public void getSGTIN(final int transactionId) throws IOException {
		send(GET_SGTIN, null, transactionId);
	}

	public void getIdentify(final String sgtin, final int transactionId) throws IOException {
		send(GET_IDENTIFY, sgtin, transactionId);
	}

	public void getBootloaderVersion(final String sgtin, final int transactionId) throws IOException {
		send(GET_BOOTLOADER_VERSION, sgtin, transactionId);
	}

	public void getApplicationVersion(final String sgtin, final int transactionId) throws IOException {
		send(GET_APPLICATION_VERSION, sgtin, transactionId);
	}

	public void getDefaultIP(final String sgtin, final int transactionId) throws IOException {
		send(GET_DEFAULT_IP, sgtin, transactionId);
	}

	public void startBootloader(final String sgtin, final int transactionId) throws IOException {
		send(START_BOOTLOADER, sgtin, transactionId);
	}

	public void startApplication(final String sgtin, final int transactionId) throws IOException {
		send(START_APPLICATION, sgtin, transactionId);
	}

	public void factoryReset(final String sgtin, final int transactionId) throws IOException {
		send(FACTORY_RESET, sgtin, transactionId);
	}

	public void getTeststatus(final String sgtin, final int transactionId) throws IOException {
		send(GET_TESTSTATUS, sgtin, transactionId);
	}

	public void sendUpdateFrame(final ByteBuffer frame, final String sgtin, final int transactionId) throws IOException {
		final byte[] payload = new byte[frame.remaining()];
		frame.duplicate().get(payload);
		send(UPDATE_FRAME, sgtin, transactionId, payload);
	}

	public void close() throws IOException {
		closed = true;
		commDevice.close();
	}
}
