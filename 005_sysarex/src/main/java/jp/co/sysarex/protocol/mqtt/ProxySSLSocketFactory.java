/*
 * Opens TLS connections through an HTTP proxy. Plain sockets come from a Socket created here, and
 * TLS comes from the wrapped factory. The no-argument createSocket returns an unconnected
 * ProxySSLSocket, and the other createSocket methods bind and connect it through
 * ProxySocketFactory.connect. On connect it first opens a CONNECT tunnel to the target on its
 * plain socket, then layers a TLS socket from the wrapped factory over that tunnel. Stream, TLS
 * and session calls go to that layered socket, while address, timeout and state calls go to the
 * plain socket.
 */
package jp.co.sysarex.protocol.mqtt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPプロキシ(CONNECTメソッド)経由でSSL/TLS接続するソケットファクトリ
 */
public class ProxySSLSocketFactory extends SSLSocketFactory {

	/** トンネル上でSSL/TLSを開始するソケットファクトリ */
	private SSLSocketFactory sslSocketFactory = null;
	/** プロキシサーバアドレス */
	private String proxyHost = null;
	/** プロキシサーバポート */
	private int proxyPort = 0;
	/** プロキシサーバ接続認証(なしの場合null) */
	private AuthHandler authHandler = null;

	/**
	 * コンストラクタ
	 * @param sslSocketFactory トンネル上でSSL/TLSを開始するソケットファクトリ
	 * @param proxyHost プロキシサーバアドレス
	 * @param proxyPort プロキシサーバポート
	 * @param authHandler プロキシサーバ接続認証(なしの場合null)
	 */
	public ProxySSLSocketFactory(SSLSocketFactory sslSocketFactory, String proxyHost, int proxyPort, AuthHandler authHandler) {
		this.sslSocketFactory = sslSocketFactory;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.authHandler = authHandler;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		// Cipher suite lists are those of the wrapped factory, since it does the TLS work.
		return sslSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return sslSocketFactory.getSupportedCipherSuites();
	}

	/**
	 * 未接続のSSLソケットを返す。connect時にプロキシ経由のトンネルを確立し、その上でSSL/TLSを開始する。
	 */
	@Override
	public Socket createSocket() throws IOException {
		return new ProxySSLSocket();
	}

	/**
	 * 接続済みのソケット上でSSL/TLSを開始する。
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layering on an already connected socket skips the proxy; the caller's socket is used as
		// it is.
		return sslSocketFactory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// A host name is left unresolved, so only the proxy resolves it and the CONNECT line
		// carries the name.
		return ProxySocketFactory.connect(createSocket(), null, InetSocketAddress.createUnresolved(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return ProxySocketFactory.connect(createSocket(), new InetSocketAddress(localHost, localPort), InetSocketAddress.createUnresolved(host, port));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return ProxySocketFactory.connect(createSocket(), null, new InetSocketAddress(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return ProxySocketFactory.connect(createSocket(), new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
	}

	/**
	 * connect時にプロキシ経由のトンネルを確立し、その上でSSL/TLSを開始するソケット
	 */
	class ProxySSLSocket extends SSLSocket {

		/** プロキシサーバとの通信ソケット */
		private Socket plainSocket = new Socket();
		/** トンネル上のSSLソケット(接続後) */
		private SSLSocket sslSocket = null;

		@Override
		public void connect(SocketAddress endpoint) throws IOException {
			// Timeout 0 means no limit, both for reaching the proxy and for waiting on its reply.
			connect(endpoint, 0);
		}

		@Override
		public void connect(SocketAddress endpoint, int timeout) throws IOException {
			// The tunnel has to be up before TLS starts, since the handshake bytes must reach the
			// target and not the proxy.
			ProxySocketFactory.connectTunnel(plainSocket, proxyHost, proxyPort, authHandler, endpoint, timeout);
			InetSocketAddress address = (InetSocketAddress) endpoint;
			// The target's host and port, not the proxy's, go to the TLS layer; autoClose true
			// lets closing the TLS socket also close the plain socket.
			sslSocket = (SSLSocket) sslSocketFactory.createSocket(plainSocket, address.getHostString(), address.getPort(), true);
		}

		@Override
		public void bind(SocketAddress bindpoint) throws IOException {
			// Binding goes to the plain socket and must come before connect, as
			// ProxySocketFactory.connect does it.
			plainSocket.bind(bindpoint);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			// Streams exist only after connect, because sslSocket is set there; before that this
			// call fails.
			return sslSocket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return sslSocket.getOutputStream();
		}

		@Override
		public synchronized void close() throws IOException {
			// Before connect there is no TLS socket, so only the plain socket and this wrapper are
			// closed.
			if (sslSocket != null) {
				sslSocket.close();
			}
			plainSocket.close();
			// super.close marks the wrapper itself closed as well.
			super.close();
		}

		@Override
		public boolean isConnected() {
			// Connected and closed state follow the plain socket, which is the one that really
			// holds the connection.
			return plainSocket.isConnected();
		}

		@Override
		public boolean isClosed() {
			return plainSocket.isClosed();
		}

		@Override
		public synchronized void setSoTimeout(int timeout) throws SocketException {
			// Reads on the TLS socket block on the plain socket, so its read timeout governs them.
			plainSocket.setSoTimeout(timeout);
		}

		@Override
		public synchronized int getSoTimeout() throws SocketException {
			return plainSocket.getSoTimeout();
		}

		@Override
		public void setTcpNoDelay(boolean on) throws SocketException {
			plainSocket.setTcpNoDelay(on);
		}

		@Override
		public void setKeepAlive(boolean on) throws SocketException {
			plainSocket.setKeepAlive(on);
		}

		@Override
		public InetAddress getInetAddress() {
			return plainSocket.getInetAddress();
		}

		@Override
		public int getPort() {
			return plainSocket.getPort();
		}

		@Override
		public InetAddress getLocalAddress() {
			return plainSocket.getLocalAddress();
		}

		@Override
		public int getLocalPort() {
			return plainSocket.getLocalPort();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			// All TLS settings and session calls need a finished connect; set before it, they fail
			// because sslSocket is still null.
			return sslSocket.getSupportedCipherSuites();
		}

		@Override
		public String[] getEnabledCipherSuites() {
			return sslSocket.getEnabledCipherSuites();
		}

		@Override
		public void setEnabledCipherSuites(String[] suites) {
			sslSocket.setEnabledCipherSuites(suites);
		}

		@Override
		public String[] getSupportedProtocols() {
			return sslSocket.getSupportedProtocols();
		}

		@Override
		public String[] getEnabledProtocols() {
			return sslSocket.getEnabledProtocols();
		}

		@Override
		public void setEnabledProtocols(String[] protocols) {
			sslSocket.setEnabledProtocols(protocols);
		}

		@Override
		public SSLSession getSession() {
			return sslSocket.getSession();
		}

		@Override
		public SSLSession getHandshakeSession() {
			return sslSocket.getHandshakeSession();
		}

		@Override
		public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
			sslSocket.addHandshakeCompletedListener(listener);
		}

		@Override
		public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
			sslSocket.removeHandshakeCompletedListener(listener);
		}

		@Override
		public void startHandshake() throws IOException {
			// Without this call, the handshake starts on the first read or write through the TLS
			// streams.
			sslSocket.startHandshake();
		}

		@Override
		public void setUseClientMode(boolean mode) {
			sslSocket.setUseClientMode(mode);
		}

		@Override
		public boolean getUseClientMode() {
			return sslSocket.getUseClientMode();
		}

		@Override
		public void setNeedClientAuth(boolean need) {
			sslSocket.setNeedClientAuth(need);
		}

		@Override
		public boolean getNeedClientAuth() {
			return sslSocket.getNeedClientAuth();
		}

		@Override
		public void setWantClientAuth(boolean want) {
			sslSocket.setWantClientAuth(want);
		}

		@Override
		public boolean getWantClientAuth() {
			return sslSocket.getWantClientAuth();
		}

		@Override
		public void setEnableSessionCreation(boolean flag) {
			sslSocket.setEnableSessionCreation(flag);
		}

		@Override
		public boolean getEnableSessionCreation() {
			return sslSocket.getEnableSessionCreation();
		}

		@Override
		public SSLParameters getSSLParameters() {
			return sslSocket.getSSLParameters();
		}

		@Override
		public void setSSLParameters(SSLParameters params) {
			sslSocket.setSSLParameters(params);
		}
	}
}
