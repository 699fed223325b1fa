package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし16ビット整数 (0 - 65535)
 */
public final class UShort extends UNumber {

	private static final long serialVersionUID = 3570371093316474785L;

	private UShort(long value) {
		super(value);
	}

	/**
	 * Reads the short as unsigned, e.g. (short)0xFFFF gives 65535.
	 */
	public static UShort valueOf(short value) {
		return new UShort(value & 0xFFFF);
	}
}
