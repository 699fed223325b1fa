/*
 * Unsigned 32-bit wrapper; valueOf widens the int with Integer.toUnsignedLong, so the stored long
 * is never negative.
 */
package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし32ビット整数 (0 - 4294967295)
 */
public final class UInteger extends UNumber {

	private static final long serialVersionUID = -6821055240959745390L;

	private UInteger(long value) {
		super(value);
	}

	/**
	 * Reads the int as unsigned, e.g. -1 gives 4294967295.
	 */
	public static UInteger valueOf(int value) {
		return new UInteger(Integer.toUnsignedLong(value));
	}
}
