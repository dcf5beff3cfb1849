/*
 * Counts bytes on their way to the wrapped stream and, after each write that returns normally,
 * passes the running total to the listener.
 */
package de.evlalia.ostarena;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on unchanged and reports the total written so far after each write.
 */
public class CountingOutputStream extends FilterOutputStream {

	public interface OnProgressListener {
		public void onProgress(long bytesWritten);
	}

	private final OnProgressListener listener;
	private long count = 0;

	public CountingOutputStream(OutputStream out, OnProgressListener listener) {
		super(out);
		this.listener = listener;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		count++;
		listener.onProgress(count);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Forwarding the whole range gives one progress call per chunk instead of one per byte.
		out.write(b, off, len);
		count += len;
		listener.onProgress(count);
	}
}
