/*
 * Checks a QnA 3E device over UDP by sending a word read request for ten SM device words from
 * address 0. It reads the timeout from the device configuration and uses the inherited host, port
 * and socket. A missing response raises an exception.
 */
package jp.co.sysarex.apl.xciot.dev.melsec;

import jp.co.sysarex.protocol.melsec.MCPEnumQnA3EDeviceType;
import jp.co.sysarex.protocol.melsec.MCPQnA3EFrame;
import jp.co.sysarex.protocol.melsec.MCPQnA3EWordReadCommand;

public class QCpuQnA3EProtocol extends QnA3EBaseProtocol {

    @Override
    protected boolean udpConnectTest() throws Exception {
        // Falls back to 3000 when connectTimeout is not configured.
        final int connectTimeout = deviceConfig.getIntConfig("connectTimeout", 3000);

        // ワード読出要求コマンド生成
        MCPQnA3EWordReadCommand wrc = new MCPQnA3EWordReadCommand(MCPEnumQnA3EDeviceType.DEV_SM, 0, (short)10);
        // 読出要求フレーム生成
        MCPQnA3EFrame frame = new MCPQnA3EFrame(true, false, wrc);
        // 要求フレーム設定
        frame.setNetworkNo((byte)0x00);
        // Fixed header values for the request frame. The same values are sent on every test.
        frame.setPcNo((byte)0xFF);
        frame.setIoNo((short)0x03FF);
        frame.setStationNo((byte)0x00);
        frame.setTimer((short)16);
        // リクエストを発行しレスポンスフレームを受信する
        MCPQnA3EFrame responseFrame = frame.writeUdpSocket(hostName, portNo, connectTimeout, udpSocket);
        // Only a null response counts as failure. A non-null frame returns true without its
        // contents being checked.
        if (responseFrame == null) {
            throw new Exception("3001:レスポンス異常");
        }

        return true;
    }

}
