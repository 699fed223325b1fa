/*
 * Read function for code 0x01 (coils); both constructors defer to ModbusFunctionRead.
 */
package jp.co.sysarex.protocol.modbus;

import java.nio.ByteBuffer;

/***************************************************************
 * MODBUSリクエストファンクション 0x01 Read Coil
 ***************************************************************/
public class ModbusFunctionReadCoil extends ModbusFunctionRead {

    public ModbusFunctionReadCoil(short address, short length) {
        super(address, length);
    }

    public ModbusFunctionReadCoil(ByteBuffer buffer, ModbusConfig config) {
        super(buffer, config);
    }

    @Override
    public byte getFunction() {
        return getFunctionCd();
    }

    /**
     * Static so ModbusRequestMessage can match a received code before any instance exists.
     * getFunction returns the same value when building requests.
     */
    public static byte getFunctionCd() {
        return (byte) 0x01;
    }

}
