/*
 * Defines a codec that writes encoded or decoded bytes to an OutputStream and returns how many
 * bytes it produced. Encoding and one decode read a slice of a byte array, given by offset and
 * length. The other decode takes its encoded input as a String.
 */
package com.talvora.sdk.install.increment.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder {
	/**
	 * Encodes data to an output stream.
	 *
	 * @param data array containing data
	 * @param off  data offset
	 * @param n    data length
	 * @param out  output stream
	 * @return the number of bytes produced
	 * @throws java.io.IOException in case of I/O error
	 */
	int encode(byte[] data, int off, int n, OutputStream out) throws IOException;

	/**
	 * Decodes data to an output stream.
	 *
	 * @param data array containing data
	 * @param off  data offset
	 * @param n    data length
	 * @param out  output stream
	 * @return the number of bytes produced
	 * @throws java.io.IOException in case of I/O error
	 */
	int decode(byte[] data, int off, int n, OutputStream out) throws IOException;

	/**
	 * Decodes a String to an OutputStream.
	 *
	 * @param data String containing encoded data
	 * @param out  output stream
	 * @return the number of bytes produced
	 * @throws java.io.IOException in case of I/O error
	 */
	int decode(String data, OutputStream out) throws IOException;
}
