/*
 * Computes an aggregate over rows by being executed once per row: each call evaluates the
 * children, folds the last child's value into the running total kept for the current group key,
 * and returns that total. Totals live in valueMap for the life of the instance and are never
 * cleared in this class. With DISTINCT, each value is fingerprinted with SHA-256 over its JSON
 * form, and a repeat within the same group returns the current total unchanged. For OP_NONE, a
 * non-repeated child value passes through unchanged.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * 集約関数Element
 *
 *
 */
public class XCSqlFunctionAggrElement extends XCSqlElement {

	/** UID */
	private static final long serialVersionUID = 7880784182495485934L;

	/** 演算子のタイプ */
	protected  EnumXCSqlFunctionAggrType opType = null;

	/** グループ毎の集計値 */
	private HashMap<BigInteger, Object> valueMap = new HashMap<BigInteger, Object>();

	/** 自身のグループで互いに同じ場合は、計算しないで、現在の集計値を返す */
	private HashMap<BigInteger, HashMap<BigInteger, Object>> distinctValueMap = null;

	/** 名前 */
	private String name = null;

	/** DISTINCTですか */
	private boolean isDistinct = false;

	/** SHA256で判定 */
	private MessageDigest msgDigest = null;

	/** JsonObjectMapper */
	private ObjectMapper mapper = new ObjectMapper();

	/** ObjectWriter */
	private ObjectWriter objectWriter = mapper.writerFor(Object.class);


	/**
	 *
	 * @param opType 演算子のタイプ
	 * @param name 名前
	 * @param isDistinct DISTINCTですか
	 */
	public XCSqlFunctionAggrElement(
			EnumXCSqlFunctionAggrType opType,
			String name,
			boolean isDistinct) {
		this.opType = opType;
		this.name = name;
		this.isDistinct = isDistinct;
		if(isDistinct){
			distinctValueMap = new HashMap<BigInteger, HashMap<BigInteger, Object>>();
			try {
				// SHA-256 is an algorithm every Java platform must provide, so this catch is not
				// expected to run; the digest is used only when isDistinct is set.
				msgDigest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 当該Elementの処理を実行する
	 * @throws Exception
	 */
	public Object execute(XCSqlExecuteParams params) throws Exception {

		XCSqlElement[] childs = this.getChild();


		// Rows of different groups keep separate totals and separate distinct sets under this key.
		BigInteger groupKey = params.getCurrentGroupKey();

		Object result = null;

		/* 子要素の関数を実行する */
		for(XCSqlElement child:childs){

			// With several children, only the last child's value is aggregated.
			result = child.execute(params);
		}

		BigInteger distinctKey = null;
		HashMap<BigInteger, Object>  distinctMap = null;

		/* DISTINCT型の場合、同じグループで、同じものが取り出される場合は、現在の集計値を返す。 */
		if(isDistinct){
			distinctMap = distinctValueMap.get(groupKey);

			if(distinctMap == null){
				distinctMap = new HashMap<BigInteger, Object>();
				distinctValueMap.put(groupKey, distinctMap);
			}

			msgDigest.reset();

			/* 計算する */
			byte[] bytes = objectWriter.writeValueAsBytes(result);
			msgDigest.update(bytes);
			// The same fixed suffix is hashed after every value, so equal JSON forms, e.g. 5
			// twice, give equal keys.
			msgDigest.update(new byte[]{0,0,0,0,-1,-1,-1,-1,0,0});

			/* 計算キーを持つ*/
			distinctKey = new BigInteger(1, msgDigest.digest());

			/* 同じものが見つかった場合は、計算しないで現在の集計値を返す */
			if(distinctMap.get(distinctKey) != null){
				// A repeat leaves the total as it is, so COUNT(DISTINCT) over 1, 1, 2 ends at 2.
				return valueMap.get(groupKey);
			}
		}

		if(opType == EnumXCSqlFunctionAggrType.OP_SUM){
			// Non-numeric results are skipped, e.g. 2, a string and 3.5 sum to 5.5, and a group
			// that has seen no numbers stays null.
			BigDecimal value = (BigDecimal) valueMap.get(groupKey);

			if(result instanceof Number){

				BigDecimal v = numberToBigDecimal((Number) result);

				/*初期時の処理 */
				if(value == null){
					value = v;
				}else{
					value = value.add(v);
				}
			}

			/* 値があれば保持する */
			if(value != null){
				valueMap.put(groupKey, value);
			}

			result = valueMap.get(groupKey);

		}else if(opType == EnumXCSqlFunctionAggrType.OP_MIN){

			Object value = valueMap.get(groupKey);

			// Numbers compare as BigDecimal and strings lexicographically; a null result is
			// skipped, and a number meeting a stored string, or the reverse, raises an exception.
			if(  (result instanceof Number)
			   &&((value == null)||(value instanceof Number))){

				// The cast holds because this branch stores only BigDecimal values for numbers.
				BigDecimal v1 = (BigDecimal) value;
				BigDecimal v2 = numberToBigDecimal((Number) result);

				if(v1 == null){
					v1 = v2;
				}

				value = v1.min(v2);
				valueMap.put(groupKey, value);
			}else if(  (result instanceof String)
					 &&((value == null)||(value instanceof String))){

				String v1 = (String) value;
				String v2 = (String) result;

				if(v1 == null){
					v1 = v2;
				}

				// A tie or a smaller string takes the new value, e.g. b then a keeps a.
				if(v1.compareTo(v2) >= 0){
					v1 = v2;
				}

				valueMap.put(groupKey, v1);
			}else if(result != null ){
				throw new XCSqlException(name
						+":型異常:"
						+getCls(value)
						+":"
						+getCls(result)
						+"は演算できません。型CASTを行うか登録されているデータの型を確認してください。");
			}

			result = valueMap.get(groupKey);

		}else if(opType == EnumXCSqlFunctionAggrType.OP_MAX){

			Object value = valueMap.get(groupKey);

			// Mirrors MIN, using max and the same type rules.
			if(  (result instanceof Number)
			   &&((value == null)||(value instanceof Number))){

				BigDecimal v1 = (BigDecimal) value;
				BigDecimal v2 = numberToBigDecimal((Number) result);

				if(v1 == null){
					v1 = v2;
				}

				value = v1.max(v2);
				valueMap.put(groupKey, value);
			}else if(  (result instanceof String)
					 &&((value == null)||(value instanceof String))){

				String v1 = (String) value;
				String v2 = (String) result;

				if(v1 == null){
					v1 = v2;
				}

				// A tie or a larger string takes the new value, e.g. a then b keeps b.
				if(v1.compareTo(v2) <= 0){
					v1 = v2;
				}

				valueMap.put(groupKey, v1);
			}else if(result != null ){
				throw new XCSqlException(name
						+":型異常:"
						+getCls(value)
						+":"
						+getCls(result)+
						"は演算できません。型CASTを行うか登録されているデータの型を確認してください。");
			}

			result = valueMap.get(groupKey);

		}else if(opType == EnumXCSqlFunctionAggrType.OP_COUNT){
			BigDecimal value = (BigDecimal) valueMap.get(groupKey);

			if(value == null){
				value = BigDecimal.ZERO;
			}

			// Every row counts, null values included, so three rows with one null count 3.
			value = value.add(BigDecimal.ONE);

			if(value != null){
				valueMap.put(groupKey, value);
			}

			result = valueMap.get(groupKey);
		}

		// Records this value's hash so a later equal value in the same group is not aggregated again.
		if(isDistinct){
			distinctMap.put(distinctKey, result);
		}

		return result;
	}

	/**
	 * 名前を返す
	 *
	 * @return 名前
	 */
	@Override
	public String toString() {
		return name;
	}
}
