/*
 * Read function for code 0x02 (input status); both constructors defer to ModbusFunctionRead.
 */
package jp.co.sysarex.protocol.modbus;

import java.nio.ByteBuffer;

/***************************************************************
 * MODBUSリクエストファンクション 0x02 Read Input Status
 ***************************************************************/
public class ModbusFunctionReaddInputStatus extends ModbusFunctionRead {

    public ModbusFunctionReaddInputStatus(short address, short length) {
        super(address, length);
    }

    public ModbusFunctionReaddInputStatus(ByteBuffer buffer, ModbusConfig config) {
        super(buffer, config);
    }

    @Override
    public byte getFunction() {
        return getFunctionCd();
    }

    /**
     * Static so a received code can be matched without an instance. The override above supplies it
     * to the base request constructor.
     */
    public static byte getFunctionCd() {
        return (byte) 0x02;
    }

}
