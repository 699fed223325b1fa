/*
 * Builds a binary MC protocol request that reads array labels by name, and parses the matching
 * response into per-label value lists. The first constructor takes label descriptions and getBytes
 * serialises them. The second constructor receives the response bytes together with that same
 * request object, whose label list supplies the names and string lengths needed to decode each
 * entry in order. Decoded values land in an insertion-ordered map from label name to a list whose
 * element type follows each entry's type code.
 */
package jp.co.sysarex.protocol.melsec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.protocol.common.unsigned.UInteger;
import jp.co.sysarex.protocol.common.unsigned.UShort;

public class MCPQnA3EArrayLabelReadCommand extends MCPQnA3ECommand {
	/**
	 * Written first by getBytes and returned by getCommand; subCommand stays zero unless
	 * setSubCommand is called.
	 */
	private short command = 0x041a;
	private short subCommand = 0x0000;
	/**
	 * Stays empty in a response object built from a request of another type.
	 */
	private MCPQnA3EArrayLabelReadProp[] readPropList = new MCPQnA3EArrayLabelReadProp[0];
	private int readLabelNum = 1;
	/**
	 * Written into the request as a second count and only ever set to zero.
	 */
	private int shortNameNum = 0;
	private byte[] commandBytes = new byte[0];
	private LinkedHashMap<String, Object> resultMap = new LinkedHashMap<>();

	public MCPQnA3EArrayLabelReadCommand(MCPQnA3EArrayLabelReadProp[] readPropList) {
		this.readPropList = readPropList;
		// The label count sent is the array length; a null array throws NullPointerException here.
		this.readLabelNum = readPropList.length;
		this.shortNameNum = 0;
	}

	public void setSubCommand(short subCommand) {
		this.subCommand = subCommand;
	}

	public MCPQnA3EArrayLabelReadCommand(boolean isBinary, MCPQnA3ECommand requestCommand,
			byte[] commandBytes) throws Exception {
		super(isBinary, requestCommand, commandBytes);

		this.commandBytes = commandBytes;

		// Leaves resultMap empty when the request is of another type.
		if (!(requestCommand instanceof MCPQnA3EArrayLabelReadCommand)) {
			return;
		}

		MCPQnA3EArrayLabelReadCommand readCmd = (MCPQnA3EArrayLabelReadCommand) requestCommand;
		readPropList = readCmd.readPropList;

		ByteBuffer buf = ByteBuffer.wrap(commandBytes);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Entry count, read as a signed 16-bit little-endian value.
		int readLength = buf.getShort();
		LinkedHashMap<String, Object> resultMap = new LinkedHashMap<>();

		for (int i = 0; i < readLength; ++i) {
			// Response entries are assumed to be in request order; more entries than request
			// labels throws ArrayIndexOutOfBoundsException.
			MCPQnA3EArrayLabelReadProp readProp = readPropList[i];
			int dataType = buf.get();
			// Skips the byte after the type code.
			buf.get();
			int dataLength = buf.getShort();
			// An unknown code gives null, so the loop throws NullPointerException at getLength or
			// getDeviceName.
			MCPEnumQnA3ELabelDataType enumDataType = MCPEnumQnA3ELabelDataType.toEnum(dataType);

			int len = 0;
			if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_BIT) {
				// ビット型は点数で返るため、ワード単位のバイト数に換算する
				len = dataLength;
				// Rounds bit points up to whole 16-bit words, then converts to bytes: 20 points
				// gives (19/16+1)*2 = 4 bytes, and 16 points gives 2.
				dataLength = (dataLength - 1) / 16 + 1;
				dataLength *= 2;
			} else if ((enumDataType != MCPEnumQnA3ELabelDataType.DATATYPE_STR) && (enumDataType != MCPEnumQnA3ELabelDataType.DATATYPE_WSTR))
				len = dataLength / enumDataType.getLength();
			else {
				// The string slot size comes from the request label, including its padding.
				len = dataLength / readProp.strLength;
			}
			byte[] bytes = new byte[dataLength];
			// Consumes exactly dataLength bytes, so buf ends at the next entry header.
			buf.get(bytes, 0, bytes.length);
			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < bytes.length; ++j) {
				sb.append((j != 0 ? "," : "") + String.format("%02X", bytes[j]));
			}
			System.out.println(readCmd.readPropList[i].labelName + ":" + dataType + "." + enumDataType.getDeviceName()
			+ ":" + dataLength + "[" + sb.toString() + "]");

			String labelName = readCmd.readPropList[i].labelName;
			ByteBuffer buffer2 = ByteBuffer.wrap(bytes);
			buffer2.order(ByteOrder.LITTLE_ENDIAN);
			if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_BIT){
				ArrayList<Byte> array = new ArrayList<>();
				for (int j = 0; j < len; ++j) {
					// Bits are packed least significant first: point 10 is bit 2 of bytes[1], mask
					// 4.
					int bit = j % 8;
					int idx = j / 8;
					// For bit 7 the double 128.0 casts to byte -128 (0x80), which still tests the
					// top bit correctly.
					byte mask = (byte) Math.pow(2.0D, bit);
					byte v = (byte) 0;
					if ((bytes[idx] & mask) != 0) {
						v = (byte) 1;
					}
					array.add(Byte.valueOf(v));
				}
				resultMap.put(labelName, array);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_SHORT){
					ArrayList<Short> array4 = new ArrayList<>();
					for (int j = 0; j < len; ++j) {
						array4.add(Short.valueOf(buffer2.getShort()));
					}
					resultMap.put(labelName, array4);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_INT){
					ArrayList<Integer> array5 = new ArrayList<>();
					for (int j = 0; j < len; ++j) {
						array5.add(Integer.valueOf(buffer2.getInt()));
					}
					resultMap.put(labelName, array5);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_USHORT){
					ArrayList<UShort> array2 = new ArrayList<>();
					for (int j = 0; j < len; ++j) {
						array2.add(UShort.valueOf(buffer2.getShort()));
					}
					resultMap.put(labelName, array2);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_UINT){
					ArrayList<UInteger> array3 = new ArrayList<>();
					for (int j = 0; j < len; ++j) {
						array3.add(UInteger.valueOf(buffer2.getInt()));
					}
					resultMap.put(labelName, array3);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_TIME){
						ArrayList<Integer> array8 = new ArrayList<>();
						for (int j = 0; j < len; ++j) {
							array8.add(Integer.valueOf(buffer2.getInt()));
						}
						resultMap.put(labelName, array8);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_FLOAT){
						ArrayList<Float> array6 = new ArrayList<>();
						for (int j = 0; j < len; ++j) {
							array6.add(Float.valueOf(buffer2.getFloat()));
						}
						resultMap.put(labelName, array6);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_DOUBLE){
						ArrayList<Double> array7 = new ArrayList<>();
						for (int j = 0; j < len; ++j) {
							array7.add(Double.valueOf(buffer2.getDouble()));
						}
						resultMap.put(labelName, array7);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_STR){
							ArrayList<String> array9 = new ArrayList<>();
							for (int j = 0; j < len; ++j) {
								byte[] strBytes = new byte[readProp.strLength];
								buffer2.get(strBytes, 0, strBytes.length);
								// Each slot is decoded as Windows-31j over its full padded length.
								array9.add(XCStringUtils.convertString(new String(strBytes,"Windows-31j")));
							}
							resultMap.put(labelName, array9);
			} else if(enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_WSTR){
								ArrayList<String> array10 = new ArrayList<>();
								for (int j = 0; j < len; ++j) {
									byte[] strBytes = new byte[readProp.strLength];
									buffer2.get(strBytes, 0, strBytes.length);
									array10.add(XCStringUtils.convertString(new String(strBytes,"UTF-16LE")));
								}
								resultMap.put(labelName, array10);
			}
		}

		System.out.println(resultMap);
		// The field is replaced only after every entry has been parsed.
		this.resultMap = resultMap;
	}

	@Override
	public short getCommand()
	{
		return this.command;
	}

	@Override
	public byte[] getBytes(boolean isBinary, boolean isXYHexDisp) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// In ASCII mode nothing is written and an empty array is returned.
		if (isBinary) {
			// All 16-bit fields go low byte first, so 0x041a is written as 1A 04.
			baos.write((byte)((this.command & 0xFF) >> 0));
			baos.write((byte)((this.command & 0xFF00) >> 8));

			baos.write((byte)((this.subCommand & 0xFF) >> 0));
			baos.write((byte)((this.subCommand & 0xFF00) >> 8));

			baos.write((byte)((this.readLabelNum & 0xFF) >> 0));
			baos.write((byte)((this.readLabelNum & 0xFF00) >> 8));

			baos.write((byte)((this.shortNameNum & 0xFF) >> 0));
			baos.write((byte)((this.shortNameNum & 0xFF00) >> 8));
			for (MCPQnA3EArrayLabelReadProp readProp : this.readPropList) {
				byte[] utf16Bytes = readProp.labelName.getBytes("UTF-16LE");
				// The length counts UTF-16 code units, not bytes, so "AB" writes 2 followed by 4
				// name bytes.
				int length = readProp.labelName.length();
				baos.write((byte)((length & 0xFF) >> 0));
				baos.write((byte)((length & 0xFF00) >> 8));

				baos.write(utf16Bytes);

				// Written as 0 for bit labels and 1 for all others.
				baos.write((byte)readProp.readUnit);

				baos.write(0);
				// Only the low 16 bits of readLength are sent.
				baos.write((byte)((readProp.readLength & 0xFF) >> 0));
				baos.write((byte)((readProp.readLength & 0xFF00) >> 8));
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Returns the raw response data, or an empty array for a request object.
	 */
	public byte[] getByteList() {
		return this.commandBytes;
	}

	public LinkedHashMap<String, Object> getResultMap() {
		return this.resultMap;
	}

	public static class MCPQnA3EArrayLabelReadProp
	{
		public String labelName = null;
		public MCPEnumQnA3ELabelDataType dataType = MCPEnumQnA3ELabelDataType.DATATYPE_BIT;
		public int readLength = 0;
		public int readUnit = 0;
		public int strLength = 0;

		public MCPQnA3EArrayLabelReadProp(String labelName, MCPEnumQnA3ELabelDataType dataType, int readLength) throws Exception {
			if ((dataType == MCPEnumQnA3ELabelDataType.DATATYPE_STR) || (dataType == MCPEnumQnA3ELabelDataType.DATATYPE_WSTR)) {
				throw new Exception("文字列型では文字列長が必須です。");
			}
			this.labelName = labelName;
			this.dataType = dataType;
			// Sends the byte count: INT with 5 elements gives 20, while BIT with 20 points gives
			// 20 because its length is 1.
			this.readLength = (dataType.getLength() * readLength);
			this.readUnit = (dataType.isBit() ? 0 : 1);
		}

		public MCPQnA3EArrayLabelReadProp(String labelName, MCPEnumQnA3ELabelDataType dataType, int strLength, int readLength)
		throws Exception
		{
			if ((dataType != MCPEnumQnA3ELabelDataType.DATATYPE_STR) && (dataType != MCPEnumQnA3ELabelDataType.DATATYPE_WSTR)) {
				throw new Exception("文字列型以外では使用できません。");
			}

			this.labelName = labelName;
			this.dataType = dataType;
			if (dataType == MCPEnumQnA3ELabelDataType.DATATYPE_STR) {
				// Pads to an even size with room for a terminator: 5 becomes 6, and 4 becomes 6.
				this.strLength = strLength + ((strLength % 2 == 1) ? 1 : 2);
			}
			if (dataType == MCPEnumQnA3ELabelDataType.DATATYPE_WSTR) {
				// Two bytes per character plus two: 5 characters become 12.
				this.strLength = (strLength * 2 + 2);
			}
			// For example, STR with strLength 5 and 3 elements sends 6*3 = 18.
			this.readLength = (this.strLength * readLength);
			this.readUnit = (dataType.isBit() ? 0 : 1);
		}
	}
}
