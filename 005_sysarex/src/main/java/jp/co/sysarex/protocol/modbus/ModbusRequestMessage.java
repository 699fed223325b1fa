/*
 * Frames a Modbus function as a Modbus TCP message and reads such messages from a socket. getBytes
 * prefixes the function's PDU with a header of transaction ID, protocol ID, length and unit
 * number, and writeSocket sends that frame. readSocket reads one complete frame byte by byte
 * through readOnePacketBytes. The buffer constructor then checks the header, turns an exception
 * reply into a thrown Exception, and picks the function class matching the code.
 */
package jp.co.sysarex.protocol.modbus;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jp.co.sysarex.process.device.protocol.ProtocolFatalException;

/**
 * MODBUSリクエストメッセージ.
 */
public class ModbusRequestMessage {
    /**
     * Every outgoing request uses this fixed ID; the buffer constructor overwrites it with the
     * received value.
     */
    private short trxId = (short) 0x4567; //トランザクションID 応答と一致
    private short protocolId = 0x0; //プロトコルID
    /**
     * Filled in by getBytes; it counts the unit byte plus the PDU bytes.
     */
    private short length = 0x0; //データ長 unitNo + function のバイト数
    private byte unitNo = 0x0; //スレーブアドレス 0のときは全スレーブへのブロードキャスト
    /**
     * Stays null after parsing when the code matches none of the supported functions.
     */
    private ModbusFunction function = null;

    /*****************************************************
     *  コンストラクタ（スレーブアドレス・ファンクション指定）
     * @param unitNo スレーブアドレス. 0のときは全スレーブへのブロードキャスト
     * @param function ファンクションモード
     *****************************************************/
    public ModbusRequestMessage(byte unitNo, ModbusFunction function) {
        this.unitNo = unitNo;
        this.function = function;
    }

    /*****************************************************
     *  コンストラクタ（ファンクション指定のみ）
     * @param function ファンクションモード
     *****************************************************/
    public ModbusRequestMessage(ModbusFunction function) {
        this.function = function;
    }

    /*******************************************************************
     *  コンストラクタ（データより）
     * @param receiveBuffer 受信したデータ
     * @param config モードバス設定
     * @throws Exception EXCEPTION応答
     *******************************************************************/
    public ModbusRequestMessage(ByteBuffer receiveBuffer, ModbusConfig config) throws Exception {
        // The header is read in the header byte order, while the function classes read the PDU in
        // the data byte order.
        receiveBuffer.order(config.byteOrderHead);
        trxId = receiveBuffer.getShort();
        protocolId = receiveBuffer.getShort();
        int length = receiveBuffer.getShort() & 0xffff;
        unitNo = receiveBuffer.get();

        // A length below 2 cannot hold the unit byte and a function code, and a length beyond what
        // remains would overrun the buffer. Both are rejected before any copying.
        if ((length < 2) || (length - 1 > receiveBuffer.remaining())) {
            throw new Exception("データ長が不正です。");
        }

        byte[] dataBytes = new byte[length - 1];
        receiveBuffer.get(dataBytes);
        ByteBuffer dataBuffer = ByteBuffer.wrap(dataBytes);

        byte function = dataBytes[0];
        // A code with the high bit set is an exception reply. Its error byte, or 0 when absent, is
        // mapped through EnumModbusError and thrown as the message, so 0x83 02 ends with the
        // illegal-address message.
        if ((function & 0x80) != 0) {
            byte errorCd = (dataBytes.length > 1) ? dataBytes[1] : 0x00;
            ModbusTCP.EnumModbusError error = ModbusTCP.EnumModbusError.valueOf(errorCd);
            throw new Exception(error.getMessage());
        }

        // Each code is compared against each function class's static code. Only 0x10, 0x03, 0x01,
        // 0x02 and 0x04 are recognized.
        if (function == ModbusFunctionPresetMultipleRegisters.getFunction()) {
            this.function = new ModbusFunctionPresetMultipleRegisters(dataBuffer, config);
        } else if (function == ModbusFunctionReadHoldingRegister.getFunctionCd()) {
            this.function = new ModbusFunctionReadHoldingRegister(dataBuffer, config);
        } else if (function == ModbusFunctionReadCoil.getFunctionCd()) {
            this.function = new ModbusFunctionReadCoil(dataBuffer, config);
        } else if (function == ModbusFunctionReaddInputStatus.getFunctionCd()) {
            this.function = new ModbusFunctionReaddInputStatus(dataBuffer, config);
        } else if (function == ModbusFunctionReaddInputRegister.getFunctionCd()) {
            this.function = new ModbusFunctionReaddInputRegister(dataBuffer, config);
        }
    }

    /******************************************************
     * データをバイト化
     * @param config モードバス設定
     * @return データ
     ******************************************************/
    public byte[] getBytes(ModbusConfig config) {
        byte[] dataBytes = this.function.getBytes(config);
        // Sized for the 7-byte header plus the function bytes.
        ByteBuffer buffer = ByteBuffer.allocate(7 + dataBytes.length);
        // For a 5-byte read PDU the length is 6 and the frame is 12 bytes: 45 67 00 00 00 06, the
        // unit byte, then the PDU.
        this.length = (short) ((short) (1 + dataBytes.length) & (short) 0xffff);
        buffer.order(config.byteOrderHead);
        buffer.putShort(trxId);
        buffer.putShort(protocolId);
        buffer.putShort(length);
        buffer.put(unitNo);
        buffer.put(dataBytes);
        buffer.flip();

        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /****************************************************
     * ソケットに送信
     * @param writeSocket 送信ソケット
     * @param config モードバス設定
     * @throws InterruptedException 送信待ち中に割り込みが発生
     * @throws ExecutionException 送信プロセスで例外が発生
     ****************************************************/
    public void writeSocket(AsynchronousSocketChannel writeSocket, ModbusConfig config) throws InterruptedException,
                    ExecutionException {
        ByteBuffer buffer = ByteBuffer.wrap(getBytes(config));
        // get() blocks until the write completes, and a failed write surfaces as
        // ExecutionException.
        writeSocket.write(buffer).get();
    }

    /***********************************************************
     * ソケットより1パケット分の読み込み.
     * @param socket ソケット
     * @param config MODBUS設定
     * @param timeout タイムアウト時間
     * @return 1パケット分の読み込み結果.
     * @throws Exception タイムアウトや接続切れが発生した場合に発行.
     **********************************************************/
    public static byte[] readOnePacketBytes(AsynchronousSocketChannel socket, ModbusConfig config, int timeout) throws Exception {
        byte[] commandBytes = null;
        ByteArrayOutputStream recvBuffer = new ByteArrayOutputStream();
        // The deadline covers the whole frame and is checked before each byte. Each single read
        // can also wait up to timeout and then fails with TimeoutException.
        long expire = System.currentTimeMillis() + timeout;
        Integer length = null;

        do {
            if (expire < System.currentTimeMillis()) {
                throw new ProtocolFatalException("MDBUS-E0001", "通信中にタイムアウトが発生しました。");
            }

            //受信
            ByteBuffer socketOneBuffer = ByteBuffer.allocateDirect(1);
            int recvLen = socket.read(socketOneBuffer).get(timeout, TimeUnit.MILLISECONDS);
            if (recvLen == -1) {
                throw new ProtocolFatalException("MDBUS-E0002", "通信中にソケットが閉じられました。");
            }
            // An absolute get at index 0 reads the byte without flipping the buffer, and a fresh
            // one-byte buffer is used for each read.
            byte value = socketOneBuffer.get(0);

            //受信チェック
            recvBuffer.write(value);
            // Once the first six bytes (transaction ID, protocol ID, length) are in, the expected
            // frame size is fixed as the length field plus 6. A length field of 6 means 12 bytes
            // in total.
            if ((length == null) && (recvBuffer.size() >= 6)) {
                byte[] bytes = recvBuffer.toByteArray();
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                buffer.order(config.byteOrderHead);
                buffer.getShort(); //trxId
                buffer.getShort(); //protocolId
                length = buffer.getShort() & 0xffff; //データ長 unitNo + function のバイト数
                length += 2; //trxId はカウント外
                length += 2; //protocolId はカウント外
                length += 2; //データ長より unitNo + function のバイト数
            } else if ((length != null) && (recvBuffer.size() >= length)) {
                commandBytes = recvBuffer.toByteArray();
            }
        } while (commandBytes == null);

        return commandBytes;
    }

    /***************************************************
     * ソケットより読み込んでリクエストデータを生成.
     * @param socket ソケット
     * @param config MODBUS設定
     * @param timeout タイムアウト時間
     * @return MODBUSリクエストメッセージ
     * @throws Exception タイムアウトや接続切れが発生した場合に発行
     ***************************************************/
    public static ModbusRequestMessage readSocket(AsynchronousSocketChannel socket, ModbusConfig config, int timeout) throws Exception {
        //ソケットより1パケットを読み出し
        byte[] bytes = readOnePacketBytes(socket, config, timeout);

        //MODBUSデータ生成
        ByteBuffer socketBuffer = ByteBuffer.wrap(bytes);
        // Parsing can still throw for a bad length or an exception reply, after the frame's bytes
        // have already been consumed.
        return new ModbusRequestMessage(socketBuffer, config);
    }

    /**********************************************************
     * MODBUSのファンクション制御を取得.
     * @return the function MODBUSのファンクション制御
     **********************************************************/
    public ModbusFunction getFunction() {
        // Returns the function passed to a request constructor, or for a parsed message the reply
        // object built from its code.
        return function;
    }

}
