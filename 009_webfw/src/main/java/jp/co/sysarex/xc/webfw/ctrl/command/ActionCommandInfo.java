package jp.co.sysarex.xc.webfw.ctrl.command;

import java.io.Serializable;

import jp.co.sysarex.xc.webfw.ctrl.ActionInfo;

/**
 * コマンド情報<br>
 */
public class ActionCommandInfo implements Serializable{
	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * アクション情報
	 */
	public ActionInfo actionInfo = null;
	
	/**
	 * コマンド名称<br>
	 */
	public String commandName = null;
	
	/**
	 * 名称<br>
	 */
	public String name = null;
	
	/**
	 * 排他制御の指示<br>
	 */
	public boolean isSyncProcess = false;
	
	/**
	 * 排他制御する際の名称<br>
	 */
	public String syncName = null;
	
	/**
	 * コマンドクラス
	 */
	public Class<?> commandClass = null;
	
	/**
	 * バリデータ名称<br>
	 */
	public String validatorName = null;
	
	/**
	 * バリデータクラス
	 */
	public Class<?> validatorClass = null;
	
}
