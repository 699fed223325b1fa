/*
 * Maps flat request keys such as "items[2].name" onto form bean properties and typed values, and
 * reads values back out of form beans by such paths. parseStringIndex and parseStringIndexValue
 * split a key into its base name and bracket index. getMethodType classifies a parameter class,
 * getValue converts a string to that class, and getArrayObject allocates a matching array.
 * getValueList gathers one property's entries by index, and getDataMap strips one leading path
 * segment so nested beans can be filled from the remaining keys. getFormBeanData walks a dotted
 * path through getters found by getGetterMethod, recursing into nested FormBean values.
 */
package jp.co.sysarex.xc.webfw.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo.EnumMethodType;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo.MethodInfo;
import jp.co.sysarex.xc.webfw.ctrl.FormObject;
import jp.co.sysarex.xc.webfw.ctrl.FormParts;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;

/**
 * All members are static; the nested classes are plain holders with public fields filled by the
 * parsers and readers below.
 */
public class FormBeanUtil {

	/**
	 * Result of parseStringIndexValue: the parsed key plus the Value entry found for it, which
	 * getValueList places by index.
	 */
	public static class ValueInfo extends KeyInfo {
		public Object value = null;
	}

	/**
	 * index stays -1 and isArray false when the key has no parsable bracket index.
	 */
	public static class KeyInfo {
		/** キー値（[]を除いたインデックスなしの値）*/
		public String keyName = null;
		/** インデックス値 */
		public int index = -1;
		/** 配列かどうか */
		public boolean isArray = false;
	}

	/**
	 * One entry of the maps passed to getValueList and getDataMap; getValue converts its value.
	 */
	public static class Value {
		public String keyName = null;
		public Object value = null;
		public Value() {
		}
		public Value(String keyName, Object value) {
			this.keyName = keyName;
			this.value = value;
		}
		public String toString() {
			return "{" + keyName + ":" + value + "}";
		}
	}

	/**
	 * One value read by getFormBeanData, with the lowercased path it was read from, e.g.
	 * "items[1]" or "items[1].name".
	 */
	public static class FieldValue {
		public int index = -1;
		public boolean isArray = false;
		public String fieldName = null;
		public Object object = null;
	}

	/**
	 * Orders by index; only when both have no index (-1) does it compare key names, with a null
	 * entry or null name treated as an unindexed empty name.
	 */
	private static class ValueInfoArraySort implements
			Comparator<ValueInfo> {

		public int compare(ValueInfo o1, ValueInfo o2) {
			if(o1 == null) { o1 = new ValueInfo(); }
			if(o2 == null) { o2 = new ValueInfo(); }
			if(o1.index == -1 && o2.index == -1) {
				String key1 = o1.keyName;
				String key2 = o2.keyName;
				if(key1 == null) { key1 = ""; }
				if(key2 == null) { key2 = ""; }
				return key1.compareTo(key2);
			}
			return o1.index - o2.index;
		}

	}

	/**
	 * Orders by index alone; a null entry counts as index -1 and so sorts first.
	 */
	private static class KeyInfoArraySort implements
			Comparator<KeyInfo> {

		public int compare(KeyInfo o1, KeyInfo o2) {
			if(o1 == null) { o1 = new KeyInfo(); }
			if(o2 == null) { o2 = new KeyInfo(); }
			return o1.index - o2.index;
		}

	}

	private static class StringArraySort implements
			Comparator<String> {

		/**
		 * Compares by the bracket index parsed from each string, so "a[10]" follows "a[2]" where a
		 * plain string comparison would put it first, and strings without an index (-1) come
		 * first.
		 */
		public int compare(String o1, String o2) {
			KeyInfo keyInfo1 = parseStringIndex(o1);
			KeyInfo keyInfo2 = parseStringIndex(o2);
			return keyInfo1.index - keyInfo2.index;
		}

	}
	/**
	 * Splits "name[3]" into keyName "name", index 3 and isArray true, using only the first "[" and
	 * first "]", so "a[1].b[2]" gives "a" and 1. keyName is replaced only after parseInt succeeds,
	 * so "a[x]", "a]b[" (substring throws) or a key without brackets keeps the whole string with
	 * index -1. A null value yields keyName null.
	 */
	public static KeyInfo parseStringIndex(String value) {

		KeyInfo keyInfo = new KeyInfo();
		keyInfo.keyName = value;
		if(value == null) { return keyInfo; }
		int ps = value.indexOf("[");
		int pe = value.indexOf("]");
		if(ps != -1 && pe != -1) {
			try {
				String v1 = value.substring(ps + 1, pe);
				keyInfo.index = Integer.parseInt(v1);
				keyInfo.keyName = value.substring(0, ps);
				keyInfo.isArray = true;
			}catch(Exception ex) {;}
		}

		return keyInfo;
	}

	/**
	 * Same parsing as parseStringIndex, but keeps the given value beside the parsed key.
	 */
	public static ValueInfo parseStringIndexValue(String keyName, Object value) {

		ValueInfo valueInfo = new ValueInfo();
		valueInfo.keyName = keyName;
		valueInfo.value = value;
		if(keyName == null) { return valueInfo; }
		int ps = keyName.indexOf("[");
		int pe = keyName.indexOf("]");
		if(ps != -1 && pe != -1) {
			try {
				String v1 = keyName.substring(ps + 1, pe);
				valueInfo.index = Integer.parseInt(v1);
				valueInfo.keyName = keyName.substring(0, ps);
				valueInfo.isArray = true;
			}catch(Exception ex) {;}
		}

		return valueInfo;
	}

	/**
	 * Sorts the list in place by parsed index.
	 */
	public static void StringSort(ArrayList<String> array) {
		Collections.sort(array, new StringArraySort());
	}

	public static void KeyInfoSort(ArrayList<KeyInfo> array) {
		Collections.sort(array, new KeyInfoArraySort());
	}

	public static void ValueInfoSort(ArrayList<ValueInfo> array) {
		Collections.sort(array, new ValueInfoArraySort());
	}

	/**
	 * Walks the class and its superclasses, not interfaces, comparing class names with FormBean's,
	 * so FormBean itself counts; a null class gives false.
	 */
	public static boolean isFormBean(Class<?> formBeanClass) {
		Class<?> superClass = formBeanClass;
		while(superClass != null) {
			String clsName = superClass.getName();
			String formBeanClsName = FormBean.class.getCanonicalName();
			if(formBeanClsName.equals(clsName)) {
				return true;
			}
			superClass = superClass.getSuperclass();
			if(superClass == null) { break; }
		}
		return false;
	}

	/**
	 * Same superclass walk as isFormBean, matched against FormObject.
	 */
	public static boolean isFormObject(Class<?> formBeanClass) {
		Class<?> superClass = formBeanClass;
		while(superClass != null) {
			String clsName = superClass.getName();
			String formObjectClsName = FormObject.class.getCanonicalName();
			if(formObjectClsName.equals(clsName)) {
				return true;
			}
			superClass = superClass.getSuperclass();
			if(superClass == null) { break; }
		}
		return false;
	}

	/**
	 * Arrays are classified by their component type, so int[] and int both give TYPE_INT. Names
	 * are lowercased before matching, which keeps primitives apart from wrappers: Integer becomes
	 * "java.lang.integer" and ends as TYPE_OBJECT. TYPE_TIME is never returned here.
	 */
	public static EnumMethodType getMethodType(Class<?> paramClass) {

		EnumMethodType result = EnumMethodType.TYPE_UNDEFINE;
		if(paramClass == null) { return EnumMethodType.TYPE_UNDEFINE; }

		//パラメータタイプ
		String className = paramClass.getCanonicalName();

		if(paramClass.isArray()) {
			Class<?> elementType = paramClass.getComponentType();
			className = elementType.getCanonicalName();
		}

		className = className.toLowerCase();
		if("java.lang.string".equals(className)) {
			result = EnumMethodType.TYPE_STRING;
		}else if("int".equals(className)) {
			result = EnumMethodType.TYPE_INT;
		}else if("long".equals(className)) {
			result = EnumMethodType.TYPE_LONG;
		}else if("float".equals(className)) {
			result = EnumMethodType.TYPE_FLOAT;
		}else if("double".equals(className)) {
			result = EnumMethodType.TYPE_DOUBLE;
		}else if("boolean".equals(className)) {
			result = EnumMethodType.TYPE_BOOLEAN;
		}else if("java.math.bigdecimal".equals(className)) {
			result = EnumMethodType.TYPE_BIGDECIMAL;
		}else if("java.util.date".equals(className)) {
			result = EnumMethodType.TYPE_DATE;
		}else if(UploadFileBean.class.getName().toLowerCase().equals(className)) {
			result = EnumMethodType.TYPE_UPLOADFILEBEAN;
		}else{
			// The FormParts check starts at the superclass, so only a subclass of FormParts gives
			// TYPE_FORMPARTS; FormParts itself, and an array of such subclasses (an array class's
			// superclass is Object), stay TYPE_OBJECT.
			result = EnumMethodType.TYPE_OBJECT;
			Class<?> cls = paramClass;
			while(cls != null) {
				cls = cls.getSuperclass();
				if(cls == null) { break; }
				className = cls.getCanonicalName();

				if(cls.isArray()) {
					Class<?> elementType = cls.getComponentType();
					className = elementType.getCanonicalName();
				}

				className = className.toLowerCase();
				if(FormParts.class.getName().toLowerCase().equals(className)) {
					result = EnumMethodType.TYPE_FORMPARTS;
					break;
				}

			}
		}

		return result;
	}

	/**
	 * Converts a request string to the type named by type; TYPE_TIME and TYPE_OBJECT give null.
	 * Numeric types drop thousands separators and surrounding spaces first, so "1,234 " becomes
	 * Integer 1234. A conversion failure, e.g. "" or "abc" for TYPE_INT, is caught and gives null.
	 * valueData must not be null, since its value is read before the try.
	 */
	public static Object getValue(Value valueData, EnumMethodType type) {
		Object paramValue = null;
		Object valueObject = valueData.value;
		if(valueObject == null) { return null; }
		try {
			if(valueObject instanceof String ) {
				String value = (String)valueObject;

				if(type == EnumMethodType.TYPE_STRING) {
					paramValue	= new String(value);
				}else if(type == EnumMethodType.TYPE_INT) {
					value = value.replaceAll(",", "");
					value = value.trim();
					paramValue	= new Integer(value);
				}else if(type == EnumMethodType.TYPE_LONG) {
					value = value.replaceAll(",", "");
					value = value.trim();
					paramValue	= new Long(value);
				}else if(type == EnumMethodType.TYPE_FLOAT) {
					value = value.replaceAll(",", "");
					value = value.trim();
					paramValue	= new Float(value);
				}else if(type == EnumMethodType.TYPE_DOUBLE) {
					value = value.replaceAll(",", "");
					value = value.trim();
					paramValue	= new Double(value);
				}else if(type == EnumMethodType.TYPE_BIGDECIMAL) {
					value = value.replaceAll(",", "");
					value = value.trim();
					paramValue	= new BigDecimal(value);
				}else if(type == EnumMethodType.TYPE_BOOLEAN) {
					// Only a case-insensitive "true" gives true; new Boolean(String) also yields
					// false for any other text, so "yes" or "1" become false.
					if(value != null) {
						String v = value.toLowerCase();
						if("true".equals(v)) {
							paramValue	= new Boolean(true);
						} else if("false".equals(v)) {
							paramValue	= new Boolean(false);
						} else {
							paramValue	= new Boolean(value);
						}
					}else{
						paramValue	= new Boolean(false);
					}
				}else if(type == EnumMethodType.TYPE_DATE) {
					// An exception from the date parse is caught below and gives null.
					paramValue	= StringUtil.toDate(value);
				}else if(type == EnumMethodType.TYPE_TIME) {
				}else if(type == EnumMethodType.TYPE_OBJECT) {
					// 現状処理なし
				}else if(type == EnumMethodType.TYPE_FORMPARTS) {
					if(value != null) {
						paramValue	= new String(value);
					}
				}

			} else if(valueObject instanceof UploadFileBean ) {

				// An uploaded file passes only to an upload-file parameter; for any other type it
				// becomes null.
				if(type == EnumMethodType.TYPE_UPLOADFILEBEAN) {
					paramValue	= valueObject;
				}

			}else{
				// Any other non-string value is returned unchanged, without checking it against
				// type.
				paramValue	= valueObject;
			}
		}catch(Exception ex) {
			paramValue = null;
		}
		return paramValue;
	}

	/**
	 * Allocates an empty array whose element type matches methodInfo.methodType; primitive types
	 * get primitive arrays, e.g. int[] rather than Integer[]. A size of 0 or below, and types
	 * without a branch such as TYPE_UPLOADFILEBEAN or TYPE_FORMPARTS, give null.
	 */
	public static Object getArrayObject(MethodInfo methodInfo, int size) {
		Object paramValue = null;
		if(size <= 0) { return null; }

		EnumMethodType type = methodInfo.methodType;
		if(type == EnumMethodType.TYPE_STRING) {
			paramValue	= new String[size];
		}else if(type == EnumMethodType.TYPE_INT) {
			paramValue	= new int[size];
		}else if(type == EnumMethodType.TYPE_LONG) {
			paramValue	= new long[size];
		}else if(type == EnumMethodType.TYPE_FLOAT) {
			paramValue	= new float[size];
		}else if(type == EnumMethodType.TYPE_DOUBLE) {
			paramValue	= new double[size];
		}else if(type == EnumMethodType.TYPE_BIGDECIMAL) {
			paramValue	= new BigDecimal[size];
		}else if(type == EnumMethodType.TYPE_BOOLEAN) {
			paramValue	= new boolean[size];
		}else if(type == EnumMethodType.TYPE_DATE) {
			paramValue	= new Date[size];
		}else if(type == EnumMethodType.TYPE_TIME) {
			paramValue	= new Time[size];
		}else if(type == EnumMethodType.TYPE_OBJECT) {
			// The element class comes from the bean info; without it the result is null, and an
			// allocation failure is logged and also gives null.
			try {
				FormBeanInfo info = methodInfo.formBeanInfo;
				if(info != null) {
					Class<?> cls = info.beanClass;

					paramValue = Array.newInstance(cls, size);
				}
			}catch(Exception ex) {
				XCWebFwLog.error(ex);
			}
		}

		return paramValue;
	}


	/**
	 * Collects the entries whose key names the property methodName, e.g. "items[0]" or "items",
	 * and returns them in an array indexed by their bracket index.
	 */
	public static ValueInfo[] getValueList(MethodInfo methodInfo, HashMap<String, Value> dataMap) {

		String methodName = methodInfo.methodName;

		// 有効なキーリストを取得
		ArrayList<ValueInfo> resultArray = new ArrayList<ValueInfo>();
		HashMap<String, ValueInfo> checkMap = new HashMap<String, ValueInfo>();
		{
			Set<String> keySet = dataMap.keySet();
			Iterator<String> ite = keySet.iterator();
			while(ite.hasNext()) {
				String keyName = ite.next();

				// Only the part before the first dot counts, so "items[0].name" and
				// "items[0].code" both reduce to "items[0]"; checkMap keeps one ValueInfo per such
				// prefix.
				String[] keyNameList = keyName.split("\\.");
				keyName = keyNameList[0];

				// 同一値は重複登録しない
				Object value = dataMap.get(keyName);
			
				// The value is looked up under the reduced prefix, so a key present only in dotted
				// form gets a null value.
				ValueInfo valueInfo = parseStringIndexValue(keyName, value);
				if(checkMap.get(keyName) == null) {
					// A key whose index does not parse keeps the bracket in keyName and never
					// matches methodName.
					if(methodName.equals(valueInfo.keyName)) {
						resultArray.add(valueInfo);
						checkMap.put(keyName, valueInfo);
					}
				}
			}
		}

		// 取得したキーのインデックス値のソート
		ValueInfoSort(resultArray);

		// MAX値を取得 (an index past the request's own key count has no place in the array)
		int max = -1;
		// Example: dataMap holds 3 keys "a[0]", "a[2]", "a[5]" and methodName is "a"; only indices
		// below 3 count, so max is 2.
		for(int i = 0 ; i < resultArray.size(); i ++) {
			ValueInfo valueInfo = (ValueInfo)resultArray.get(i);
			if(max < valueInfo.index && valueInfo.index < dataMap.size()) {
				max = valueInfo.index;
			}
		}

		// インデックス位置に合わせて配列へ格納
		ValueInfo[] list = new ValueInfo[0];
		if(max != -1) {
			// Continuing the example, the result has length 3 as [a[0], null, a[2]]; gaps stay
			// null, and a[5] and any unindexed entry are left out.
			list = new ValueInfo[max + 1];
			for(int i = 0 ; i < resultArray.size(); i ++) {
				ValueInfo valueInfo = (ValueInfo)resultArray.get(i);
				if(valueInfo.index != -1 && valueInfo.index <= max) {
					list[valueInfo.index] = valueInfo;
				}
			}
			return list;

		}

		// With no usable index, a single unindexed match such as "a" is returned alone; otherwise
		// the result is empty.
		if(resultArray.size() == 1) {
			list = new ValueInfo[1];
			list[0] = (ValueInfo)resultArray.get(0);
		}

		return list;

	}

	/**
	 * Returns the entries nested under keyName with that first segment removed, e.g. keyName
	 * "item[0]" turns "item[0].name.first" into "name.first". The first segment must equal keyName
	 * exactly, index included; keys without a dot are skipped, and the values are the same Value
	 * objects as in map.
	 */
	public static HashMap<String, Value> getDataMap(String keyName, HashMap<String, Value> map) {

		HashMap<String, Value> resultMap = new HashMap<String, Value>();
		Set<String> keySet = map.keySet();
		Iterator<String> ite = keySet.iterator();
		while(ite.hasNext()) {
			String name = ite.next();
			String[] nameList = name.split("\\.");
			if(nameList.length > 1) {
				if(keyName.equals(nameList[0])) {
					String newKeyName = "";
					for(int i = 1 ; i < nameList.length ; i ++) {
						if(i != 1) {
							newKeyName += ".";
						}
						newKeyName += nameList[i];
					}
				   	resultMap.put(newKeyName, map.get(name));
				}
			}
		}

		return resultMap;
	}

	/**
	 * Finds a public no-argument getter by comparing lowercased method names, so fieldName must
	 * already be lowercase, as getFormBeanData makes it. A fieldName starting with "is" matches a
	 * whole "is..." name, e.g. "isactive" for isActive(), or a "get" method named after it; any
	 * other fieldName matches only "get" methods with the prefix removed. The first match in
	 * getMethods order wins; null when formBean is not a FormBean or nothing matches.
	 */
	public static Method getGetterMethod(FormBean formBean, String fieldName) {
		// FormBean判定
		if(!isFormBean(formBean.getClass())) {
			return null;
		}

		Class<?> formBeanClass = formBean.getClass();
		Method[] methodList = formBeanClass.getMethods();
		for(int i = 0 ; i < methodList.length ; i ++) {
			Method method = methodList[i];
			String methodName = method.getName();
			methodName = methodName.toLowerCase();
			String name = methodName;
			if(fieldName.startsWith("is")) {
				if(methodName.indexOf("is") == 0) { ;
				} else if(methodName.indexOf("get") == 0) { 
					name = methodName.substring(3);
				}else{
					continue;
				}
			} else {
				if(methodName.indexOf("get") == 0) { 
					name = methodName.substring(3);
				}else{
					continue;
				}
			}

			// 引数なしのメソッドのみ対象
			Class[] paramClass = method.getParameterTypes();
			if(paramClass.length != 0 ) { continue;}

			if(name.equals(fieldName)) {
				return method;
			}

		}

		return null;
	}

	/**
	 * Resolves a dotted path against formBean and returns each value found with its full path.
	 * Example: with parentFieldName null, "Items[1].name" gives "items[1]", parsed to "items" and
	 * 1, read through getItems(), and element 1 is labelled "items[1]"; if it is a FormBean, the
	 * call recurses with "name" and parent "items[1]", giving "items[1].name". Null when fieldName
	 * is null or no getter matches.
	 */
	public static FieldValue[] getFormBeanData(FormBean formBean, String fieldName, String parentFieldName) {

		if(fieldName == null) { return null; }

		ArrayList<FieldValue> resultObjectArray = new ArrayList<FieldValue>();

		String baseFieldName = null;

		if(parentFieldName != null) {
			baseFieldName = parentFieldName + ".";
		} else {
			baseFieldName = "";
		}

		String[] fieldList = fieldName.split("\\.");
		String targetFieldName = fieldList[0];
		// Lowercasing here makes returned paths lowercase and lets getGetterMethod compare against
		// lowercased method names.
		if(targetFieldName != null) { targetFieldName = targetFieldName.toLowerCase(); }
		KeyInfo keyInfo = parseStringIndex(targetFieldName);
		Method method = getGetterMethod(formBean, keyInfo.keyName);

		if(method == null) { return null; }
		baseFieldName += keyInfo.keyName;

		Class<?> returnClass = method.getReturnType();
		if(returnClass == null) { return null; }

		String className = returnClass.getCanonicalName();
		Class<?> returnObjectClass = returnClass;
		// For an array getter the element type is kept, so the FormBean test below applies to each
		// element.
		if(returnClass.isArray()) {
			returnObjectClass = returnClass.getComponentType();
			Class<?> elementType = returnClass.getComponentType();
			className = elementType.getCanonicalName();
		}

		className = className.toLowerCase();

		Object resultObject = null;
		try {
			// A failed invoke is logged and leaves resultObject null: an array getter then yields
			// no entries, a single-valued one an entry with a null object.
			resultObject = method.invoke(formBean);
		}catch(Exception ex) {
			XCWebFwLog.error(ex);
		}

		ArrayList<FieldValue> resultFieldArray = new ArrayList<FieldValue>();

		if(returnClass.isArray()) {

			// An explicit index picks that one element; without one, every element is listed with
			// its own position in the path.
			if(keyInfo.isArray) {
				if(resultObject != null ) {
					FieldValue value = new FieldValue();
					value.isArray = true;
					value.index = keyInfo.index;
					value.fieldName = baseFieldName + "[" + value.index + "]";
					value.object = Array.get(resultObject, keyInfo.index);
					resultFieldArray.add(value);
				}
			} else {
				for(int i = 0 ; resultObject != null && i < Array.getLength(resultObject) ; i ++) {
					FieldValue value = new FieldValue();
					value.isArray = true;
					value.index = keyInfo.index;
					value.fieldName = baseFieldName + "[" + i + "]";
					value.object = Array.get(resultObject, i);
					resultFieldArray.add(value);
				}
			}

		} else {
			FieldValue value = new FieldValue();
			value.isArray = true;
			value.index = keyInfo.index;
			value.fieldName = baseFieldName;
			value.object = resultObject;
			resultFieldArray.add(value);
		}


		for(int i = 0 ; i < resultFieldArray.size() ; i ++) {
			FieldValue value = (FieldValue)resultFieldArray.get(i);

			// Null FormBean values are dropped, and a FormBean is returned itself only when the
			// path ends here; non-FormBean values are added even when path segments remain, so the
			// rest of the path is ignored for them.
			if(isFormBean(returnObjectClass)) {
	
				if(value.object != null) {
					if(fieldList.length == 1) {
						resultObjectArray.add(value);
					} else {
						// The child path is joined from fieldList starting at its second segment,
						// and value.fieldName becomes the prefix for the nested paths.
						String childFieldName = StringUtil.join(fieldList, ".", 1);
						FieldValue[] resultList = getFormBeanData((FormBean)value.object, childFieldName, value.fieldName);
						for(int j = 0 ; resultList != null  && j < resultList.length ; j ++) {
							resultObjectArray.add(resultList[j]);
						}
					}
				}
			} else {
				resultObjectArray.add(value);
			}

		}


		return resultObjectArray.toArray(new FieldValue[resultObjectArray.size()]);
	}

}
