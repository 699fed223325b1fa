/*
 * Requests the next frame of a reply split over several frames. It copies the unit number from a
 * given command and has no command code, so getBytes emits "<", the unit, "**&" and CR, as in
 * "<01**&\r" for unit 1.
 */
package jp.co.sysarex.protocol.panasonic;

/**
 * MEWTOCOLのコマンド<br>
 * 続く応答電文を要求するコマンド(<??**&amp;CR)<br>
 *
 */
public class MewtocolComNextDataCommand extends MewtocolComCommand {

	private String dataCd = null;
	private String strStartNo = null;
	private String strEndNo = null;

	/**
	 * コンストラクタ(送信用)
	 *
	 * @param command 局番を引き継ぐ元のコマンド
	 */
	public MewtocolComNextDataCommand(MewtocolComCommand command) {
		// A null command code selects the continuation form in getBytes, which skips the argument,
		// so the fields below, still null here, never reach the frame.
		super(command.unitNo, null);
		StringBuilder sb = new StringBuilder();
		sb.append(this.dataCd);
		sb.append(this.strStartNo);
		sb.append(this.strEndNo);

		setCommandValue(sb.toString());
	}

	/**
	 * コンストラクタ(受信用)<br>
	 * 電文バイト配列とリクエストコマンドを指定する<br>
	 *
	 * @param commandBytes
	 * @param requestCommand
	 */
	public MewtocolComNextDataCommand(byte[] commandBytes, MewtocolComCommand requestCommand) throws Exception {
		// Only the base '&' check runs, and recvCommand has no branch that creates this type.
		super(commandBytes, requestCommand);
	}

	@Override
	public Short[] getValues() {
		// No values are parsed, so callers get null.
		return null;
	}

}
