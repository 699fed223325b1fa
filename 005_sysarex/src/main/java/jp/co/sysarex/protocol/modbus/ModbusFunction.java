package jp.co.sysarex.protocol.modbus;

/***************************************************************
 * MODBUSのファンクション制御
 ***************************************************************/
public abstract class ModbusFunction {
    /*****************************************
     * MODBUSリクエストファンクションをバイトデータ化
     * @param config MODBUS設定
     * @return MODBUSリクエストファンクションバイトデータ
     *****************************************/
    public abstract byte[] getBytes(ModbusConfig config);
}
