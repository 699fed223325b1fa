package jp.co.sysarex.xc.webfw.ctrl.validator;

import java.io.Serializable;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;

/**
 * {@code ValidatorInfo} Validatorの情報.<br>
 */
public class ValidatorInfo implements Serializable {

	/** シリアライズキー */
	private static final long serialVersionUID = 1L;

	/** リクエスト情報 */
	public ActionInfo actionInfo = null;

	/** Command名 */
	public String commandName = null;

	/** 同期実行するかどうか */
	public boolean isSyncProcess = false;

	/** 同期実行用の特殊名称 */
	public String syncName = null;

	/** validatorのクラス */
	public Class<?> commandClass = null;

}
