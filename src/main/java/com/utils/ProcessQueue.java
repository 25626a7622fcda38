/*
 * Hands queued items, one at a time, to a listener on a single worker thread that the constructor
 * starts. addEevent enqueues under the shared lock and wakes the worker, which waits while the
 * queue is empty. stop clears pending items and ends the loop.
 */
package com.utils;

import java.util.concurrent.LinkedBlockingQueue;

public class ProcessQueue<T> implements Runnable {

	private volatile boolean stop;

	private LinkedBlockingQueue<T> mQueue;

	private ProcessQueueListener<T> mListener;

	private final Object lock = new Object();

	public ProcessQueue(ProcessQueueListener<T> listener) {
		this.mQueue = new LinkedBlockingQueue<T>();
		mListener = listener;
		Thread t = new Thread(this);
		t.start();
	}

	public void addEevent(T object) {

		synchronized (lock) {

			mQueue.offer(object);

			lock.notify();

		}
	}

	@Override
	public void run() {
		while (!stop) {

			try {

				synchronized (lock) {
					// The stop check keeps the worker from waiting again after stop has signalled.
					if (mQueue.isEmpty() && !stop) {
						lock.wait();
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			T object = mQueue.poll();
			if (object != null)
				mListener.execute(object);

		}
	}

	public void stop() {
		synchronized (lock) {
			mQueue.clear();
			stop = true;
			lock.notify();
		}
	}
}
