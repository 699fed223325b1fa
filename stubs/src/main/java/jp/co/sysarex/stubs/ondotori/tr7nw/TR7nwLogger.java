package jp.co.sysarex.stubs.ondotori.tr7nw;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import jp.co.sysarex.stubs.LoopbackServer;

/**
 * Stand-in T&amp;D TR-71nw/72nw/75nw LAN logger (test use only, 127.0.0.1): answers the
 * current-value command that the 001 plug-in (OndotoriTR71nwProtocol, TR7nwCommandFrame,
 * TR7nwReadCurrentCommand) sends, from two channel temperatures the test (setChannels) or the
 * command line sets. The protocol connects to the fixed port {@link #PORT}.
 * <ul>
 * <li>request: serial (4 bytes, low byte first), length (2 bytes, low first) of the command that
 * follows; command = SOH(01) cmd sub-cmd, data length (2, low first), data, checksum (2, low first:
 * the byte sum of SOH..data).</li>
 * <li>reply to cmd 0x33 for this logger's serial with a good checksum: {@code 01 33 06 04 00 v1(2) v2(2)
 * sum(2)}, each value (°C + 100) x 10 as unsigned 16 bits, low byte first; otherwise
 * {@code 01 <cmd> 15 00 00 sum(2)} (refused, no data).</li>
 * </ul>
 * Command line: {@code java -cp xcc-stubs.jar jp.co.sysarex.stubs.ondotori.tr7nw.TR7nwLogger [serial(hex)=5F000001] [ch1=23.5] [ch2=-4.2] [port=57172]}
 */
public class TR7nwLogger extends LoopbackServer {

	/** the TCP port the protocol connects to */
	public static final int PORT = 57172;
	/** answer code: accepted */
	public static final int ACK = 0x06;
	/** answer code: refused */
	public static final int NAK = 0x15;

	private volatile long serial;
	private volatile int raw1;
	private volatile int raw2;

	/** listens on 127.0.0.1:port (PORT for the protocol; 0 = any free port) as the logger with this serial */
	public TR7nwLogger(int port, long serial) throws IOException {
		super("tr7nw-stub", port, false);
		this.serial = serial & 0xFFFFFFFFL;
		setChannels(0, 0);
		start();
	}

	/** the two channels' current values in °C (sent as (value + 100) x 10) */
	public void setChannels(double ch1, double ch2) {
		raw1 = (int) Math.round((ch1 + 100.0) * 10.0) & 0xFFFF;
		raw2 = (int) Math.round((ch2 + 100.0) * 10.0) & 0xFFFF;
	}

	@Override
	protected void serve(Socket sock) throws IOException {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		while (running) {
			byte[] head = new byte[6];
			in.readFully(head);
			long reqSerial = u8(head, 0) | (u8(head, 1) << 8) | (u8(head, 2) << 16) | ((long) u8(head, 3) << 24);
			byte[] command = new byte[u8(head, 4) | (u8(head, 5) << 8)];
			in.readFully(command);
			out.write(answer(reqSerial, command));
			out.flush();
		}
	}

	/** the reply to one command (the bytes after the frame's serial and length) */
	byte[] answer(long reqSerial, byte[] command) {
		int cmd = command.length > 1 ? command[1] : 0;
		boolean ok = command.length >= 7 && command[0] == 0x01 && reqSerial == serial && cmd == 0x33;
		if (ok) {
			int len = u8(command, 3) | (u8(command, 4) << 8);
			ok = command.length == 5 + len + 2 && checksum(command, 5 + len) == (u8(command, 5 + len) | (u8(command, 6 + len) << 8));
		}
		if (!ok) {
			return withChecksum(new byte[] { 0x01, (byte) cmd, NAK, 0x00, 0x00 });
		}
		int v1 = raw1;
		int v2 = raw2;
		return withChecksum(new byte[] { 0x01, 0x33, ACK, 0x04, 0x00, (byte) v1, (byte) (v1 >> 8), (byte) v2, (byte) (v2 >> 8) });
	}

	/** the low 16 bits of the unsigned byte sum of the first n bytes */
	public static int checksum(byte[] bytes, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			sum += bytes[i] & 0xFF;
		}
		return sum & 0xFFFF;
	}

	private static byte[] withChecksum(byte[] bytes) {
		int sum = checksum(bytes, bytes.length);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(bytes, 0, bytes.length);
		b.write(sum & 0xFF);
		b.write((sum >> 8) & 0xFF);
		return b.toByteArray();
	}

	private static int u8(byte[] b, int i) {
		return b[i] & 0xFF;
	}

	/** args: [serial in hex] [ch1 °C] [ch2 °C] [port] */
	public static void main(String[] args) throws Exception {
		long serial = Long.parseLong(args.length > 0 ? args[0] : "5F000001", 16);
		int port = args.length > 3 ? Integer.parseInt(args[3]) : PORT;
		TR7nwLogger logger = new TR7nwLogger(port, serial);
		logger.setChannels(args.length > 1 ? Double.parseDouble(args[1]) : 23.5, args.length > 2 ? Double.parseDouble(args[2]) : -4.2);
		System.out.println("TR-7nw logger stand-in (serial " + Long.toHexString(serial).toUpperCase() + ") listening on 127.0.0.1:" + logger.getPort());
		Thread.currentThread().join();
	}
}
