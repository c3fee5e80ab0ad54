package com.qq.jutil.util;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the utility library's timeout detector: items added with a timeout are handed to
 * the handler by one daemon thread once their time has passed.
 */
public class TimeoutDetector<T> {

	private static final class Entry<T> implements Delayed {
		final T item;
		final long expireTime;

		Entry(T item, long expireTime) {
			this.item = item;
			this.expireTime = expireTime;
		}

		public long getDelay(TimeUnit unit) {
			return unit.convert(expireTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}

		public int compareTo(Delayed o) {
			long d = expireTime - ((Entry<?>) o).expireTime;
			return d < 0 ? -1 : (d > 0 ? 1 : 0);
		}
	}

	private final DelayQueue<Entry<T>> queue = new DelayQueue<Entry<T>>();

	public void addWithTimeout(T item, long timeoutMillis) {
		queue.add(new Entry<T>(item, System.currentTimeMillis() + timeoutMillis));
	}

	public void startHandleThread(final TimeoutHandler<T> handler) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					Entry<T> e;
					try {
						e = queue.take();
					} catch (InterruptedException ex) {
						return;
					}
					try {
						handler.handle(e.item, e.expireTime);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		}, "TimeoutDetector");
		thread.setDaemon(true);
		thread.start();
	}
}
