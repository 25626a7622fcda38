/*
 * Drives the library by hand: run reads system properties, builds a plain or download request and
 * queues it on NetworkHandler. It then polls the Robolectric main looper until a callback sets
 * done or a minute passes. The class is its own response handler and prints every callback. With
 * cache=true it sends the same request twice, and caching is enabled on both.
 */
package com.network.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.network.HttpResponseHandler;
import com.network.NetworkHandler;
import com.network.request.DownloadRequest;
import com.network.request.NetworkRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller of the library: sends one request to -Durl and prints each callback. Run as
 * mvn -q test -Dtest=NetworkExample -Dsurefire.failIfNoSpecifiedTests=false -Durl=URL
 * [-Dmethod=GET|POST|PUT|DOWNLOAD] [-Ddata=name=Ann&age=7] [-Dfile=NAME] [-Dcache=true]
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkExample implements HttpResponseHandler {

	/**
	 * Volatile so the polling loop in run sees the write made by a callback.
	 */
	private volatile boolean done;

	static class Request extends NetworkRequest {
		Request(byte type, String url) {
			setType(type);
			setUrl(url);
		}
	}

	static class Download extends DownloadRequest {
		Download(String url, String file) {
			super(RuntimeEnvironment.getApplication());
			setType(GET);
			setUrl(url);
			setFileName(file);
		}
	}

	@Test
	public void run() throws InterruptedException {
		String url = System.getProperty("url", "");
		// With no url the test only prints a hint and returns, so an ordinary test run does
		// nothing.
		if (url.isEmpty()) {
			System.out.println("Give the server's URL: -Durl=http://127.0.0.1:8000/");
			return;
		}
		String method = System.getProperty("method", "GET");
		String data = System.getProperty("data");
		// Boolean.getBoolean is true only when the property "cache" equals "true", ignoring case.
		int times = Boolean.getBoolean("cache") ? 2 : 1;
		for (int i = 1; i <= times; i++) {
			// DOWNLOAD always issues a GET through Download; any method other than POST or PUT
			// falls back to GET.
			NetworkRequest request = method.equals("DOWNLOAD") ? new Download(url, System.getProperty("file", "example"))
					: new Request(method.equals("POST") ? NetworkRequest.POST : method.equals("PUT") ? NetworkRequest.PUT : NetworkRequest.GET, url);
			if (data != null)
				request.setNameValuePair(URLEncodedUtils.parse(data, StandardCharsets.UTF_8));
			// Caching is on only for the two-request run, so the second request can be answered
			// from the cache.
			request.setCacheEnabled(times == 2);
			request.setNetworkResponseHandler(this);
			System.out.println("request " + i + ": " + method + " " + url);
			// Reset before queueing so that the previous request's callback cannot end this wait.
			done = false;
			NetworkHandler.getInstance().addRequest(request);
			long deadline = System.currentTimeMillis() + 60000;
			while (!done && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			if (!done)
				System.out.println("no answer within a minute");
		}
	}

	public void onNetworkResponseStart(NetworkRequest req, long len) {
		System.out.println("start, length " + len);
	}

	public void onNetworkResponseProgress(NetworkRequest req, long length) {
		// The value is printed as a percentage; the test expects 100 at the end of a body with a
		// known length.
		System.out.println("progress " + length + "%");
	}

	public void onNetworkResponseStop(NetworkRequest req) {
		System.out.println("stop");
	}

	public void onNetworkResponse(NetworkRequest req, byte[] data) {
		System.out.println("response: " + (data == null ? null : new String(data)));
		if (req instanceof DownloadRequest && data != null) {
			File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + ((DownloadRequest) req).getFileName(), "zipped");
			System.out.println("saved " + file + " (" + file.length() + " bytes)");
		}
		done = true;
	}

	public void onNetworkError(NetworkRequest req, String msg) {
		System.out.println("error: " + msg);
		done = true;
	}
}
