/*
 * Runs one NetworkRequest on an AsyncTask background thread. It creates a new ConnectionManager
 * for the request's type: POST and PUT share the body-sending path, GET uses the plain fetch, and
 * any other type throws. The task always returns null, so onPostExecute gets no response text.
 */
package com.network.request;

import android.os.AsyncTask;

import com.network.ConnectionManager;

public class AsyncExecutor extends AsyncTask<NetworkRequest, Void, String>{

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(NetworkRequest... urls) {
		
		// Only the first request passed to execute is handled.
		NetworkRequest request = urls[0];
			
		switch(request.getType()){
		
		case NetworkRequest.POST:
		case NetworkRequest.PUT:
			
			ConnectionManager con = new ConnectionManager();
			if(request.getNameValuePair() != null)
				con.setPostDataEntity(request.getNameValuePair());
			
			con.getPOSTResponseData(request);
			
			break;
			
		case NetworkRequest.GET:
			
			ConnectionManager con1 = new ConnectionManager();
			con1.getGETResponseData(request);
			break;
			
		default:
			throw new IllegalArgumentException("Connect request exception for URL : " + request.getUrl());
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);

	}
}
