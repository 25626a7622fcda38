/*
 * A TimerTask holding a ConnectionManager, whose run performs no work.
 */
package com.network;

import java.util.TimerTask;

class TimeOut extends TimerTask {
	ConnectionManager connManager;
	TimeOut(ConnectionManager connManager){
		this.connManager = connManager;
	}
	@Override
	public void run() {


	}
}
