/*
 * Holds reflected metadata for one form bean class: its class, name, action path, a link to the
 * parent bean's info, and the getter entries registered through setMethod. Entries can be looked
 * up by name or by registration order.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class FormBeanInfo {
	/**
	 * メソッドの返り値のデータ型
	 */
	public enum EnumMethodType {
		/** 不明 */
		TYPE_UNDEFINE,
		TYPE_STRING,
		TYPE_INT,
		TYPE_LONG,
		TYPE_FLOAT,
		TYPE_DOUBLE,
		TYPE_BIGDECIMAL,
		TYPE_BOOLEAN,
		TYPE_TIME,
		TYPE_DATE,
		TYPE_OBJECT,	// FormParts等の入れ物
		TYPE_FORMPARTS,	// FormParts
		TYPE_UPLOADFILEBEAN,
		
		;
	};
	
	/**
	 * FormBeanのメソッドの情報
	 */
	public static class MethodInfo {
		/** メソッド名 */
		public String methodName = null;
		/** 戻り値のデータタイプ */
		public EnumMethodType methodType = null;
		/** メソッド */
		public Method method = null;
		/** そのFormbeanInfo */
		public FormBeanInfo formBeanInfo = null;
		/** 親のFormbeanInfo */
		public FormBeanInfo parentInfo = null;
		/** 配列かどうか */
		public boolean isArray = false;
	};
	
	/** 親のFormbeanInfo */
	public FormBeanInfo parentInfo = null;
	/** 親のメソッド情報 */
	public MethodInfo parentMethodInfo = null;
	
	/** アクションパス */
	public String actionName = null;
	/** Bean名 */
	public String beanName = null;
	/** Beanクラス */
	public Class<?> beanClass = null;
	/** メソッドのマップ */
	private HashMap<String, MethodInfo> methodMap = new HashMap<String, MethodInfo>();
	/** メソッドの配列 */
	private ArrayList<MethodInfo> methodArray = new ArrayList<MethodInfo>();

	/**
	 * The map and the list are both written here, so they stay in step. Registering the same name
	 * twice replaces the map entry but appends again to the list, so the count and index lookup
	 * include both.
	 */
	public void setMethod(String methodName, FormBeanInfo.MethodInfo methodInfo) {
		methodMap.put(methodName, methodInfo);
		methodArray.add(methodInfo);
	}
	
	/**
	 * メソッドの数を取得する
	 * @return メソッドの数
	 */
	public int getNumMethod() {
		return methodArray.size();
	}
	

	
	/**
	 * メソッド名からメソッド情報を取得する
	 * @param methodName メソッド名
	 * @return メソッド情報
	 */
	public FormBeanInfo.MethodInfo getMethodInfo(String methodName) {
		// Returns null when no entry was registered under that exact name.
		return methodMap.get(methodName);
	}
	
	/**
	 * インデックスからFormBeanのメソッド情報を取得する
	 * @param index インデックス
	 * @return 該当するメソッドの情報を返却
	 */
	public FormBeanInfo.MethodInfo getMethodInfo(int index) {
		// Index follows setMethod call order; outside 0 to getNumMethod()-1 the list throws
		// IndexOutOfBoundsException.
		return methodArray.get(index);
	}
	
	/**
	 * FormBeanのクラス名を取得する
	 */
	@Override
	public String toString() {
		// beanClass must be set first, otherwise this throws NullPointerException.
		return beanClass.getName();
	}
	

}
