/*
 * Runs HTTP requests described by NetworkRequest objects and reports each outcome to the request's
 * response handler. The constructor builds one thread-safe connection pool with http on port 80,
 * https on 443, HTTP/1.1, utf8 and 180-second timeouts, and every call reuses that pool and those
 * params. getPOSTResponseData sends a POST or PUT whose body comes from the form pairs or postData
 * set beforehand. getGETResponseData sends a GET and may write the body to a file for
 * DownloadRequest. Both methods call start, then progress while reading in 10240-byte chunks, then
 * stop, then error or response, and may copy the body into NetworkHandler's response cache.
 */
package com.network;

import android.util.Log;

import com.network.request.DownloadRequest;
import com.network.request.NetworkRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Manages Network connection with the server
 *
 */
public class ConnectionManager {

	/**
	 * CLient connection manager variable
	 */
	private ClientConnectionManager clientConnectionManager;

	/**
	 * Shared by the connection pool and every client, so the timeouts set in the constructor apply
	 * to all requests.
	 */
	private HttpParams params;

	private String contentType = "HTTP";

	/**
	 * Name value pair for post data
	 */
	private List<NameValuePair> nameValuePairs;

	/**
	 * Sent as a StringEntity only when no form pairs are set and it is non-empty; it is never
	 * cleared, so it carries over to later POST or PUT calls.
	 */
	public String postData = "";
	/**
	 * Constructor for the class
	 */
	public ConnectionManager() {
		// Maps each URL scheme to its socket factory and default port for the pool.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new CustomSSLSocketFactory(), 443));
		params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "utf8");
		// 180000 ms is three minutes to establish a connection; the next line gives the same limit
		// for waiting on data.
		HttpConnectionParams.setConnectionTimeout(params, 180000);
		HttpConnectionParams.setSoTimeout(params, 180000);
		clientConnectionManager = new ThreadSafeClientConnManager(params,schemeRegistry);
	}
	
	/**
	 * Executes a POST (or PUT) request and delivers the response data to the request's handler
	 * @param req request holding the URL and the response handler
	 */
	public void getPOSTResponseData(NetworkRequest req) {
		String serverUrl = req.getUrl();
		byte[] response = null;
		InputStream urlStream = null;
		ByteArrayOutputStream outputStream = null;

		try {
			// A new client per call, but built on the shared pool, so connections can be reused
			// across calls and threads.
			DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, params);
			// Both PUT and POST can carry an entity, so one variable serves either type.
			HttpEntityEnclosingRequestBase httpPost = req.getType() == NetworkRequest.PUT ? new HttpPut(serverUrl) : new HttpPost(serverUrl);
			httpClient.setParams(params);
			httpPost.setHeader("Http-version", "HTTP/1.1");
			httpPost.setHeader("Accept-Encoding", "*");
			httpPost.setHeader("Accept", "*/*");
			// Runs after the default headers, and setHeader replaces same-named headers, so
			// request values win.
			setHeaders(httpPost, req);
			// Form pairs take precedence over raw postData when both are set.
			if(nameValuePairs != null)
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			else if(postData.length() > 0)
				httpPost.setEntity(new StringEntity(postData));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			// Only 200 counts as success; any other code, such as 201 or 204, is reported as an
			// error whose message is the code. Consuming the entity releases the connection back
			// to the pool.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				EntityUtils.consume(httpResponse.getEntity());
				req.getResponseHandler().onNetworkError(req, httpResponse.getStatusLine().getStatusCode() + "");
				// The finally block still runs, and response stays null, so no response is
				// delivered.
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();

			urlStream = httpEntity.getContent();
			// -1 means the length is unknown; the handler receives it as is.
			long end = httpEntity.getContentLength();
			req.getResponseHandler().onNetworkResponseStart(req, end);
			Log.d(ConnectionManager.class.getSimpleName(), "Connection URL " + serverUrl);

			int b = 0;
			outputStream = new ByteArrayOutputStream();
			byte[] bytePackets = new byte[10240];
			long count = 0;
			// The loop ends when read returns -1 at end of stream.
			while ((b = urlStream.read(bytePackets)) > 0)
			{
				if (end > 0) {
					count += (b * 1l);
					// Both operands are long, so large bodies do not overflow. For example, end
					// 20480 and a first read of 10240 give 10240*100/20480 = 50.
					long progress = (count * 100l) / end;
					req.getResponseHandler().onNetworkResponseProgress(req, progress);	
				}
				outputStream.write(bytePackets, 0, b);
			}
			outputStream.flush();
			response = outputStream.toByteArray();
			// Called before the body is delivered, since delivery happens after the finally block.
			req.getResponseHandler().onNetworkResponseStop(req);
		} catch (MalformedURLException e) {
			Log.d(ConnectionManager.class.getSimpleName(), "MalFormedURL exception");
			//Send here the error to the handler
			req.getResponseHandler().onNetworkError(req, "MalFormedURL exception");

		} catch (SocketTimeoutException e) {
			// Both timeout exceptions are subclasses of IOException, so they must be caught before
			// the general IOException clause or that clause would take them.
			Log.e(ConnectionManager.class.getSimpleName(), "Socket exception",e);
			req.getResponseHandler().onNetworkError(req, "SocketTimeoutException");

		}catch (ConnectTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "ConnectTimeout exception",e);
			req.getResponseHandler().onNetworkError(req, "ConnectTimeoutException");
		}
		catch (IOException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Connection error!",e);
			req.getResponseHandler().onNetworkError(req, "IOException");
		}
		finally {
			// Form pairs are cleared only when a content stream was opened. After a non-200 status
			// or a failed connect they remain set for the next call.
			try {
				if (urlStream != null) {
					urlStream.close();
					urlStream = null;
					nameValuePairs = null;
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
			catch (IOException e) {
				// A close failure is reported even after a full read, and the body is still
				// delivered afterwards, so the handler can receive both callbacks.
				Log.e(ConnectionManager.class.getSimpleName(), "Connection error!",e);
				req.getResponseHandler().onNetworkError(req, "IOException");
			}

		} if(req.isCacheEnabled() && response != null)
			NetworkHandler.getInstance().getResCache().addResponseToMemoryCache(req.getUrl(), new String(response));
		// response is non-null only when the read loop finished. The cache step before this stores
		// the body as a String decoded with the platform default charset.
		if(response != null)
			req.getResponseHandler().onNetworkResponse(req, response);
	}

	/**
	 * Executes a GET request and delivers the response data to the request's handler.
	 * Download requests with a known length are written to a file instead.
	 * @param req request holding the URL and the response handler
	 */
	public void getGETResponseData(NetworkRequest req) {

		String serverUrl = req.getUrl();
		byte[] response = null;
		InputStream urlStream = null;

		ByteArrayOutputStream outputStream = null;
		// Starts at -1, so a failure before the length is read makes a DownloadRequest take the
		// error branch at the end, where response is null and nothing more is sent.
		long end = -1l;
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager,params);
			Log.d(ConnectionManager.class.getSimpleName(), "GET URL ?????????????? ::" + serverUrl);
			HttpGet httpGet = new HttpGet(serverUrl);
			httpClient.setParams(params);
			// Only the request's own headers are set here, without the defaults that the POST path
			// adds.
			setHeaders(httpGet, req);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				EntityUtils.consume(httpResponse.getEntity());
				req.getResponseHandler().onNetworkError(req, httpResponse.getStatusLine().getStatusCode() + "");
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();

			urlStream = httpEntity.getContent();
			end = httpEntity.getContentLength();
			req.getResponseHandler().onNetworkResponseStart(req, end);
			Log.d(ConnectionManager.class.getSimpleName(), "Connection URL " + serverUrl);

			// Only downloads with a known length go to a file. A DownloadRequest of unknown length
			// is buffered in memory instead.
			if(req instanceof DownloadRequest && end != -1) {
				//create directory
				DownloadRequest downloadRequest = (DownloadRequest)req;
				// The file name is appended straight to the external files directory path with no
				// separator inserted.
				File directory = new File(downloadRequest.getContext().getExternalFilesDir(null).toString()+""+downloadRequest.getFileName());
				if(directory.exists()) {
					directory.delete();			
					Log.d(ConnectionManager.class.getSimpleName(), "File delete on exists..");

				}			
				// Creates the path and any missing parents as directories.
				directory.mkdirs();	

				Log.d(ConnectionManager.class.getSimpleName(), "dir path :: "+directory.getAbsolutePath());
				Log.d(ConnectionManager.class.getSimpleName(), "is Exists Dir :: "+directory.exists());

				// The body is written to a file named "zipped" inside that directory.
				File outputFile = new File(directory,"zipped");

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(outputFile);
					byte[] bytePackets = new byte[10240];
					long count = 0;
					int l = 0;

					while ((l = urlStream.read(bytePackets)) > 0)
					{
						// Requiring a positive length also avoids dividing by zero for an empty
						// body.
						if (end > 0) {
							count += (l * 1l);
							long progress = (count * 100l) / end;
							req.getResponseHandler().onNetworkResponseProgress(req, progress);	
						}
						out.write(bytePackets, 0, l);
					}
					out.flush();
				} catch (IOException e) {
					e.printStackTrace();
					if(out != null)
						try {
							out.close();
						}
					catch (IOException e1) {
						e1.printStackTrace();
					}
					// Rethrown to the outer IOException clause, which reports the error; the
					// finally below closes the stream again.
					throw e;
				}finally
				{
					if(out != null)	{
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}		
				if(outputFile.exists()) {
					// The handler, and the cache if enabled, get these marker bytes rather than
					// the file contents.
					response  = "success".getBytes();
				} 		
			}  else { 
				int b = 0;
				outputStream = new ByteArrayOutputStream();
				byte[] bytePackets = new byte[10240];
				long count = 0;
				while ((b = urlStream.read(bytePackets)) > 0)
				{
					// Unlike the file branch, any length other than -1 produces progress.
					if (end != -1) {
						count += (b * 1l);
						long progress = (count * 100l) / end;
						req.getResponseHandler().onNetworkResponseProgress(req, progress);	
					}
					outputStream.write(bytePackets, 0, b);
				}
				outputStream.flush();
				response = outputStream.toByteArray();

			}

			// Reached by both the file and in-memory branches.
			req.getResponseHandler().onNetworkResponseStop(req);

		} catch (MalformedURLException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "MalFormedURL exception", e);
			//Send here the error to the handler
			req.getResponseHandler().onNetworkError(req, "MalformedURLException");

		} catch (SocketTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Socket exception",e);
			//Deliver the error here
			req.getResponseHandler().onNetworkError(req, "SocketTimeoutException");

		} catch (ConnectTimeoutException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "", e);
			//Deliver the error here
			req.getResponseHandler().onNetworkError(req, "ConnectTimeoutException");
		} catch (IOException e) {
			Log.e(ConnectionManager.class.getSimpleName(), "Connection error!",e);
			req.getResponseHandler().onNetworkError(req, "IOException");
		}  finally {
			try {
				if (urlStream != null) {
					urlStream.close();
					urlStream = null;
					nameValuePairs = null;
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}catch (IOException e) {
				Log.e(ConnectionManager.class.getSimpleName(), "Connection error!",e);
				req.getResponseHandler().onNetworkError(req, "IOException");
			}
		} 

		// A DownloadRequest of unknown length has its whole body passed to onNetworkError as a
		// string rather than to onNetworkResponse.
		if(req instanceof DownloadRequest && end ==  -1l)  {
			// a failed request has already reported its error
			if(response != null)
				req.getResponseHandler().onNetworkError(req, new String(response));
		}
		else {
			// For all other requests the body is cached if enabled, then delivered.
			if(req.isCacheEnabled() && response != null)
				NetworkHandler.getInstance().getResCache().addResponseToMemoryCache(req.getUrl(), new String(response));
			if(response != null)
				req.getResponseHandler().onNetworkResponse(req, response);
		}

	}

	/**
	 * Sets the headers that the request added on the outgoing HTTP request
	 */
	private void setHeaders(HttpRequestBase httpRequest, NetworkRequest req) {
		// A null map adds no headers.
		if(req.getHeaderMap() != null)
			for(Map.Entry<String, String> header : req.getHeaderMap().entrySet())
				httpRequest.setHeader(header.getKey(), header.getValue());
	}

	/**
	 * Kept until a call opens a response stream, which clears it in its finally block.
	 */
	public void setPostDataEntity(List<NameValuePair> nameValuePair){
		this.nameValuePairs = nameValuePair;
	}


	/**
	 * Used as the body only when no form pairs are set.
	 */
	public void setPostData(String data) {
		this.postData = data;
	}

	public String getPostData() {
		return this.postData;
	}

}
