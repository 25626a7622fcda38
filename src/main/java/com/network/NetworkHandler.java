/*
 * A lazily created singleton that feeds NetworkRequests into a ProcessQueue with itself as
 * listener. execute posts each request to a Handler. On that Handler's thread a cached response is
 * served directly, or else an AsyncExecutor is started.
 */
package com.network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.network.request.AsyncExecutor;
import com.network.request.NetworkRequest;
import com.utils.ProcessQueue;
import com.utils.ProcessQueueListener;
import com.utils.ResponseCache;

public class NetworkHandler implements ProcessQueueListener<NetworkRequest>{

	/**
	 * Created on first use, without synchronization.
	 */
	private static NetworkHandler Instance;
	private ProcessQueue<NetworkRequest> mQueue;
	private RequestHandler mHandler = new RequestHandler();
	public ResponseCache getResCache() {
		return resCache;
	}

	/**
	 * Static so the static nested RequestHandler can read it; it is set in the constructor.
	 */
	private static ResponseCache resCache;

	private NetworkHandler() {
		resCache = new ResponseCache();
		resCache.init();
		init();		
	}

	private void init() {
		mQueue = new ProcessQueue<NetworkRequest>(this);
	}

	public void addRequest(NetworkRequest req) {
		mQueue.addEevent(req);		
	}

	public static NetworkHandler getInstance() {
		if(Instance == null) {
			Instance = new NetworkHandler();
		}
		return Instance;
	}

	/**
	 * Listener callback, so processing moves onto the thread whose Looper the handler was bound to
	 * at creation.
	 */
	@Override
	public void execute(NetworkRequest object) {
		Message msg = new Message();
		msg.obj = object;
		mHandler.sendMessage(msg);
	}

	static class RequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NetworkRequest req = (NetworkRequest)msg.obj;	

			String data = null;
			// A cache hit sends the stored string's bytes straight to onNetworkResponse, with no
			// start, progress or stop callbacks.
			if(req.isCacheEnabled() && (data = resCache.getResponseFromMemCache(req.getUrl())) != null) {
				System.out.println("Test Codeing ....Loading from cache for URL ::: "+req.getUrl());
				System.out.println("Test Codeing ....Loading from cache for URL DATA ::: "+data);
				req.getResponseHandler().onNetworkResponse(req, data.getBytes());
			} else {
				Log.d(NetworkHandler.class.getName(),"On network execution request .. "+req.getUrl());
				new AsyncExecutor().execute(req);
			} 




		}
	}
}
