/*
 * Serves HTTP on a free loopback port. An acceptor thread hands each connection to its own daemon
 * thread, which reads the request head, records the requested range start and answers from the one
 * shared byte array. All responses share one latch, so every transfer pauses at the same point
 * until release() opens the latch for good.
 */
package com.talvora.sdk.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Test helper: a loopback HTTP server serving one byte array under any path, honouring
 * "Range: bytes=N-" (unless ignoreRange: then 200 and the whole body); each response stops after
 * holdAfter body bytes until release().
 */
public class GateHttpServer {
	/**
	 * Range starts in arrival order, 0 when a request sent no Range header; tests read it to tell
	 * a fresh request from a continued one.
	 */
	public final List<Long> rangeStarts = new CopyOnWriteArrayList<Long>();
	public volatile boolean ignoreRange;
	private final ServerSocket mSocket;
	private final byte[] mData;
	private final int mHoldAfter;
	private final CountDownLatch mGate = new CountDownLatch(1);

	public GateHttpServer(byte[] data, int holdAfter) throws IOException {
		mData = data;
		mHoldAfter = holdAfter;
		// Port 0 takes a free port, which url() reads back.
		mSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket s = mSocket.accept();
						Thread t = new Thread() {
							@Override
							public void run() {
								serve(s);
							}
						};
						// Daemon threads keep a serve() that is blocked at the gate from holding
						// the JVM open after the tests.
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + mSocket.getLocalPort() + "/" + name;
	}

	public void release() {
		mGate.countDown();
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			StringBuilder head = new StringBuilder();
			// Reads byte by byte until the blank line that ends the head. If the stream closes
			// before that, the request goes unanswered.
			while (!head.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head.append((char) c);
			}
			long from = 0;
			for (String line : head.toString().split("\r\n")) {
				if (line.toLowerCase().startsWith("range: bytes=")) {
					// The prefix test ignores case. substring drops the 13 prefix characters and
					// the trailing dash, so "Range: bytes=5000-" gives 5000.
					from = Long.parseLong(line.substring(13, line.length() - 1));
				}
			}
			rangeStarts.add(from);
			// With ignoreRange the requested start is still recorded, but the body is served from
			// 0.
			int start = ignoreRange ? 0 : (int) from;
			OutputStream out = s.getOutputStream();
			out.write(((ignoreRange ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + (mData.length - 1) + "/" + mData.length)
					+ "\r\nContent-Length: " + (mData.length - start) + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
			// For a start of 5000 and holdAfter 16384 on 65536 bytes, 16384 bytes go out before
			// the gate and 44152 after it.
			int first = Math.min(mHoldAfter, mData.length - start);
			out.write(mData, start, first);
			out.flush();
			// Blocks until release(); once the latch is open, later responses pass straight
			// through.
			mGate.await();
			out.write(mData, start + first, mData.length - start - first);
			out.flush();
		} catch (Exception e) {
		} finally {
			// Errors are ignored and the socket is always closed, which ends the response as its
			// Connection: close header announced.
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
