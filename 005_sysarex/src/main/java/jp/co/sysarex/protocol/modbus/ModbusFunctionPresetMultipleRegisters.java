/*
 * Encodes the request PDU for function code 0x10, which writes a block of registers, and parses
 * the reply that echoes the start address and register count. getBytes lays out the code, address,
 * count, byte count and raw data in the header byte order.
 */
package jp.co.sysarex.protocol.modbus;

import java.nio.ByteBuffer;

/***************************************************************
 * MODBUSリクエストファンクション 0x10 Preset Multiple Registers
 ***************************************************************/
public class ModbusFunctionPresetMultipleRegisters extends ModbusFunction {
    private static byte function = 0x10;
    private short address = 0x0;
    private short registerNum = 0x0;
    /**
     * Holds only the low 8 bits of the data array length, as set by the request constructor.
     */
    private byte dataLength = 0x0;
    private byte[] dataBytes = new byte[] {
    };

    /**
     * コンストラクタ.
     * @param address
     * @param registerNum
     * @param dataBytes
     */
    public ModbusFunctionPresetMultipleRegisters(short address, short registerNum, byte[] dataBytes) {
        this.address = address;
        this.registerNum = registerNum;
        this.dataLength = (byte) dataBytes.length;
        this.dataBytes = dataBytes;
    }

    /**
     * コンストラクタ.
     * @param buffer
     * @param config
     */
    public ModbusFunctionPresetMultipleRegisters(ByteBuffer buffer, ModbusConfig config) {
        // Reads the reply form, which carries no data, so dataBytes stays empty and dataLength
        // stays zero. This constructor uses the data byte order, unlike getBytes.
        buffer.order(config.byteOrderData);
        buffer.get(); //function
        address = buffer.getShort();
        registerNum = buffer.getShort();
    }

    /**
     * ファンクションコードを取得.
     * @return ファンクションコード
     */
    public static byte getFunction() {
        return function;
    }

    @Override
    public byte[] getBytes(ModbusConfig config) {
        // Function, address, count and length take 6 bytes, followed by the data bytes.
        ByteBuffer buffer = ByteBuffer.allocate(6 + dataBytes.length);
        buffer.order(config.byteOrderHead);
        buffer.put(function);
        buffer.putShort(address);
        buffer.putShort(registerNum);
        buffer.put(dataLength);
        // In big-endian, address 0x0010 with 2 registers and 4 data bytes gives 10 00 10 00 02 04
        // followed by the data, 10 bytes in all.
        buffer.put(dataBytes);
        buffer.flip();

        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }
}
