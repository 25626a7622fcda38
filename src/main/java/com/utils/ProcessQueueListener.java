package com.utils;

/**
 * Called by ProcessQueue on its worker thread for each non-null item it polls.
 */
public interface ProcessQueueListener<K> {

	public void execute(K obj);
}
