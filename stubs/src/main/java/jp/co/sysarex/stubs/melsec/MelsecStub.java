package jp.co.sysarex.stubs.melsec;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.sysarex.stubs.LoopbackServer;

/**
 * Stand-in MELSEC PLC (test use only, 127.0.0.1): answers MC protocol QnA-compatible 3E frame
 * requests in binary code over TCP and UDP on the same port number, as the 006 plug-in's
 * protocol classes (MCPQnA3EFrame, MCPQnA3EWordReadCommand, MCPQnA3EReplyCommand) send and parse
 * them:
 * <ul>
 * <li>batch read 0x0401, sub-command 0x0000 (word units) and 0x0001 (bit units), answered from a
 * device memory the test (setWords / setBits) or the command line sets; bit units come back two
 * points per byte, the first point in the upper nibble;</li>
 * <li>loopback 0x0619, answered with the same data;</li>
 * <li>a device code it does not know gives end code 0xC05B, an address beyond its memory 0xC056,
 * a point count out of range 0xC051, another command or sub-command 0xC059.</li>
 * </ul>
 * Command line: {@code java -cp xcc-stubs.jar jp.co.sysarex.stubs.melsec.MelsecStub <port> [D100=1,2,3] [M0=1,0,1] ...}
 * (device name, address (hex for X, Y, B, W, SB, SW, DX, DY, ZR, decimal for the others), values).
 */
public class MelsecStub extends LoopbackServer {

	/** end code: device the stand-in cannot read */
	public static final int END_DEVICE_ERROR = 0xC05B;
	/** end code: address beyond the memory */
	public static final int END_ADDRESS_ERROR = 0xC056;
	/** end code: point count out of range */
	public static final int END_COUNT_ERROR = 0xC051;
	/** end code: command / sub-command error */
	public static final int END_COMMAND_ERROR = 0xC059;

	/** points per device */
	public static final int MEMORY_SIZE = 65536;

	/** device name -> {binary device code, 1 bit / 2 word, address radix} */
	private static final Map<String, int[]> DEVICES = new HashMap<String, int[]>();
	static {
		device("SM", 0x91, 1, 10); device("SD", 0xA9, 2, 10);
		device("X", 0x9C, 1, 16); device("Y", 0x9D, 1, 16);
		device("M", 0x90, 1, 10); device("L", 0x92, 1, 10); device("F", 0x93, 1, 10); device("V", 0x94, 1, 10);
		device("B", 0xA0, 1, 16); device("S", 0x98, 1, 10);
		device("D", 0xA8, 2, 10); device("W", 0xB4, 2, 16);
		device("TS", 0xC1, 1, 10); device("TC", 0xC0, 1, 10); device("TN", 0xC2, 2, 10);
		device("SS", 0xC7, 1, 10); device("SC", 0xC6, 1, 10); device("SN", 0xC8, 2, 10);
		device("CS", 0xC4, 1, 10); device("CC", 0xC3, 1, 10); device("CN", 0xC5, 2, 10);
		device("SB", 0xA1, 1, 16); device("SW", 0xB5, 2, 16);
		device("DX", 0xA2, 1, 16); device("DY", 0xA3, 1, 16);
		device("Z", 0xCC, 2, 10); device("R", 0xAF, 2, 10); device("ZR", 0xB0, 2, 16);
	}

	private static void device(String name, int code, int type, int radix) {
		DEVICES.put(name, new int[] { code, type, radix });
	}

	/** device code -> memory (bit devices hold 0/1 per point) */
	private final Map<Integer, short[]> memory = new ConcurrentHashMap<Integer, short[]>();
	private final AtomicInteger requestCount = new AtomicInteger();

	/**
	 * Starts listening on 127.0.0.1:port over TCP and UDP (port 0: a free port, the same number for both).
	 */
	public MelsecStub(int port) throws IOException {
		super("melsec-stub", port, true);
		for (int[] dev : DEVICES.values()) {
			// Every device gets the same 65536 points here, unlike a real PLC, whose device ranges
			// follow its parameters and differ from device to device.
			memory.put(dev[0], new short[MEMORY_SIZE]);
		}
		start();
	}

	/** number of requests answered so far (TCP and UDP) */
	public int getRequestCount() {
		return requestCount.get();
	}

	/** sets word values from the address on (device name as in the plug-in, e.g. "D", "W") */
	public void setWords(String device, int address, int... values) {
		short[] mem = memory(device);
		for (int i = 0; i < values.length; i++) {
			mem[address + i] = (short) values[i];
		}
	}

	/** sets bit points (0 / non-zero) from the address on (e.g. "M", "X") */
	public void setBits(String device, int address, int... bits) {
		short[] mem = memory(device);
		for (int i = 0; i < bits.length; i++) {
			mem[address + i] = (short) (bits[i] != 0 ? 1 : 0);
		}
	}

	/** makes the stand-in refuse a device (its code then gives end code 0xC05B) */
	public void refuse(String device) {
		memory.remove(DEVICES.get(device)[0]);
	}

	private short[] memory(String device) {
		int[] dev = DEVICES.get(device);
		if (dev == null) throw new IllegalArgumentException("unknown device " + device);
		return memory.get(dev[0]);
	}

	private static boolean isBitCode(int code) {
		for (int[] dev : DEVICES.values()) {
			if (dev[0] == code) return dev[1] == 1;
		}
		return false;
	}

	@Override
	protected void serve(Socket sock) throws IOException {
		DataInputStream in = new DataInputStream(sock.getInputStream());
		OutputStream out = sock.getOutputStream();
		while (running) {
			byte[] frame = readFrame(in);
			if (frame == null) break;
			byte[] reply = answer(frame);
			if (reply != null) {
				out.write(reply);
				out.flush();
			}
		}
	}

	/** one request: 9 header bytes (subheader .. request data length) and the length's bytes */
	private static byte[] readFrame(InputStream in) throws IOException {
		byte[] head = new byte[9];
		try {
			new DataInputStream(in).readFully(head);
		} catch (EOFException ex) {
			return null;
		}
		int len = (head[7] & 0xFF) | ((head[8] & 0xFF) << 8);
		byte[] frame = new byte[9 + len];
		System.arraycopy(head, 0, frame, 0, 9);
		new DataInputStream(in).readFully(frame, 9, len);
		return frame;
	}

	@Override
	protected byte[] answerDatagram(SocketAddress from, byte[] frame) {
		return answer(frame);
	}

	/** builds the reply to one binary request frame (null: not a 3E binary request) */
	byte[] answer(byte[] req) {
		if (req.length < 15 || (req[0] & 0xFF) != 0x50 || req[1] != 0x00) return null;
		requestCount.incrementAndGet();
		// Skipping straight to the command leaves the network, PC, I/O and station numbers unused
		// except as bytes copied into the reply, and ignores the monitoring timer. On a real PLC
		// these fields route the request to a station, and the timer limits how long the PLC waits
		// before it answers.
		int pos = 11; // after subheader(2) net(1) pc(1) io(2) st(1) length(2) timer(2)
		int command = u16(req, pos);
		int sub = u16(req, pos + 2);
		pos += 4;
		if (command == 0x0619 && sub == 0x0000 && req.length >= pos + 2) {
			int n = u16(req, pos);
			byte[] data = new byte[Math.min(n, req.length - pos - 2)];
			System.arraycopy(req, pos + 2, data, 0, data.length);
			byte[] body = new byte[2 + data.length];
			body[0] = (byte) data.length;
			body[1] = (byte) (data.length >> 8);
			System.arraycopy(data, 0, body, 2, data.length);
			return reply(req, 0, body);
		}
		if (command != 0x0401 || (sub != 0x0000 && sub != 0x0001) || req.length < pos + 6) {
			return error(req, END_COMMAND_ERROR, command, sub);
		}
		int address = (req[pos] & 0xFF) | ((req[pos + 1] & 0xFF) << 8) | ((req[pos + 2] & 0xFF) << 16);
		int code = req[pos + 3] & 0xFF;
		int count = u16(req, pos + 4);
		short[] mem = memory.get(code);
		if (mem == null) {
			return error(req, END_DEVICE_ERROR, command, sub);
		}
		boolean bitDevice = isBitCode(code);
		if (sub == 0x0000) {
			// word units: a bit device gives 16 points per word, the lowest address in bit 0
			if (count < 1 || count > 960) return error(req, END_COUNT_ERROR, command, sub);
			int points = bitDevice ? count * 16 : count;
			if (address + points > MEMORY_SIZE) return error(req, END_ADDRESS_ERROR, command, sub);
			byte[] body = new byte[count * 2];
			for (int i = 0; i < count; i++) {
				int w;
				if (bitDevice) {
					w = 0;
					for (int b = 0; b < 16; b++) {
						if (mem[address + i * 16 + b] != 0) w |= 1 << b;
					}
				} else {
					w = mem[address + i] & 0xFFFF;
				}
				body[i * 2] = (byte) w;
				body[i * 2 + 1] = (byte) (w >> 8);
			}
			return reply(req, 0, body);
		}
		// bit units: only bit devices, two points per byte, the first in the upper nibble
		if (!bitDevice) return error(req, END_DEVICE_ERROR, command, sub);
		if (count < 1 || count > 7168) return error(req, END_COUNT_ERROR, command, sub);
		if (address + count > MEMORY_SIZE) return error(req, END_ADDRESS_ERROR, command, sub);
		byte[] body = new byte[(count + 1) / 2];
		for (int i = 0; i < count; i++) {
			if (mem[address + i] != 0) {
				body[i / 2] |= (i % 2 == 0) ? 0x10 : 0x01;
			}
		}
		return reply(req, 0, body);
	}

	/** error reply: end code and the error information (net, pc, io, station, command, sub-command) */
	private static byte[] error(byte[] req, int endCode, int command, int sub) {
		byte[] info = new byte[] { req[2], req[3], req[4], req[5], req[6],
				(byte) command, (byte) (command >> 8), (byte) sub, (byte) (sub >> 8) };
		return reply(req, endCode, info);
	}

	/** D0 00, the request's net/pc/io/station, length (end code + body), end code, body */
	private static byte[] reply(byte[] req, int endCode, byte[] body) {
		int len = 2 + body.length;
		byte[] r = new byte[11 + body.length];
		r[0] = (byte) 0xD0;
		r[1] = 0x00;
		System.arraycopy(req, 2, r, 2, 5);
		r[7] = (byte) len;
		r[8] = (byte) (len >> 8);
		r[9] = (byte) endCode;
		r[10] = (byte) (endCode >> 8);
		System.arraycopy(body, 0, r, 11, body.length);
		return r;
	}

	private static int u16(byte[] b, int pos) {
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
	}

	/** args: port, then DEV<addr>=v1,v2,... (words for word devices, 0/1 for bit devices) */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
		MelsecStub stub = new MelsecStub(port);
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			// the longest device name the key starts with whose rest is an address
			String devName = null;
			int address = 0;
			for (String name : DEVICES.keySet()) {
				if (kv[0].startsWith(name) && (devName == null || name.length() > devName.length())) {
					try {
						address = Integer.parseInt(kv[0].substring(name.length()), DEVICES.get(name)[2]);
						devName = name;
					} catch (NumberFormatException ex) {
						// not this name
					}
				}
			}
			if (devName == null || kv.length < 2) throw new IllegalArgumentException("unknown device: " + args[i]);
			int[] dev = DEVICES.get(devName);
			address = Integer.parseInt(kv[0].substring(devName.length()), dev[2]);
			String[] vs = kv[1].split(",");
			int[] values = new int[vs.length];
			for (int j = 0; j < vs.length; j++) values[j] = Integer.decode(vs[j].trim());
			if (dev[1] == 1) stub.setBits(devName, address, values);
			else stub.setWords(devName, address, values);
		}
		System.out.println("MELSEC 3E stand-in listening on 127.0.0.1:" + stub.getPort() + " (TCP and UDP)");
		Thread.currentThread().join();
	}
}
