package com.network;

import com.network.request.NetworkRequest;

/**
 * ConnectionManager calls Start with the length (-1 if unknown), then Progress as a 0 to 100
 * percent, then Stop, then Response. Error is called instead on failure or a non-200 status.
 */
public interface HttpResponseHandler {
	
	/**
	 * Send callback to the handler after the start of network response
	 * @param req {@link NetworkRequest}
	 */
	public void onNetworkResponseStart(NetworkRequest req, long len);
	
	/**
	 * Send callback to the handler with the progress of network response
	 * @param req {@link NetworkRequest}
	 */
	public void onNetworkResponseProgress(NetworkRequest req, long length);

	/**
	 * Send callback to the handler after the stop of network response
	 * @param req {@link NetworkRequest}
	 */
	public void onNetworkResponseStop(NetworkRequest req);
	
	/**
	 * Send callback to the handler after the response of network call.
	 * @param req {@link NetworkRequest}
	 * @param data byte array after network call.
	 */
	public void onNetworkResponse(NetworkRequest req, byte [] data);
	
	/**
	 * Send callback to the handler if error has occured in the network request.
	 * @param req {@link NetworkRequest}
	 */
	public void onNetworkError(NetworkRequest req, String msg);
	

}
