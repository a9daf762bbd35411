package de.eq3.cbcs.lib.commdevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replacement for the maker's communication device interface, which is not to be had: the byte
 * streams the coprocessor adapter reads and writes, and close.
 */
public interface ICommDevice {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;
}
