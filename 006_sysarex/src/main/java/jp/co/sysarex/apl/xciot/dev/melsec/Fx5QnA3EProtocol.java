package jp.co.sysarex.apl.xciot.dev.melsec;

/**
 * --------------------------------------------------------------------------<br>
 * Fx5QnA3EProtocol (ProtocolProcessor)<br>
 * --------------------------------------------------------------------------<br>
 * 
 * FXシリーズ(FX5) QnA互換3Eフレーム通信を行います。<br>
 * 
 */
public class Fx5QnA3EProtocol extends QnA3EBaseProtocol {

}
