/*
 * Exercises the network library against local com.sun.net.httpserver servers on 127.0.0.1. Each
 * server echoes the method, path and body of a request and records them in received together with
 * the X-Token header. Most requests go through NetworkHandler's queue, and run spins the
 * Robolectric main looper until the Recorder sees an answer or an error. Some tests call
 * ConnectionManager directly and read the callbacks as soon as the call returns. startServer
 * starts a server before each test, and servers collects every server, https ones included, so
 * stopServers can stop them all.
 */
package com.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.network.request.DownloadRequest;
import com.network.request.NetworkRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkHandlerTest {

	/**
	 * The space in "Ann Lee" is sent as +, as the expected bodies name=Ann+Lee&age=7 show.
	 */
	private static final List<NameValuePair> FORM = List.of(new BasicNameValuePair("name", "Ann Lee"), new BasicNameValuePair("age", "7"));

	/**
	 * Index 0 is the plain http server from startServer; the error test stops it to get refused
	 * connections.
	 */
	private final List<HttpServer> servers = new ArrayList<HttpServer>();

	/** What the servers received: method, path, body and the X-Token header */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private String url;

	/** Records each callback; done on the answer or the error */
	static class Recorder implements HttpResponseHandler {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Volatile so the polling loop in run sees the write made by a callback.
		 */
		volatile boolean done;

		public void onNetworkResponseStart(NetworkRequest req, long len) { events.add("start " + len); }
		public void onNetworkResponseProgress(NetworkRequest req, long length) { events.add("progress " + length); }
		public void onNetworkResponseStop(NetworkRequest req) { events.add("stop"); }
		public void onNetworkResponse(NetworkRequest req, byte[] data) { events.add("response " + (data == null ? null : new String(data))); done = true; }
		public void onNetworkError(NetworkRequest req, String msg) { events.add("error " + msg); done = true; }
	}

	static class Request extends NetworkRequest {
		Request(byte type, String url) {
			setType(type);
			setUrl(url);
			setNetworkResponseHandler(new Recorder());
		}
	}

	static class Download extends DownloadRequest {
		Download(String url, String name) {
			super(RuntimeEnvironment.getApplication());
			setType(GET);
			setUrl(url);
			setFileName(name);
			setNetworkResponseHandler(new Recorder());
		}
	}

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, and start returns the one chosen.
		url = "http://127.0.0.1:" + start(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	@After
	public void stopServers() {
		for (HttpServer server : servers)
			server.stop(0);
	}

	private int start(HttpServer server) {
		server.createContext("/", this::answer);
		server.start();
		servers.add(server);
		return server.getAddress().getPort();
	}

	/** Answers with the method, path and body it received: /404 with status 404, /chunked without a length, /short cut short */
	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		// The echo keeps a space after the path even when the body is empty, which is why
		// expectations such as "GET /get " end in a space.
		byte[] answer = (exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
		// A missing header gives null, as in the expected "POST /form name=Ann+Lee&age=7 null".
		received.add(new String(answer) + " " + exchange.getRequestHeaders().getFirst("X-Token"));
		// A length of 0 sends the body chunked, with no length. /short announces one byte more
		// than it writes: "GET /short " is 11 bytes but the header says 12, so the client meets
		// the end of the stream early.
		exchange.sendResponseHeaders(path.equals("/404") ? 404 : 200, path.equals("/chunked") ? 0 : answer.length + (path.equals("/short") ? 1 : 0));
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** Starts an https server with the key in serverStore, the client trusting only the key in trustStore */
	private String https(String serverStore, String trustStore) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context(serverStore)));
		// Sets process-wide state, and CustomSSLSocketFactory reads this default factory, so the
		// most recent https call decides which keys the client trusts.
		HttpsURLConnection.setDefaultSSLSocketFactory(context(trustStore).getSocketFactory());
		// The host is localhost, so the host-name check compares the certificate against
		// "localhost".
		return "https://localhost:" + start(server);
	}

	private static SSLContext context(String store) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(NetworkHandlerTest.class.getResourceAsStream("/" + store), "changeit".toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust manager is built from the same store as the keys, so a store both presents and
		// trusts its own key.
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** Adds the request to the queue and runs the main looper until its answer or error, returning the callbacks */
	private static List<String> run(NetworkRequest request) throws InterruptedException {
		Recorder recorder = (Recorder) request.getResponseHandler();
		NetworkHandler.getInstance().addRequest(request);
		// After 30 seconds it returns whatever callbacks arrived, so a stuck request fails the
		// assertion with a partial list rather than hanging.
		long deadline = System.currentTimeMillis() + 30000;
		while (!recorder.done && System.currentTimeMillis() < deadline) {
			// Runs the tasks queued on the Robolectric main looper so that any callbacks waiting
			// there are delivered.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return recorder.events;
	}

	private static String last(List<String> events) {
		return events.get(events.size() - 1);
	}

	@Test
	public void getDeliversTheBodyAfterStartProgressAndStop() throws Exception {
		// "GET /get " is 9 bytes, which gives "start 9"; progress is reported as 100 at the end.
		assertEquals(List.of("start 9", "progress 100", "stop", "response GET /get "), run(new Request(NetworkRequest.GET, url + "/get")));
	}

	@Test
	public void postAndPutSendTheNameValuePairsUrlEncoded() throws Exception {
		for (byte type : new byte[] {NetworkRequest.POST, NetworkRequest.PUT}) {
			Request request = new Request(type, url + "/form");
			request.setNameValuePair(FORM);
			run(request);
		}
		assertEquals(List.of("POST /form name=Ann+Lee&age=7 null", "PUT /form name=Ann+Lee&age=7 null"), received);
	}

	@Test
	public void headersReachTheServerOnGetAndPost() throws Exception {
		for (byte type : new byte[] {NetworkRequest.GET, NetworkRequest.POST}) {
			// The anonymous subclass's initializer calls addHeader on the new request; the doubled
			// space in the expected results is the empty body.
			run(new Request(type, url + "/headers") {{
				addHeader(new HashMap<String, String>(Map.of("X-Token", "t1")));
			}});
		}
		assertEquals(List.of("GET /headers  t1", "POST /headers  t1"), received);
	}

	@Test
	public void postDataIsTheBodyWithoutNameValuePairs() {
		// Called directly on ConnectionManager, so the response callback has already run when the
		// call returns.
		ConnectionManager connection = new ConnectionManager();
		connection.setPostData("{\"name\":\"Ann\"}");
		Request request = new Request(NetworkRequest.POST, url + "/data");
		connection.getPOSTResponseData(request);
		assertEquals("response POST /data {\"name\":\"Ann\"}", last(((Recorder) request.getResponseHandler()).events));
	}

	@Test
	public void downloadSavesTheLatestBodyAndFailsWithoutLength() throws Exception {
		// "GET /a-longer-first-body " is 25 bytes. The second download reuses the name "book" with
		// a shorter body, and the file then holds only "GET /b ", so nothing of the longer first
		// body remains.
		assertEquals(List.of("start 25", "progress 100", "stop", "response success"), run(new Download(url + "/a-longer-first-body", "book")));
		assertEquals("response success", last(run(new Download(url + "/b", "book"))));
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "MangoBook_book/zipped");
		assertEquals("GET /b ", new String(Files.readAllBytes(file.toPath())));
		// Without a length the start reports -1, there is no progress, and an error follows the
		// stop.
		assertEquals(List.of("start -1", "stop", "error GET /chunked "), run(new Download(url + "/chunked", "book")));
		assertEquals("error IOException", last(run(new Download(url + "/short", "book"))));
	}

	@Test
	public void cacheAnswersTheSecondRequestWithoutTheServer() throws Exception {
		for (int i = 0; i < 2; i++) {
			Request request = new Request(NetworkRequest.GET, url + "/cached");
			request.setCacheEnabled(true);
			assertEquals("response GET /cached ", last(run(request)));
		}
		// Only the first request reached the server; the second was answered from the cache.
		assertEquals(1, received.size());
	}

	/** Sends the request on the connection and returns its callbacks */
	private static List<String> send(ConnectionManager connection, Request request) {
		if (request.getType() == NetworkRequest.GET)
			connection.getGETResponseData(request);
		else
			connection.getPOSTResponseData(request);
		return ((Recorder) request.getResponseHandler()).events;
	}

	@Test(timeout = 30000)
	public void statusAndConnectionErrorsReachTheHandlerOnce() throws Exception {
		ConnectionManager connection = new ConnectionManager();
		for (int i = 0; i < 3; i++)
			for (byte type : new byte[] {NetworkRequest.GET, NetworkRequest.POST})
				assertEquals(List.of("error 404"), send(connection, new Request(type, url + "/404")));
		// With the server stopped, connections to its port are refused and each request type
		// expects "error IOException".
		servers.get(0).stop(0);
		for (byte type : new byte[] {NetworkRequest.GET, NetworkRequest.POST})
			assertEquals(List.of("error IOException"), send(connection, new Request(type, url + "/refused")));
	}

	@Test
	public void httpsChecksTheCertificateAndHost() throws Exception {
		String trusted = https("localhost.p12", "localhost.p12");
		assertEquals("response GET /s ", last(run(new Request(NetworkRequest.GET, trusted + "/s"))));
		Request post = new Request(NetworkRequest.POST, trusted + "/s");
		post.setNameValuePair(FORM);
		assertEquals("response POST /s name=Ann+Lee&age=7", last(run(post)));
		// The client trusts only other.host.p12 while the server presents localhost.p12, so the
		// first callback is the error.
		assertEquals("error IOException", run(new Request(NetworkRequest.GET, https("localhost.p12", "other.host.p12") + "/s")).get(0));
		// Here the client trusts the very key the server presents, so the expected error rests on
		// the host-name check against localhost.
		assertEquals("error IOException", run(new Request(NetworkRequest.GET, https("other.host.p12", "other.host.p12") + "/s")).get(0));
	}

	@Test
	public void sessionManagerKeepsTheSessionId() {
		// getInstance returns one shared instance, as the second call sees the id set through the
		// first.
		SessionManager session = SessionManager.getInstance();
		assertTrue(session.isEmptySession());
		session.setSessionID("abc");
		assertFalse(SessionManager.getInstance().isEmptySession());
	}
}
