/*
 * Read function for code 0x04 (input registers); both constructors defer to ModbusFunctionRead.
 */
package jp.co.sysarex.protocol.modbus;

import java.nio.ByteBuffer;

/***************************************************************
 * MODBUSリクエストファンクション 0x04 Read Input Register
 ***************************************************************/
public class ModbusFunctionReaddInputRegister extends ModbusFunctionRead {

    public ModbusFunctionReaddInputRegister(short address, short length) {
        super(address, length);
    }

    public ModbusFunctionReaddInputRegister(ByteBuffer buffer, ModbusConfig config) {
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
        return (byte) 0x04;
    }

}
