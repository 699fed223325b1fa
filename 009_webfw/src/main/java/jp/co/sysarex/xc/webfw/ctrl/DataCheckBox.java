/*
 * Form part that tracks which checkbox keys are selected, an optional value for each selected key,
 * and two flags. Its whole state round-trips through a string: toString serializes the object with
 * ObjectUtil, and init restores all four fields from such a string. Keys are kept in a HashSet, so
 * they have no order.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.ObjectUtil;

/**
 * チェックボックスの選択状態と選択項目に紐づく値を保持するフォーム部品になります.<br>
 * 状態は直列化した文字列との間で相互に変換されます.
 */
public class DataCheckBox extends FormParts{
	/**
	 * 基本シリアル
	 */
	private static final long serialVersionUID = -5155553005220891918L;
	
	//選択リスト
	private HashSet<String> dataSet = new HashSet<String>();
	//選択項目
	private HashMap<String,Object> dataMap = new HashMap<String,Object>();
	/**
	 * Both flags are only set and read here; they are carried across the string round trip with
	 * the selections.
	 */
	private boolean isFullData = false;
	private boolean isLimitError = false;
	@Override
	public void init(String value){
		try {
			if(value != null){
				DataCheckBox obj = (DataCheckBox)ObjectUtil.toObject(value);
				this.dataSet = obj.dataSet;
				this.dataMap = obj.dataMap;
				this.isFullData = obj.isFullData;
				this.isLimitError = obj.isLimitError;
			}
		} catch (IOException e) {
			XCWebFwLog.error(e);
		} catch (ClassNotFoundException e) {
			XCWebFwLog.error(e);
		}
	}
	@Override
	public String toString(){
		try {
			// On a serialization failure the error is logged and an empty string is returned
			// instead of the encoded state.
			return ObjectUtil.toString(this);
		} catch (IOException e) {
			XCWebFwLog.error(e);
		}
		return "";
	}
	public void setCheck(String key){
		if(!this.dataSet.contains(key)){
			this.dataSet.add(key);
		}
	}
	/**
	 * A key that is already checked has its value replaced. The one-argument setCheck never
	 * touches dataMap, so getData returns null for keys checked only that way.
	 */
	public void setCheck(String key,Object value){
		if(!this.dataSet.contains(key)){
			this.dataSet.add(key);
			this.dataMap.put(key, value);
		}else{
			this.dataSet.remove(key);
			this.dataMap.remove(key);
			this.dataSet.add(key);
			this.dataMap.put(key, value);
		}
	}
	/**
	 * Removes both the key and its value; an unchecked key is a no-op.
	 */
	public void removeCheck(String key){
		if(this.dataSet.contains(key)){
			this.dataSet.remove(key);
			this.dataMap.remove(key);
		}
	}
	public void setCheck(String[] keys){
		for(int i=0;keys != null && i<keys.length;i++){
			setCheck(keys[i]);
		}
	}
	public boolean isCheck(String key){
		if(this.dataSet.contains(key)){
			return true;
		}
		return false;
	}
	public void clear(){
		this.dataSet.clear();
		this.dataMap.clear();
	}
	/**
	 * The array's order follows HashSet iteration, not the order in which keys were checked.
	 */
	public String[] getCheckList(){
		ArrayList<String> array = new ArrayList<String>();
		for(String key : this.dataSet){
			array.add(key);
		}
		return array.toArray(new String[array.size()]);
	}
	public Object getData(String key){
		return dataMap.get(key);
	}
	public boolean isFullData() {
		return this.isFullData;
	}
	public void setFullData(boolean isFullData) {
		this.isFullData = isFullData;
	}
	public boolean isLimitError() {
		return this.isLimitError;
	}
	public void setLimitError(boolean isLimitError) {
		this.isLimitError = isLimitError;
	}
}
