/*
 * Carries the shared state for one evaluation: a data object that getValue searches when it is a
 * HashMap, a public work queue, and an optional function-result cache held by reference. Name
 * lookup strips any prefix up to the last '!' in map keys, unless the requested name itself
 * contains '!'.
 */
package jp.co.sysarex.apl.expr.element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * 実行時の共通のパラメータ値を格納します。<br>
 * パラメータ値や、作業用のメモリーキュー等が設定されます。<br>
 *
 */
public class XCGStmtParam extends XCGElement {
	private static final long serialVersionUID = -1410759500409324977L;
	private Object data = null;
	public LinkedList<Object> queue = new LinkedList<Object>();
	private XCGFunctionCacheParam functionCache = null; 
	
	/**
	 * パラメータ値を設定します。<br>
	 */
	public void setData(Object _data) {
		this.data = _data;
	}

    /**
     * 格納された値から識別名と対応する値を検索して返します。<br>
     * 識別名に「!」が含まれる場合はキー全体で、含まれない場合は最後の「!」より後ろの項目名で検索します。<br>
     * ワイルドカード「*」を識別名に使用することで複数の項目を対象にできます。<br>
     * @param params 共通パラメータです。
     * @param name 識別名が指定されます。
     * @return 対応する値が取得できなければNullが返されます。<br>
     * ワイルドカード指定時は、対応するパラメータ値が列挙のArray型で返されます。<br>
     */
	public Object getValue(XCGStmtParam params, String name) {
		Object result = null;
		// The map is read from the params argument, not from this instance. If that data is not a
		// HashMap, the result is null.
		if ( params.data instanceof HashMap ) {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> map = (HashMap<String,Object>)params.data;
			if ( name.indexOf("*") != -1 ) {	// ワイルドカードの場合
				// Only '*' is converted to '.*'; other regex characters in the name keep their
				// meaning, so '.' matches any character. A key is taken when either the whole key
				// or its part after the last '!' matches. The order of the results follows HashMap
				// iteration and is unspecified.
				String pat = name.replaceAll("\\*", "\\.\\*");
				Pattern p = Pattern.compile(pat);
			
				ArrayList<Object> array = new ArrayList<Object>();
				for ( String keyName : map.keySet() ) {
					if ( p.matcher(keyName).matches() == true ) {
						Object obj = map.get(keyName);
						array.add(_toRetVal(obj));
						continue;
					}
					
					String s = keyName.substring(keyName.lastIndexOf("!")+1, keyName.length());
					if ( p.matcher(s).matches() == true ) {
						Object obj = map.get(keyName);
						array.add(_toRetVal(obj));
						continue;
					}
				}		
				result = array;
			}else {
				Object obj = null;
				if ( name.lastIndexOf("!") == -1 ) {
					// The first key whose last segment equals name wins. When several keys match,
					// which one is taken depends on HashMap iteration order.
					for ( String keyName : map.keySet() ) {
						String s = keyName.substring(keyName.lastIndexOf("!")+1, keyName.length());
						if ( s.equals(name) ) {
							obj = map.get(keyName);
							break;
						}
					}
				}else {
					obj = map.get(name);
				}
				result = _toRetVal(obj);
			}
		}
        return result;
	}	
	
	/**
	 * 処理結果のキャッシュを保持するクラスを設定します。<br>
	 * @param functionCache キャッシュボリュームが設定されます。
	 */
	public void setFunctionCache(XCGFunctionCacheParam functionCache) {
		this.functionCache = functionCache;
	}
	
	/**
	 * キャッシュボリュームを返します。
	 * @return キャッシュボリュームが返されます。
	 */
	public XCGFunctionCacheParam getFunctionCache() {
		return this.functionCache;
	}
}
