/*
 * Stores error messages per form field name, lower-cased and kept in insertion order, together
 * with a general error flag that the setters raise. isError(name) rebuilds a tree from the stored
 * keys on every call. parseErrorMap splits each key at "." and uses
 * FormBeanUtil.parseStringIndexValue to find indexed segments, building fileValue nodes with named
 * children and indexed element lists. getValue2 walks that tree along the requested name, and
 * isError searches the matched nodes breadth-first for any leaf carrying a value. A query for a
 * parent name is therefore true when any field nested under it has a message.
 */
package jp.co.sysarex.xc.webfw.ctrl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil;

/**
 * フォームに存在するエラー情報を保持するクラスになります.<br>
 * 存在する情報はすべて文字列情報として保持するものとします.<br>
 * 
 * 
 */
public class ErrorMap implements Serializable{
	/**
	 *  基本シリアル
	 */
	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = ErrorMap.class.getName();
	
	//エラーの有無
	private boolean isError = false;
	//エラー情報の格納マップ
	private LinkedHashMap<String,Object> errorMap = new LinkedHashMap<String,Object>();

	/**
	 * エラーマップ情報の一意性を確保するためのインメモリ型のデータ構造
	 *
	 */
	private class fileValue{
		/**
		 * -1 means the node is not an element of an indexed list.
		 */
		public int index=-1;
		public String fullKeyName=null;
		public String keyName=null;
		public Object value=null;
		public boolean isArray=false;
		public boolean isValue=false;
		/**
		 * Elements of an indexed node; getArray finds one by a linear scan on index, returning
		 * null when absent.
		 */
		public ArrayList<fileValue> array = new ArrayList<fileValue>();
		/**
		 * Named child nodes of a non-indexed node.
		 */
		public HashMap<String,fileValue> map = new HashMap<String,fileValue>();
		@SuppressWarnings("unused")
		public fileValue(){
			
		}
		public void add(fileValue value){
			this.array.add(value);
		}
		public fileValue getArray(int idx){
			for(int i=0;i<this.array.size();i++){
				fileValue file = this.array.get(i);
				if(file.index == idx){
					return file;
				}
			}
			return null;
		}
		public void put(String name,fileValue file){
			this.map.put(name, file);
		}
		public fileValue get(String name){
			return this.map.get(name);
		}
		@Override
		public String toString(){
			// Indexed nodes print as name[count] followed by each element in braces; other nodes
			// print fullKeyName:value followed by their children.
			if(this.isArray){
				StringBuilder sb =new StringBuilder();
				for(int i=0;i<this.array.size();i++){
					sb.append("{"+this.array.get(i)+"}");
				}
				return keyName+"["+this.array.size()+"]"+sb.toString();
			}else{
				StringBuilder sb =new StringBuilder();
				Set<String> keySet =this.map.keySet();
				Iterator<String> iterator = keySet.iterator();
				while(iterator.hasNext()){
					String valueKeyName = iterator.next();
					sb.append("{"+this.map.get(valueKeyName)+"}");
				}
				return fullKeyName+":"+this.value+sb.toString();
			}
		}
	}
	/**
	 * コンストラクタ. <br>
	 * 
	 */
	public ErrorMap(){
		
	}
	/**
	 * エラーメッセージを格納します.<br>
	 * 
	 * @param name
	 * @param msg
	 * 
	 */
	public void setErrorMsg(String name,String msg){
		// A null or empty name or message is ignored; setting a name that already exists replaces
		// its message.
		if(name == null || "".equals(name)){
			return;
		}
		if(msg == null || "".equals(msg)){
			return;
		}
		// Lower-casing makes all lookups case-insensitive: "UserName" and "username" share one
		// entry.
		String lowName = name.toLowerCase();
		this.errorMap.put(lowName,msg);
		
		setError(true);
	}
	/**
	 * 指定された項目のエラー情報を削除します.<br>
	 * 
	 * @param name
	 * 
	 */
	public void removeErrorMsg(String name){
		if(name == null || "".equals(name)){
			return;
		}
		String lowName = name.toLowerCase();
		this.errorMap.remove(lowName);
		
		setError(true);
	}
	/**
	 * 格納されているエラーメッセージをすべて削除します.<br>
	 * 
	 */
	public void clearErrorMsg(){
		// Only the messages are cleared; the isError() flag stays as it was until setError changes
		// it.
		this.errorMap.clear();
	}
	/**
	 * エラーメッセージを既存の項目に格納します.<br>
	 * 既存のメッセージがある場合は、その後ろに連結します.<br>
	 * 
	 * @param name
	 * @param msg
	 */
	public void addErrorMsg(String name,String msg){
		if(name == null || "".equals(name)){
			return;
		}
		if(msg == null || "".equals(msg)){
			return;
		}
		String lowName = name.toLowerCase();
		
		// Messages are joined with no separator: adding "A" and then "B" stores "AB".
		String message = (String) this.errorMap.get(lowName);
		if(message != null){
			message = message + msg;
		}else{
			message = msg;
		}
		this.errorMap.put(lowName,message);
		
		setError(true);
	}
	/**
	 * 格納されているエラーのメッセージを文字列の配列として取得します.<br>
	 * 
	 * @return エラーメッセージの配列
	 */
	public String[] getErrorMsgList(){
		// Each isError(key) call rebuilds the whole tree, so this costs roughly the square of the
		// number of entries.
		ArrayList<String> list = new ArrayList<String>();
		Set<String> keySet = this.errorMap.keySet();
		for(String key : keySet){
			if(this.isError(key)){
				list.add(getErrorMsg(key));
			}
		}
		return list.toArray(new String[0]);
	}
	/**
	 * 対象の要素名に対するエラーメッセージを取得します.<br>
	 * 
	 * @param name 対象の要素名
	 * @return エラーメッセージ
	 * 
	 */
	public String getErrorMsg(String name){
		// name must be non-null; the method returns "" when no entry exists or the entry is not a
		// String.
		String lowName = name.toLowerCase();
		
		Object result = this.errorMap.get(lowName);
		if(result != null && result instanceof String){
			String value = (String)result;
			return value;
		}
		return "";
	}
	/**
	 * 対象の要素名に対するエラーの有無を取得します.<br>
	 * 
	 * 
	 * @return true...エラーの発生有,false...エラーの発生無
	 */
	public boolean isError(String name){
		// A null name makes getValue2 return null, so the result is false.
		boolean result = false;
		if(name != null){
			name = name.toLowerCase();
		}
		//Mapの情報にして開始
		HashMap<String,FormBeanUtil.Value> dataMap = new HashMap<String,FormBeanUtil.Value>();
		Set<String> fieldSet = this.errorMap.keySet();
		Iterator<String> iterator = fieldSet.iterator();
		while(iterator.hasNext()){
			String keyName = iterator.next();
			FormBeanUtil.Value value = new FormBeanUtil.Value();
			value.keyName = keyName;
			value.value = this.errorMap.get(keyName);
			dataMap.put(keyName, value);
		}
		
		//rootNodeは特別枠
		fileValue rootfile = parseErrorMap(null,dataMap);
		
		
		//Queueを使い幅優先探索で探索する
		
		Queue<fileValue> queue = new LinkedList<fileValue>();
		// Seeds the search with every node matching name; no match gives null and the result stays
		// false.
		fileValue[] resultfileList = getValue2(rootfile,name);
		for(int i=0;resultfileList != null && i<resultfileList.length;i++){
			fileValue value = resultfileList[i];
			queue.offer(value);
		}
		
		while(queue.size() > 0){
			fileValue value = queue.poll();
			// Any node in the matched subtrees that holds a non-null value counts as an error.
			if(value.isValue && value.value != null){
				result = true;
				break;
			}
			for(int i=0;i<value.array.size();i++){
				fileValue childfile = value.array.get(i);
				queue.offer(childfile);
			}
			Set<String> set =value.map.keySet();
			Iterator<String> ite = set.iterator();
			while(ite.hasNext()){
				String key = ite.next();
				fileValue childfile = value.map.get(key);
				queue.offer(childfile);
			}
		}
		
		return result;
	}
	
	/**
	 * エラーが存在しているか、確認します.<br>
	 * 
	 * @return true...エラーの発生有,false...エラーの発生無
	 */
	public boolean isError(){
		return isError;
	}
	/**
	 * エラーが存在しているかの状態を設定します.<br>
	 * 
	 * @param isError true...エラーの発生有,false...エラーの発生無
	 */
	public void setError(boolean isError){
		this.isError = isError;
	}
	
	/**
	 * エラーが存在している項目数を取得します.<br>
	 * 
	 * @return エラー数
	 */
	public int getErrorCount(){
		// Counts stored entries; clearErrorMsg resets it to 0.
		return this.errorMap.size();
	}
	
	private fileValue parseErrorMap(fileValue parentfile,HashMap<String,FormBeanUtil.Value> dataMap){
		final String METHODNAME="parseErrorMap";
		XCWebFwLog.log(CLASSNAME,METHODNAME,"START("+parentfile+")");
		
		fileValue resultfile = parentfile;
		if(resultfile==null){
			resultfile = new fileValue();
		}
		
		Set<String> keySet = dataMap.keySet();
		Iterator<String> iterator = keySet.iterator();
		while(iterator.hasNext()){
			String valueKeyName = iterator.next();
			// Splits on literal dots, for example "a.b" becomes ["a","b"]; only the first segment
			// is handled at this level.
			String[] keyNames = valueKeyName.split("\\.");
			
			String keyName = keyNames[0];
			FormBeanUtil.Value reqestValue = dataMap.get(valueKeyName);
			
			FormBeanUtil.ValueInfo valueInfo = FormBeanUtil.parseStringIndexValue(keyName,reqestValue);
			
			fileValue value = resultfile.get(valueInfo.keyName);
			// A single-segment key becomes a leaf directly under resultfile.
			if(keyNames.length == 1){
				//もう直下で設置
				if(valueInfo.isArray){
					//配列
					if(value==null){
						value = new fileValue();
						value.keyName = valueInfo.keyName;
						value.isArray = true;
						resultfile.put(valueInfo.keyName, value);
					}
					// When an existing node of the same name is not indexed, this indexed value is
					// not added.
					if(value.isArray){
						fileValue file = new fileValue();
						file.keyName = keyName;
						file.index = valueInfo.index;
						FormBeanUtil.Value val = dataMap.get(valueKeyName);
						file.value = val.value;
						file.isValue = true;
						file.fullKeyName = val.keyName;
						
						value.add(file);
					}
				}else{
					// For a non-indexed key, the first entry met for a name is kept; HashMap
					// iteration order decides which one that is.
					if(value==null){
						fileValue file = new fileValue();
						file.keyName = keyName;
						FormBeanUtil.Value val = dataMap.get(valueKeyName);
						file.value = val.value;
						file.isValue = true;
						file.fullKeyName = val.keyName;
						
						resultfile.put(valueInfo.keyName, file);
					}
				}
			}else{
				if(valueInfo.isArray){
					if(value==null){
						value = new fileValue();
						value.isArray = true;
						value.keyName = valueInfo.keyName;
						resultfile.put(valueInfo.keyName, value);
					}
					// Each index gets one element node. The entries that FormBeanUtil.getDataMap
					// selects for this segment are parsed recursively into it, and the node is
					// filled in place, so the return value is unused.
					fileValue file = value.getArray(valueInfo.index);
					if(file == null){
						file = new fileValue();
						file.keyName = keyName;
						file.index = valueInfo.index;
						
						value.add(file);
						HashMap<String,FormBeanUtil.Value> map = FormBeanUtil.getDataMap(keyName, dataMap);
						@SuppressWarnings("unused")
						fileValue dummvalue = parseErrorMap(file,map);
					}
				}else{
					if(value==null){
						value = new fileValue();
						value.keyName = valueInfo.keyName;
						
						resultfile.put(valueInfo.keyName, value);
						
						// Same recursive filling for a named, non-indexed parent, which is created
						// only once per name.
						HashMap<String,FormBeanUtil.Value> map = FormBeanUtil.getDataMap(keyName, dataMap);
						@SuppressWarnings("unused")
						fileValue dummvalue = parseErrorMap(value,map);
					}
				}
			}
		}
		XCWebFwLog.log(CLASSNAME,METHODNAME,"END("+parentfile+")");
		return resultfile;
	}
	
	/**
	 * parentfile must be non-null. The method looks up the first segment's base name, narrows to
	 * one element when that segment is indexed, then recurses on the rest; an indexed node matched
	 * without an index fans out over all its elements. For example, "a.b" where "a" holds two
	 * elements that each contain b returns both b nodes.
	 */
	public fileValue[] getValue2(fileValue parentfile,String fileName){
		final String METHODNAME="getValue2";
		XCWebFwLog.log(CLASSNAME,METHODNAME,"START("+parentfile+")");
		 ArrayList<fileValue> array = new ArrayList<fileValue>();
		// A null name returns null before any lookup.
		if(fileName==null)
			return null;
		String[] keyNames = fileName.split("\\.");
		fileValue file=parentfile;
		String keyName = keyNames[0];
		
		FormBeanUtil.ValueInfo valueInfo = FormBeanUtil.parseStringIndexValue(keyName,null);
		
		file = file.get(valueInfo.keyName);
		if(file == null){
			return null;
		}
		if(valueInfo.isArray){
			file = file.getArray(valueInfo.index);
		}
		if(file == null){
			return null;
		}
		if(keyNames.length != 1){
			// Rebuilds the remaining segments, for example "a.b.c" leaves "b.c".
			String newKeyName = "";
			for(int i=1;i<keyNames.length;i++){
				if(i  != 1){
					newKeyName+=".";
				}
				newKeyName += keyNames[i];
			}
			if(file.isArray){
				for(int j=0;j<file.array.size();j++){
				
					fileValue[] result = getValue2(file.array.get(j),newKeyName);
					for(int i=0;result != null && i< result.length;i++){
						array.add(result[i]);
					}
				}
			}else{
				fileValue[] result = getValue2(file,newKeyName);
				for(int i=0;result != null && i< result.length;i++){
					array.add(result[i]);
				}
			}
		}else{
			// On the last segment an indexed node contributes all its elements, so isError("list")
			// covers every element.
			if(file.isArray){
				for(int i=0;i<file.array.size();i++){
					array.add(file.array.get(i));
				}
			}else{
				array.add(file);
			}
		}
		XCWebFwLog.log(CLASSNAME,METHODNAME,"END("+parentfile+")");
		return array.toArray(new fileValue[array.size()]);
	}
}
