/*
 * Unsigned 8-bit wrapper; its only factory masks the byte to 0-255 before storing it in the shared
 * long.
 */
package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし8ビット整数 (0 - 255)
 */
public final class UByte extends UNumber {

	private static final long serialVersionUID = -4726413170418206561L;

	private UByte(long value) {
		super(value);
	}

	/**
	 * Reads the byte as unsigned, e.g. (byte)0xFF gives 255.
	 */
	public static UByte valueOf(byte value) {
		return new UByte(value & 0xFF);
	}
}
