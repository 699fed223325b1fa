package jp.co.sysarex.protocol.melsec;

import java.io.IOException;

/**
 * Base of one 3E command. The code returned by getCommand decides how MCPQnA3EFrame parses the
 * response body.
 */
public abstract class MCPQnA3ECommand {
	/**
	 * コンストラクタ
	 */
	public MCPQnA3ECommand() {}
	/**
	 * レスポンス用コンストラクタ
	 */
	public MCPQnA3ECommand(boolean isBinary, MCPQnA3ECommand requestCommand, byte[] commandBytes) {}
	/**
	 * コマンドの取得
	 * @return
	 */
	public abstract short getCommand();
	/**
	 * byteデータの取得
	 * @param isBinary
	 * @param isXYHexDisp
	 * @return MCプロトコル電文のbinary文字列
	 * @throws IOException
	 */
	public abstract byte[] getBytes(boolean isBinary, boolean isXYHexDisp) throws IOException;
}
