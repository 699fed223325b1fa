/*
 * Read function for code 0x03 (holding registers); both constructors defer to ModbusFunctionRead.
 */
package jp.co.sysarex.protocol.modbus;

import java.nio.ByteBuffer;

/***************************************************************
 * MODBUSリクエストファンクション 0x03 Read Holding Register
 ***************************************************************/
public class ModbusFunctionReadHoldingRegister extends ModbusFunctionRead {

    public ModbusFunctionReadHoldingRegister(short address, short length) {
        super(address, length);
    }

    public ModbusFunctionReadHoldingRegister(ByteBuffer buffer, ModbusConfig config) {
        super(buffer, config);
    }

    @Override
    public byte getFunction() {
        return getFunctionCd();
    }

    /**
     * Static so a received code can be matched without an instance. The override above feeds the
     * same value into the base request constructor.
     */
    public static byte getFunctionCd() {
        return (byte) 0x03;
    }

}
