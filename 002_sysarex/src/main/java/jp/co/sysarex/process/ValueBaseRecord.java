/*
 * Abstract serializable base for value records. Each record carries a priority and an ordered map
 * of extra key values whose keys "k" and "v" are refused. The static getKeyHash turns an array of
 * key parts into a SHA-256 digest read as a non-negative BigDecimal. The insert and delete record
 * classes use it to build their keys. One Jackson writer is shared by all calls.
 */
package jp.co.sysarex.process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class ValueBaseRecord implements Serializable {

	private static final long serialVersionUID = -3636536786970861692L;

	private static ObjectMapper mapper = new ObjectMapper();
	private static ObjectWriter objectWriter = mapper.writerFor(Object.class);

	private int priority = 1073741823;
	private LinkedHashMap<String, Object> keyValueMap = new LinkedHashMap<String, Object>();

	/****************************************************************
	 * ＫＥＹの設定。"k" と "v" は上書き禁止。
	 ****************************************************************/

	public void setKeyValue(String key, Object value) throws Exception {
		if ("k".equals(key) || "v".equals(key)) {
			throw new Exception("キー[" + key + "]は上書き禁止です。");
		} else {
			keyValueMap.put(key, value);
		}
	}

	public Object getKeyValue(String key) {
		return keyValueMap.get(key);
	}

	/**
	 * The returned set is a live view of the map, so removing from it removes entries.
	 */
	public Set<String> keyValueKeySet() {
		return keyValueMap.keySet();
	}

	/****************************************************************
	 * プライオリティー操作。
	 ****************************************************************/
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/****************************************************************
	 * キーをハッシュ化してＢＩＧＩＮＴ化する。
	 ****************************************************************/
	public static BigDecimal getKeyHash(Object[] keyValues) throws Exception {

		// SHA-256計算用、メッセージダイジェスト作成
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.reset();

		// 各値を演算。
		Object value;
		byte[] bytesWork;
		// Parts are fed in array order, so the same values in a different order give a different
		// hash.
		for (int idx = 0; idx < keyValues.length; idx++) {
			value = keyValues[idx];
			if (value != null) {
				// Values are JSON-encoded, so the string "1" (bytes "\"1\"") and the number 1
				// (bytes 1) hash differently.
				if (value instanceof String || value instanceof Number) {
					// 単純な型の処理。

					// 項目を区切りバイトで分けて、連結時の重複を避ける。
					bytesWork = objectWriter.writeValueAsBytes(value);
					md.update(bytesWork);
					bytesWork = new byte[10];
					bytesWork[4] = (byte) 0xFF;
					bytesWork[5] = (byte) 0xFF;
					bytesWork[6] = (byte) 0xFF;
					bytesWork[7] = (byte) 0xFF;
					md.update(bytesWork);

				} else if (value instanceof Date) {
					// 日付はエポックミリ秒の文字列で演算。
					Date dateValue = (Date) value;
					// Dates add only their millisecond digits and, unlike strings and numbers, add
					// no separator block.
					StringBuilder sb = new StringBuilder();
					sb.append(dateValue.getTime());
					md.update(sb.toString().getBytes("UTF-8"));
				} else {
					// Any other type, such as Boolean, aborts the whole hash.
					throw new Exception("KEYで使用できるクラスではありません。[" + value.getClass().getName() + "]");
				}
			} else {
				// A null part adds no bytes to the digest.
				bytesWork = new byte[0];
				md.update(bytesWork);
			}
		}
		// Signum 1 reads the 32 digest bytes as unsigned, so the key ranges from 0 to 2^256 - 1.
		BigInteger bi = new BigInteger(1, md.digest());
		return new BigDecimal(bi);
	}

}
