/*
 * Holds the Modbus function-code and exception-code enumerations. EnumModbusError turns the error
 * byte of an exception reply into the message that ModbusRequestMessage throws.
 */
package jp.co.sysarex.protocol.modbus;

/***************************************************************
 * ModbusTCP.
 ***************************************************************/
public class ModbusTCP {
    /**
     * ENUM Modbusファンクション.
     */
    static public enum EnumModbusFunction {
        FUNC_READ_COIL((byte) 0x01),
        FUNC_READ_INPUT((byte) 0x02),
        FUNC_READ_HOLD_REG((byte) 0x03),
        FUNC_READ_INPUT_REG((byte) 0x04),
        FUNC_FORCE_SINGLE_COIL((byte) 0x05),
        FUNC_PRESET_SINGLER_REG((byte) 0x06),
        FUNC_DIAGNOSTICS((byte) 0x08);

        /**
         * The code argument is not stored, so these constants expose only their names and
         * ordinals.
         */
        EnumModbusFunction(byte functionCd) {
        }
    }

    /**
     * ENUM Modbusエラー.
     */
    static public enum EnumModbusError {
        ERR_NONE((byte) 0x00, ""),
        ERR_ILLEGAL_FUNCION((byte) 0x01, "FUNCION異常"),
        ERR_ILLEGAL_ADDRESS((byte) 0x02, "アドレス異常"),
        ERR_ILLEGAL_DATAVALUE((byte) 0x03, "データ異常"),
        ERR_ILLEGAL_DEVICEFAILURE((byte) 0x04, "ILLEGAL_DEVICEFAILURE");

        /**
         * valueOf(byte) matches against errorCd, and message becomes the text of the exception
         * thrown for an error reply.
         */
        public byte errorCd = 0x00;
        public String message = null;

        EnumModbusError(byte errorCd, String message) {
            this.errorCd = errorCd;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Overloads the built-in valueOf(String) with a lookup by code. For example, 0x02 gives
         * ERR_ILLEGAL_ADDRESS, while 0x00 or any unlisted code gives ERR_NONE with an empty
         * message.
         */
        public static EnumModbusError valueOf(byte errorCd) {
            if (errorCd == EnumModbusError.ERR_ILLEGAL_FUNCION.errorCd) {
                return EnumModbusError.ERR_ILLEGAL_FUNCION;
            } else if (errorCd == EnumModbusError.ERR_ILLEGAL_ADDRESS.errorCd) {
                return EnumModbusError.ERR_ILLEGAL_ADDRESS;
            } else if (errorCd == EnumModbusError.ERR_ILLEGAL_DATAVALUE.errorCd) {
                return EnumModbusError.ERR_ILLEGAL_DATAVALUE;
            } else if (errorCd == EnumModbusError.ERR_ILLEGAL_DEVICEFAILURE.errorCd) {
                return EnumModbusError.ERR_ILLEGAL_DEVICEFAILURE;
            }
            return EnumModbusError.ERR_NONE;
        }
    }
}
