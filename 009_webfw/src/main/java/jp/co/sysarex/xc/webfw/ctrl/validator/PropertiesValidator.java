/*
 * Reads a properties file that links form fields to validation methods, then runs those methods by
 * reflection against request data. The constructor parses keys such as group.validator.class,
 * group.validator.fieldname and group.validateX[n].method/result/message/class/paramN into one
 * ValidateField per group. It then resolves each method and sorts each group's steps by n.
 * validate either flattens a FormBean with setDataMap or takes a ready key/value map, builds a
 * Valuefile tree from the dotted and indexed keys with parseRequestMap, and finds each group's
 * values with getValue2. Each value runs the group's steps in order until one fails, and every
 * outcome is collected per group in a PropertiesValidatorResult.
 */
package jp.co.sysarex.xc.webfw.ctrl.validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import jp.co.sysarex.xc.webfw.ctrl.ErrorMap;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;
import jp.co.sysarex.xc.webfw.ctrl.FormBeanInfo;
import jp.co.sysarex.xc.webfw.ctrl.UploadFileBean;
import jp.co.sysarex.xc.webfw.log.XCWebFwLog;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil.Value;
import jp.co.sysarex.xc.webfw.util.FormBeanUtil.ValueInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * プロパティファイル・バリデータークラス.
 *
 */
public class PropertiesValidator {
  private static String CLASSNAME = PropertiesValidator.class.getName();

  /**
   * Maps each group key (the first segment of a property key) to its parsed configuration. It is
   * assigned once, at the end of the constructor, and validate only reads it.
   */
  private HashMap<String, ValidateField> fieldMap = null;

  /**
   * バリデートチェック済みのリクエスト情報が格納されます.
   */
  public static class PropertiesValidatorResult {
    /**
     * Stays false until validate has looked at every group; it becomes true only when no group
     * holds a failed detail.
     */
    private boolean isSuccess = false;
    private ArrayList<ValidatorResultGroup> groupArray = new ArrayList<>();

    /**
     * バリデートチェック結果(成否)を返します.
     * @return true：成功、false：失敗
     */
    public boolean isSuccess() {
      return this.isSuccess;
    }

    /**
     * バリデートチェック結果を設定します.
     * @param isSuccess true：成功、false：失敗
     */
    public void setSuccess(boolean isSuccess) {
      this.isSuccess = isSuccess;
    }

    /**
     * Groups are added in the order validate walks fieldMap, which is HashMap order, so group
     * indexes carry no meaning from the properties file.
     */
    protected void addGroup(ValidatorResultGroup detail) {
      this.groupArray.add(detail);
    }

    /**
     * V-グループ数を取得します.
     * @return V-グループ数
     */
    public int getGroupCount() {
      return this.groupArray.size();
    }

    /**
     * V-グループインスタンスを取得します.
     * @param index インデックス
     * @return V-グループインスタンス
     */
    public ValidatorResultGroup getGroup(int index) {
      return this.groupArray.get(index);
    }

    /**
     * V-バリデートエラー結果をエラーマップクラスへコピーします.
     * エラー結果がエラーマップに格納されている場合は上書きします。
     * @param errorMap エラーマップ
     */
    public void copyErrorMap(ErrorMap errorMap) {
      // Only the first failed detail of each group is copied. Details from every value of a field
      // share one group, so with two values that both fail, only the message of the first value's
      // failing step reaches the map.
      for (int i = 0; i < this.groupArray.size(); i++) {
        ValidatorResultGroup group = this.groupArray.get(i);

        for (int j = 0; j < group.detailArray.size(); j++) {
          ValidatorResultDetail detail = group.detailArray.get(j);
          if (detail.isSuccess == false) {
            // エラーマップへエラーメッセージセットします。
            // 既にエラーマップへ存在する場合は上書きされます。
            errorMap.setErrorMsg(detail.fieldName, detail.message);
            // Leaving the inner loop here keeps a later failure in the same group from replacing
            // the first message.
            break;
          }
        }
      }
    }

    @Override
    public String toString() {
      // Builds a debug listing: one block per group, then one line per detail with the method name
      // and value, the returned result, the pass flag and the request key that was checked.
      StringBuilder sb = new StringBuilder();

      sb.append("--- RESULT -------------------------------------------------" + "\n");
      for (int i = 0; i < this.groupArray.size(); i++) {
        ValidatorResultGroup group = this.groupArray.get(i);
        sb.append("groupName:" + group.groupName + "\n");
        sb.append("  result:" + group.isSuccess + "\n");
        sb.append("  fieldName:" + group.fieldName + "\n");
        for (int j = 0; j < group.detailArray.size(); j++) {
          ValidatorResultDetail detail = group.detailArray.get(j);
          String methodName = detail.validateName + "(" + detail.value + ")";
          sb.append("    [" + j + "]:" + StringUtils.rightPad(methodName, 30));
          sb.append(":" + StringUtils.rightPad(String.valueOf(detail.validateResult), 10));
          sb.append("=> " + StringUtils.rightPad(String.valueOf(detail.isSuccess), 10) + "\t" + detail.requestFieldName + "\n");
        }
      }
      sb.append("------------------------------------------------------------");
      return sb.toString();
    }
  }

  /**
   * V-グループ
   */
  public static class ValidatorResultGroup {
    /**
     * Set by validate after all checks: true when the group has no detail, or when every detail
     * passed.
     */
    private boolean isSuccess = false;
    private String groupName = null;
    private String fieldName = null;

    /**
     * Holds one detail per step that was actually run, for every value of the field. Steps skipped
     * after a failure get no detail.
     */
    private ArrayList<ValidatorResultDetail> detailArray = new ArrayList<>();

    public boolean isSuccess() {
      return this.isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
      this.isSuccess = isSuccess;
    }

    public String getGroupName() {
      return this.groupName;
    }

    public void setGroupName(String groupName) {
      this.groupName = groupName;
    }

    public String getFieldName() {
      return this.fieldName;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    private void addDetail(ValidatorResultDetail detail) {
      this.detailArray.add(detail);
    }
  }

  /**
   * V-グループ明細
   */
  public static class ValidatorResultDetail {
    /**
     * Starts false and turns true only when the method's stringified return value equals the
     * configured result.
     */
    private boolean isSuccess = false;
    private String groupName = null;
    private String fieldName = null;
    private String requestFieldName = null;
    private String validateName = null;
    /**
     * Filled with String.valueOf of the checked value, so a missing input shows as the text null.
     */
    private String value = null; // 値、実績値
    /**
     * Holds the method's return value as a string, or stays null if the method was never invoked
     * or threw an exception.
     */
    private Object validateResult = null; // バリデーション実行結果値
    private String message = null; // 任意メッセージ [message]属性

    public boolean isSuccess() {
      return this.isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
      this.isSuccess = isSuccess;
    }

    public String getGroupName() {
      return this.groupName;
    }

    public void setGroupName(String groupName) {
      this.groupName = groupName;
    }

    public String getFieldName() {
      return this.fieldName;
    }

    public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
    }

    public String getRequestFieldName() {
      return this.requestFieldName;
    }

    public void setRequestFieldName(String requestFieldName) {
      this.requestFieldName = requestFieldName;
    }

    public String getValidateName() {
      return this.validateName;
    }

    public void setValidateName(String validateName) {
      this.validateName = validateName;
    }

    public String getValue() {
      return this.value;
    }

    public void setValue(String value) {
      this.value = value;
    }

  }

  /**
   * プロパティファイル解析情報(バリデート項目)
   */
  private static class ValidateField {
    // validator.fieldname=
    // 本ObjectのフィールドID
    public String fieldName = null;

    // validator.class=
    // 共通クラスパス(デフォルト)
    public String validatorName = null;

    // validator.class=
    // 共通クラス
    public Class<?> validatorClass = null;

    // validatename[x].
    // 各バリデーション
    private ArrayList<ValidateInfo> validateArray = new ArrayList<>();

    public ValidateField() {

    }

    public void addValidateInfo(ValidateInfo validate) {
      this.validateArray.add(validate);
    }

    /**
     * Matches the whole label including its bracket, so validate[1] and validateA[1] are different
     * steps even though both have index 1.
     */
    public ValidateInfo getValidateInfo(String validateName) {
      for (int i = 0; i < this.validateArray.size(); i++) {
        ValidateInfo validate = this.validateArray.get(i);
        if (validate.validateName != null && validate.validateName.equals(validateName)) {
          return validate;
        }
      }
      return null;
    }
  }

  /**
   * プロパティファイル解析情報(各バリデーション詳細)
   */
  private static class ValidateInfo {
    // validatename[x].
    public int index = 0;
    public String validateName = null;

    // validatename[x].class=
    // 共通クラス
    public Class<?> validatorClass = null;

    // validatename[x].method=
    public String methodName = null;

    // バリデーションメソッド
    public Method validateMethod = null;

    // validatename[x].result=
    public String result = null;

    // validatename[x].message=
    public String message = null;

    // validatename[x].param[0]=
    public String[] params = null;

    /**
     * Kept sorted by parameter index after each add, so the params array built from it keeps
     * param[0], param[1] and so on in index order, whatever order the properties are read in.
     */
    public ArrayList<ValueInfo> paramArray = new ArrayList<>();

    public ValidateInfo() {

    }
  }

  /**
   * データ情報
   */
  public static class Valuefile {
    // 配列のインデックス(1つ目のインデックス)
    public int index = -1;
    // フルパス(キー名)
    public String fullKeyName = null;
    // キー名
    public String keyName = null;
    // 値
    public Object value = null;
    // 配列フラグ
    public boolean isArray = false;
    // 値フラグ
    public boolean isValue = false;
    // 子Objectフラグ
    public boolean isObject = false;

    /**
     * Children of an array node. An element is found by its stored index, not by its position in
     * this list.
     */
    public ArrayList<Valuefile> array = new ArrayList<>();
    /**
     * Children of an object node, keyed by bare field name without any bracket.
     */
    public HashMap<String, Valuefile> map = new HashMap<>();

    public Valuefile() {

    }

    public void add(Valuefile value) {
      this.array.add(value);
    }

    /**
     * Searches linearly for the first element whose index field equals idx. For elements added as
     * 3 and then 0, getArray(0) returns the second entry.
     */
    public Valuefile getArray(int idx) {
      for (int i = 0; i < this.array.size(); i++) {
        Valuefile file = this.array.get(i);
        if (file.index == idx) {
          return file;
        }
      }
      return null;
    }

    public void put(String name, Valuefile file) {
      this.map.put(name, file);
    }

    public Valuefile get(String name) {
      return this.map.get(name);
    }

    @Override
    public String toString() {
      // Array nodes print their element count, for example items[2]. Every other node prints
      // name:value.
      if (this.isArray) {
        return this.keyName + "[" + this.array.size() + "]";
      } else {
        return this.keyName + ":" + this.value;
      }

    }
  }

  /**
   * Orders validation steps by their bracket index, so validate[0] runs before validate[2]
   * whatever order the properties were read in. A null entry counts as index 0.
   */
  private static class ValidateInfoArraySort implements Comparator<ValidateInfo> {

    @Override
    public int compare(ValidateInfo o1, ValidateInfo o2) {
      if (o1 == null) {
        o1 = new ValidateInfo();
      }
      if (o2 == null) {
        o2 = new ValidateInfo();
      }
      return o1.index - o2.index;
    }

  }

  /**
   * フォーム要素へチェック情報を関連づけるプロパティーを読込みます.
   * <b>[注意]</b>ファイル情報とInputStreamからファイルロードする場合は、<br>
   * 固有のディレクトリにプロパティーファイルを配置する必要があります。<br>
   * <br>
   * プロパティーファイルの属性値を確認しバリデークラスのメソッドを実行します。
   * CASE1：ファイルを使用して読み取る場合<br>
   * <blockquote>
   * PropertiesValidator pv = new PropertiesValidator("FILENAME.properties", null);
   * </blockquote>
   * <br>
   * CASE2：ロードイニシャル時にInputStreamが取得できる場合<br>
   * <blockquote>
   * ServletContext sc = sce.getServletContext();
   * InputStream is = sc.getResourceAsStream("/WEB-INF/FILENAME.properties");
   * PropertiesValidator pv = new PropertiesValidator(null, is);
   * </blockquote>
   * <br>
   * @param propertiesName プロパティーファイル名
   * @param fileInputStream 取得したファイル情報
   */
  public PropertiesValidator(String propertiesName, InputStream fileInputStream) {
    // The name of the file is used only when no stream is given. With both arguments null, new
    // File(null) throws, and the error surfaces as the IllegalStateException below.
    String METHODNAME = "PropertiesValidator";
    XCWebFwLog.log(CLASSNAME, METHODNAME, "START");


    Properties prop = new Properties();
    InputStream fis = fileInputStream; // propertiesファイルのストリームを生成
    try {
      // Without a stream, the name is opened as a file. If it is not a regular file, the open
      // throws, and like any load error this is logged and the constructor fails.
      if (fis == null) {
        File file = new File(propertiesName);
        String fileName = null;
        if (file.isFile()) {
          fileName = file.getAbsolutePath();
        }
        fis = new FileInputStream(fileName);
      }
      prop.load(fis); // propertiesファイルの読み込み
      fis.close();
      fis = null;
    } catch (Exception e) {
      XCWebFwLog.error(e);
      throw new IllegalStateException(e);
    }

    // Each property key is read as group.kind.attribute. Keys with fewer than three dot-separated
    // parts are ignored, and parts after the third are not used.
    HashMap<String, ValidateField> map = new HashMap<>();
    Set<Object> keySet = prop.keySet();
    Iterator<Object> ite = keySet.iterator();
    while (ite.hasNext()) {
      String keyName = (String) ite.next();
      // Because of this split, a group name cannot contain a dot. Class names with dots are safe
      // because they appear only in values.
      String[] keys = keyName.split("\\.");
      if (keys.length < 3 || keys[0] == null || keys[1] == null || keys[2] == null) {
        continue;
      }

      // フィールド：単位でプロパティファイルを解析する
      String fieldName = keys[0];
      // A group is created on the first key that names it. Its fieldName defaults to the group key
      // unless a validator.fieldname property replaces it.
      ValidateField field = map.get(fieldName);
      if (field == null) {
        // 本ClassのフィールドID
        field = new ValidateField();
        field.fieldName = fieldName;
        map.put(fieldName, field);
      }

      if ("validator".equals(keys[1])) {
        // validator.class=
        // 共通クラス
        if ("class".equals(keys[2])) {
          String value = prop.getProperty(keyName);
          field.validatorName = value.trim();

          try {
            // If the class cannot be loaded, the error is logged and validatorClass stays null.
            // Steps without their own class then get no method, and each of them fails when
            // validate runs.
            field.validatorClass = Class.forName(field.validatorName);
          } catch (Exception ex) {
            // 共通クラスが不正な場合
            XCWebFwLog.error(ex);
          }
        } else if ("fieldname".equals(keys[2])) {
          String value = prop.getProperty(keyName);
          field.fieldName = value.trim();
        }
      } else if (keys[1].indexOf("validate") == 0) {
        String label = keys[1];
        String param = keys[2];


        // Labels must look like validateX[n] with an integer n. A label without brackets, or with
        // a bracket content that does not parse, is skipped. Since -1 is also used as the failure
        // marker, validate[-1] is skipped as well.
        ValidateInfo validate = field.getValidateInfo(label);
        if (validate == null) {
          int spt = label.indexOf("[");
          int ept = label.indexOf("]");
          if (spt == -1 || ept == -1) {
            continue;
          }
          String strIndex = label.substring(spt + 1, ept);
          int index = -1;
          try {
            index = Integer.parseInt(strIndex);
          } catch (Exception ex) {
          }
          if (index == -1) {
            continue;
          }

          // The step inherits the group class here, but property order is not fixed, so
          // validator.class may not have been read yet. The second pass below fills in any class
          // that is still null.
          validate = new ValidateInfo();
          validate.index = index;
          validate.validateName = label;
          validate.validatorClass = field.validatorClass;// 共通クラス取り込む

          field.addValidateInfo(validate);
        }

        // Each attribute of a step comes from a separate property, so one step is filled in over
        // several iterations of this loop.
        String value = prop.getProperty(keyName);
        if ("method".equals(param)) {
          validate.methodName = value;
        } else if ("result".equals(param)) {
          validate.result = value;
        } else if ("message".equals(param)) {
          validate.message = value;
        } else if ("class".equals(param)) {
          String className = value;
          try {
            validate.validatorClass = Class.forName(className);
          } catch (Exception ex) {
            // 共通クラスが不正な場合
            XCWebFwLog.error(ex);
          }
        } else if (param != null && param.indexOf("param") == 0) {
          // After each new param property, the sorted list is turned into a fresh String array.
          // For param[1]=10 read before param[0]=1, the array ends as {"1", "10"}.
          ValueInfo valueInfo = FormBeanUtil.parseStringIndexValue(param, value);
          validate.paramArray.add(valueInfo);
          FormBeanUtil.ValueInfoSort(validate.paramArray);

          validate.params = new String[validate.paramArray.size()];
          for (int i = 0; i < validate.paramArray.size(); i++) {
            ValueInfo key = validate.paramArray.get(i);
            validate.params[i] = String.valueOf(key.value);
          }
        }
      }
    }

    // バリデートメソッドを取得する
    Set<String> fieldSet = map.keySet();
    // Second pass, run once every property has been read, so each group's validator.class is known
    // by now.
    Iterator<String> iterator = fieldSet.iterator();
    while (iterator.hasNext()) {
      String keyName = iterator.next();
      ValidateField field = map.get(keyName);

      for (int i = 0; i < field.validateArray.size(); i++) {
        ValidateInfo info = field.validateArray.get(i);

        // バリデートクラスが属性値で指定されていない場合、共通バリデートクラスを使用
        if (info.validatorClass == null) {
          // A class named on the step itself wins. Otherwise the group's common class is used, and
          // this may still be null.
          info.validatorClass = field.validatorClass;
        }

        try {
          Class[] paramTypes = new Class[1];
          paramTypes[0] = String.class;

          // A null class or a null method name makes getMethod throw. The error is logged and
          // validateMethod stays null, so that step fails every time it is run.
          Method method = this.getMethod(info.validatorClass, info.methodName);
          info.validateMethod = method;
        } catch (Exception e) {
          XCWebFwLog.error(e);
        }
      }

      // バリデートレベルでソート
      Collections.sort(field.validateArray, new ValidateInfoArraySort());
    }


    // The map is published only after it is fully built and sorted.
    this.fieldMap = map;

    XCWebFwLog.log(CLASSNAME, METHODNAME, "END");
  }

  /**
   * Compares names without regard to case, so a method attribute of isnumber finds isNumber. If
   * several public methods share the name, whichever getMethods lists first is used, and parameter
   * types are not checked. Returns null when nothing matches.
   */
  public Method getMethod(Class<?> validator, String methodName) {

    Method[] methods = validator.getMethods();

    methodName = methodName.toLowerCase();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      String name = method.getName();
      name = name.toLowerCase();

      if (name.equals(methodName)) {
        return method;
      }
    }
    return null;
  }


  /**
   * フォームBeanをバリデートチェックします.
   * @param formBean リクエストフォームBean
   * @return バリデートチェック済みのリクエスト情報
   */
  public PropertiesValidatorResult validate(FormBean formBean) {
    // The bean is first flattened into keys such as items[0].code, then validated exactly like a
    // request map.
    HashMap<String, Object> dataMap = new HashMap<>();

    // The keys produced here are lower-cased property names, so validator.fieldname entries must
    // be lower case to match bean data.
    this.setDataMap(formBean, null, dataMap);

    return this.validate(dataMap);
  }

  /**
   * リクエスト情報をバリデートチェックします.
   * @param requestMap リクエスト情報マップ(キー名をパース済み)
   * @return バリデートチェック済みのリクエスト情報
   */
  public PropertiesValidatorResult validate(HashMap<String, Object> requestMap) {
    String METHODNAME = "PropertiesValidator";
    XCWebFwLog.log(CLASSNAME, METHODNAME, "START");

    // Each request entry is wrapped in a Value that keeps its full original key. That key later
    // becomes fullKeyName and then requestFieldName in the result.
    PropertiesValidatorResult validateResult = new PropertiesValidatorResult();
    HashMap<String, Value> dataMap = new HashMap<>();

    Set<String> dataKeySet = requestMap.keySet();
    Iterator<String> dataKeyIterator = dataKeySet.iterator();
    while (dataKeyIterator.hasNext()) {
      String keyName = dataKeyIterator.next();

      Value value = new Value();
      value.keyName = keyName;
      value.value = requestMap.get(keyName);

      dataMap.put(keyName, value);
    }

    // 要求オブジェクトを配列・Map構造に変換する
    Valuefile rootfile = this.parseRequestMap(null, dataMap);


    // バリデーションチェック
    Set<String> fieldSet = this.fieldMap.keySet();
    // Every configured group produces one result group, even when the request has no matching key.
    Iterator<String> iterator = fieldSet.iterator();
    while (iterator.hasNext()) {
      String keyName = iterator.next();
      ValidateField field = this.fieldMap.get(keyName);

      XCWebFwLog.log(CLASSNAME, METHODNAME, "field:" + keyName + "." + field.fieldName);

      // Returns one Valuefile per matching value. For example, the path items.code gives two
      // entries when items[0].code and items[1].code were sent.
      Valuefile[] result = this.getValue2(rootfile, field.fieldName);

      // V-グループ作成：1つのフィールド(プロパティファイルで共通化されたフィールド)
      ValidatorResultGroup resultGroup = new ValidatorResultGroup();
      resultGroup.fieldName = field.fieldName;
      resultGroup.groupName = keyName;
      validateResult.addGroup(resultGroup);

      if (result == null) {
        // 入力項目無し
        XCWebFwLog.log(CLASSNAME, METHODNAME, "入力無し:null実績で検査を行う:" + field.fieldName);
        // The missing field is checked once with a null value, so a required-style method can
        // still report the missing input.
        result = new Valuefile[1];
        result[0] = new Valuefile();
        result[0].keyName = field.fieldName;
        result[0].fullKeyName = field.fieldName;
      }

      for (int i = 0; i < result.length; i++) {
        // 実績データ
        Valuefile file = result[i];
        XCWebFwLog.log(CLASSNAME, METHODNAME, "  value[" + i + "]:" + file);

        // バリデート専用メソッド一覧
        ArrayList<ValidateInfo> array = field.validateArray;
        // Steps run in ascending bracket index. The first failing step ends the loop for this
        // value only, and the remaining values are still checked.
        for (int j = 0; j < array.size(); j++) {
          ValidateInfo validate = array.get(j);
          XCWebFwLog.log(CLASSNAME, METHODNAME, "    v-method[" + j + "]:" + validate.validateMethod);
          XCWebFwLog.log(CLASSNAME, METHODNAME, "      fn[" + j + "]:" + file.fullKeyName);

          // V-グループ明細の作成
          ValidatorResultDetail resultDetail = new ValidatorResultDetail();
          // The detail is added before the method runs, so a step that throws or returns a
          // non-matching result still leaves a failed detail behind.
          resultDetail.fieldName = resultGroup.fieldName;
          resultDetail.groupName = resultGroup.groupName;
          resultDetail.requestFieldName = file.fullKeyName;
          resultDetail.isSuccess = false;
          resultDetail.validateName = validate.methodName;
          resultDetail.value = String.valueOf(file.value);
          resultDetail.message = validate.message;
          resultGroup.addDetail(resultDetail);

          // A new instance of the validator class is created for every step and every value, so
          // validator methods cannot carry state from one call to the next. The class needs an
          // accessible no-argument constructor.
          Object validator = null;
          Class<?> validatorClass = validate.validatorClass;
          if (validatorClass == null) {
            // 共通クラス
            validatorClass = field.validatorClass;
          }
          try {
            // If newInstance fails, or validateMethod is null, the outer catch logs the error and
            // the loop goes on with the next step. That detail stays failed without ending the
            // chain.
            validator = validatorClass.newInstance();

            Class[] paramClsList = validate.validateMethod.getParameterTypes();
            Object[] params = new Object[paramClsList.length];
            for (int k = 0; k < paramClsList.length; k++) {
              Class<?> paramCls = paramClsList[k];
              String className = paramCls.getCanonicalName();
              Object paramValue = null;
              if (k == 0) {
                // 1つ目の引数は「バリデーション対象値」
                paramValue = file.value;
              } else {
                // The method's second parameter takes param[0], the third takes param[1], and so
                // on. Parameters beyond the configured params receive null.
                int paramIdx = k - 1; // パラメータインデックス
                if (validate.params == null || paramIdx < 0 || validate.params.length <= paramIdx) {
                  paramValue = null;
                } else {
                  paramValue = validate.params[paramIdx];
                }
              }

              XCWebFwLog.log(CLASSNAME, METHODNAME, "      param[" + k + "]:" + className + "=" + paramValue);

              Object obj = null;
              try {
                // String arguments are converted to the declared parameter type through
                // FormBeanUtil. Other objects, such as uploaded file beans, are passed unchanged.
                // A failed conversion passes null instead of stopping the step.
                if (paramValue instanceof String) {
                  String strParamValue = (String) paramValue;
                  Value val = new Value(className, strParamValue);
                  FormBeanInfo.EnumMethodType type = FormBeanUtil.getMethodType(paramCls);
                  obj = FormBeanUtil.getValue(val, type);
                } else {
                  obj = paramValue;
                }
              } catch (Exception ex) {
                obj = null;
                ex.printStackTrace();
              }
              params[k] = obj;
            }

            try {
              // For a static method the instance is ignored, and for an instance method it is the
              // receiver.
              Object ret = validate.validateMethod.invoke(validator, params);
              // The comparison is done on text, so a method returning Boolean.TRUE passes only
              // when the result attribute is exactly true. A step with no result attribute can
              // never pass.
              String strResult = String.valueOf(ret);
              XCWebFwLog.log(CLASSNAME, METHODNAME, "      ret[" + j + "]:" + strResult);
              resultDetail.validateResult = strResult;

              // ↓ここがバリデーション結果の判定個所
              if (validate.result == null || validate.result.equals(strResult) == false) {
                // 複数バリデートチェックの離脱条件：条件が一致しない(失敗)
                break;
              } else {
                // Only this branch marks a detail as passed.
                resultDetail.isSuccess = true;
              }
            } catch (Exception ex) {
              // An exception thrown by the validator method counts as a failure and, like a
              // mismatch, stops the remaining steps for this value.
              XCWebFwLog.error(ex);
              break;
            }
          } catch (Exception ex) {
            XCWebFwLog.error(ex);
          }
        }
      }
    }

    // 結果判定
    validateResult.isSuccess = true;
    // Groups are combined with AND: one failed detail fails its group, and one failed group fails
    // the whole result. A group with no details counts as passed.
    for (int i = 0; i < validateResult.groupArray.size(); i++) {
      ValidatorResultGroup group = validateResult.groupArray.get(i);
      group.isSuccess = true;

      try {
        for (int j = 0; j < group.detailArray.size(); j++) {
          ValidatorResultDetail detail = group.detailArray.get(j);

          try {
            if (detail.isSuccess == false) {
              // バリデートチェックにエラー条件発生
              // Group成功フラグ：成功(true)→失敗(false)
              group.isSuccess = false;
            }
          } catch (Exception ex) {
            group.isSuccess = false;
          }
        }
      } catch (Exception ex) {
        group.isSuccess = false;
      }

      if (group.isSuccess == false) {
        validateResult.isSuccess = false;
      }
    }


    XCWebFwLog.log(CLASSNAME, METHODNAME, "END");
    return validateResult;
  }

  /**
   * Follows a dotted path through the tree one segment at a time, recursing on the rest of the
   * path. An indexed segment such as items[1] selects a single element, while a bare segment that
   * names an array fans out to all of its elements. Returns null when the path cannot be followed
   * at this level.
   */
  public Valuefile[] getValue2(Valuefile parentfile, String fileName) {
    String METHODNAME = "getValue2";
    XCWebFwLog.log(CLASSNAME, METHODNAME, "START(" + parentfile + ")");

    ArrayList<Valuefile> array = new ArrayList<>();

    if (fileName == null) {
      return null;
    }

    // The first segment is parsed with a null value just to get its bare name and optional index.
    String[] keyNames = fileName.split("\\.");
    Valuefile file = parentfile;

    String keyName = keyNames[0];
    // ValueInfo：データ情報を解析
    ValueInfo valueInfo = FormBeanUtil.parseStringIndexValue(keyName, null);

    // Valueをロード
    file = file.get(valueInfo.keyName);


    // A missing key returns null, which the caller turns into a null-value check. Inside an
    // array, elements missing the nested key are skipped.
    if (file == null) {
      return null;
    }

    // Valueファイルで[]指定有り場合、配列からデータを抜き出す
    if (valueInfo.isArray) {
      // Selects an element by its stored index. If no element has that index, the whole lookup
      // returns null.
      file = file.getArray(valueInfo.index);
      if (file == null) {
        return null;
      }
    }

    // At the last segment, an array node gives all of its elements and any other node gives
    // itself.
    if (keyNames.length == 1) {
      if (file.isArray == true) {
        for (int i = 0; i < file.array.size(); i++) {
          array.add(file.array.get(i));
        }
      } else {
        array.add(file);
      }
    } else {
      // Rebuilds the rest of the path, so a.b.c is looked up as b.c inside the node found for a.
      String newKeyName = "";
      for (int i = 1; i < keyNames.length; i++) {
        if (i != 1) {
          newKeyName += ".";
        }
        newKeyName += keyNames[i];
      }

      Valuefile[] result = null;
      // Results from all elements are merged into one list. An element that lacks the rest of the
      // path contributes nothing.
      if (file.isArray) {
        // ファイルが配列：値は複数件
        for (int j = 0; j < file.array.size(); j++) {
          result = this.getValue2(file.array.get(j), newKeyName);
          for (int i = 0; result != null && i < result.length; i++) {
            array.add(result[i]);
          }
        }
      } else {
        // On a non-array node, a failure further down the path becomes a null for the whole
        // lookup.
        result = this.getValue2(file, newKeyName);
        if (result == null) {
          return null;
        }
        for (int i = 0; result != null && i < result.length; i++) {
          array.add(result[i]);
        }
      }
    }

    XCWebFwLog.log(CLASSNAME, METHODNAME, "END(" + parentfile + "):" + file);
    return array.toArray(new Valuefile[array.size()]); // 配列へ変換
  }

  /**
   * Builds the value tree from flat keys. A single-segment key becomes a leaf, or an element of an
   * array node when it carries an index. A multi-segment key creates an object node, or an array
   * element, whose children come from a recursive call on the sub-map FormBeanUtil.getDataMap
   * builds for that first segment. A null parent starts a new root.
   */
  public Valuefile parseRequestMap(Valuefile parentfile, HashMap<String, Value> requestMap) {
    String METHODNAME = "parseRequestMap";

    XCWebFwLog.log(CLASSNAME, METHODNAME, "START(" + parentfile + ")");

    // When a parent is given, nodes are added into that parent node and the same node is returned.
    Valuefile resultfile = parentfile;
    if (resultfile == null) {
      resultfile = new Valuefile();
    }

    Set<String> keySet = requestMap.keySet();
    Iterator<String> iterator = keySet.iterator();
    while (iterator.hasNext()) {
      String valueKeyName = iterator.next();
      // Only the first segment is handled at this level. Deeper segments are handled by the
      // recursive call.
      String[] keyNames = valueKeyName.split("\\.");


      String keyName = keyNames[0];
      Value reqestValue = requestMap.get(valueKeyName);
      // Nodes are looked up by bare name, so items[0] and items[1] share the one array node named
      // items.
      ValueInfo valueInfo = FormBeanUtil.parseStringIndexValue(keyName, reqestValue);
      // Valueをロード
      Valuefile value = resultfile.get(valueInfo.keyName);

      if (keyNames.length == 1) {
        // 1つのキーのみ
        if (valueInfo.isArray) {
          // The array node is created when the first indexed key for that name is seen, and later
          // indexed keys are added to it.
          if (value == null) {
            value = new Valuefile();
            value.keyName = valueInfo.keyName;
            value.isArray = true;
            resultfile.put(valueInfo.keyName, value);
          }

          // If a plain key of the same name already created a leaf, indexed keys under that name
          // are not added.
          if (value.isArray) {
            Valuefile file = new Valuefile();
            file.keyName = keyName;
            file.index = valueInfo.index;
            Value val = requestMap.get(valueKeyName);
            file.value = val.value;
            file.fullKeyName = val.keyName;

            value.add(file);
          }
        } else {
          // For a plain key that appears twice, only the first one seen is kept.
          if (value == null) {
            Valuefile file = new Valuefile();
            file.keyName = keyName;
            Value val = requestMap.get(valueKeyName);
            file.value = val.value;
            file.isValue = true;
            file.fullKeyName = val.keyName;

            resultfile.put(valueInfo.keyName, file);
          }
        }
      } else {
        // 複数のキー
        if (valueInfo.isArray) {
          // As with single keys, the node for this name is shared between all of its indexes.
          if (value == null) {
            value = new Valuefile();
            value.isArray = true;
            value.keyName = valueInfo.keyName;
            resultfile.put(valueInfo.keyName, value);
          }

          Valuefile file = value.getArray(valueInfo.index);
          // An element is built and parsed only the first time its index appears. Other keys under
          // the same indexed prefix add nothing here, so their data must come from the map
          // returned for the first one.
          if (file == null) {
            file = new Valuefile();
            file.keyName = keyName;
            file.index = valueInfo.index;
            file.isObject = true;

            value.add(file);

            // 1つのキーのマップを作るよ
            HashMap<String, Value> map = FormBeanUtil.getDataMap(keyName, requestMap);
            XCWebFwLog.log(CLASSNAME, METHODNAME, "map:" + map);

            // The recursive call fills the new element's children in place. Its return value is
            // the element itself and is not needed.
            this.parseRequestMap(file, map);
          }
        } else {
          // If a node of this name already exists, of any kind, the key is not merged into it.
          if (value == null) {
            value = new Valuefile();
            value.keyName = valueInfo.keyName;
            value.isObject = true;
            resultfile.put(valueInfo.keyName, value);

            // 1つのキーのマップを作るよ
            HashMap<String, Value> map = FormBeanUtil.getDataMap(keyName, requestMap);
            this.parseRequestMap(value, map);
            XCWebFwLog.log(CLASSNAME, METHODNAME, "map:" + map);
          }
        }
      }
    }
    XCWebFwLog.log(CLASSNAME, METHODNAME, "END(" + parentfile + ")");
    return resultfile;
  }

  /**
   * Flattens a FormBean into dataMap by calling every public no-argument method whose name starts
   * with get, in any case. Keys are the rest of the method name in lower case, prefixed by the
   * parent path. For example, getUserName becomes username, and nested beans give keys such as
   * order.username or items[0].code. Object.getClass also matches, so a class entry is added as
   * well.
   */
  private void setDataMap(FormBean formBean, String parentfileName, HashMap<String, Object> dataMap) {
    Class<?> formBeanClass = formBean.getClass();
    Method[] methods = formBeanClass.getMethods();

    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      String methodName = method.getName();
      methodName = methodName.toLowerCase();
      // The name is lower-cased before the prefix is cut off, so letter case in bean property
      // names is lost in the keys.
      String name = methodName.substring(3);

      // getXXXX()メソッドだけを検索します(フィールド単位のメソッド)
      if ("get".equals(methodName.substring(0, 3))) {
        // Methods with parameters are skipped, so indexed getters are not used.
        Class[] paramClassList = method.getParameterTypes();
        if (paramClassList.length == 0) {
          String fileName = "";
          if (parentfileName != null) {
            fileName = parentfileName + ".";
          }
          fileName += name;

          // For arrays, the element type is used to decide whether the values are UploadFileBean
          // instances.
          Class<?> returnClass = method.getReturnType();
          String className = returnClass.getCanonicalName();

          if (returnClass.isArray()) {
            Class<?> elementType = returnClass.getComponentType();
            className = elementType.getCanonicalName();
          }
          className = className.toLowerCase();
          Object result = null;

          // A getter that throws is logged and treated as returning null. For a non-array
          // property, null is then stored under its key.
          try {
            result = method.invoke(formBean);
          } catch (Exception ex) {
            XCWebFwLog.error(ex);
          }

          // Each element gets its own key with a zero-based index, such as files[0]. A null array
          // adds no keys at all.
          if (returnClass.isArray()) {
            if (result != null) {
              for (int j = 0; j < Array.getLength(result); j++) {
                Object obj = Array.get(result, j);

                String arrayfileName = fileName + "[" + j + "]";
                // Uploaded file beans are stored as whole objects, found by comparing the declared
                // type name without regard to case, and are not flattened. Nested FormBean
                // elements are flattened recursively under the indexed key.
                if (UploadFileBean.class.getName().toLowerCase().equals(className)) {
                  dataMap.put(arrayfileName, obj);
                } else if (obj != null && FormBeanUtil.isFormBean(obj.getClass())) {
                  // IFormBean継承クラスの場合
                  this.setDataMap((FormBean) obj, arrayfileName, dataMap);
                } else {
                  dataMap.put(arrayfileName, obj);
                }
              }
            }
          } else {
            // The same rules apply to a single value: an upload bean is stored whole, a FormBean
            // is flattened under this key, and anything else, including null, is stored as it is.
            if (UploadFileBean.class.getName().toLowerCase().equals(className)) {
              dataMap.put(fileName, result);
            } else if (result != null && FormBeanUtil.isFormBean(result.getClass())) {
              this.setDataMap((FormBean) result, fileName, dataMap);
            } else {
              dataMap.put(fileName, result);
            }
          }
        }
      }
    }
  }
}
