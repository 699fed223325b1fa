/*
 * Builds a word-read request (command 0x0401) for a device range, and parses the matching reply.
 * The first constructor holds the request fields, and getBytes encodes them as little-endian
 * binary or as fixed-width ASCII text. The second constructor takes a reply and the original
 * request. In ASCII mode it turns hex character pairs into bytes. It then copies device and
 * address from the request, and when that request used subcommand 1 it splits each byte into two
 * nibble values.
 */
package jp.co.sysarex.protocol.melsec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MCPQnA3EWordReadCommand extends MCPQnA3ECommand {

	/**
	 * 0x0401 is written first in both encodings and is what getCommand returns.
	 */
	private short command = 0x401;
	private short subCommand = 0;
	private int deviceAddress = 0;
	private MCPEnumQnA3EDeviceType device = MCPEnumQnA3EDeviceType.DEV_X;
	private short readLength = 0x00;
	private byte[] commandBytes = new byte[] {};
	
	/**
	 * Replaces the subcommand the constructor chose; reply parsing unpacks bits only when the
	 * request's value is exactly 1.
	 */
	public void setSubCommand(short subCommand) {
		this.subCommand = subCommand;
	}

	/**
	 * Bit devices get subcommand 1 and all others get 0, which later decides whether the reply is
	 * split into nibbles.
	 */
	public MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType device, int deviceAddress, short readLength) {
		this.device = device;
		this.deviceAddress = deviceAddress;
		this.readLength = readLength;
		if (device.isBitDevice()) {
			this.subCommand = 0x0001;
		} else {
			this.subCommand = 0x0000;
		}
	}
	
	@Override
	public short getCommand() {
		return command;
	}

	
	@Override
	public byte[] getBytes(boolean isBinary, boolean isXYHexDisp) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (isBinary) {
			// Binary fields are low byte first, so command 0x0401 goes out as 0x01, 0x04.
			baos.write((byte)((command & 0xff) >> 0));
			baos.write((byte)((command & 0xff00) >> 8));
			baos.write((byte)((subCommand & 0xff) >> 0));
			baos.write((byte)((subCommand & 0xff00) >> 8));
			// Only three address bytes are written, so address bits above 24 are dropped.
			baos.write((byte)((deviceAddress & 0xff) >> 0));
			baos.write((byte)((deviceAddress & 0xff00) >> 8));
			baos.write((byte)((deviceAddress & 0xff0000) >> 16));
			baos.write((byte)(device.getDeviceCode1() & 0xff));
			baos.write((byte)((readLength & 0xff) >> 0));
			baos.write((byte)((readLength & 0xff00) >> 8));
		} else {
			StringBuilder sb = new StringBuilder();
			// The ASCII form is fixed-width text: for example, the command becomes "0401" and the
			// subcommand "0000" or "0001".
			sb.append(String.format("%04X", command));
			sb.append(String.format("%04X", subCommand));			
			sb.append(String.format("%S", device.getAsciiDeviceCode1()));
			// The address format follows getValueType2: 10 gives six decimal digits and 16 gives
			// hex; any other value appends no address at all.
			if (device.getValueType2() == 10) {
				sb.append(String.format("%06d", deviceAddress));
			} else if (device.getValueType2() == 16) {
				// X and Y use hex when isXYHexDisp is true, otherwise octal, so address 16 becomes
				// "000010" or "000020".
				if (device == MCPEnumQnA3EDeviceType.DEV_X || device == MCPEnumQnA3EDeviceType.DEV_Y) {
					if (isXYHexDisp) {
						sb.append(String.format("%06X", deviceAddress));
					} else {
						sb.append(String.format("%06O", deviceAddress));
					}
				} else {
					sb.append(String.format("%06X", deviceAddress));
				}			
			}
			sb.append(String.format("%04X", readLength));
			String v = sb.toString();
			// getBytes() uses the platform default charset.
			byte[] values = v.getBytes();
			baos.write(values);
		}		
		return baos.toByteArray();
	}

	public MCPQnA3EWordReadCommand(boolean isBinary, MCPQnA3ECommand requestCommand, byte[] commandBytes) {
		super(isBinary, requestCommand, commandBytes);
		this.commandBytes = commandBytes;
		if (!isBinary) {
			ByteBuffer buf = ByteBuffer.wrap(commandBytes);
			// In ASCII mode each two-character pair is read as one hex byte value, so the data
			// halves in length and an odd last character is dropped.
			byte[] bytes = new byte[this.commandBytes.length / 2];
			for (int i = 0; i<bytes.length; i++) {
				byte[] buf1 = new byte[2];
				buf.get(buf1);
				String s = new String(buf1);
				// Each pair is parsed as hex, so "A5" becomes 0xA5, stored as the signed byte -91.
				bytes[i] = (byte)Integer.parseInt(s, 16);
			}
			this.commandBytes = bytes;
		}
		if (requestCommand instanceof MCPQnA3EWordReadCommand) {
			MCPQnA3EWordReadCommand readCmd = (MCPQnA3EWordReadCommand)requestCommand;
			this.device = readCmd.device;
			this.deviceAddress = readCmd.deviceAddress;
			if (readCmd.subCommand == 1) {
				// bit read: each byte holds two bit values, one per nibble
				byte[] bytes = new byte[this.commandBytes.length * 2];
				for (int i = 0; i<this.commandBytes.length; i++) {
					byte v = this.commandBytes[i];					
					// The high nibble comes first, so 0x10 yields the values 1 then 0.
					bytes[(i * 2) + 0] = (byte)((v & 0x0f0) >> 4);
					bytes[(i * 2) + 1] = (byte)(v & 0x0f);					
				}
				this.commandBytes = bytes;		
			}			
		}		
	}

	/**
	 * Returns the internal array; for an object built as a request it stays the empty array.
	 */
	public byte[] getByteList() {
		return commandBytes;
	}
	
}
