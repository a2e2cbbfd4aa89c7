/*
 * Reads a whole InputStream into memory in 1 KB chunks and returns the bytes.
 */
package com.briveto.jiankang.until;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamTool {

	/**
	 * 读完整个输入流并关闭它
	 */
	public static byte[] read(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
		} finally {
			// Runs even when a read throws, so the stream is closed on every path; an empty stream
			// yields a zero-length array.
			inStream.close();
		}
		return outStream.toByteArray();
	}
}
