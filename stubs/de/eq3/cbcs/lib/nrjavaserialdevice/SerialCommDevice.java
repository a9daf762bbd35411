package de.eq3.cbcs.lib.nrjavaserialdevice;

import de.eq3.cbcs.lib.commdevice.ICommDevice;

import gnu.io.NRSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for the maker's serial device, which is not to be had: the serial port opened through
 * nrjavaserial at 115200 baud.
 */
public class SerialCommDevice implements ICommDevice {

	private final NRSerialPort serialPort;
	private String accessPointId;
	private volatile boolean closed;

	public SerialCommDevice(final String port) throws IOException {
		this.serialPort = new NRSerialPort(port, 115200);
		if (!serialPort.connect()) {
			throw new IOException("Serial port " + port + " could not be opened");
		}
		// A read waits up to 100 ms for a byte, so that disconnect need not wait for a blocked reader.
		serialPort.getSerialPortInstance().enableReceiveThreshold(1);
		serialPort.getSerialPortInstance().enableReceiveTimeout(100);
	}

	public void setAccessPointId(final String accessPointId) {
		this.accessPointId = accessPointId;
	}

	@Override
	public InputStream getInputStream() {
		final InputStream in = serialPort.getInputStream();
		// A read that timed out gives -1 and is tried again; after close it gives -1 at once, since
		// a native read of the closed port crashes.
		return new InputStream() {
			@Override
			public int read() throws IOException {
				int value = -1;
				while (value < 0) {
					synchronized (serialPort) {
						if (closed) {
							return -1;
						}
						value = in.read();
					}
				}
				return value;
			}
		};
	}

	@Override
	public OutputStream getOutputStream() {
		return serialPort.getOutputStream();
	}

	@Override
	public void close() {
		closed = true;
		synchronized (serialPort) {
			serialPort.disconnect();
		}
	}
}
