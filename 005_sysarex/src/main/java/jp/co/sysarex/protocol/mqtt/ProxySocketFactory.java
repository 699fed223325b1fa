/*
 * Opens plain TCP connections through an HTTP proxy with the CONNECT method. createSocket wraps an
 * unconnected socket from the given factory in a ProxySocket, and connecting it calls
 * connectTunnel. connectTunnel reaches the proxy, sends CONNECT with an optional Basic header, and
 * reads the reply header up to its blank line. It accepts only status 200, leaving the socket as a
 * raw pipe to the target. The static connect and connectTunnel are also used by
 * ProxySSLSocketFactory before it starts TLS.
 */
package jp.co.sysarex.protocol.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * HTTPプロキシ(CONNECTメソッド)経由で接続するソケットファクトリ
 */
public class ProxySocketFactory extends SocketFactory {

	/** プロキシサーバへの接続に利用するソケットファクトリ */
	private SocketFactory socketFactory = null;
	/** プロキシサーバアドレス */
	private String proxyHost = null;
	/** プロキシサーバポート */
	private int proxyPort = 0;
	/** プロキシサーバ接続認証(なしの場合null) */
	private AuthHandler authHandler = null;

	/**
	 * コンストラクタ
	 * @param socketFactory プロキシサーバへの接続に利用するソケットファクトリ
	 * @param proxyHost プロキシサーバアドレス
	 * @param proxyPort プロキシサーバポート
	 * @param authHandler プロキシサーバ接続認証(なしの場合null)
	 */
	public ProxySocketFactory(SocketFactory socketFactory, String proxyHost, int proxyPort, AuthHandler authHandler) {
		this.socketFactory = socketFactory;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.authHandler = authHandler;
	}

	/**
	 * 未接続のソケットを返す。connect時にプロキシ経由のトンネルを確立する。
	 */
	@Override
	public Socket createSocket() throws IOException {
		// The wrapped socket comes unconnected from the given factory; the proxy is reached only
		// when connect is called.
		return new ProxySocket(socketFactory.createSocket(), proxyHost, proxyPort, authHandler);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// An unresolved address keeps the host name, so the proxy resolves it rather than this
		// process.
		return connect(createSocket(), null, InetSocketAddress.createUnresolved(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return connect(createSocket(), new InetSocketAddress(localHost, localPort), InetSocketAddress.createUnresolved(host, port));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return connect(createSocket(), null, new InetSocketAddress(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return connect(createSocket(), new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
	}

	/**
	 * 未接続のソケットを(指定があれば)ローカルアドレスにバインドし、接続先に接続する。
	 * connect時にプロキシ経由のトンネルが確立される。
	 *
	 * @param socket createSocket()で得た未接続のソケット
	 * @param local ローカルアドレス(なしの場合null)
	 * @param endpoint 接続先
	 * @return 接続したソケット
	 */
	static Socket connect(Socket socket, SocketAddress local, SocketAddress endpoint) throws IOException {
		// Binding has to happen before connect, since a connected socket can no longer choose its
		// local address.
		if (local != null) {
			socket.bind(local);
		}
		// On a ProxySocket or ProxySSLSocket this connect opens the proxy tunnel rather than a
		// direct connection.
		socket.connect(endpoint);
		return socket;
	}

	/**
	 * 未接続のソケットをプロキシサーバに接続し、CONNECTで接続先までのトンネルを確立する。
	 *
	 * @param socket 未接続のソケット
	 * @param proxyHost プロキシサーバアドレス
	 * @param proxyPort プロキシサーバポート
	 * @param authHandler プロキシサーバ接続認証(なしの場合null)
	 * @param endpoint 接続先
	 * @param timeout タイムアウト(ミリ秒、0:無制限)
	 * @throws IOException 接続できない場合、プロキシが200以外を返した場合
	 */
	static void connectTunnel(Socket socket, String proxyHost, int proxyPort, AuthHandler authHandler, SocketAddress endpoint, int timeout) throws IOException {
		InetSocketAddress address = (InetSocketAddress) endpoint;
		String host = address.getHostString();
		// An IPv6 literal is bracketed so its colons are not taken for the port separator; "::1"
		// with port 443 gives "[::1]:443".
		if (host.indexOf(':') >= 0) {
			// IPv6アドレス
			host = "[" + host + "]";
		}
		String target = host + ":" + address.getPort();

		// One timeout covers both reaching the proxy and waiting for its reply.
		socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
		// The caller's read timeout is saved so it can be restored once the tunnel is up; on
		// failure the socket is closed instead.
		int soTimeout = socket.getSoTimeout();
		socket.setSoTimeout(timeout);

		// CONNECT要求
		StringBuilder request = new StringBuilder();
		request.append("CONNECT ").append(target).append(" HTTP/1.1\r\n");
		request.append("Host: ").append(target).append("\r\n");
		// Without an AuthHandler no Proxy-Authorization line is sent, and a proxy that needs it
		// replies with a non-200 status.
		if (authHandler != null) {
			request.append("Proxy-Authorization: ").append(authHandler.getProxyAuthorization()).append("\r\n");
		}
		request.append("\r\n");
		OutputStream out = socket.getOutputStream();
		// The request is plain ASCII, and ISO_8859_1 maps each char to one byte.
		out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();

		// 応答ヘッダ(空行まで)を読込む。以降のデータはトンネル上の通信のため読まない。
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// last4 holds the last four bytes read; the shift pushes older bytes out of the 32-bit
		// int, so CR LF CR LF leaves 0x0D0A0D0A and ends the header.
		int last4 = 0;
		while (last4 != 0x0D0A0D0A) {
			// Reading one byte at a time stops exactly at the blank line, so no bytes from the
			// target are consumed here.
			int c = in.read();
			if (c < 0) {
				socket.close();
				throw new SocketException("プロキシサーバから切断されました。(" + proxyHost + ":" + proxyPort + ")");
			}
			header.write(c);
			last4 = (last4 << 8) | c;
			// A reply header longer than 8192 bytes without a blank line is rejected, which bounds
			// the memory used.
			if (header.size() > 8192) {
				socket.close();
				throw new SocketException("プロキシサーバの応答が不正です。(" + proxyHost + ":" + proxyPort + ")");
			}
		}
		// Only the first line counts; "HTTP/1.1 200 Connection established" splits to status[1]
		// "200", while "HTTP/1.1 407 Proxy Authentication Required" fails.
		String statusLine = header.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0];
		String[] status = statusLine.split(" ");
		if (status.length < 2 || !"200".equals(status[1])) {
			socket.close();
			throw new SocketException("プロキシサーバに接続できません。(" + proxyHost + ":" + proxyPort + "):" + statusLine);
		}
		// The saved timeout is restored only after a 200 reply, so the tunnel's later reads keep
		// the caller's setting.
		socket.setSoTimeout(soTimeout);
	}

	/**
	 * connect時にプロキシ経由のトンネルを確立するソケット
	 */
	static class ProxySocket extends Socket {

		/** 実際の通信ソケット */
		private Socket socket = null;
		private String proxyHost = null;
		private int proxyPort = 0;
		private AuthHandler authHandler = null;

		/**
		 * The wrapped socket must still be unconnected, because connect hands it straight to
		 * connectTunnel.
		 */
		ProxySocket(Socket socket, String proxyHost, int proxyPort, AuthHandler authHandler) {
			this.socket = socket;
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.authHandler = authHandler;
		}

		@Override
		public void connect(SocketAddress endpoint) throws IOException {
			connect(endpoint, 0);
		}

		@Override
		public void connect(SocketAddress endpoint, int timeout) throws IOException {
			// Once this returns, the wrapped socket is a raw pipe to the endpoint, and the streams
			// below carry the target's data.
			connectTunnel(socket, proxyHost, proxyPort, authHandler, endpoint, timeout);
		}

		@Override
		public void bind(SocketAddress bindpoint) throws IOException {
			socket.bind(bindpoint);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		@Override
		public synchronized void close() throws IOException {
			socket.close();
			// super.close marks this wrapper itself closed as well as the wrapped socket.
			super.close();
		}

		@Override
		public boolean isConnected() {
			return socket.isConnected();
		}

		@Override
		public boolean isClosed() {
			return socket.isClosed();
		}

		@Override
		public synchronized void setSoTimeout(int timeout) throws SocketException {
			socket.setSoTimeout(timeout);
		}

		@Override
		public synchronized int getSoTimeout() throws SocketException {
			return socket.getSoTimeout();
		}

		@Override
		public void setTcpNoDelay(boolean on) throws SocketException {
			socket.setTcpNoDelay(on);
		}

		@Override
		public void setKeepAlive(boolean on) throws SocketException {
			socket.setKeepAlive(on);
		}

		@Override
		public void shutdownInput() throws IOException {
			socket.shutdownInput();
		}

		@Override
		public void shutdownOutput() throws IOException {
			socket.shutdownOutput();
		}

		@Override
		public InetAddress getInetAddress() {
			return socket.getInetAddress();
		}

		@Override
		public int getPort() {
			return socket.getPort();
		}

		@Override
		public InetAddress getLocalAddress() {
			return socket.getLocalAddress();
		}

		@Override
		public int getLocalPort() {
			return socket.getLocalPort();
		}
	}
}
