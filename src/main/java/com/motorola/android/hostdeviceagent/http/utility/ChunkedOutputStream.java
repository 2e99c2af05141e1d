/*
 * Presents HTTP chunked transfer coding as a plain OutputStream by forwarding each write and close
 * to a ChunkedWriter; close sends the final zero-size chunk and flushes.
 */
package com.motorola.android.hostdeviceagent.http.utility;

import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends OutputStream {
	private ChunkedWriter mWriter = null;
	
	public ChunkedOutputStream(OutputStream os) {		
		mWriter = new ChunkedWriter(os);
	}

	/**
	 * Each single byte goes out as its own one-byte chunk.
	 */
	@Override
	public void write(int oneByte) throws IOException {		
		mWriter.write(oneByte);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		mWriter.write(b);
	}
	
	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		mWriter.write(b, offset, len);
	}

	@Override
	public void close() throws IOException {
		mWriter.close();
	}
}
