package jp.co.sysarex.protocol.modbus;

import java.nio.ByteOrder;

/**
 * MODBUS関連の設定情報.
 */
public class ModbusConfig {
    /**
     * byteOrderHead orders the header and outgoing function bytes; byteOrderData orders the
     * parsing of received function bodies.
     */
    public ByteOrder byteOrderHead = ByteOrder.BIG_ENDIAN; //モードバスヘッダのバイト順
    public ByteOrder byteOrderData = ByteOrder.BIG_ENDIAN; //モードバスデータのバイト順
    public boolean useFuncForceMultipleCoils = false; //FUNC_FORCE_MULTIPLE_COILSの使用(true)非使用(false)（FUNC_FORCE_SINGLE_COIL or FUNC_FORCE_SINGLE_RELAYの使用）
    public boolean useFuncForceMultipleRegisters = false; //FUNC_FORCE_MULTIPLE_REGISTERSの使用(true)非使用(false)（FUNC_PRESET_SINGLER_REGの使用）
    public int readCoilNum = 1000; //一度のリクエストで COILを取得する最大数
    public int readRelayNum = 1000; //一度のリクエストで リレーを取得する最大数
    /**
     * 125 registers fill 250 data bytes, which fits the one-byte byte count of a read reply.
     */
    public int readHoldRegisterNum = 125; //一度のリクエストで 保持レジスタを取得する最大数
    public int readInputRegisterNum = 125; //一度のリクエストで 入力レジスタを取得する最大数
    public int writeCoilNum = 1000; //一度のリクエストで COILを設定する最大数
    public int writeHoldRegisterNum = 1000; //一度のリクエストで 保持レジスタを設定する最大数
}
