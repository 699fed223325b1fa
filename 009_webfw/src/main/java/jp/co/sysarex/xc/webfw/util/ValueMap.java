package jp.co.sysarex.xc.webfw.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * ValueMap class
 * 値保持Map。
 * valueMapの構造は　valueMap<valueType, HashMap<key, value>>
 *
 */
public class ValueMap implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 7220350093472711529L;

	/**
	 * EnumValueType enum
	 * 値保持Mapの種類
	 */
	public static enum EnumValueType {
		TYPE_PUBLIC,
		TYPE_CELL,
		TYPE_IMAGE,
		TYPE_SVG,
		TYPE_PHOTO;
	}

	/**
	 * valueMap 値保持マップ
	 */
	public HashMap<EnumValueType, HashMap<String, Object>> valueMap = new HashMap<EnumValueType, HashMap<String, Object>>();

	/**
	 * Constructor ValueMap
	 * コンストラクタ
	 *
	 */
	public ValueMap() {

		// TYPE_PUBLIC is not created here; set creates its map on first use.
		valueMap.put(EnumValueType.TYPE_CELL, new HashMap<String, Object>());
		valueMap.put(EnumValueType.TYPE_IMAGE, new HashMap<String, Object>());
		valueMap.put(EnumValueType.TYPE_SVG, new HashMap<String, Object>());
		valueMap.put(EnumValueType.TYPE_PHOTO, new HashMap<String, Object>());
	}

	/**
	 * set void
	 * 値保持Mapへ値をセット
	 *
	 * @param type ValueTypeのenum
	 * @param key valueType内のhashMapのkey(idなど)
	 * @param value 保持する値
	 */
	public void set(EnumValueType type, String key, Serializable value) {

		// Creates a missing inner map on demand, so set works for every EnumValueType.
		HashMap<String, Object> map = valueMap.get(type);
		if (map == null) {

			map = new HashMap<String, Object>();
			valueMap.put(type, map);
		}

		// Values are limited to Serializable at this point so that ValueMap as a whole can be
		// serialized.
		map.put(key, value);
	}

	/**
	 * get Object
	 * 値保持Mapから値を取得
	 *
	 * @param type ValueTypeのenum
	 * @param key valueType内のhashMapのkey(idなど)
	 * @return 保持する値
	 */
	public Object get(EnumValueType type, String key) {

		HashMap<String, Object> map = valueMap.get(type);
		// Returns null both for an absent type or key and for a stored null.
		if (map != null) return map.get(key);
		return null;
	}
}
