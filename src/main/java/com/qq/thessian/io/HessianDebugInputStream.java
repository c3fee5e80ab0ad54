/*
 * Input stream that passes each byte read from the wrapped stream to a HessianDebugState, which
 * prints to the given writer. After close, reads return -1.
 */
package com.qq.thessian.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class HessianDebugInputStream extends InputStream {
	private InputStream _is;

	private HessianDebugState _state;

	public HessianDebugInputStream(InputStream is, PrintWriter dbg) {
		_is = is;

		_state = new HessianDebugState(dbg);
	}

	@Override
	public int read() throws IOException {
		InputStream is = _is;
		if (is == null)
			return -1;

		int ch = is.read();

		_state.next(ch);

		return ch;
	}

	@Override
	public void close() throws IOException {
		InputStream is = _is;
		_is = null;

		if (is != null)
			is.close();

		_state.println();
	}
}
