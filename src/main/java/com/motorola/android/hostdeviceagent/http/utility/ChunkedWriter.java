package com.motorola.android.hostdeviceagent.http.utility;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each write call as one HTTP chunk: hex size, separator, data, separator. E.g. 300 bytes
 * gives size "12C".
 */
public class ChunkedWriter extends FilterOutputStream {
	private static final String TAG = "ChunkedOutputStream";
	static final byte[] CHUNK_SEP = { 0x0d, 0x0a };
	static final byte[] CHUNK_TERMINATOR = { 0x30, 0x0d, 0x0a, 0x0d, 0x0a };
	

	public ChunkedWriter(OutputStream out) {
		super(out);
	}

	/**
	 * Writes the terminating chunk and flushes. The underlying stream is not closed, so the
	 * connection can stay in use.
	 */
	@Override
	public void close() throws IOException {
		out.write(CHUNK_TERMINATOR);
		out.flush();
	}

	@Override
	public void write(byte[] b) throws IOException {
		// A zero-size chunk would terminate the body, so empty writes are skipped
		if (b.length == 0)
			return;
		String chunk_size = String.format("%X", b.length);
		out.write(chunk_size.getBytes());
		out.write(CHUNK_SEP);
		out.write(b);
		out.write(CHUNK_SEP);
	}

	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		// A zero-size chunk would terminate the body, so empty writes are skipped
		if (len == 0)
			return;
		String chunk_size = String.format("%X", len);
		out.write(chunk_size.getBytes());
		out.write(CHUNK_SEP);
		out.write(b, offset, len);
		out.write(CHUNK_SEP);
	}

	@Override
	public void write(int b) throws IOException {
		// Chunked data with 1 byte data
		String chunk_size = String.format("%X", 1);
		// A single byte is sent as its own chunk of size 1.
		out.write(chunk_size.getBytes());
		out.write(CHUNK_SEP);
		out.write(b);
		out.write(CHUNK_SEP);
	}
}
