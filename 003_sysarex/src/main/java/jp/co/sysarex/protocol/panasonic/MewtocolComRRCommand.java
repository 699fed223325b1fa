package jp.co.sysarex.protocol.panasonic;

import java.util.ArrayList;

/**
 * MEWTOCOLのコマンド<br>
 * <??#RR????????<br>
 *
 */
public class MewtocolComRRCommand extends MewtocolComCommand {

	private String strStartNo = null;
	private String strEndNo = null;
	private Short[] values = null;

	/**
	 * コンストラクタ(送信用)
	 *
	 * @param unitNo 局番
	 * @param startNo 開始アドレス番号
	 * @param endNo 終了アドレス番号
	 */
	public MewtocolComRRCommand(int unitNo, int startNo, int endNo) {
		super(unitNo, "RR");

		// No device check is made here. Numbers are zero-padded to four digits, and larger values
		// widen the field.
		this.strStartNo = String.format("%04d", startNo);
		this.strEndNo = String.format("%04d", endNo);

		StringBuilder sb = new StringBuilder();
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
	public MewtocolComRRCommand(byte[] commandBytes, MewtocolComCommand requestCommand) throws Exception {
		super(commandBytes, requestCommand);

		// リクエストコマンドが分割電文を持っているかどうかで配列位置を調整
		byte[] bytes = null;

		// A command built by the sending constructor always reports false, so the three-byte
		// offset applies only when the request is a received frame.
		if (requestCommand.hasNextPacket()) {
			// 分割の場合は先頭３バイトと後ろの２バイトを除く
			bytes = new byte[commandBytes.length - 5];
			for (int i=0; i<bytes.length; i++) {
				bytes[i] = commandBytes[3 + i];
			}
			
		}
		else {
			// 分割でない場合は先頭６バイトと後ろの２バイトを除く
			bytes = new byte[commandBytes.length - 8];
			for (int i=0; i<bytes.length; i++) {
				bytes[i] = commandBytes[6 + i];
			}
		}

		ArrayList<Short> array = new ArrayList<Short>();

		// As in the other commands, the two byte pairs are swapped. For
		// example, "ABCD" becomes "CDAB", which is 0xCDAB and turns into -12885 through shortValue.
		// A tail shorter than four bytes is ignored.
		for(int i=0; i<(bytes.length / 4); i++) {
			byte[] valueBytes = new byte[4];
			// 上位バイトと下位バイトを入れ替える
			valueBytes[2] = bytes[i * 4 + 0];
			valueBytes[3] = bytes[i * 4 + 1];
			valueBytes[0] = bytes[i * 4 + 2];
			valueBytes[1] = bytes[i * 4 + 3];
			String strValue = new String(valueBytes);
			Integer value = Integer.parseInt(strValue, 16);

			array.add(value.shortValue());
		}

		this.values = array.toArray(new Short[0]);
	}

	@Override
	public Short[] getValues() {
		return this.values;
	}
}
