package com.no2.futboltv;

import java.util.ArrayList;
import java.util.List;

/**
 * One per process. Requests are queued and each runs on a thread of its own, at most
 * MAX_CONNECTIONS at once; a finished one lets the next queued request start.
 */
public class ConnectionManager {

	private static final int MAX_CONNECTIONS = 5;
	private static ConnectionManager instance;

	private List<Runnable> active = new ArrayList<Runnable>();
	private List<Runnable> queue = new ArrayList<Runnable>();

	public static synchronized ConnectionManager getInstance() {
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	public synchronized void push(Runnable runnable) {
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS) {
			startNext();
		}
	}

	public synchronized void didComplete(Runnable runnable) {
		active.remove(runnable);
		startNext();
	}

	private void startNext() {
		if (!queue.isEmpty()) {
			Runnable next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
