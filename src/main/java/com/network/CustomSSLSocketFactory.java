/*
 * Supplies sockets for an Apache HttpClient https scheme. connectSocket opens a plain TCP
 * connection, using the timeouts from the connection parameters. It then hands that socket to the
 * layering createSocket, which wraps it in TLS from the default HttpsURLConnection factory, turns
 * on HTTPS host-name checking and finishes the handshake before returning. Because the handshake
 * runs inside the connect path, a certificate or host mismatch comes out of connectSocket as an
 * IOException.
 */
package com.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for the https scheme: TLS over the platform's default
 * SSL socket factory, checking the server's certificate and host name.
 */
public class CustomSSLSocketFactory implements LayeredSocketFactory {

	@Override
	public Socket createSocket() {
		return new Socket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		Socket socket = sock != null ? sock : createSocket();
		// Binds only when a local address or a positive port is given; Math.max turns a negative
		// port into 0, so localPort -1 with an address binds that address on any free port.
		if (localAddress != null || localPort > 0)
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		// The read timeout is set before connecting, so it also covers the handshake that
		// createSocket starts on this socket.
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		return createSocket(socket, host, port, true);
	}

	/**
	 * Layers TLS over a connected socket and checks the server's host name.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		// "HTTPS" makes the handshake check the certificate against the host passed in, not just
		// against the trust store.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		sslSocket.startHandshake();
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}
}
