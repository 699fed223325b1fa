/*
 * Unsigned 64-bit wrapper that keeps the raw bits and changes only the methods whose result
 * depends on reading them as unsigned. The float, double and string forms go through an unsigned
 * conversion, while the inherited longValue and intValue return the raw bits, so
 * valueOf(-1).longValue() is -1.
 */
package jp.co.sysarex.protocol.common.unsigned;

import java.math.BigInteger;

/**
 * 符号なし64ビット整数 (0 - 18446744073709551615)
 */
public final class ULong extends UNumber {

	private static final long serialVersionUID = 8254330907417383067L;

	/** The 64 bits are kept as read; only the reading of them is unsigned. */
	private ULong(long value) {
		super(value);
	}

	/**
	 * Reads the long as unsigned, e.g. -1 gives 18446744073709551615.
	 */
	public static ULong valueOf(long value) {
		return new ULong(value);
	}

	/**
	 * The value as a BigInteger, since it may exceed Long.MAX_VALUE.
	 */
	private BigInteger toBigInteger() {
		return new BigInteger(Long.toUnsignedString(value));
	}

	@Override
	public float floatValue() {
		// Going through BigInteger makes the float and double forms positive; for example, -1
		// gives about 1.8e19 instead of -1.0.
		return toBigInteger().floatValue();
	}

	@Override
	public double doubleValue() {
		return toBigInteger().doubleValue();
	}

	@Override
	public String toString() {
		// This overrides the signed Long.toString used in UNumber, which would show negative text
		// for values above Long.MAX_VALUE.
		return Long.toUnsignedString(value);
	}
}
