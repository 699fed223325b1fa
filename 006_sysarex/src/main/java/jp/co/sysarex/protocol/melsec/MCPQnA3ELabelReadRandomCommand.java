/*
 * Encodes a label random read request and decodes its binary reply into typed values keyed by
 * label name. The request constructor fixes the label list and its count, and getBytes emits the
 * body that MCPQnA3EFrame wraps in its header. The frame builds the reply through the response
 * constructor and passes in the request object, so each returned entry is matched to the label at
 * the same index. Results come back through getResultMap, and getByteList returns the data as
 * received.
 */
package jp.co.sysarex.protocol.melsec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.utils.XCStringUtils;
import jp.co.sysarex.protocol.common.unsigned.UInteger;
import jp.co.sysarex.protocol.common.unsigned.UShort;

/**
 * ラベルランダムリード
 */
public class MCPQnA3ELabelReadRandomCommand extends MCPQnA3ECommand {
	private short command = 0x041C;
	private short subCommand = 0x0000;
	private String[] labelNameList = {};
	private int readLabelNum = 1;
	/**
	 * Written as the second count field; no code here assigns it, so it is sent as 0.
	 */
	private int shortNameNum = 0;
	private byte[] commandBytes = {};
	/**
	 * Keys keep the order of the reply entries; a repeated label name keeps its first position but
	 * holds the later value.
	 */
	private LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
	/**
	 * コンストラクタ
	 */
	public MCPQnA3ELabelReadRandomCommand(String[] labelNameList) {
		this.labelNameList = labelNameList;
		// The count sent equals the number of labels, so an empty array sends a count of 0.
		this.readLabelNum = this.labelNameList.length;
	}
	/** サブコマンド */
	public void setSubCommand(short subCommand) {
		this.subCommand = subCommand;
	}
	/**
	 * レスポンス用コンストラクタ
	 */
	public  MCPQnA3ELabelReadRandomCommand(boolean isBinary, MCPQnA3ECommand requestCommand, byte[] commandBytes) throws Exception {
		super(isBinary, requestCommand ,commandBytes);
		this.commandBytes = commandBytes;
		// コマンドチェック
		if (requestCommand instanceof MCPQnA3ELabelReadRandomCommand) {
			MCPQnA3ELabelReadRandomCommand readCmd = (MCPQnA3ELabelReadRandomCommand) requestCommand;
			this.labelNameList = readCmd.labelNameList;
			ByteBuffer buf = ByteBuffer.wrap(commandBytes);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			// The reply starts with a little-endian entry count, which may be below the number of
			// labels requested but never above it.
			int readLength = buf.getShort();
			if (readLength > readCmd.labelNameList.length) {
				throw new ProtocolException("応答ラベル数が不正です。[" + readLength + "]");
			}
			LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
			for (int i = 0; i < readLength; i++) {
				// Each entry is a type byte, a spare byte, an unsigned 16-bit data length and then
				// that many data bytes; for example, a type byte, then 00, then 04 00 is followed
				// by four data bytes.
				int dataType = buf.get();
				buf.get(); // スペア
				int dataLength = buf.getShort() & 0xFFFF;
				// Checking the length against what remains makes a bad length raise
				// ProtocolException instead of reading past the end.
				if (dataLength > buf.remaining()) {
					throw new ProtocolException("応答データ長が不正です。[" + dataLength + "]");
				}
				MCPEnumQnA3ELabelDataType enumDataType = MCPEnumQnA3ELabelDataType.toEnum(dataType);
				byte[] bytes = new byte[dataLength];
				buf.get(bytes, 0, bytes.length);
				StringBuilder sb = new StringBuilder();
				for (int x = 0; x < bytes.length; x++) {
					sb.append((x == 0 ? "" : ",") + String.format("%02X", bytes[x]));
				}
				System.out.println(readCmd.labelNameList[i] + ":" + dataType + "." + enumDataType.getDeviceName() + ":" + dataLength + "[" + sb.toString() + "]");
				// Entries are matched to labels by position, so entry i belongs to the i-th
				// requested name.
				String labelName = readCmd.labelNameList[i];
				// Numeric values are read little-endian from the start of the data; the bytes 2A
				// 00 read as a Short give 42.
				ByteBuffer buffer = ByteBuffer.wrap(bytes);
		        buffer.order(ByteOrder.LITTLE_ENDIAN); // リトルエンディアン
		        // A type that no branch below matches stores nothing for that label.
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_BIT) {
		        	// ビット型
		        	byte v = bytes[0];
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_SHORT) {
		        	// SHORT型
		        	Short v = buffer.getShort();
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_INT) {
		        	// INT型
		        	Integer v = buffer.getInt();
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_USHORT) {
		        	// USHORT型
		        	UShort v = UShort.valueOf(buffer.getShort());
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_UINT) {
		        	// UINT型
		        	UInteger v = UInteger.valueOf(buffer.getInt());
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_TIME) {
		        	// TIME型
		        	Integer v = buffer.getInt();
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_FLOAT) {
		        	// FLOAT型
		        	Float v = buffer.getFloat();
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_DOUBLE) {
		        	// DOUBLE型
		        	Double v = buffer.getDouble();
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_STR) {
		    		// STR data is decoded as Windows-31J, and WSTR below as UTF-16LE; both results
		    		// pass through XCStringUtils.convertString.
		    		String v = XCStringUtils.convertString(new String(bytes , "Windows-31j"));
			        resultMap.put(labelName, v);
			        continue;
		        }
		        if (enumDataType == MCPEnumQnA3ELabelDataType.DATATYPE_WSTR) {
		    		String v = XCStringUtils.convertString(new String(bytes , "UTF-16LE"));
			        resultMap.put(labelName, v);
			        continue;
		        }
			}
			System.out.println(resultMap);
			this.resultMap = resultMap;
		}
	}
	/**
	 * コマンドの取得
	 * @return
	 */
	@Override
	public short getCommand() {
		return this.command;
	}
	/**
	 * byeデータの取得
	 * @return MCプロトコル電文のbinary文字列
	 */
	@Override
	public byte[] getBytes(boolean isBinary, boolean isXYHexDisp) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only the binary layout is produced: command, subcommand, label count and second count,
		// each as two little-endian bytes, then each label as its length followed by its UTF-16LE
		// text.
		if (isBinary) {
			baos.write((byte) (( this.command & 0x00FF) >> 0));
        	baos.write((byte) (( this.command & 0xFF00) >> 8));
			baos.write((byte) (( this.subCommand & 0x00FF) >> 0));
        	baos.write((byte) (( this.subCommand & 0xFF00) >> 8));
        	baos.write((byte) (( this.readLabelNum & 0x00FF) >> 0));
        	baos.write((byte) (( this.readLabelNum & 0xFF00) >> 8));
        	baos.write((byte) (( this.shortNameNum & 0x00FF) >> 0));
        	baos.write((byte) (( this.shortNameNum & 0xFF00) >> 8));
            for (String labelName : this.labelNameList) {
            	byte[] utf16Bytes1 = labelName.getBytes("UTF-16LE");
                // The length is String.length(), the number of UTF-16 units, so "AB" is written as
                // 02 00 41 00 42 00.
                int length1 = labelName.length();
            	baos.write((byte) ((length1 & 0x00FF) >> 0));
            	baos.write((byte) ((length1 & 0xFF00) >> 8));
                baos.write(utf16Bytes1);
            }
        }
		return baos.toByteArray();
	}
	public byte[] getByteList() {
		return this.commandBytes;
	}
	public LinkedHashMap<String,Object> getResultMap() {
		return this.resultMap;
	}
}
