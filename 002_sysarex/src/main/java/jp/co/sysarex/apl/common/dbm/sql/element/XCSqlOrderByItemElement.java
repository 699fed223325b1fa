package jp.co.sysarex.apl.common.dbm.sql.element;

import jp.co.sysarex.apl.common.dbm.sql.XCSqlElement;
import jp.co.sysarex.apl.common.dbm.sql.XCSqlExecuteParams;

/**
 * order by項目の処理を保持するクラス
 *
 */
public class XCSqlOrderByItemElement extends XCSqlElement {
	/**
	 * Serial
	 */
	private static final long serialVersionUID = 7880784182495485934L;

	/** 昇順 or 降順 */
    protected boolean isDesc = false;

	/**
	 * 実行モジュール
	 *
	 * @param params 実行パラメータ
	 * @exception Exception
	 */
	@Override
	public Object execute(XCSqlExecuteParams params) throws Exception {
		Object result = null;
        XCSqlElement[] childs = this.getChild();

        // Returns the last child's result, or null when there are no children. The isDesc flag
        // plays no part in evaluation here.
        for (XCSqlElement child : childs) {
            result = child.execute(params);
        }
		return result;
	}

	/**
	 * 降順フラグを返す
	 * @return 降順フラグ（true：降順、false：昇順）
	 */
	public boolean isDesc() {
		return this.isDesc;
	}

	/**
	 * 降順フラグを設定する
	 * @param isDesc 降順フラグ（true：降順、false：昇順）
	 */
	public void setDesc(boolean isDesc) {
		this.isDesc = isDesc;
	}
}
