/*
 * Stand-in helper: one unit of a PATLITE WDR-L wireless receiver as the ModbusTcpSlave's 45 holding
 * registers from address 0 of the unit id (the layout 008 PatliteWDRLModbusTcpProtocol reads):
 *   0-3 IEEE address (8 bytes), 4 red, 5 amber, 6 green, 7 blue, 8 white, 9 buzzer,
 *   10 WDT monitoring (signed 16 bit each), 11-12 count (signed 32 bit, high word first),
 *   13 external input, 14 serial number, 15-44 RS-232C data (60 bytes text, NUL padded).
 * Command line: ModbusTcpSlave PORT wdrl:UNIT=IEEE16HEX,red,amber,green,blue,white,buzzer,wdt,count,input,serial[,text]
 */
package jp.co.sysarex.stubs.modbus;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class PatliteWdrlUnit {

	public String ieeeAddress = "0000000000000000";
	public int red;
	public int amber;
	public int green;
	public int blue;
	public int white;
	public int buzzer;
	public int wdt;
	public int count;
	public int externalInput;
	public int serialNumber;
	public String text = "";

	/** writes the unit's 45 holding registers to the slave */
	public void writeTo(ModbusTcpSlave slave, int unitId) {
		ByteBuffer buf = ByteBuffer.allocate(90);
		for (int i = 0; i < 8; i++) {
			buf.put((byte) Integer.parseInt(ieeeAddress.substring(i * 2, i * 2 + 2), 16));
		}
		for (int v : new int[] { red, amber, green, blue, white, buzzer, wdt }) {
			buf.putShort((short) v);
		}
		buf.putInt(count);
		buf.putShort((short) externalInput);
		buf.putShort((short) serialNumber);
		byte[] t = text.getBytes(StandardCharsets.US_ASCII);
		buf.put(t, 0, Math.min(t.length, 60));
		int[] regs = new int[45];
		buf.rewind();
		for (int i = 0; i < 45; i++) {
			regs[i] = buf.getShort() & 0xffff;
		}
		slave.setHoldingRegisters(unitId, 0, regs);
	}

	/** UNIT=IEEE16HEX,red,amber,green,blue,white,buzzer,wdt,count,input,serial[,text] */
	static void set(ModbusTcpSlave slave, String setting) {
		String[] kv = setting.split("=", 2);
		String[] v = kv[1].split(",", 12);
		PatliteWdrlUnit unit = new PatliteWdrlUnit();
		unit.ieeeAddress = v[0];
		unit.red = Integer.parseInt(v[1]);
		unit.amber = Integer.parseInt(v[2]);
		unit.green = Integer.parseInt(v[3]);
		unit.blue = Integer.parseInt(v[4]);
		unit.white = Integer.parseInt(v[5]);
		unit.buzzer = Integer.parseInt(v[6]);
		unit.wdt = Integer.parseInt(v[7]);
		unit.count = Integer.parseInt(v[8]);
		unit.externalInput = Integer.parseInt(v[9]);
		unit.serialNumber = Integer.parseInt(v[10]);
		unit.text = (v.length > 11) ? v[11] : "";
		unit.writeTo(slave, Integer.parseInt(kv[0]));
	}
}
