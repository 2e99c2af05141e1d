package com.motorola.android.hostdeviceagent.http.utility;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream front for ChunkedWriter. close ends the chunked body but leaves the wrapped stream
 * open.
 */
public class ChunkedOutputStream extends OutputStream {
	private ChunkedWriter mCOS = null;
	
	public ChunkedOutputStream(OutputStream os) {		
		mCOS = new ChunkedWriter(os);
	}

	@Override
	public void write(int oneByte) throws IOException {		
		mCOS.write(oneByte);
	}
	
	@Override
	public void write(byte[] b) throws IOException {
		mCOS.write(b);
	}
	
	@Override
	public void write(byte[] b, int offset, int len) throws IOException {
		mCOS.write(b, offset, len);
	}

	@Override
	public void close() throws IOException {
		mCOS.close();
	}
}
