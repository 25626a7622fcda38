package com.utils;

import java.util.concurrent.LinkedBlockingQueue;

public class ProcessQueue<T> implements Runnable {

	private boolean stop;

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
					if (mQueue.isEmpty()) {
						lock.wait();
					}
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mListener.execute(mQueue.poll());

		}
	}

	public void stop() {
		mQueue.clear();
		stop = true;
	}
}
