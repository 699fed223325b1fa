/*
 * Evaluates a binary AND or OR over the first two child elements. Both children are executed
 * before the operator is checked. If either result is not a Boolean, an XCSqlException naming the
 * two result classes is thrown; otherwise the answer is returned as a Boolean.
 */
package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlException;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * 論理演算子：「and」、「or」を判定（実行）するクラス
 *
 */
public class XCSqlOpLogicElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** 演算子の種別 */
	protected EnumXCSqlOpLogicType opType = null;
	/** 比較対象データ */
	protected Object value = null;
	/** 演算子名 */
	protected String name = null;

	/**
	 * 論理演算子のコンストラクタ
	 * @param opType 論理演算子の種別
	 * @param name 演算子名
	 */
	public XCSqlOpLogicElement(EnumXCSqlOpLogicType opType, String name) {
		this.opType = opType;
		this.name = name;
	}

	public EnumXCSqlOpLogicType getType() {
		return this.opType;
	}

	/**
	 * 実行モジュール
	 *
	 * @param params 実行パラメータ
	 * @return true or false
	 * @exception Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception {
        // Only the first two children are used and any further children are ignored; fewer than
        // two is treated as a broken structure.
        XCSqlElement[] childs = this.getChild();
		if (childs.length < 2) {
			throw new XCSqlException("論理演算の構成が異常です。");
		}
		// Stays false when opType is neither OP_AND nor OP_OR, so such an operator yields false
		// without looking at the operands.
		Object result = false;
		XCSqlElement p1 = childs[0];
		XCSqlElement p2 = childs[1];
		// Both operands are executed here, so the right side runs even when the left already
		// decides the outcome, e.g. false AND x still executes x.
		Object v1 = p1.execute(params);
		Object v2 = p2.execute(params);

		if (this.opType == EnumXCSqlOpLogicType.OP_AND) {
			if ((v1 instanceof Boolean) && (v2 instanceof Boolean)) {
				Boolean b1 = (Boolean) v1;
				Boolean b2 = (Boolean) v2;
				if (b1 == null || b2 == null) {
					throw new XCSqlException("AND演算異常:null");
				}
				if (b1 != null && b2 != null) {
					if (b1.booleanValue() == true && b2.booleanValue() == true) {
						result = true;
					}
				}
			} else {
				// A null operand fails the instanceof test, so it arrives here and is reported as
				// "null" in the message.
				throw new XCSqlException("["
						+ (v1 != null ? v1.getClass().getName() : "null") + "]["
						+ (v2 != null ? v2.getClass().getName() : "null")
						+ "]AND演算異常");
			}
		} else if (this.opType == EnumXCSqlOpLogicType.OP_OR) {
			if ((v1 instanceof Boolean) && (v2 instanceof Boolean)) {
				Boolean b1 = (Boolean) v1;
				Boolean b2 = (Boolean) v2;
				if (b1 == null || b2 == null) {
					throw new XCSqlException("OR演算異常:null");
				}
				if (b1 != null && b2 != null) {
					if (b1.booleanValue() || b2.booleanValue()) {

						result = true;
					}
				}
			} else {
				throw new XCSqlException("["
						+ (v1 != null ? v1.getClass().getName() : "null") + "]["
						+ (v2 != null ? v2.getClass().getName() : "null")
						+ "]OR演算異常");
			}
		}

		return result;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
