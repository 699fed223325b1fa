package jp.co.sysarex.xc.webfw.ctrl;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import jp.co.sysarex.common.exception.XCErrorCode;
import jp.co.sysarex.common.exception.XCException;
import jp.co.sysarex.common.util.StringUtil;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil;
import jp.co.sysarex.xc.webfw.util.XCGLang;

import net.arnx.jsonic.JSONHint;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for screen forms. It holds request data, error messages, exception records and
 * JSON state between requests. Because it is Serializable, every field type must be serializable
 * too.
 */
public abstract class FormBean implements Serializable {
	
	/**
	 * Changing this value makes instances that were serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1748202167479336340L;
	/** 前画面のFormBean */
	private FormBean prevFormBean = null;
	/** 自分自身のリクエストパス */
	private String requestPath = null;
	/** エラーメッセージのマップ */
	private ErrorMap errorMap = new ErrorMap();
	/** 最終更新日時 */
	private Date updateDate = new Date();
	/** リダイレクトを管理する為のキー */
	private String redirectKey = null;
	
	/** 実行するメソッド名 */
	private String commandActionName = null;
	/** トークンID */
	private String tokenId = null;
	
	/** このFormBeanのXML文字列 */
	private String xmlString = null;
	
	/** このFormBeanのJson文字列 */
	private String jsonString = null;
	/** セッションキー  */
	private String sessionKey = null;
	/** 前画面で使用したセッションキー  */
	private String prevSessionKey = null;
	/** 利用者画面にログインしているかどうか */
	private boolean userViewLogin = false;
	/** セッションファイルが存在しないかどうか */
	private boolean isNoSessionFile = false;
	/** セッションファイルを作成するかどうか */
	private Boolean isSession = null;
	/** JSON関連のデータ */
	private HashMap<String, Object> jsonMap = new HashMap<String, Object>();
	
	/** リクエストパラメータから受け取った値 */
	private HashMap<String, Object> valueMap = new HashMap<String, Object>();
	
	/** このFormのエラー情報 */
	private ArrayList<XCException> exceptions = new ArrayList<XCException>();
	/** リストの中身の重複チェック */
	private LinkedHashSet<XCErrorCode> exceptionSet = new LinkedHashSet<XCErrorCode>();
	/** リクエストで受け取ったパラメータのJsonを保持する */
	private String paramsJson = null;
	/** 前回実行時のリクエストパラメータ（Json）を保持する */
	private String prevRequestJson = null;

	/**
	 * The JSONIC ignore hint keeps the raw request JSON out of this bean's own JSON form. The
	 * prevRequestJson accessors carry no such hint.
	 */
	@JSONHint(ignore=true)
	public String getParamsJson() {
		return paramsJson;
	}

	@JSONHint(ignore=true)
	public void setParamsJson(String paramsJson) {
		this.paramsJson = paramsJson;
	}

	public String getPrevRequestJson() {
		return prevRequestJson;
	}

	public void setPrevRequestJson(String prevRequestJson) {
		this.prevRequestJson = prevRequestJson;
	}

	public String getPrevSessionKey() {
		return prevSessionKey;
	}

	public void setPrevSessionKey(String prevSessionKey) {
		this.prevSessionKey = prevSessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * 呼び出すメソッド名の設定
	 * @param commandActionName 呼び出すメソッド名
	 */
	public void setCommandAction(String commandActionName) {
		this.commandActionName = commandActionName;
	}
	/**
	 * 呼び出すメソッド名を取得する
	 * @return 呼び出すメソッド名
	 */
	public String getCommandAction(String commandActionName) {
		return this.commandActionName;
	}
	
	/**
	 * 指定したメソッドかどうかをチェックする<br>
	 *  - JSPから呼び出したメソッド名が指定したメソッドかどうか
	 * @param commandActionName 実行したコマンド名
	 * @return 指定されたメソッドの場合はtrue
	 */
	public boolean isCommandAction(String commandActionName) {
		// A null stored command never matches, even when the argument is null.
		if (this.commandActionName != null && this.commandActionName.equals(commandActionName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * null以外の指定したメソッドがあるかどうかのチェック
	 * @param commandActionNames コマンド名
	 * @return 一致したらtrueを返却、falseの場合は指定なし
	 */
	public boolean isCommandAction(String... commandActionNames) {
		// An empty argument list returns false. A null array throws NullPointerException.
		for (int i = 0; i < commandActionNames.length; i++) {
			String commandActionName = commandActionNames[i];
			if (this.commandActionName != null && this.commandActionName.equals(commandActionName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * コマンドをクリアする
	 */
	public void clearCommandAction() {
		// Clearing the command also moves the current request JSON into prevRequestJson and
		// empties the JSON map.
		clearRequestJson();
		
		this.commandActionName = null;
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をHTML用にエンコーディングをする<br>
	 *  - ＆ = &amp;<br>
	 *  - ＜ = &lt;<br>
	 *  - ＞ = &gt;<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#039;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlEncodeValue(String fieldName) {
		return getHtmlEncodeValueDef(fieldName, "", null);
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をHTML用にエンコーディングをする<br>
	 * <br>
	 * フォーマットの指定があれば該当したフォーマットに変換される<br>
	 *  - ＆ = &amp;<br>
	 *  - ＜ = &lt;<br>
	 *  - ＞ = &gt;<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#039;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @param fmt フォーマット
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlEncodeValue(String fieldName, String fmt) {
		return getHtmlEncodeValueDef(fieldName, "", fmt);
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をHTML用にエンコーディングをする<br>
	 *  - ＆ = &amp;<br>
	 *  - ＜ = &lt;<br>
	 *  - ＞ = &gt;<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#039;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @param defValue フィールドに値がない場合の指定文字列
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlEncodeValueDef(String fieldName, String defValue) {
		return getHtmlEncodeValueDef(fieldName, defValue, "");
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をHTML用にエンコーディングをする<br>
	 * <br>
	 * フォーマットの指定があれば該当したフォーマットに変換される<br>
	 *  - ＆ = &amp;<br>
	 *  - ＜ = &lt;<br>
	 *  - ＞ = &gt;<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#039;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @param defValue フィールドに値がない場合の指定文字列
	 * @param fmt フォーマット
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlEncodeValueDef(String fieldName, String defValue, String fmt) {
		// A null defValue can come back unchanged as null when the field has no value.
		Object returnObject = getJspValue(fieldName, fmt);
		String returnValue = null;
		if (returnObject == null) {
			returnValue = defValue;
		}
		else {
			returnValue = String.valueOf(returnObject);
		}
		if (returnValue == null) {
			returnValue = defValue;
		}
		else {
			// The ampersand must be replaced first. Otherwise the ampersands added by the later
			// replacements would be encoded again, e.g. "<" would become "&amp;lt;" instead of
			// "&lt;".
			returnValue = StringUtils.replace(returnValue, "&", "&amp;");
			returnValue = StringUtils.replace(returnValue, "<", "&lt;");
			returnValue = StringUtils.replace(returnValue, ">", "&gt;");
			returnValue = StringUtils.replace(returnValue, "\"", "&quot;");
			returnValue = StringUtils.replace(returnValue, "'", "&#039;");
		}
		return returnValue;
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をテキスト入力用にエンコーディングをする<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#39;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlInputEncodeValue(String fieldName) {
		return getHtmlInputEncodeValueDef(fieldName, "", null);
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をテキスト入力用にエンコーディングをする<br>
	 * <br>
	 * フォーマットの指定があれば該当したフォーマットに変換される<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#39;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @param fmt フォーマット
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlInputEncodeValue(String fieldName, String fmt) {
		return getHtmlInputEncodeValueDef(fieldName, "", fmt);
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をテキスト入力用にエンコーディングをする<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#39;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @param defValue フィールドに値がない場合の指定文字列
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlInputEncodeValueDef(String fieldName, String defValue) {
		return getHtmlInputEncodeValueDef(fieldName, defValue, "");
	}
	
	/**
	 * xssを考慮したエンコーディング<br>
	 * getJspValueで取得した値をテキスト入力用にエンコーディングをする<br>
	 * <br>
	 * フォーマットの指定があれば該当したフォーマットに変換される<br>
	 *  - ＂ = &quot;<br>
	 *  - ＇ = &#39;<br>
	 * <br>
	 * @param fieldName フィールド名
	 * @param defValue フィールドに値がない場合の指定文字列
	 * @param fmt フォーマット
	 * @return エンコーディングされた文字列
	 */
	public String getHtmlInputEncodeValueDef(String fieldName, String defValue, String fmt) {
		Object returnObject = getJspValue(fieldName, fmt);
		String returnValue = null;
		if (returnObject == null) {
			returnValue = defValue;
		}
		else {
			returnValue = String.valueOf(returnObject);
		}
		if (returnValue == null) {
			returnValue = defValue;
		}
		else {
			// Only quotes are escaped here, so the characters & < > pass through unchanged.
			returnValue = StringUtils.replace(returnValue, "\"", "&quot;");
			returnValue = StringUtils.replace(returnValue, "'", "&#39;");
		}
		return returnValue;
	}
	
	/**
	 * ScriptTag上で文字列を追加した場合のエンコーディング
	 * @param fieldName フィールド名
	 * @return エンコーディングされた文字列
	 */
	public String getScriptEncodeValue(String fieldName) {
		return getScriptEncodeValueDef(fieldName, "", null);
	}
	
	/**
	 * ScriptTag上で文字列を追加した場合のエンコーディング
	 * @param fieldName フィールド名
	 * @param fmt フォーマット
	 * @return エンコーディングされた文字列
	 */
	public String getScriptEncodeValue(String fieldName, String fmt) {
		return getScriptEncodeValueDef(fieldName, "", fmt);
	}
	
	/**
	 * ScriptTag上で文字列を追加した場合のエンコーディング
	 * @param fieldName フィールド名
	 * @param defValue フィールドに値がない場合の指定文字列
	 * @return エンコーディングされた文字列
	 */
	public String getScriptEncodeValueDef(String fieldName, String defValue) {
		return getScriptEncodeValueDef(fieldName, defValue, "");
	}
	
	/**
	 * ScriptTag上で文字列を追加した場合のエンコーディング
	 * @param fieldName フィールド名
	 * @param defValue フィールドに値がない場合の指定文字列
	 * @param fmt フォーマット
	 * @return エンコーディングされた文字列
	 */
	public String getScriptEncodeValueDef(String fieldName, String defValue, String fmt) {
		Object returnObject = getJspValue(fieldName, fmt);
		String returnValue = null;
		if (returnObject == null) {
			returnValue = defValue;
		}
		else {
			returnValue = String.valueOf(returnObject);
		}
		if (returnValue == null) {
			returnValue = defValue;
		}
		else {
			returnValue = StringUtil.toScriptString(returnValue);
		}
		return returnValue;
	}
	
	/**
	 * 指定したフィールド名から変数の値を取得する<br>
	 * 文字列の場合はそのまま返却<br>
	 * 数値型系の変数の場合は文字列にして返却<br>
	 * 日付型の場合は文字列にして返却<br>
	 * @param fieldName フィールド名
	 * @return 変数の値
	 */
	public Object getJspValue(String fieldName) {
		// Passing "" rather than null makes a null String come back as "". It also makes a path
		// that ends on a non-scalar value come back as "".
		return _getJspValue(this, fieldName, "");
	}
	
	/**
	 * 指定したフィールド名から変数の値をフォーマットせずに取得する<br>
	 * @param fieldName フィールド名
	 * @return 変数の値
	 */
	public Object getValue(String fieldName) {
		// A null format returns the raw object, e.g. a nested FormBean or an unformatted number.
		return getJspValue(fieldName, null);
	}
	
	/**
	 * 指定したフィールド名から変数の値を取得する<br>
	 * 文字列の場合はそのまま返却<br>
	 * 数値型系の変数の場合は文字列にして返却<br>
	 * 日付型の場合は文字列にして返却<br>
	 * @param fieldName フィールド名
	 * @param fmt フォーマット
	 * @return 変数の値
	 */
	public Object getJspValue(String fieldName, String fmt) {
		return _getJspValue(this, fieldName, fmt);
	}
	
	/**
	 * 指定したフィールド名から変数の値を取得する<br>
	 * 文字列の場合はそのまま返却<br>
	 * 数値型系の変数の場合は文字列にして返却<br>
	 * 日付型の場合は文字列にして返却<br>
	 * @param formBean FormBean
	 * @param fieldName フィールド名
	 * @param fmt フォーマット
	 * @return 変数の値
	 */
	private Object _getJspValue(FormBean formBean, String fieldName, String fmt) {
		// Walks a dotted path such as "a.b[2].c" one segment at a time. resultValue holds the
		// object reached so far, starting at the bean itself.
		Object resultValue = formBean;
		if (fieldName == null) {
			return null;
		}
		String[] fieldList = fieldName.split("\\.");
		for (int i = 0; i < fieldList.length; i++) {
			String targetFieldName = fieldList[i];
			if (targetFieldName != null) {
				// Each segment is lowercased before FormBeanUtil parses it, so the getter lookup
				// always receives a lower-case name.
				targetFieldName = targetFieldName.toLowerCase();
			}
			FormBeanUtil.KeyInfo keyInfo = FormBeanUtil.parseStringIndex(targetFieldName);
			// The walk can only continue through FormBeans. Any other intermediate value ends it
			// with null.
			if (resultValue == null || FormBeanUtil.isFormBean(resultValue.getClass()) == false) {
				return null;
			}
			Method method = FormBeanUtil.getGetterMethod((FormBean)resultValue, keyInfo.keyName);
			if (method == null) {
				return null;
			}
			Class<?> returnClass = method.getReturnType();
			if (returnClass == null) {
				return null;
			}
			String className = returnClass.getCanonicalName();
			
			// 配列の場合は要素のクラス名で判定する
			if (returnClass.isArray()) {
				Class<?> elementType = returnClass.getComponentType();
				className = elementType.getCanonicalName();
			}
			className = className.toLowerCase();
			Object result = null;
			try {
				result = method.invoke(resultValue);	// 変数値の取得
				// The index is applied only when the getter returns an array and the segment has
				// an index. An index out of range throws, and the exception is logged below.
				if (returnClass.isArray() && result != null && keyInfo.isArray) {
					result = Array.get(result, keyInfo.index);
				}
				
				// Scalar types return at once, so any segments after them are ignored. For
				// example, "name.x" returns the value of name when name is a String.
				if ("java.lang.string".equals(className)) {	// 文字列
					resultValue = (String)result;
					// With a format given, a null String becomes "". With a null format it stays
					// null.
					if (fmt != null && resultValue == null) {
						resultValue = "";
					}
					return resultValue;
				}
				else if ("int".equals(className) || "integer".equals(className) || "java.lang.integer".equals(className)) {	// 数値
					resultValue = result;
					if (fmt != null) {
						// For example, the format "#,##0" turns 1234567 into "1,234,567".
						DecimalFormat df = new DecimalFormat(fmt);
						resultValue = df.format(result);
					}
					return resultValue;
				}
				else if ("long".equals(className) || "java.lang.long".equals(className)) {	// Long
					resultValue = result;
					if (fmt != null) {
						DecimalFormat df = new DecimalFormat(fmt);
						resultValue = df.format(result);
					}
					return resultValue;
				}
				else if ("float".equals(className) || "java.lang.float".equals(className)) {	// Float
					resultValue = result;
					if (fmt != null) {
						DecimalFormat df = new DecimalFormat(fmt);
						resultValue = df.format(result);
					}
					return resultValue;
				}
				else if ("double".equals(className) || "java.lang.double".equals(className)) {	// Double
					resultValue = result;
					if (fmt != null) {
						DecimalFormat df = new DecimalFormat(fmt);
						resultValue = df.format(result);
					}
					return resultValue;
				}
				else if ("java.math.bigdecimal".equals(className)) {	// BigDecimal
					resultValue = result;
					if (fmt != null) {
						DecimalFormat df = new DecimalFormat(fmt);
						resultValue = df.format(result);
					}
					return resultValue;
				}
				else if ("java.util.date".equals(className)) {	// 日付
					resultValue = result;
					if (fmt != null && fmt.length() == 0) {
						resultValue = (result != null) ? String.valueOf(result) : "";
					}
					else if (fmt != null) {
						// The format is a SimpleDateFormat pattern. For example, "yyyy/MM/dd"
						// gives a slash-separated date.
						SimpleDateFormat sdf = new SimpleDateFormat(fmt);
						resultValue = sdf.format(result);
					}
					return resultValue;
				}
				else if (!UploadFileBean.class.getName().toLowerCase().equals(className)) {	// 添付ファイルのBean以外
					resultValue = result;
				}
			}
			catch(Exception ex) {
				// After a logged exception the loop goes on with resultValue unchanged.
				XCWebFwLog.error(ex);
			}
		}
		// Reached only when the path does not end on a scalar. A formatted call gets "", and an
		// unformatted one gets the last object reached.
		if (fmt != null) {
			return "";
		}
		else {
			return resultValue;
		}
	}
	
	/**
	 * FormBeanの情報を文字列として連結する<br>
	 * @param parentName 親の名前
	 * @param formBean FormBean
	 * @return 変数の情報を文字列として連結した値を返却する
	 */
	public String getString(String parentName, Object formBean) {
		StringBuilder sb = new StringBuilder();
		
		if (parentName == null) {
			parentName = "";
		}
		else {
			parentName = parentName + ".";
		}
		// A null or non-FormBean argument gives null, not "".
		if (formBean == null) {
			return null;
		}
		if (FormBeanUtil.isFormBean(formBean.getClass()) == false) {
			return null;
		}
		Class<?> formBeanClass = formBean.getClass();
		Method[] methodList = formBeanClass.getMethods();
		
		for (int i = 0; i < methodList.length; i++) {
			Method method = methodList[i];
			String methodName = method.getName();
			// Names are lowercased before the "get" prefix is cut off, so getUserName is listed as
			// "username".
			methodName = methodName.toLowerCase();
			if (methodName.indexOf("get") != 0) {	// getが頭についていない
				continue;
			}
			String name = methodName.substring(3);	// メソッド名からget部分を取った変数名を切り出す
			Class<?>[] paramClass = method.getParameterTypes();
			// Getters that take parameters, such as getException(int), are skipped.
			if (paramClass.length == 0) {	// 引数がない場合
				Class<?> returnClass = method.getReturnType();
				if (returnClass != null) {
					try {
						Object result = method.invoke(formBean);
						String className = returnClass.getCanonicalName();
						
						// 配列の場合は要素のクラス名で判定する
						if (returnClass.isArray()) {
							Class<?> elementType = returnClass.getComponentType();
							className = elementType.getCanonicalName();
						}
						className = className.toLowerCase();
						// 配列の場合
						if (returnClass.isArray() && result != null) {
							int length = Array.getLength(result);
							for (int j = 0; j < length; j++) {
								Object value = Array.get(result, j); 
								Object strValue = convStringValue(className, value); 
								// Scalars are converted to String by convStringValue. Any other
								// non-null value is either recursed into or printed with its
								// toString.
								if (strValue instanceof String || strValue == null) {
									sb.append(parentName + name + "[" + j + "]" + ":" + strValue + "\n");
								}
								else {
									// FormBeanの場合は再帰的に
									if (FormBeanUtil.isFormBean(strValue.getClass())) {
										sb.append(getString(parentName + name + "[" + j + "]", strValue));
									}
									else {
										sb.append(parentName + name + "[" + j + "]" + ":" + strValue + "\n");
									}
								}
							}
						}
						else {
							Object strValue = convStringValue(className, result); 
							if (strValue instanceof String || strValue == null) {
								sb.append(parentName + name + ":" + strValue + "\n");
							}
							else {
								// FormBeanの場合は再帰的に
								if (FormBeanUtil.isFormBean(strValue.getClass())) {
									sb.append(getString(parentName + name, strValue));
								}
								else {
									sb.append(parentName + name + ":" + strValue + "\n");
								}
							}
						}
					}
					catch(Exception ex) {
						// A getter that throws is logged and left out. The other getters are still
						// listed.
						XCWebFwLog.error(ex);
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * objをFormBeanのデータ型によって適切な文字列に変換する<br>
	 * @param className クラス名
	 * @param obj 変換するデータ
	 * @return 対応した文字列表現になる
	 */
	private Object convStringValue(String className, Object obj) {
		// Expects an already lowercased class name. Scalar types and UploadFileBean become
		// Strings. Everything else is returned as is, so the caller can recurse into nested
		// FormBeans.
		if (obj == null) {
			return null;
		}
		if ("java.lang.string".equals(className)) {	// 文字列
			return (String)obj;
		}
		else if ("int".equals(className)) {	// 数値
			return String.valueOf(obj);
		}
		else if ("long".equals(className)) {	// Long
			return String.valueOf(obj);
		}
		else if ("float".equals(className)) {	// Float
			return String.valueOf(obj);
		}
		else if ("double".equals(className)) {	// Double
			return String.valueOf(obj);
		}
		else if ("java.math.bigdecimal".equals(className)) {	// BigDecimal
			return String.valueOf(obj);
		}
		else if ("java.util.date".equals(className)) {	// 日付
			return String.valueOf(obj);
		}
		else if (UploadFileBean.class.getName().toLowerCase().equals(className)) {	// 添付ファイルのBean
			return String.valueOf(obj);
		}
		else {
			return obj;
		}
	}

	/**
	 * 前画面のFormBeanを取得する
	 */
	public FormBean getPrevFormBean() {
		return prevFormBean;
	}

	/**
	 * 前画面のFormBeanを設定する
	 */
	public void setPrevFormBean(FormBean prevFormBean) {
		this.prevFormBean = prevFormBean;
	}

	/**
	 * 自分自身のリクエストパスを取得する
	 * @return リクエストパスを返却する
	 */
	public String getRequestPath() {
		return requestPath;
	}
	/**
	 * 自分自身のリクエストパスを設定する
	 * @param requestPath リクエストパスを設定する
	 */
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}
	
	/**
	 * 受け取ったエラーメッセージマップを取得する
	 * @return エラーメッセージのマップ
	 */
	public ErrorMap getErrorMap() {
		return errorMap;
	}
	
	/**
	 * エラーメッセージのマップを設定する
	 * @param errorMap エラーメッセージのマップ
	 */
	public void setErrorMap(ErrorMap errorMap) {
		this.errorMap = errorMap;
	}
	
	/**
	 * エラーメッセージをフィールド単位で設定する
	 * @param name フィールド名
	 * @param msg エラーメッセージ
	 */
	public void setErrorMsg(String name, String msg) {
		errorMap.setErrorMsg(name, msg);
	}
	
	/**
	 * 指定フィールドに対するエラーメッセージを削除する
	 * @param name フィールド名
	 */
	public void removeErrorMsg(String name) {
		errorMap.removeErrorMsg(name);
	}
	
	/**
	 * エラーメッセージをフィールド単位で追加する
	 * @param name フィールド名
	 * @param msg エラーメッセージ
	 */
	public void addErrorMsg(String name, String msg) {
		errorMap.addErrorMsg(name, msg);
	}
	
	/**
	 * 指定したフィールド名のエラーメッセージを取得する
	 * @param name フィールド名
	 * @return 対応するエラーメッセージ
	 */
	public String getErrorMsg(String name) {
		return errorMap.getErrorMsg(name);
	}
	
	/**
	 * 指定したフィールドがエラーになっているかどうかをチェックする
	 * @param name フィールド名
	 * @return 指定したフィールドがエラーの場合はtrue
	 */
	public boolean isError(String name) {
		return errorMap.isError(name);
	}
	
	/**
	 * エラーメッセージを全てクリアする
	 */
	public void clearErrorMsg() {
		errorMap.clearErrorMsg();
	}
	
	/**
	 * エラーのメッセージがあるかどうかをチェックする
	 * @return エラーメッセージがある場合はtrue
	 */
	public boolean hasErrorMsg() {
		// This checks only the field message map. isError() checks only the exception list. The
		// two are separate error channels.
		if (errorMap.getErrorCount() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * エラーメッセージリストを取得する
	 * @return エラーメッセージリスト一覧
	 */
	public String[] getErrorMsgList() {
		return errorMap.getErrorMsgList();
	}

	/**
	 * FormBeanの最終更新日時を取得する
	 * @return 最終更新日時
	 */
	public Date getUpdateDate() {
		return updateDate;
	}
	/**
	 * 最終更新日時を更新する
	 */
	public void updateDate() {
		this.updateDate = new Date();
	}
	
	/**
	 * リダイレクトを管理する情報を取得する
	 * @return リダイレクトを管理する情報
	 */
	public String getRedirectKey() {
		return redirectKey;
	}
	/**
	 * リダイレクトを管理する情報を設定する
	 * @param redirectKey リダイレクトを管理する情報
	 */
	public void setRedirectKey(String redirectKey) {
		this.redirectKey = redirectKey;
	}
	
	/**
	 * トークンIDを取得する
	 * @return トークンID
	 */
	public String getTokenId() {
		return tokenId;
	}
	
	/**
	 * トークンIDを設定する
	 * @param tokenId 　トークンID
	 */
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	
	/**
	 * XML形式の文字列
	 * @return xmlString xml形式の文字列
	 */
	public String getXmlString() {
		return xmlString;
	}
	
	
	/**
	 * XML形式にした文字列の設定
	 * @param xmlString xml形式の文字列
	 */
	public void setXmlString(String xmlString) {
		this.xmlString = xmlString;
	}

	/**
	 * JSON形式の文字列
	 * @return jsonString json形式の文字列
	 */
	@JSONHint(ignore=true)
	public String getJsonString() {
		return jsonString;
	}
	
	
	/**
	 * JSON形式にした文字列の設定
	 * @param jsonString json形式の文字列
	 */
	@JSONHint(ignore=true)
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
	
	
	/**
	 * リクエストパスにパラメータを付けたURLを取得する
	 * @param args リクエストパラメータ(aaa=bbbのように=で渡す、=がない場合はフィールド名として値を付ける)
	 * @return 実際のURL
	 */
	public String getHRef(String... args) {
		// An argument that contains "=" is appended verbatim, without encoding. An argument
		// without "=" is treated as a field name: its value is looked up and UTF-8 URL-encoded.
		// Null and empty arguments are skipped. For example, getHRef("id", "mode=edit") with id "a
		// b" gives requestPath + "?id=a+b&mode=edit". With no arguments the result ends with "?".
		ArrayList<String> param = new ArrayList<String>();
		for (int i = 0; i < args.length; i++) {
			String value = args[i];
			if (value == null || value.equals("")) {
				continue;
			}
			if (value.indexOf("=") == -1) {	// =がない場合
				
				String formValue = (String)getJspValue(value);
				try {
					formValue = URLEncoder.encode(formValue, "UTF-8");
				}
				catch (UnsupportedEncodingException e1) {
					XCWebFwLog.error(e1);
				}
				param.add(value + "=" + formValue);	// フィールド名=値の形式に
				
			}
			else {
				param.add(value);
			}
		}
		
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < param.size(); i++) {
			if (i != 0) {
				sb.append("&");
			}
			sb.append(param.get(i));
		}
		return requestPath + "?" + sb.toString();
	}
	
	
	/**
	 * 利用者用画面のログイン状態を取得する
	 * @return 利用者用画面にログインしている場合はtrue
	 */
	public boolean getUserViewLogin() {
		return userViewLogin;
	}
	
	
	/**
	 * 利用者用画面のログイン状態を設定する
	 * @param userViewLogin 利用者用画面にログインしている場合はtrue
	 */
	public void setUserViewLogin(boolean userViewLogin) {
		this.userViewLogin = userViewLogin;
	}
	
	/**
	 * セッションファイルが存在するかを取得する
	 * @return true:ファイルがない false ファイルがある
	 */
	public boolean isNoSessionFile() {
		return isNoSessionFile;
	}

	/**
	 * セッションファイルの有無を設定する
	 * @param isNoSessionFile true:ファイルがない false ファイルがある
	 */
	public void setNoSessionFile(boolean isNoSessionFile) {
		this.isNoSessionFile = isNoSessionFile;
	}
	
	/**
	 * フレームワークが管理するインナーセッションを利用するかどうか<br>
	 * @return セッションを利用する場合はtrue
	 */
	public Boolean isSession() {
		// Returns null until setSession has been called. Unboxing it before then throws
		// NullPointerException.
		return isSession;
	}

	/**
	 * インナーセッションを利用するかどうかを設定する
	 * @param isSession 利用する場合はtrue
	 */
	public void setSession(boolean isSession) {
		this.isSession = isSession;
	}

	/**
	 * 例外情報のリストを取得する<br>
	 * @return　例外情報のリスト
	 */
	public ArrayList<XCException> getExceptions() {
		// Returns the live list, not a copy.
		return exceptions;
	}

	/**
	 * 指定したインデックス番号の例外情報を取得する
	 * @param idx 例外情報リストのインデックス
	 * @return 例外情報
	 */
	public XCException getException(int idx) {
		return exceptions.get(idx);
	}
	
	/**
	 * 例外情報を設定する<br>
	 * @param exceptions 例外情報のリスト
	 */
	public void setExceptions(ArrayList<XCException> exceptions) {
		this.exceptions = exceptions;
	}

	/**
	 * 例外情報を追加する(重複可)
	 * @param exception　例外情報
	 */
	public void addExceptions(XCException exception, String... args) {
		// The error code is recorded even though duplicates are allowed. A later
		// addExceptionsDistinct call with the same code is therefore skipped.
		exceptionSet.add(exception.getErrorCode());
		exception.setMessageArgs(args);
		exceptions.add(exception);
	}
	
	/**
	 * 例外情報を追加する(重複排除)
	 * @param exception　例外情報
	 * @param args メッセージプロパティの文字列部分に置き換える文字列
	 */
	public void addExceptionsDistinct(XCException exception, String... args) {
		// Deduplication uses the error code only. The message arguments are not compared.
		if (exceptionSet.contains(exception.getErrorCode()) == false) {
			exceptionSet.add(exception.getErrorCode());
			exception.setMessageArgs(args);
			exceptions.add(exception);
		}
	}
	
	/**
	 * 例外情報をクリアする ※使い方には注意　入力中にエラーがあればそのメッセージを表示しなくなる
	 */
	public void resetExceptions() {
		// exceptionSet is left as is, so codes recorded earlier still block addExceptionsDistinct
		// after this call.
		exceptions.clear();
	}
	
	
	/**
	 * エラーが存在するか確認(例外情報が一つでもあったらエラー扱い)
	 */
	public boolean isError() {
		// True when at least one exception is recorded. Messages in errorMap are not counted.
		if (this.exceptions.size()!=0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 全ての例外情報メッセージ(指定ロケール、区切り文字)
	 * @param language 言語  
	 * @param separator 区切り文字 空文字可
	 * @return メッセージ
	 */
	public String getExceptionsMessageAll(String language, String separator) {
		StringBuffer sb = new StringBuffer();
		if (isError()) {
			for (XCException ex : exceptions) {
				sb.append(_getLangMessage(language, ex.getErrorCd()));
				sb.append(separator);
			}
			// 最後の要素の区切り文字削除
			sb.setLength(sb.length() - separator.length());
		}
		return sb.toString();
	}
	
	/**
	 * 言語、エラーコードからメッセージを取る
	 * @param language 言語
	 * @param errorCode エラーコード
	 * @return エラーメッセージ
	 */
	private String _getLangMessage(String language, String errorCode) {
		String msg = null;
		// A null code gives an empty message rather than a lookup.
		if (errorCode == null) {
			return "";
		}
		try {
			// The key is the code lowercased with a prefix, e.g. "E001" is looked up as
			// "errorcd.e001". A failed lookup is ignored, and the raw code is returned instead.
			msg = XCGLang.get(language, "errorcd." + errorCode.toLowerCase());
		} catch(Exception e) {
			
		}
		return (msg != null) ? msg : errorCode ;
	}
	
	/**
	 * JSON関連用のデータをJSONMapに格納する
	 * @param key 辞書
	 * @param value 値
	 */
	@JSONHint(ignore=true)
	public void setJsonMap(String key, Object value) {
		jsonMap.put(key,  value);
	}
	
	/**
	 * JSON変換用の辞書からJSONの値を取得する
	 * @param key 辞書
	 * @return 値
	 */
	@JSONHint(ignore=true)
	public Object getJsonMap(String key) {
		return jsonMap.get(key);
	}
	
	/**
	 * JsonMapを保持していればFormBeanにリロードする<br>
	 * ※リクエストパラメータからJsonMapに設定していれば有効
	 */
	public void reloadJson() {
		// Does nothing once clearRequestJson has emptied the map.
		if (this.jsonMap != null && this.jsonMap.size()!=0) {
			FormBeanParser.setFormBean(this, this.jsonMap);
		}
	}
	
	/**
	 * Jsonの情報をクリアする
	 */
	public void clearRequestJson() {
		// The order matters: paramsJson must be copied into prevRequestJson before it is set to
		// null.
		prevRequestJson = paramsJson;
		paramsJson = null;
		jsonString = null;
		jsonMap.clear();
	}

	/**
	 * リクエストパラメータから受け取った値を設定する
	 * @param key キー名
	 * @param value 値
	 */
	public void setRequestValue(String key, Object value) {
		valueMap.put(key, value);
	}
	
	/**
	 * リクエストパラメータのキーリストを取得する
	 * @return キーリスト
	 */
	public Set<String> getRequestValueKeySet() {
		// Returns the live key view of the map, so later calls to setRequestValue show through it.
		return valueMap.keySet();
	}
	
	/**
	 * リクエストパラメータのキーに対する値を取得する
	 * @param key キー名
	 * @return 値
	 */
	public Object getRequestValue(String key) {
		return valueMap.get(key);
	}
	
}
