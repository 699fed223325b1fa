/*
 * Holds one action element of the action XML. Id, path, bean class name and the session flags are
 * public fields. Commands, views and filters are added only through the package-private add
 * methods that ActionManager calls. Commands and views keep definition order in LinkedHashMaps,
 * and filters keep definition order in a list read by index.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.xc.webfw.ctrl.command.ActionCommandInfo;
import jp.co.sysarex.xc.webfw.ctrl.filter.ActionFilterInfo;

/**
 * <pre>
 * アクション定義情報
 * </pre>
 * アクション定義XMLの&lt;action&gt;要素1件分の情報。<br>
 */
public class ActionInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** アクションID */
	public String id = null;

	/** アクションのパス(コンテキストからの相対パス、例: /app/login/) */
	public String path = null;

	/** フォームBeanのクラス名 */
	public String beanName = null;

	/** セッションを使用するか */
	public boolean isSession = true;

	/** セッションファイルを作成しないか */
	public boolean noSessionFile = false;

	/** コマンド情報(コマンド名→コマンド情報) */
	private LinkedHashMap<String, ActionCommandInfo> commandMap = new LinkedHashMap<String, ActionCommandInfo>();

	/** 画面情報(画面名→画面情報) */
	private LinkedHashMap<String, ActionViewInfo> viewMap = new LinkedHashMap<String, ActionViewInfo>();

	/** フィルタ情報(定義順) */
	private ArrayList<ActionFilterInfo> filterList = new ArrayList<ActionFilterInfo>();

	public ActionInfo()
	{
	}

	/**
	 * セッションファイルを作成しないかを返す
	 * @return 作成しない場合true
	 */
	public boolean isNoSessionFile()
	{
		return noSessionFile;
	}

	/**
	 * フィルタ数を返す
	 * @return フィルタ数
	 */
	public int getFilterNum()
	{
		return filterList.size();
	}

	/**
	 * フィルタ情報を返す
	 * @param index 定義順のインデックス
	 * @return フィルタ情報
	 */
	public ActionFilterInfo getFilter(int index)
	{
		return filterList.get(index);
	}

	/**
	 * 画面情報を返す
	 * @param viewName 画面名
	 * @return 画面情報(未定義の場合null)
	 */
	public ActionViewInfo getViewInfo(String viewName)
	{
		return viewMap.get(viewName);
	}

	/**
	 * コマンド情報を返す
	 * @param commandName コマンド名
	 * @return コマンド情報(未定義の場合null)
	 */
	public ActionCommandInfo getCommandInfo(String commandName)
	{
		return commandMap.get(commandName);
	}

	/**
	 * 最初に定義されたコマンド情報を返す
	 * @return コマンド情報(コマンドがない場合null)
	 */
	ActionCommandInfo getFirstCommandInfo()
	{
		// Returns the first value in insertion order, which is the first command element in the
		// XML, or null when there are none.
		for(ActionCommandInfo commandInfo : commandMap.values()) {
			return commandInfo;
		}
		return null;
	}

	void addCommandInfo(ActionCommandInfo commandInfo)
	{
		// Keyed by the command's element name; a repeated name replaces the earlier command but
		// keeps the original position in iteration order.
		commandMap.put(commandInfo.commandName, commandInfo);
	}

	void addViewInfo(String viewName, ActionViewInfo viewInfo)
	{
		// A repeated view name replaces the earlier view.
		viewMap.put(viewName, viewInfo);
	}

	void addFilter(ActionFilterInfo filterInfo)
	{
		// Duplicates are kept, so a filter listed twice is counted twice by getFilterNum.
		filterList.add(filterInfo);
	}

	@Override
	public String toString()
	{
		return "ActionInfo[id=" + id + ", path=" + path + ", bean=" + beanName + "]";
	}
}
