/*
 * Plain JUnit tests, without Robolectric, that watch RequestSenderThread from outside through its
 * thread state, against a real HttpServer on loopback.
 */
package com.yandex.metrica;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RequestSenderThreadTest {
	@Test
	public void aRefusedRequestIsNotRetried() throws Exception {
		final AtomicInteger calls = new AtomicInteger();
		// Port 0 takes any free port, which is read back to build the URL.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			calls.incrementAndGet();
			// -1 sends the 400 with no body.
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
		});
		server.start();
		final RequestSenderThread sender = new RequestSenderThread();
		try {
			final Request request = new Request() {
				@Override
				public boolean isComplete() {
					// isComplete is always false, so only the sender's own handling of a 400 can
					// stop retries.
					return false;
				}

				@Override
				public boolean shouldSend() {
					return true;
				}
			};
			request.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
			sender.enqueue(request);
			// A retry would wait with a timeout; after the 400 the sender waits for new work instead.
			for (long end = System.currentTimeMillis() + 10000; sender.getState() != Thread.State.WAITING
					&& System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
			}
			assertEquals(Thread.State.WAITING, sender.getState());
			// Exactly one request reached the server.
			assertEquals(1, calls.get());
			assertEquals(400, request.getResponseCode());
		} finally {
			// Both are stopped in finally, so a failed assertion leaks no thread or port into
			// later tests.
			sender.shutdown();
			server.stop(0);
		}
	}

	@Test
	public void enqueueAfterTheSenderEndedDoesNotThrow() throws Exception {
		final RequestSenderThread sender = new RequestSenderThread();
		final Request request = new Request() {
			@Override
			public boolean isComplete() {
				return true;
			}

			@Override
			public boolean shouldSend() {
				// shouldSend is false, so nothing goes to the network.
				return false;
			}
		};
		sender.enqueue(request);
		sender.shutdown();
		// Waits up to 10 seconds for the thread to end.
		sender.join(10000);
		assertEquals(Thread.State.TERMINATED, sender.getState());
		// Must return without an exception even though the thread has ended.
		sender.enqueue(request);
	}
}
