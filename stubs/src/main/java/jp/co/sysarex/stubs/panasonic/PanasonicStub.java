/*
 * Emulates a PLC on the loopback address for tests. serve (TCP) and answerDatagram (UDP) cut each
 * request at CR and pass the line to answer, which routes it by its first character to answerCom
 * or answerMewtocol7. Both of these check the BCC or CRC, parse the read command, and read words
 * from the shared areas map that setWords, setBits and main fill. A reply longer than
 * comWordsPerFrame or fp7WordsPerFrame words is split into frames, and the later frames are queued
 * in pending under the client key (the socket, or the UDP sender address). Each continuation
 * request takes the next queued frame. The queue is dropped on any new request, and also when a
 * TCP connection ends.
 */
package jp.co.sysarex.stubs.panasonic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.sysarex.stubs.LoopbackServer;

/**
 * Stand-in Panasonic FP PLC (test use only, 127.0.0.1): answers the read commands the 003
 * plug-in's protocol classes send, over TCP and UDP on the same port number, from registers and
 * contacts the test (setWords / setBits) or the command line sets.
 * <ul>
 * <li>MEWTOCOL-COM (FP0H): {@code <01#RD}, {@code #RCC}, {@code #RS}, {@code #RK}, {@code #RT} with
 * "**" in place of the BCC; replies {@code <01$RD<data><BCC>CR} with each word as 4 hex characters,
 * low byte first, and the BCC the XOR of all characters before it (as MewtocolComCommand computes
 * it); a reply longer than {@link #comWordsPerFrame} words is split into frames ending in "&amp;",
 * the next one sent on {@code <01**&amp;CR}; an address out of range gives {@code <01!61<BCC>CR}.</li>
 * <li>MEWTOCOL7 (FP7): {@code >@EEE<fr>#00MMRDD} (data devices) and {@code #00MMRDC} (contacts) with
 * a CRC-16/CCITT as Mewtocol7 computes it; replies {@code >@EEE<fr>$00MMRD<data><CRC>CR} (words low
 * byte first, contacts packed 8 per byte, least significant first); longer replies than
 * {@link #fp7WordsPerFrame} words are split into frames ending in "&amp;", the next one sent on
 * {@code >@EEE<fr><CRC>&amp;CR}; an address out of range gives {@code >@EEE<fr>!00MMRD610000<CRC>CR}.</li>
 * </ul>
 * Memory is kept in word areas (DT, LD, WX, WY, WR, WL, WS, SV, EV, T, C ...); a contact is a bit of
 * its word area (X 12A = bit 10 of WX 12; T 35 = bit 3 of word 2 of T).
 * Command line: {@code java -cp xcc-stubs.jar jp.co.sysarex.stubs.panasonic.PanasonicStub <port> [DT100=1,2,3] [WR0=0x00FF] ...}
 */
public class PanasonicStub extends LoopbackServer {

	/** error code for an address out of range (data error) */
	public static final int ERR_DATA = 0x61;
	/** error code for an unknown command or area (parameter error) */
	public static final int ERR_PARAMETER = 0x60;
	/** error code for a bad check code */
	public static final int ERR_BCC = 0x40;

	/** words per MEWTOCOL-COM reply frame (more makes a multi-frame reply) */
	public int comWordsPerFrame = 24;
	/** words per MEWTOCOL7 reply frame */
	public int fp7WordsPerFrame = 100;

	/** area -> words (size = the area's range) */
	private final Map<String, short[]> areas = new ConcurrentHashMap<String, short[]>();

	/** remaining frames of a multi-frame reply, per client */
	private final Map<Object, Deque<String>> pending = new ConcurrentHashMap<Object, Deque<String>>();

	public PanasonicStub(int port) throws IOException {
		super("panasonic-stub", port, true);
		area("DT", 65536); area("LD", 16384); area("SD", 1024); area("SV", 1024); area("EV", 1024);
		area("WX", 512); area("WY", 512); area("WR", 2048); area("WL", 1024); area("WS", 256); area("WP", 256);
		area("WI", 64); area("WO", 64); area("UM", 65536);
		area("T", 256); area("C", 256); area("E", 256); // contacts T0.. / C0.. / E0.. as bits of words
		area("TS", 4096); area("TE", 4096); area("CS", 4096); area("CE", 4096); area("IX", 16);
		start();
	}

	private void area(String name, int size) {
		areas.put(name, new short[size]);
	}

	/** sets words of an area from the address on (DT, LD, WX, WY, WR, WL, SV, EV ...) */
	public void setWords(String area, int address, int... values) {
		short[] mem = areas.get(area);
		for (int i = 0; i < values.length; i++) {
			mem[address + i] = (short) values[i];
		}
	}

	/** sets contacts (0 / non-zero) of an area from a bit number on (bit n = word n/16, bit n%16) */
	public void setBits(String area, int bitNo, int... bits) {
		short[] mem = areas.get(area);
		for (int i = 0; i < bits.length; i++) {
			int n = bitNo + i;
			if (bits[i] != 0) mem[n / 16] |= (1 << (n % 16));
			else mem[n / 16] &= ~(1 << (n % 16));
		}
	}

	@Override
	protected void serve(Socket sock) throws IOException {
		try {
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while (running && (b = in.read()) != -1) {
				if (b != '\r') {
					line.write(b);
					continue;
				}
				String reply = answer(sock, line.toString("US-ASCII"));
				line.reset();
				if (reply != null) {
					out.write((reply + "\r").getBytes(StandardCharsets.US_ASCII));
					out.flush();
				}
			}
		} finally {
			pending.remove(sock);
		}
	}

	@Override
	protected byte[] answerDatagram(SocketAddress from, byte[] data) {
		String text = new String(data, StandardCharsets.US_ASCII);
		int cr = text.indexOf('\r');
		if (cr >= 0) text = text.substring(0, cr);
		String reply = answer(from, text);
		return reply == null ? null : (reply + "\r").getBytes(StandardCharsets.US_ASCII);
	}

	/** the reply (without CR) to one request line (without CR) from a client */
	String answer(Object client, String req) {
		if (req.startsWith(">")) return answerMewtocol7(client, req);
		if (req.startsWith("<") || req.startsWith("%")) return answerCom(client, req);
		return null;
	}

	// ---------------------------------------------------------------- MEWTOCOL-COM

	/** XOR of all characters, as 2 hex digits (the BCC MewtocolComCommand computes) */
	public static String bcc(String text) {
		int bcc = 0;
		for (byte b : text.getBytes(StandardCharsets.US_ASCII)) bcc ^= b;
		return String.format("%02X", bcc & 0xFF);
	}

	private String comFrame(String text) {
		return text + bcc(text);
	}

	private String answerCom(Object client, String req) {
		String head = req.substring(0, Math.min(3, req.length())); // "<01"
		if (req.length() < 5) return null;
		// next frame of a multi-frame reply: <01**&
		if (req.endsWith("**&") && req.length() == 6) {
			Deque<String> q = pending.get(client);
			String next = (q == null) ? null : q.poll();
			if (next == null) return comFrame(head + "!43"); // no frame left: procedure error
			return next;
		}
		pending.remove(client);
		if (req.charAt(3) != '#') return comFrame(head + "!41");
		String body = req.substring(4);
		if (body.endsWith("**")) {
			body = body.substring(0, body.length() - 2);
		} else if (body.length() >= 2) {
			// a real BCC must match
			String sent = body.substring(body.length() - 2);
			body = body.substring(0, body.length() - 2);
			if (!sent.equalsIgnoreCase(bcc(req.substring(0, req.length() - 2)))) return comFrame(head + "!40");
		}
		try {
			if (body.startsWith("RT")) {
				// CPU type, version, program capacity, mode, ...: fixed text
				return comFrame(head + "$RT" + "0512" + "0032" + "8200" + "0000" + "0000");
			}
			String code;
			String area;
			int start;
			int end;
			if (body.startsWith("RCC")) {
				code = "RC";
				String dev = body.substring(3, 4);
				area = comWordArea(dev);
				start = Integer.parseInt(body.substring(4, 8));
				end = Integer.parseInt(body.substring(8, 12));
			} else if (body.startsWith("RD")) {
				code = "RD";
				String dev = body.substring(2, 3);
				area = "D".equals(dev) ? "DT" : "L".equals(dev) ? "LD" : null;
				start = Integer.parseInt(body.substring(3, 8));
				end = Integer.parseInt(body.substring(8, 13));
				if ("DT".equals(area) && start >= 90000) {
					// special data registers DT90000..
					area = "SD";
					start -= 90000;
					end -= 90000;
				}
			} else if (body.startsWith("RS") || body.startsWith("RK")) {
				code = body.substring(0, 2);
				area = "RS".equals(code) ? "SV" : "EV";
				start = Integer.parseInt(body.substring(2, 6));
				end = Integer.parseInt(body.substring(6, 10));
			} else {
				// Only the read commands above are answered here. Writes that a real MEWTOCOL-COM
				// PLC accepts, such as WD, get this error frame as well, and no command ever
				// changes the areas.
				return comFrame(head + "!42");
			}
			if (area == null) return comFrame(head + "!60");
			short[] mem = areas.get(area);
			if (start < 0 || end < start || end >= mem.length) return comFrame(head + "!" + String.format("%02X", ERR_DATA));
			// split the words into frames
			List<String> chunks = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			int n = 0;
			for (int a = start; a <= end; a++) {
				sb.append(lowFirst(mem[a]));
				if (++n == comWordsPerFrame) {
					chunks.add(sb.toString());
					sb.setLength(0);
					n = 0;
				}
			}
			if (sb.length() > 0 || chunks.isEmpty()) chunks.add(sb.toString());
			Deque<String> rest = new ArrayDeque<String>();
			String first = null;
			for (int i = 0; i < chunks.size(); i++) {
				boolean more = i + 1 < chunks.size();
				String frame = comFrame((i == 0 ? head + "$" + code : head) + chunks.get(i)) + (more ? "&" : "");
				if (i == 0) first = frame;
				else rest.add(frame);
			}
			if (!rest.isEmpty()) pending.put(client, rest);
			return first;
		} catch (RuntimeException ex) {
			return comFrame(head + "!41");
		}
	}

	/** the word area an RCC device code reads */
	private static String comWordArea(String dev) {
		switch (dev) {
		case "X": return "WX";
		case "Y": return "WY";
		case "R": return "WR";
		case "L": return "WL";
		case "T": return "T";
		case "C": return "C";
		default: return null;
		}
	}

	/** a word as 4 hex characters, low byte first ("3412" for 0x1234) */
	private static String lowFirst(int w) {
		return String.format("%02X%02X", w & 0xFF, (w >> 8) & 0xFF);
	}

	// ---------------------------------------------------------------- MEWTOCOL7

	private static final int[] CCITT_TABLE_R = new int[256];
	static {
		// reflected CRC-16/CCITT (polynomial 0x8408), the table Mewtocol7 uses
		for (int i = 0; i < 256; i++) {
			int c = i;
			for (int k = 0; k < 8; k++) {
				c = ((c & 1) != 0) ? ((c >>> 1) ^ 0x8408) : (c >>> 1);
			}
			CCITT_TABLE_R[i] = c;
		}
	}

	/** CRC-16/CCITT (start 0xFFFF, reflected) of the text, as 4 hex digits high byte first (as Mewtocol7 computes it) */
	public static String crc(String text) {
		int value = 0xFFFF;
		for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
			value = (value >>> 8) ^ CCITT_TABLE_R[(value ^ b) & 0xFF];
		}
		value &= 0xFFFF;
		return String.format("%02X%02X", (value & 0xFF00) >> 8, value & 0xFF);
	}

	private static String fp7Frame(String text) {
		return text + crc(text);
	}

	private String answerMewtocol7(Object client, String req) {
		if (req.length() < 11 || !req.startsWith(">@EEE")) return null;
		String head = req.substring(0, 7); // >@EEE<fr>
		// next frame: >@EEE<fr><crc>&
		if (req.endsWith("&") && req.length() == 12) {
			Deque<String> q = pending.get(client);
			String next = (q == null) ? null : q.poll();
			if (next == null) return fp7Error(head, 0x43);
			return next;
		}
		pending.remove(client);
		String text = req.substring(0, req.length() - 4);
		if (!req.substring(req.length() - 4).equalsIgnoreCase(crc(text))) return fp7Error(head, ERR_BCC);
		try {
			if (!text.startsWith("#00MMRD", 7)) return fp7Error(head, 0x42);
			int pos = 14;
			char readType = text.charAt(pos++);
			StringBuilder data = new StringBuilder();
			if (readType == 'D') {
				char target = text.charAt(pos++);
				pos++; // data unit
				pos = skipSlotOrBlock(text, target, pos);
				String code = text.substring(pos, pos + 2);
				pos += 2;
				int start = Integer.parseInt(text.substring(pos, pos + 6));
				int count = Integer.parseInt(text.substring(pos + 6, pos + 13));
				short[] mem = areas.get(fp7WordArea(code));
				if (mem == null) return fp7Error(head, ERR_PARAMETER);
				boolean dword = "TS".equals(code) || "TE".equals(code) || "CS".equals(code) || "CE".equals(code) || "IX".equals(code);
				if (count < 1 || start < 0 || start + count > mem.length) return fp7Error(head, ERR_DATA);
				List<String> chunks = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					data.append(lowFirst(mem[start + i]));
					if (dword) data.append("0000");
					if ((i + 1) % fp7WordsPerFrame == 0) {
						chunks.add(data.toString());
						data.setLength(0);
					}
				}
				if (data.length() > 0 || chunks.isEmpty()) chunks.add(data.toString());
				Deque<String> rest = new ArrayDeque<String>();
				String first = null;
				for (int i = 0; i < chunks.size(); i++) {
					boolean more = i + 1 < chunks.size();
					String frame = fp7Frame((i == 0 ? head + "$00MMRD" : head) + chunks.get(i)) + (more ? "&" : "");
					if (i == 0) first = frame;
					else rest.add(frame);
				}
				if (!rest.isEmpty()) pending.put(client, rest);
				return first;
			}
			if (readType != 'C') return fp7Error(head, ERR_PARAMETER);
			int count = Integer.parseInt(text.substring(pos, pos + 3));
			pos += 3;
			int[] bits = new int[count];
			for (int i = 0; i < count; i++) {
				char target = text.charAt(pos++);
				pos = skipSlotOrBlock(text, target, pos);
				String code = text.substring(pos, pos + 2);
				pos += 2;
				String area = fp7ContactArea(code);
				if (area == null) return fp7Error(head, ERR_PARAMETER);
				short[] mem = areas.get(area);
				int bitNo;
				if ("T0".equals(code) || "C0".equals(code) || "E0".equals(code)) {
					bitNo = Integer.parseInt(text.substring(pos, pos + 7));
					pos += 7;
				} else {
					bitNo = Integer.parseInt(text.substring(pos, pos + 6)) * 16 + Integer.parseInt(text.substring(pos + 6, pos + 7), 16);
					pos += 7;
				}
				if (bitNo / 16 >= mem.length) return fp7Error(head, ERR_DATA);
				bits[i] = (mem[bitNo / 16] >> (bitNo % 16)) & 1;
			}
			for (int i = 0; i < count; i += 8) {
				int v = 0;
				for (int j = 0; j < 8 && i + j < count; j++) {
					v |= bits[i + j] << j;
				}
				data.append(String.format("%02X", v));
			}
			return fp7Frame(head + "$00MMRD" + data);
		} catch (RuntimeException ex) {
			return fp7Error(head, 0x41);
		}
	}

	/** after the target (G / U / L): U has a 2-digit slot, L a 3-digit program block */
	private static int skipSlotOrBlock(String text, char target, int pos) {
		if (target == 'U') return pos + 2;
		if (target == 'L') return pos + 3;
		return pos;
	}

	private static String fp7Error(String head, int code) {
		return fp7Frame(head + "!00MMRD" + String.format("%02X", code) + "0000");
	}

	private static String fp7WordArea(String code) {
		switch (code) {
		case "DT": case "LD": case "SD": case "WX": case "WY": case "WR": case "WL": case "WS":
		case "WI": case "WO": case "UM": case "TS": case "TE": case "CS": case "CE": case "IX":
			return code;
		default:
			return null;
		}
	}

	private static String fp7ContactArea(String code) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("X0", "WX"); m.put("Y0", "WY"); m.put("R0", "WR"); m.put("L0", "WL"); m.put("S0", "WS");
		m.put("P0", "WP"); m.put("DN", "DT"); m.put("LN", "LD"); m.put("IN", "WI"); m.put("OT", "WO");
		m.put("T0", "T"); m.put("C0", "C"); m.put("E0", "E");
		return m.get(code);
	}

	/** args: port, then AREA<addr>=v1,v2,... (words; e.g. DT100=1,2,3 WR0=0x00FF) */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9094;
		PanasonicStub stub = new PanasonicStub(port);
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			String area = kv[0].replaceAll("[0-9]+$", "");
			int address = Integer.parseInt(kv[0].substring(area.length()));
			String[] vs = kv[1].split(",");
			int[] values = new int[vs.length];
			for (int j = 0; j < vs.length; j++) values[j] = Integer.decode(vs[j].trim());
			stub.setWords(area, address, values);
		}
		System.out.println("Panasonic MEWTOCOL-COM / MEWTOCOL7 stand-in listening on 127.0.0.1:" + stub.getPort() + " (TCP and UDP)");
		Thread.currentThread().join();
	}
}
