package jp.co.sysarex.protocol.common.unsigned;

import java.math.BigInteger;

/**
 * 符号なし64ビット整数 (0 - 18446744073709551615)
 */
public final class ULong extends Number {

	private static final long serialVersionUID = 8254330907417383067L;

	/** The 64 bits as read; only the reading of them is unsigned. */
	private final long value;

	private ULong(long value) {
		this.value = value;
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
	public int intValue() {
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return toBigInteger().floatValue();
	}

	@Override
	public double doubleValue() {
		return toBigInteger().doubleValue();
	}

	@Override
	public String toString() {
		return Long.toUnsignedString(value);
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof ULong) && ((ULong) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}
}
