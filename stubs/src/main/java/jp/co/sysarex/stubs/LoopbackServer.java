package jp.co.sysarex.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the stand-ins that listen on 127.0.0.1 share: a TCP server (and, if asked for, a UDP socket
 * on the same port number), the accept loop that serves each connection on its own daemon thread,
 * the datagram loop that answers each datagram to its sender, and close (the sockets and the open
 * connections). A stand-in sets up its state, then calls {@link #start()}.
 */
public abstract class LoopbackServer implements Closeable {

	private final String name;
	private final ServerSocket server;
	private final DatagramSocket udp;
	private final List<Socket> clients = new ArrayList<Socket>();
	/** false once closed: the loops end */
	protected volatile boolean running = true;

	/**
	 * Listens on 127.0.0.1:port over TCP, and over UDP on the same port number if withUdp (port 0: a
	 * free port, the same number for both). name names the threads.
	 */
	protected LoopbackServer(String name, int port, boolean withUdp) throws IOException {
		this.name = name;
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		ServerSocket ss = null;
		DatagramSocket ds = null;
		for (int i = 0; ss == null; i++) {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(lo, port));
			if (!withUdp) break;
			try {
				ds = new DatagramSocket(new InetSocketAddress(lo, ss.getLocalPort()));
			} catch (SocketException ex) {
				ss.close();
				ss = null;
				if (port != 0 || i > 20) throw ex;
			}
		}
		server = ss;
		udp = ds;
	}

	/** starts the accept loop (and the datagram loop) */
	protected void start() {
		Thread tcp = new Thread(this::acceptLoop, name + "-tcp");
		tcp.setDaemon(true);
		tcp.start();
		if (udp != null) {
			Thread u = new Thread(this::udpLoop, name + "-udp");
			u.setDaemon(true);
			u.start();
		}
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** serves one connection until it ends (an IOException ends it too); the socket is closed afterwards */
	protected abstract void serve(Socket sock) throws IOException;

	/** the reply to one datagram from a sender (null: none); only with UDP */
	protected byte[] answerDatagram(SocketAddress from, byte[] data) {
		return null;
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> connection(s), name + "-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				// closed
			}
		}
	}

	private void connection(Socket s) {
		try (Socket sock = s) {
			serve(sock);
		} catch (IOException ex) {
			// connection closed
		}
	}

	private void udpLoop() {
		byte[] buf = new byte[8192];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[] data = new byte[p.getLength()];
				System.arraycopy(buf, 0, data, 0, data.length);
				SocketAddress from = p.getSocketAddress();
				byte[] reply = answerDatagram(from, data);
				if (reply != null) {
					udp.send(new DatagramPacket(reply, reply.length, from));
				}
			} catch (IOException ex) {
				// closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
		if (udp != null) {
			udp.close();
		}
		synchronized (clients) {
			for (Socket s : clients) {
				try { s.close(); } catch (IOException ex) { ; }
			}
		}
	}
}
