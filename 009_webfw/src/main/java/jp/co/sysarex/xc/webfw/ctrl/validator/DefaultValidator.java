/*
 * Reads validation rules from a properties stream and checks form beans against them. The
 * constructor groups keys of the form group.name.property into groups and their details, loads
 * each detail's class and resolves its method once. validate then calls each detail's method for
 * every value of the group's field and decides each group from the detail outcomes. That decision
 * is either all details passing or a boolean expression whose detail names are replaced by their
 * results. The expression is converted to reverse Polish order by operatorParser and evaluated by
 * operatorProcess.
 */
package jp.co.sysarex.xc.webfw.ctrl.validator;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil;
import jp.co.sysarex.xc.webfw.util.StringUtil;
import jp.co.sysarex.xc.webfw.util.TokenParser;

/**
 * フォームに対する定義によるチェック
 */
public class DefaultValidator {
	/**
	 * Class name passed to every XCWebFwLog.log call as the source of the entry.
	 */
	private static String CLASSNAME = DefaultValidator.class.getName();

	/**
	 * Filled only at the end of the constructor and only read by validate afterwards.
	 */
	private ValidateInfo validateInfo = null;

	/**
	 * Settings of one group, taken from keys whose second part is "validator", plus the details
	 * named by all other keys of that group.
	 */
	private static class ValidateGroup {
		public String groupName = null;
		public String fieldName = null;
		public String className = null;
		/** クラスオブジェクト */
		public Class<?> validateClass = null;
		/** 最終評価式 */
		public String validate = null;
		/** 評価失敗時メッセージ */
		public String message = null;

		/** インデックス番号昇順 */
		private static class ValidateDetailArraySort implements Comparator<FormBeanUtil.KeyInfo> {
			/**
			 * A null entry is replaced by a fresh KeyInfo, so it sorts by that object's default
			 * index; the subtraction gives ascending index order.
			 */
			@Override
			public int compare(FormBeanUtil.KeyInfo o1, FormBeanUtil.KeyInfo o2) {
				if (o1 == null) { o1 = new FormBeanUtil.KeyInfo(); }
				if (o2 == null) { o2 = new FormBeanUtil.KeyInfo(); }

				return o1.index - o2.index;
			}
		}
		
		/** 詳細 */
		private ArrayList<ValidateDetail> detailArray = new ArrayList<ValidateDetail>();

		/**
		 * Re-sorting after every insertion keeps get(int) in index order, whatever order the
		 * properties enumeration delivers the keys in.
		 */
		public void add(ValidateDetail detail) {
			detailArray.add(detail);
			Collections.sort(detailArray, new ValidateDetailArraySort());
		}

		public ValidateDetail get(int index) {
			return detailArray.get(index);
		}

		/**
		 * Linear search by exact name; a null name never matches and yields null.
		 */
		public ValidateDetail get(String validateName) {
			for (int i = 0; i < detailArray.size(); i++ ) {
				ValidateDetail detail = detailArray.get(i);
				if (validateName != null && validateName.equals(detail.validateName)) {
					return detail;
				}
			}
			return null;
		}

		public int getDetailSize() {
			return detailArray.size();
		}
	}

	/**
	 * Groups are kept in first-seen order, which comes from the properties key set and not from
	 * the line order of the file.
	 */
	private static class ValidateInfo {
		private ArrayList<ValidateGroup> fieldArray = new ArrayList<ValidateGroup>();

		public void add(ValidateGroup detail) {
			fieldArray.add(detail);
		}

		public ValidateGroup get(int index) {
			return fieldArray.get(index);
		}

		public ValidateGroup get(String groupName) {
			for (int i = 0; i < fieldArray.size(); i++ ) {
				ValidateGroup field = fieldArray.get(i);
				if (groupName != null && groupName.equals(field.groupName)) {
					return field;
				}
			}
			return null;
		}

		public int getGroupSize() {
			return fieldArray.size();
		}

	}

	/**
	 * The inherited index, keyName and isArray come from FormBeanUtil.parseStringIndex applied to
	 * the detail name and drive the sort order within its group.
	 */
	private static class ValidateDetail extends FormBeanUtil.KeyInfo {
		public String validateName = null;
		public String className = null;
		/** クラスオブジェクト */
		public Class<?> validateClass = null;
		/** メソッド */
		public Method validateMethod = null;
		public String methodName = null;
		/** 評価失敗時メッセージ */
		public String message = null;
		/** 成功結果 (true/false) */
		public String result = null;
		
		/** param */
		public ArrayList<FormBeanUtil.ValueInfo> paramArray = new ArrayList<FormBeanUtil.ValueInfo>();
		/**
		 * Index 0 is the first entry after FormBeanUtil.ValueInfoSort has ordered the param keys;
		 * the stored value is cast to String.
		 */
		public String getParam(int index) {
			FormBeanUtil.ValueInfo info = paramArray.get(index);
			return (String)info.value;
		}
	}

	/**
	 * isSuccess is true only when every group result succeeded, so a result with no groups counts
	 * as a success unless validate returned early on a null bean.
	 */
	public static class ValidateResult {
		public boolean isSuccess = false;

		private ArrayList<ValidateGroupResult> groupArray = new ArrayList<ValidateGroupResult>();

		public void addGroup(ValidateGroupResult group) {
			groupArray.add(group);
		}
		public ValidateGroupResult getGroup(int idx) {
			return groupArray.get(idx);
		}
		public int getGroupNum() {
			return groupArray.size();
		}
		public ValidateGroupResult getGroup(String fieldName) {
			for (int i = 0; i < groupArray.size(); i++ ) {
				ValidateGroupResult group = groupArray.get(i);
				if (fieldName != null && fieldName.equals(group.fieldName)) {
					return group;
				}
			}
			return null;
		}
		/**
		 * Meant to be called after validate has filled the groups; messages are keyed by the field
		 * name of the checked value.
		 */
		public void copyErrorMap(ErrorMap errorMap) {
			for (int i = 0; i < groupArray.size(); i++ ) {
				ValidateGroupResult group = groupArray.get(i);

				// At most one message per failed group; a group that passed gets none. The group
				// message is used when a validate expression exists; otherwise it is the message of
				// the first failing detail, if any.
				if (group.isSuccess) {
					continue;
				}
				if (group.validate == null) {
					for (int j = 0; j < group.detailArray.size(); j++) {
						ValidateDetailResult detail = group.getDetail(j);
						if (!detail.isSuccess) {
							errorMap.setErrorMsg(detail.fieldName, detail.message);
							break;
						}
					}
				}
				else {
					errorMap.setErrorMsg(group.fieldName, group.message);
				}
			}
		}
	}
	/**
	 * Outcome for one field value of one group, with a detail result for each detail in the
	 * group's sorted order.
	 */
	public static class ValidateGroupResult {
		public String groupName = null;
		public String fieldName = null;
		public String className = null;
		/** 評価失敗時メッセージ */
		public String message = null;
		/** 最終評価式 */
		public String validate = null;
		/** 成功か失敗か */
		public boolean isSuccess = false;

		/** 詳細 */
		private ArrayList<ValidateDetailResult> detailArray = new ArrayList<ValidateDetailResult>();

		public void addDetail(ValidateDetailResult detail) {
			detailArray.add(detail);
		}
		public ValidateDetailResult getDetail(int idx) {
			return detailArray.get(idx);
		}
		public int getDetailNum() {
			return detailArray.size();
		}
		public ValidateDetailResult getDetail(String fieldName) {
			for (int i = 0; i < detailArray.size(); i++) {
				ValidateDetailResult field = detailArray.get(i);
				if (fieldName != null && fieldName.equals(field.fieldName)) {
					return field;
				}
			}
			return null;
		}
	}
	/**
	 * validateResult holds "false" when the detail could not run, a Boolean when an expected
	 * result is set, or else the raw return value.
	 */
	public static class ValidateDetailResult {
		public String groupName = null;
		public String fieldName = null;
		public String className = null;
		/** 最終評価式 */
		public String validate = null;
		/** 評価失敗時メッセージ */
		public String message = null;
		public String validateName = null;
		/** 評価結果 */
		public Object validateResult = null;
		/** 成功か失敗か */
		public boolean isSuccess = false;
	}

	/**
	 * Any failure reading the stream is logged and rethrown as IllegalStateException. Class load
	 * failures only leave the class null.
	 */
	public DefaultValidator(InputStream propInputStream) {
		final String METHODNAME = "DefaultValidator";

		Properties prop = new Properties();
		try {
			// A load failure is logged and the constructor fails.
			prop.load(propInputStream);
		} catch (Exception e) {
			XCWebFwLog.error(e);
			throw new IllegalStateException(e);
		}

		ValidateInfo validateInfo = new ValidateInfo();

		// パース処理
		Set<Object> keySet = prop.keySet();
		Iterator<Object> ite = keySet.iterator();
		while (ite.hasNext()) {
			String keyName = (String) ite.next();
			String value = prop.getProperty(keyName);

			// Keys are lower-cased, so group, detail and property names match case-insensitively
			// and the validate expression must use these lower-case detail names; values keep
			// their case.
			keyName = keyName.toLowerCase();
			String keys[] = keyName.split("\\.");
			// Example: "Mail.Chk1.Method" becomes group "mail", detail "chk1", property "method".
			// Keys with fewer than three parts are skipped and any parts after the third are
			// ignored.
			if (keys.length < 3) {
				continue;
			}

			String groupName = keys[0];
			String validateName = keys[1];
			String propName = keys[2];

			// A group is created the first time any of its keys is seen, so a group can exist with
			// no details.
			ValidateGroup validateGroup = validateInfo.get(groupName);
			if (validateGroup == null) {
				validateGroup = new ValidateGroup();
				validateGroup.groupName = groupName;
				validateInfo.add(validateGroup);
			}

			// "validator" as the second part is reserved for group-wide settings and never becomes
			// a detail name.
			if ("validator".equals(validateName)) {
				if ("fieldname".equals(propName)) {
					validateGroup.fieldName = value;
				}
				else if ("class".equals(propName)) {
					validateGroup.className = value;
					// A class that cannot be loaded is logged and validateClass stays null.
					try {
						validateGroup.validateClass = Class.forName(validateGroup.className);
					} catch (Exception ex) {
						XCWebFwLog.error(ex);
					}
				}
				else if ("validate".equals(propName)) {
					validateGroup.validate = value;
				}
				else if ("message".equals(propName)) {
					validateGroup.message = value;
				}
			}
			else {
				// Details are looked up by their full lower-cased name, so several keys naming the
				// same detail add to one object.
				FormBeanUtil.KeyInfo keyInfo = FormBeanUtil.parseStringIndex(validateName);

				ValidateDetail detail = validateGroup.get(validateName);
				if (detail == null) {
					detail = new ValidateDetail();
					detail.index = keyInfo.index;
					detail.keyName = keyInfo.keyName;
					detail.isArray = keyInfo.isArray;
					detail.validateName = validateName;
					validateGroup.add(detail);
				}

				// A fieldname property on a detail is accepted but has no effect; only the group's
				// fieldname selects the form field.
				if ("fieldname".equals(propName)) {
				}
				else if ("class".equals(propName)) {
					detail.className = value;
					try {
						XCWebFwLog.log(CLASSNAME, METHODNAME, detail.className);
						detail.validateClass = Class.forName(detail.className);
					} catch (Exception ex) {
						XCWebFwLog.error(ex);
					}
				}
				else if ("method".equals(propName)) {
					detail.methodName = value;
				}
				else if ("message".equals(propName)) {
					detail.message = value;
				}
				else if ("result".equals(propName)) {
					detail.result = value;
				}
				else if (propName != null && propName.indexOf("param") == 0) {
					FormBeanUtil.ValueInfo valueInfo = FormBeanUtil.parseStringIndexValue(propName, value);
					detail.paramArray.add(valueInfo);
					FormBeanUtil.ValueInfoSort(detail.paramArray);

					XCWebFwLog.log(CLASSNAME, METHODNAME, valueInfo.keyName);
				}
			}
		}

		// Runs after every key is read because a detail's class may fall back to a group class
		// whose key came later in the enumeration.
		for (int i = 0; i < validateInfo.getGroupSize(); i++) {
			ValidateGroup validateGroup = validateInfo.get(i);

			for (int j = 0; j < validateGroup.getDetailSize(); j++) {
				ValidateDetail detail = validateGroup.get(j);

				// A detail without its own class uses the group's class and its loaded Class
				// object.
				if (detail.className == null) {
					detail.className = validateGroup.className;
					detail.validateClass = validateGroup.validateClass;
				}

				XCWebFwLog.log(CLASSNAME, METHODNAME, "validateClass:" + detail.validateClass);
				XCWebFwLog.log(CLASSNAME, METHODNAME, "methodName:" + detail.methodName);

				// The method is resolved once here and reused for every later validate call.
				Method method = getMethod(detail.validateClass, detail.methodName);
				detail.validateMethod = method;

				XCWebFwLog.log(CLASSNAME, METHODNAME, "method:" + method);
			}
		}

		this.validateInfo = validateInfo;
	}

	/**
	 * Builds a fresh result tree on each call; the shared configuration is only read.
	 */
	public ValidateResult validate(FormBean formBean) {
		final String METHODNAME = "validate";

		ValidateResult validateResult = new ValidateResult();

		// A null bean fails outright with no group results.
		if (formBean == null) {
			validateResult.isSuccess = false;
			return validateResult;
		}

		for (int i = 0; i < validateInfo.getGroupSize(); i++) {
			ValidateGroup validateGroup = validateInfo.get(i);
			String fieldName = validateGroup.fieldName;

			XCWebFwLog.log(CLASSNAME, METHODNAME, "GROUP:" + validateGroup.groupName);

			// A null return skips the group entirely, adding no group result, so it cannot make
			// the overall result fail.
			FormBeanUtil.FieldValue fieldValueList[] = FormBeanUtil.getFormBeanData(formBean, fieldName, null);
			if (fieldValueList == null) {
				continue;
			}
			for (int j = 0; j < fieldValueList.length; j++) {
				FormBeanUtil.FieldValue fieldValue = fieldValueList[j];

				XCWebFwLog.log(CLASSNAME, METHODNAME, "  FIELD:" + fieldValue.fieldName + "=[" + fieldValue.object + "]");

				// One group result per returned field value, so a field with three values yields
				// three group results.
				ValidateGroupResult groupResult = new ValidateGroupResult();
				groupResult.fieldName = fieldValue.fieldName;
				groupResult.className = validateGroup.className;
				groupResult.groupName = validateGroup.groupName;
				groupResult.message = validateGroup.message;
				groupResult.validate = validateGroup.validate;
				validateResult.addGroup(groupResult);

				for (int k = 0; k < validateGroup.getDetailSize(); k++) {
					ValidateDetail detail = validateGroup.get(k);

					XCWebFwLog.log(CLASSNAME, METHODNAME, "    " + detail.validateName + ":" + detail.methodName);

					// Each detail starts as failed with result "false"; only a matching expected
					// result below turns it into a success.
					ValidateDetailResult detailResult = new ValidateDetailResult();
					detailResult.fieldName = fieldValue.fieldName;
					detailResult.groupName = validateGroup.groupName;
					detailResult.message = detail.message;
					detailResult.validate = validateGroup.validate;
					detailResult.validateName = detail.validateName;
					detailResult.validateResult = "false";
					detailResult.isSuccess = false;
					groupResult.addDetail(detailResult);

					Class<?> validateClass = detail.validateClass;

					Object validator = null;
					Object result = null;

					try {
						// A new validator object is created for every detail and value, through
						// the class's no-argument constructor; any failure here or in the call is
						// caught below.
						validator = validateClass.newInstance();

						Method method = detail.validateMethod;
						if (method != null) {
							// Arguments are built to match the resolved method's declared
							// parameter types, each converted by FormBeanUtil.getValue for its
							// type.
							Class<?> paramList[] = method.getParameterTypes();
							Object params[] = new Object[paramList.length];
							for (int l = 0; l < paramList.length; l++) {
								Object paramValue = null;

								Class<?> paramClass = paramList[l];
								FormBeanInfo.EnumMethodType type = FormBeanUtil.getMethodType(paramClass);

								// The first parameter always receives the field value being
								// checked.
								if (l == 0) {
									FormBeanUtil.Value value = new FormBeanUtil.Value("", fieldValue.object);
									paramValue = FormBeanUtil.getValue(value, type);
									XCWebFwLog.log(CLASSNAME, METHODNAME, "      value(" + type + "):" + value);
								}
								else {
									// Parameter l takes configured param l-1, so a method (String,
									// int, int) reads the first two sorted param entries.
									String strParamValue = detail.getParam(l-1);
									FormBeanUtil.Value value = new FormBeanUtil.Value("", strParamValue);
									paramValue = FormBeanUtil.getValue(value, type);
								}

								params[l] = paramValue;

								XCWebFwLog.log(CLASSNAME, METHODNAME, "      param[" + l + "]=[" + paramValue + "]");
							}

							detailResult.isSuccess = false;

							result = method.invoke(validator, params);
							XCWebFwLog.log(CLASSNAME, METHODNAME, "      result:" + result);
							// With an expected result, the return value's string form must equal
							// it exactly. For example, a Boolean true matches "true" but not
							// "True".
							if (detail.result != null) {
								String strResult = String.valueOf(result);
								if (detail.result.equals(strResult)) {
									detailResult.isSuccess = true;
								}

								detailResult.validateResult = detailResult.isSuccess;
							}
							else {
								detailResult.validateResult = result;
							}
						}
						else {
							detailResult.validateResult = "false";
							XCWebFwLog.log(CLASSNAME, METHODNAME, "      result:" + result);
						}
					} catch (Exception ex) {
						XCWebFwLog.log(CLASSNAME, METHODNAME, "      result:" + result);
						detailResult.validateResult = "false";
						XCWebFwLog.error(ex);
					}

					XCWebFwLog.log(CLASSNAME, METHODNAME, "      isResult:" + detailResult.isSuccess);
				}

				// Without a validate expression, the group passes only if every detail passed.
				groupResult.isSuccess = false;
				if (validateGroup.validate == null) {
					groupResult.isSuccess = true;
					for (int k = 0; k < groupResult.getDetailNum(); k++) {
						ValidateDetailResult detailResult = groupResult.getDetail(k);
						if (!detailResult.isSuccess) {
							groupResult.isSuccess = false;
							break;
						}
					}
				}
				else if (validateGroup.validate != null) {
					// The expression is lower-cased to match the lower-cased detail names used in
					// the substitutions below.
					String validate = validateGroup.validate;
					validate = validate.toLowerCase();

					XCWebFwLog.log(CLASSNAME, METHODNAME, "    validate-ori:" + validateGroup.validate);

					// 判定式部分置換
					for (int k = 0; k < groupResult.getDetailNum(); k++) {
						ValidateDetailResult detailResult = groupResult.getDetail(k);
						String result = String.valueOf(detailResult.validateResult);
						String name = detailResult.validateName;
						name = name.replace("[", "\\[");
						name = name.replace("]", "\\]");
						validate = validate.replaceAll(name, result);
					}

					XCWebFwLog.log(CLASSNAME, METHODNAME, "    validate-cnv:" + validate);

					// A malformed expression throws in operatorProcess and is logged, leaving the
					// group failed.
					TokenValue[] rpn = operatorParser(validate);

					try {
						if (operatorProcess(rpn)) {
							groupResult.isSuccess = true;
						}
					} catch (Exception e) {
						XCWebFwLog.error(e);
					}
				}

				XCWebFwLog.log(CLASSNAME, METHODNAME, "    isResult:" + groupResult.isSuccess);
			}
		}

		// Overall success requires every group result to have passed.
		validateResult.isSuccess = true;
		for (int i = 0; i < validateResult.getGroupNum(); i++) {
			ValidateGroupResult groupResult = validateResult.getGroup(i);
			if (!groupResult.isSuccess) {
				validateResult.isSuccess = false;
			}
		}

		return validateResult;
	}

	/**
	 * メソッドを返す
	 * @param validateClass
	 * @param methodName
	 * @return
	 */
	public static Method getMethod(Class<?> validateClass, String methodName) {
		// Returns the first public method, inherited ones included, whose name matches
		// case-insensitively; getMethods has no fixed order, so overloads make the choice
		// unpredictable.
		Method [] methodList = validateClass.getMethods();
		for (int i = 0; i < methodList.length; i++) {
			Method method = methodList[i];

			String name = method.getName();
			name = name.toLowerCase();

			if (name.equals(methodName.toLowerCase())) {
				return method;
			}
		}
		return null;
	}

	public static class TokenValue {
		/** 値 */
		public boolean isValue = false;
		/** 整数変換可能かどうか */
		public boolean isIntValue = false;
		/**
		 * Raw trimmed token as read; strValue is the form used for evaluation.
		 */
		public String value = null;
		/** 文字列 */
		public String strValue = null;
		/** 整数値 */
		public int intValue = 0;
		/** オペレータレベル */
		public int prio = 0;
		/** 後逆ポで有効な要素 */
		public boolean enable = true;

		@Override
		public String toString() {
			return strValue + "[" + prio + "]";
		}
	}

	/**
	 * 演算パーサ
	 *
	 * @param function
	 */
	public static TokenValue[] operatorParser(String function) {
		// 構文解析
		TokenParser parser = new TokenParser(function);
		// Tokens are trimmed and empty ones dropped; each remaining token becomes a TokenValue.
		ArrayList<TokenValue> array = new ArrayList<TokenValue>();
		for(String token = parser.pop(); token != null; token = parser.pop()) {
			token = token.trim();

			if ("".equals(token)) {
				continue;
			}

			TokenValue tokenValue = new TokenValue();
			tokenValue.value = token;

			// Statement and operator tokens keep their text; everything else is treated as a
			// value.
			if (TokenParser.isStmtToken(token) || TokenParser.isOperatorToken(token)) {
				tokenValue.strValue = token;
			}
			else {
				tokenValue.isValue = true;
				// A value wrapped in single quotes loses them and doubled quotes collapse, so
				// 'it''s' becomes it's.
				tokenValue.strValue = token.replaceAll("^'(.+)'$", "$1");
				tokenValue.strValue = tokenValue.strValue.replace("''", "'");
				// Tokens that StringUtil.isNumberCharOnly accepts also carry an int used for
				// numeric comparison.
				if (StringUtil.isNumberCharOnly(token)) {
					tokenValue.intValue = Integer.parseInt(token);
					tokenValue.isIntValue = true;
				}
			}

			array.add(tokenValue);
		}

		// 逆ポーランド
		ArrayList<TokenValue> resultArray = new ArrayList<TokenValue>();
		// Shunting-yard conversion: values go straight to output and operators wait on this stack
		// until an operator of equal or higher priority arrives.
		Stack<TokenValue> stack = new Stack<TokenValue>();
		TokenValue prevTokenValue = null;
		for (int i = 0; i < array.size(); i++) {
			TokenValue tokenValue = array.get(i);
			int level = getTokenLevel(tokenValue);
			tokenValue.prio = level;

			// Level 0 means a value, which is emitted immediately.
			if (level == 0) {
				resultArray.add(tokenValue);
			}
			else {
				// 単項の場合は３項演算に変換する
				//  "-" + ... => "*" -1
				//  "+" + ... => "*" 1
				if (("-".equals(tokenValue.strValue) || "+".equals(tokenValue.strValue) )) {
					// A sign counts as unary when it opens the expression or follows "(", "&", "^"
					// or another operator other than ")". It then becomes "*" with priority 9
					// after a value of -1 or 1, so "-x" turns into "-1 x *".
					if (prevTokenValue == null ||                           // 最初のオペレータ
						   "(".equals(prevTokenValue.strValue) ||
						   "&".equals(prevTokenValue.strValue) ||
						   "^".equals(prevTokenValue.strValue) ||
						   prevTokenValue.prio != 0 &&
						   prevTokenValue.prio != 5 &&
						   ! ")".equals(prevTokenValue.strValue)) {

						tokenValue.prio = 9;
						TokenValue tmp = new TokenValue();

						if ("-".equals(tokenValue.strValue)) {
							tokenValue.strValue = "*";
							tmp.strValue = "-1";
							tmp.intValue = -1;
						}
						else if ("+".equals(tokenValue.strValue)) {
							tokenValue.strValue = "*";
							tmp.strValue = "1";
							tmp.intValue = 1;
						}

						tmp.isValue = true;
						tmp.prio = 0;
						tmp.enable = true;

						resultArray.add(tmp);
					}
				}

				// Pops and emits operators whose priority is at least the incoming one, which
				// gives left-to-right grouping for equal levels. For example, "a && b || c"
				// becomes "a b && c ||".
				while (stack.size() != 0) {
					TokenValue data = stack.peek();
					if (tokenValue.prio > data.prio) {
						break;
					}

					// A closing parenthesis pops until it reaches the opening one, which was
					// stored with priority 1, then discards it and stops.
					if (")".equals(tokenValue.strValue) && tokenValue.prio == 1
						 && data.prio == 1) {
						stack.pop();
						break;
					}

					stack.pop();

					if (data.enable) {
						resultArray.add(data);
					}
				}

				// レベル１はセパレーター扱い
				if ("(".equals(tokenValue.strValue)) {
					// "(" arrives at level 10 so that nothing is popped for it. Stored at 1, it is
					// lower than every operator, so later operators stop at it.
					tokenValue.prio = 1;
				}
				// Parentheses are disabled so they never reach the output, even when an unmatched
				// "(" is drained at the end.
				if ("(".equals(tokenValue.strValue) || ")".equals(tokenValue.strValue)) {
					tokenValue.enable = false;
				}

				// ")" is never stored; it has already consumed its matching "(".
				if (! ")".equals(tokenValue.strValue)) {
					stack.push(tokenValue);
				}
			}

			prevTokenValue = tokenValue;
		}

		// Remaining operators are emitted in stack order; disabled parentheses are dropped.
		while (stack.size() > 0) {
			TokenValue data = stack.pop();
			if (data.enable) {
				resultArray.add(data);
			}
		}

		return resultArray.toArray(new TokenValue[resultArray.size()]);
	}

	/**
	 * トークンのレベルを返す
	 * @param tokenValue
	 * @return
	 */
	private static int getTokenLevel(TokenValue tokenValue) {
		// Higher numbers bind tighter: "||" 2, "&&" 3, comparisons 4, "&" 5, "+" and "-" 6, "*"
		// and "/" 7, "^" 8, ")" 1 and "(" 10. Unary signs get 9 in operatorParser.
		String value = tokenValue.strValue;

		if ("==".equals(value)) {
			return 4;
		}
		else if ("=".equals(value)) {
			return 4;
		}
		else if ("!=".equals(value)) {
			return 4;
		}
		else if ("<>".equals(value)) {
			return 4;
		}
		else if (">".equals(value)) {
			return 4;
		}
		else if (">=".equals(value)) {
			return 4;
		}
		else if ("<".equals(value)) {
			return 4;
		}
		else if ("<=".equals(value)) {
			return 4;
		}
		else if ("&&".equals(value)) {
			return 3;
		}
		else if ("||".equals(value)) {
			return 2;
		}
		else if ("&".equals(value)) {
			return 5;
		}
		else if ("+".equals(value)) {
			return 6;
		}
		else if ("-".equals(value)) {
			return 6;
		}
		else if ("*".equals(value)) {
			return 7;
		}
		else if ("/".equals(value)) {
			return 7;
		}
		else if ("^".equals(value)) {
			return 8;
		}
		else if ("(".equals(value)) {
			return 10;
		}
		else if (")".equals(value)) {
			return 1;
		}

		// Any other text, such as true, false, numbers or strings, is a value.
		return 0;
	}

	/**
	 * トークンの演算を実行する
	 * @param rpn 逆ポ表記に変換したトークン
	 * @return 判定結果
	 * @throws Exception
	 */
	public static boolean operatorProcess(TokenValue rpn[]) throws Exception {
		// Evaluates the reverse Polish tokens with a stack of values. For example, "true false &&
		// true ||" reduces to "false" and then to "true".
		Stack<TokenValue> stack = new Stack<TokenValue>();
		for (int i = 0; i < rpn. length; i++) {
			TokenValue tokenValue = rpn[i];
			stack.push(tokenValue);

			// An operator was pushed just above its operands, so it needs at least two values
			// under it.
			if (! tokenValue.isValue) {
				if (stack.size() < 3) {
					throw new Exception("計算式異常");
				}

				// Pop order is operator, right operand, then left operand, so "3 5 <" compares 3 <
				// 5.
				TokenValue ope = stack.pop();
				TokenValue v2 = stack.pop();
				TokenValue v1 = stack.pop();

				if (ope.isValue) {
					throw new Exception("計算式異常");
				}
				else if (! v1.isValue) {
					throw new Exception("計算式異常");
				}
				else if (! v2.isValue) {
					throw new Exception("計算式異常");
				}

				// Each handled operator pushes a new value whose text is "true" or "false".
				// Logical operators test the exact text "true".
				String op = ope.strValue;

				if ("&&".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					if ("true".equals(v1.strValue) && "true".equals(v2.strValue)) {
						v.strValue = "true";
					}

					stack.push(v);
				}
				else if ("||".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					if ("true".equals(v1.strValue) || "true".equals(v2.strValue)) {
						v.strValue = "true";
					}

					stack.push(v);
				}
				else if ("<".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					// Numeric comparison applies only when both operands parsed as integers;
					// otherwise strings compare lexicographically, so "10" < "9" holds if either
					// side is not numeric.
					if (v1.isIntValue && v2.isIntValue) {
						if (v1.intValue < v2.intValue) {
							v.strValue = "true";
						}
					}
					else if (v1.strValue.compareTo(v2.strValue) < 0) {
						v.strValue = "true";
					}

					stack.push(v);
				}
				else if ("<=".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					if (v1.isIntValue && v2.isIntValue) {
						if (v1.intValue <= v2.intValue) {
							v.strValue = "true";
						}
					}
					else if (v1.strValue.compareTo(v2.strValue) <= 0) {
						v.strValue = "true";
					}

					stack.push(v);
				}
				else if (">".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					if (v1.isIntValue && v2.isIntValue) {
						if (v1.intValue > v2.intValue) {
							v.strValue = "true";
						}
					}
					else if (v1.strValue.compareTo(v2.strValue) > 0) {
						v.strValue = "true";
					}

					stack.push(v);
				}
				else if (">=".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					if (v1.isIntValue && v2.isIntValue) {
						if (v1.intValue >= v2.intValue) {
							v.strValue = "true";
						}
					}
					else if (v1.strValue.compareTo(v2.strValue) >= 0) {
						v.strValue = "true";
					}

					stack.push(v);
				}
				else if ("==".equals(op)) {
					TokenValue v = new TokenValue();
					v.isValue = true;
					v.strValue = "false";

					// Integers that differ still fall through to the string comparison, which also
					// finds them different.
					if (v1.isIntValue && v2.isIntValue && v1.intValue == v2.intValue) {
						v.strValue = "true";
					}
					else if (v1.strValue.compareTo(v2.strValue) == 0) {
						v.strValue = "true";
					}

					stack.push(v);
				}
			}
		}

		// The expression holds only when exactly one value remains and it is "true"; leftover or
		// missing values give false.
		if (stack.size() == 1) {
			TokenValue v = stack.pop();
			if (v.isValue && "true".equals(v.strValue)) {
				return true;
			}
		}

		return false;
	}
}
