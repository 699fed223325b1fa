/*
 * Common base of the unsigned wrappers. Each subclass stores its value in one final long, and this
 * class derives the Number conversions, text form, equality and hash from that long.
 */
package jp.co.sysarex.protocol.common.unsigned;

/**
 * 符号なし整数の共通部分。値は long で保持します。
 * (UByte / UShort / UInteger は符号なしの値そのもの、ULong は64ビットをそのまま保持します)
 */
public abstract class UNumber extends Number {

	private static final long serialVersionUID = 1L;

	protected final long value;

	protected UNumber(long value) {
		this.value = value;
	}

	@Override
	public int intValue() {
		// The cast keeps the low 32 bits, so a UInteger of 4294967295 gives -1.
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}

	@Override
	public float floatValue() {
		return value;
	}

	@Override
	public double doubleValue() {
		return value;
	}

	@Override
	public String toString() {
		return Long.toString(value);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality requires the exact same class, so a UByte of 1 never equals a UShort of 1;
		// hashCode uses the same long, so it stays consistent with equals.
		return obj != null && obj.getClass() == getClass() && ((UNumber) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}
}
