/*
 * Checks the process-wide ConnectionManager: seven requests that each block on one latch are
 * pushed, only five start, and reporting one as complete lets exactly one more start.
 */
package com.no2.futboltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ConnectionManagerTest {

	/**
	 * Polls every 20 ms, for about 2 s at most, until count requests have started, then waits 100
	 * ms more so any start beyond count would also be counted.
	 */
	private static void waitFor(AtomicInteger started, int count) throws InterruptedException {
		for (int i = 0; i < 100 && started.get() < count; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
	}

	@Test
	public void atMostFiveRunAtOnceAndAFinishedOneStartsTheNext() throws Exception {
		ConnectionManager manager = ConnectionManager.getInstance();
		assertSame(manager, ConnectionManager.getInstance());
		final CountDownLatch release = new CountDownLatch(1);
		final AtomicInteger started = new AtomicInteger();
		Runnable[] requests = new Runnable[7];
		for (int i = 0; i < requests.length; i++) {
			requests[i] = () -> {
				started.incrementAndGet();
				try {
					release.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			};
			manager.push(requests[i]);
		}
		try {
			waitFor(started, 5);
			assertEquals(5, started.get());

			manager.didComplete(requests[0]);
			waitFor(started, 6);
			assertEquals(6, started.get());
		} finally {
			// Opens the latch even when an assertion fails, or the seven request threads would
			// wait on it forever.
			release.countDown();
		}
	}
}
