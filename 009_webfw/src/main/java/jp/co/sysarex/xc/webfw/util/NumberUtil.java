/*
 * Offers a closed-range integer check and rounding to the nearest multiple of a step within the
 * fractional part of a number.
 */
package jp.co.sysarex.xc.webfw.util;

/**
 * 数値に関するUtilityクラス
 */
public class NumberUtil {

	public NumberUtil() {

	}

	/**
	 * 整数値の範囲判定
	 * @param value
	 * @param min
	 * @param max
	 * @return
	 */
	public static boolean intRange(int value, int min, int max) {
		if(value >= min && value <= max) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 丸め処理
	 * @param value
	 * @param roundValue
	 * @return
	 */
	public static float round(float value, float roundValue) {
		return (float) round((double) value, (double) roundValue);
	}

	/**
	 * 丸め処理
	 * @param value
	 * @param roundValue
	 * @return
	 */
	public static double round(double value, double roundValue) {

		double result = 0d;

		// The cast truncates toward zero, and only the fraction is rounded.
		int intValue = (int) value;
		double decimalValue = value - intValue;

		if (decimalValue < roundValue) {
			double tempDecimalValue = decimalValue;
			if (tempDecimalValue < roundValue / 2) {
				result = intValue;
			} else {
				result = intValue + roundValue;
			}
		} else {
			// Example: 2.37 with step 0.25 gives steps 1 and remainder 0.12, below 0.125, so the
			// result is 2.25.
			double steps = Math.floor(decimalValue / roundValue);
			double tempDecimalValue = decimalValue - steps * roundValue;
			if (tempDecimalValue < roundValue / 2) {
				result = intValue + steps * roundValue;
			} else {
				result = intValue + (steps + 1) * roundValue;
			}
		}

		return result;
	}

}
