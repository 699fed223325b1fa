/*
 * Base for the read functions. The short constructor prepares a request of code, start address and
 * count, and the buffer constructor parses the matching reply of code, byte count and data.
 * Subclasses supply the code through getFunction.
 */
package jp.co.sysarex.protocol.modbus;

import java.nio.ByteBuffer;

/***************************************************************
 * MODBUSリクエストファンクション Read
 ***************************************************************/
abstract public class ModbusFunctionRead extends ModbusFunction {
    protected byte function = 0x3;
    protected short address = 0x0;
    protected short length = 0x0;
    protected byte dataBuffer[] = new byte[] {
    };

    /**
     * ファンクションコードを取得.
     * @return ファンクションコード
     */
    abstract public byte getFunction();

    /**
     * コンストラクタ.
     * @param address
     * @param length
     */
    public ModbusFunctionRead(short address, short length) {
        this.address = address;
        this.length = length;
        // getFunction is the subclass override, called here so each request carries its own code
        // instead of the field's initial 0x3.
        function = getFunction();
    }

    /**
     * コンストラクタ.
     * @param buffer
     * @param config
     */
    public ModbusFunctionRead(ByteBuffer buffer, ModbusConfig config) {
        buffer.order(config.byteOrderData);
        buffer.get(); //function
        // In the reply, length holds the byte count (0 to 255) rather than the requested item
        // count. If fewer bytes remain, the next get throws BufferUnderflowException.
        length = (short) (buffer.get() & 0x00ff);

        byte[] dataBuffer = new byte[length];
        buffer.get(dataBuffer); //dataBuffer
        this.dataBuffer = new byte[dataBuffer.length];
        for (int i = 0; i < dataBuffer.length; i++) {
            this.dataBuffer[i] = dataBuffer[i];
        }
    }

    /***************************************
     * MODBUSリクエストファンクションよりデータを取得
     * @return データ
     ***************************************/
    public byte[] getResultByteList() {
        // Returns the stored array itself, not a copy.
        return dataBuffer;
    }

    @Override
    public byte[] getBytes(ModbusConfig config) {
        ByteBuffer buffer = ByteBuffer.allocate(32);
        buffer.order(config.byteOrderHead);
        buffer.put(function);
        buffer.putShort(address);
        buffer.putShort(length);
        // Only the 5 written bytes remain after flip. For code 0x03, address 0 and 10 registers,
        // the result is 03 00 00 00 0A in big-endian.
        buffer.flip();

        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }
}
