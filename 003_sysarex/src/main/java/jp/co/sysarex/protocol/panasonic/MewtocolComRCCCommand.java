/*
 * RCC read command built from a device definition whose function type must be "RCC". Its argument
 * is the device's function device code followed by four-digit start and end numbers. recvCommand
 * calls the byte constructor for the reply, which strips header and trailer bytes and turns each
 * group of four hex characters into one Short, returned by getValues.
 */
package jp.co.sysarex.protocol.panasonic;

import java.util.ArrayList;

/**
 * MEWTOCOLのコマンド<br>
 * <??#RCC????????<br>
 * <タイマカウンター用のデバイス読み出しコマンド>
 *
 */
public class MewtocolComRCCCommand extends MewtocolComCommand {

	private String dataCd = null;
	private String strStartNo = null;
	private String strEndNo = null;
	private Short[] values = null;
	private MewtocolEnumFP0HDeviceType device = null;

	/**
	 * コンストラクタ(送信用)<br>
	 * デバイス、開始アドレス、終了アドレスを設定する<br>
	 *
	 * @param unitNo 局番
	 * @param device デバイス定義
	 * @param startNo 開始アドレス番号
	 * @param endNo 終了アドレス番号
	 */
	public MewtocolComRCCCommand(int unitNo, MewtocolEnumFP0HDeviceType device, int startNo, int endNo) throws Exception {
		super(unitNo, "RCC");
		// A device with another function type is rejected with MewtocolResultException before any
		// field is set.
		if (!this.commandCd.equals(device.getFuncType())) {
			throw new MewtocolResultException(
				"EMWC-210",
				"コマンド[" + this.commandCd + "]が" +
				"デバイス[" + device.getDeviceCd() + "]に対応していません。");
		}

		this.device = device;
		this.dataCd = device.getFuncDevice();

		// Numbers above 9999 print with more digits and shift the argument.
		this.strStartNo = String.format("%04d", startNo);
		this.strEndNo = String.format("%04d", endNo);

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
	 * @param commandBytes コマンドバイト配列
	 * @param requestCommand リクエストコマンド
	 * @throws Exception
	 */
	public MewtocolComRCCCommand(byte[] commandBytes, MewtocolComCommand requestCommand) throws Exception {
		super(commandBytes, requestCommand);

		// リクエストコマンドが分割電文を持っているかどうかで配列位置を調整
		byte[] bytes = null;

		// The request's hasNextPacket decides the offsets: if it reported a following frame, this
		// frame is a continuation and only three leading bytes are skipped, otherwise six; the
		// last two bytes are dropped in both cases. A 16-byte first frame leaves 8 data bytes,
		// which make two values. A frame shorter than the bytes removed gives a negative size and
		// throws NegativeArraySizeException.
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

		// Characters after the last full group of four are ignored.
		for(int i=0; i<(bytes.length / 4); i++) {
			byte[] valueBytes = new byte[4];

			// 下位バイト、上位バイトの順に届くので２文字単位で入れ替える
			valueBytes[3] = bytes[i * 4 + 1];
			valueBytes[2] = bytes[i * 4 + 0];
			valueBytes[1] = bytes[i * 4 + 3];
			valueBytes[0] = bytes[i * 4 + 2];
			// The group is reordered to its third, fourth, first and second characters, so "3412"
			// becomes "1234", parsed as 0x1234 = 4660.
			String strValue = new String(valueBytes);
			Integer value = Integer.parseInt(strValue, 16);

			// shortValue keeps the low 16 bits, so "FFFF" gives -1; a non-hex character throws
			// NumberFormatException out of the constructor.
			array.add(value.shortValue());
		}

		this.values = array.toArray(new Short[0]);
	}

	@Override
	public Short[] getValues() {
		return this.values;
	}
}
