package jp.co.sysarex.apl.cmd.forward;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import jp.co.sysarex.apl.common.cmd.ForwardDataConfigBean;

/**
 * Form bean for the forward-data column editing screen. It carries the column mapping, the editor
 * options and the source column list between screens as JSON strings.
 */
public class Frd5000Bean extends ForwardDataConfigBean {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1129488017641475460L;

	
	/**
	 * 編集項目
	 * @see jp.co.sysarex.apl.cmd.forward.Frd5000Bean.Frd5000DefaultValue
	 */
	public static class Frd5000EditColumn extends HashMap<String, Object> {

		/** Serial Version UID. */
		private static final long serialVersionUID = 4684045819427023433L;
		
		
		/**
		 * Same as the full constructor with no value choices, so the "values" entry is null.
		 */
		public Frd5000EditColumn(String title, int width, String name, String type, boolean isEnable) {
			this(title, width, name, type, null, isEnable);
		}
		/**
		 * Every entry is stored under a fixed map key. Width is kept as a string, for example 120
		 * becomes "120". "values" may be null.
		 */
		public Frd5000EditColumn(String title, int width, String name, String type, String[][] values, boolean isEnable) {
			put("title", title);
			put("width", width + "");
			put("name", name);
			put("type", type);
			put("values", values);
			// The flag is stored inverted: isEnable true gives "disable" false.
			put("disable", (isEnable ? false : true));
		}
		
	}
	
	
	/**
	 * フィールド初期値
	 * <p>
	 * 指定したデータを予め編集項目に表示する
	 * </p>
	 * @see jp.co.sysarex.apl.cmd.forward.Frd5000Bean.Frd5000DefaultValue
	 *
	 */
	public static class Frd5000DefaultValue extends HashMap<String, Object> {

		/** Serial Version UID. */
		private static final long serialVersionUID = -5361284986516668222L;
		
		
		/**
		 * コンストラクタ
		 * @param cn 項目名
		 * @param typ 項目値入力形態<br/>radio,checkbox,select,text,textarea
		 * @param srcTyp ベースとなるデータ種別<br/>submit,deviceData,columnData,forwardData,forwardFillData,application
		 * @param src ベースとなるデータ
		 * @param srcFldTyp 項目定義上のフィールドデータ種別<br/>TYPE_DOUBLE,TYPE_STRING...
		 * @return
		 */
		public static Frd5000DefaultValue create(String cn, String typ, String srcTyp, String src, String srcFldTyp) {
			return new Frd5000DefaultValue(cn, typ, srcTyp, src, srcFldTyp);
		}
		/**
		 * コンストラクタ
		 * @param cn 項目名
		 * @param typ 項目値入力形態<br/>radio,checkbox,select,text,textarea
		 * @param srcTyp ベースとなるデータ種別<br/>submit,deviceData,columnData,forwardData,forwardFillData,application
		 * @param src ベースとなるデータ
		 * @param srcFldTyp 項目定義上のフィールドデータ種別<br/>TYPE_DOUBLE,TYPE_STRING...
		 */
		public Frd5000DefaultValue(String cn, String typ, String srcTyp, String src, String srcFldTyp) {
			// Each instance gets a new random id, so two values built from the same arguments
			// still differ. setRequireFields refers to other values by this id.
			put("id", UUID.randomUUID().toString());
			put("cn", cn);
			put("typ", typ);
			put("srcTyp", srcTyp);
			put("src", src);
			put("srcFldTyp", srcFldTyp);
			// New values start enabled and with no dependency. A null "requireFields" means no
			// dependency condition.
			put("disabled", false);
			put("requireFields", null);
		}
		
		/**
		 * 指定フィールドに値セット
		 * @param key フィールド名
		 * @param value 値
		 * @return
		 * @throws Exception 指定キーが既定義キーの場合
		 */
		public Frd5000DefaultValue setValue(String key, Object value) throws Exception {
			
			// Only "disabled" and "requireFields" are refused here, so they change only through
			// their own setters. Any other key can be overwritten, including "id", "cn" and "typ".
			if ("disabled".equals(key)) {
				throw new Exception("Cannot specify key \"disabled\" because it is already in use by the system");
			}
			if ("requireFields".equals(key)) {
				throw new Exception("Cannot specify key \"requireFields\" because it is already in use by the system");
			}
			
			// Returns this so calls can be chained.
			super.put(key, value);
			return this;
		}
		
		/**
		 * 無効化指定
		 * <p>
		 * 無効にした場合、当該項目は表示しない
		 * </p>
		 * @param isDisabled 無効化する場合はtrue
		 * @return
		 */
		public Frd5000DefaultValue setDisabled(boolean isDisabled) {
			super.put("disabled", isDisabled);
			return this;
		}
		
		/**
		 * 被依存項目
		 * <p>
		 * 本パラメーター項目に値がセットされている場合、当該項目は有効になる
		 * </p>
		 * <p>
		 * 被依存項目が未定義の場合は、依存条件なし
		 * </p>
		 * @param fields 被依存項目 id<br/>ArrayList&lt;String&gt; で指定
		 * @return
		 */
		public Frd5000DefaultValue setRequireFields(ArrayList<String> fields) {
			// The list holds "id" entries of other default values, and is stored as given. Null
			// means the item has no dependency.
			super.put("requireFields", fields);
			return this;
		}
	}	
	
	
	/**
	 * 独自データ種別指定
	 *
	 */
	public static class Frd5000CustomDataType {
		
		/**
		 * 独自データ種別
		 */
		public String dataType = null;
		
		/**
		 * ラベル
		 */
		public String label = null;
		
		
		/**
		 * コンストラクタ
		 * @param dataType
		 * @param label
		 */
		public Frd5000CustomDataType(String dataType, String label) {
			// Both fields may be null. No check is made here.
			this.dataType = dataType;
			this.label = label;
		}
		
	}
	
	
	/**
	 * 独自メッセージ
	 * <p>
	 * 本メッセージは編集項目の下部に表示される
	 * </p>
	 *
	 */
	public static class Frd5000CustomMessage {
		
		/**
		 * 独自のメッセージ
		 */
		public String message = null;
		
		/**
		 * 独自のクラス定義
		 */
		public String className = null;
		
		/**
		 * 色<br/>
		 * 例：Colors.REDなど
		 */
		public String color = null;
		
		
		/**
		 * コンストラクタ
		 * <p>
		 * メッセージの色は、デフォルト黒
		 * </p> 
		 * @param message
		 */
		public Frd5000CustomMessage(String message) {
			// Color and className stay null here.
			this.message = message;
		}
		/**
		 * コンストラクタ
		 * @param message
		 */
		public Frd5000CustomMessage(String message, String color) {
			this.message = message;
			this.color = color;
		}
		/**
		 * コンストラクタ
		 * @param message
		 */
		public Frd5000CustomMessage(String message, String color, String className) {
			this.message = message;
			this.color = color;
			this.className = className;
		}
		
	}
	
	
	/**
	 * 編集部分の各種指定
	 *
	 */
	public static class Frd5000Options implements Serializable {

		/** Serial Version UID. */
		private static final long serialVersionUID = 4684045819427023433L;
		
		
		/**
		 * The four lists start empty, never null. A setter that stores null makes the matching add
		 * method throw NullPointerException.
		 */
		public void addEditColumn(Frd5000EditColumn editColumn) {
			editColumns.add(editColumn);
		}
		/**
		 * ArrayList<Frd5000EditColumn>で指定
		 * @return
		 * @see jp.co.sysarex.apl.cmd.forward.Frd5000Bean.Frd5000EditColumn
		 */
		public ArrayList<Frd5000EditColumn> getEditColumns() {
			// Returns the stored list itself, so changes made through it change these options.
			return editColumns;
		}
		/**
		 * ArrayList<Frd5000EditColumn>で指定
		 * @param array
		 * @see jp.co.sysarex.apl.cmd.forward.Frd5000Bean.Frd5000EditColumn
		 */
		public void setEditColumns(ArrayList<Frd5000EditColumn> editColumns) {
			// Stores the given list itself. Later changes to the caller's list show up here.
			this.editColumns = editColumns;
		}

		
		public void addDefaultValues(Frd5000DefaultValue v) {
			defaultValues.add(v);
		}
		/**
		 * ArrayList<Frd5000DefaultValue>で指定
		 * @return
		 * @see jp.co.sysarex.apl.cmd.forward.Frd5000Bean.Frd5000DefaultValue
		 */
		public ArrayList<Frd5000DefaultValue> getDefaultValues() {
			return defaultValues;
		}
		/**
		 * ArrayList<Frd5000DefaultValue>で指定
		 * @param array
		 * @see jp.co.sysarex.apl.cmd.forward.Frd5000Bean.Frd5000DefaultValue
		 */
		public void setDefaultValues(ArrayList<Frd5000DefaultValue> array) {
			defaultValues = array;
		}

		
		public void addCustomForwardDataType(Frd5000CustomDataType t) {
			customForwardDataTypes.add(t);
		}
		/**
		 * ArrayList<Frd5000CustomDataType>で指定
		 * @return
		 */
		public ArrayList<Frd5000CustomDataType> getCustomForwardDataTypes() {
			return customForwardDataTypes;
		}
		/**
		 * ArrayList<Frd5000CustomDataType>で指定
		 * @param array
		 */
		public void setCustomForwardDataTypes(ArrayList<Frd5000CustomDataType> array) {
			customForwardDataTypes = array;
		}

		
		public void addCustomForwardMessage(Frd5000CustomMessage t) {
			customForwardMessages.add(t);
		}
		/**
		 * ArrayList<Frd5000CustomMessage>で指定
		 * @return
		 */
		public ArrayList<Frd5000CustomMessage> getCustomForwardMessages() {
			return customForwardMessages;
		}
		/**
		 * ArrayList<Frd5000CustomMessage>で指定
		 * @param array
		 */
		public void setCustomForwardMessages(ArrayList<Frd5000CustomMessage> array) {
			customForwardMessages = array;
		}
		
		
		/**
		 * 編集項目を固定にするかどうか
		 * @return
		 */
		public boolean isFixedColumn() {
			return isFixedColumn;
		}
		/**
		 * 編集項目を固定にする
		 * @param isFixedColumn
		 */
		public void setFixedColumn(boolean isFixedColumn) {
			this.isFixedColumn = isFixedColumn;
		}
		
		
		/**
		 * false: 同項目存在警告、true: 同項目存在警告＆登録時エラー
		 * <p>
		 * 同項目のチェックは英数および数値項目において行われる。<br/>
		 * フォーワードデータでは配列などのデータがあるためデータ種別を区別しないためfalseの時は呼ぶ対象がないため同項目チェックは入らない
		 * </p>
		 * @return
		 */
		public boolean isFieldNameCheckThrow() {
			return isFieldNameCheckThrow;
		}
		/**
		 * Doc at isFieldNameCheckThrow. Frd5000View.doValidate reads this as "fieldNameCheckThrow"
		 * from optionsJson.
		 */
		public void setFieldNameCheckThrow(boolean isFieldNameCheckThrow) {
			this.isFieldNameCheckThrow = isFieldNameCheckThrow;
		}
		
		
		/**
		 * 空値が登録可能かどうか
		 * @return
		 */
		public boolean isRequireValue() {
			return isRequireValue;
		}
		/**
		 * 空値が登録可能かどうかの設定
		 * @param isRequireValue
		 */
		public void setRequireValue(boolean isRequireValue) {
			this.isRequireValue = isRequireValue;
		}		

		/** 編集項目 */
		private ArrayList<Frd5000EditColumn> editColumns = new ArrayList<Frd5000EditColumn>();
		/** デフォルト値設定 */
		private ArrayList<Frd5000DefaultValue> defaultValues = new ArrayList<Frd5000DefaultValue>();
		/** 独自指定のデータ種別 */
		private ArrayList<Frd5000CustomDataType> customForwardDataTypes = new ArrayList<Frd5000CustomDataType>();
		/** 独自メッセージ */
		private ArrayList<Frd5000CustomMessage> customForwardMessages = new ArrayList<Frd5000CustomMessage>();
		/** 編集項目を固定にするかどうか (true:固定、false:行追加＆削除あり) */
		private boolean isFixedColumn = false;
		/** false: 同項目存在警告、true: 同項目存在警告＆登録時エラー */
		private boolean isFieldNameCheckThrow = false;
		/** 空値登録を可能とするかどうか */
		private boolean isRequireValue = true;
		
	}	
	
	
	/**
	 * These two fields are private and have no accessor in this class.
	 */
	private String deviceConfigUCd = null;
	
	private String deviceValueUCd = null;
	
	/**
	 * Session key of the calling screen. Frd5000View uses it to find that screen's SessionBean for
	 * back, save and expr.
	 */
	private String returnKey = null;
	
	
	/**
	 * 変換元の項目一覧情報（フォーム値用）
	 */
	public String srcColumnListJson = null;
	
	/**
	 * 変換設定を編集している対象の行のID番号
	 */
	public String columnId = null;
	
	/**
	 * [TABLE]変換指定項目一覧情報（JSON文字列）
	 */
	public String columnMapJson = null;
	
	/**
	 * Frd5000View sets this to 1 when the device variable has a non-empty "dataConvertJson", and
	 * to 0 otherwise.
	 */
	public int dataConvertType = 0;
	
	@Override
	public String getReturnKey() {
		return returnKey;
	}
	@Override
	public void setReturnKey(String returnKey) {
		this.returnKey = returnKey;
	}
	
	
	/**
	 * 変換元の項目一覧情報（フォーム値用）
	 */
	public String getSrcColumnListJson() {
		return srcColumnListJson;
	}
	/**
	 * 変換元の項目一覧情報（フォーム値用）
	 * @param srcColumnListJson
	 */
	public void setSrcColumnListJson(String srcColumnListJson) {
		this.srcColumnListJson = srcColumnListJson;
	}
	
	
	/**
	 * [TABLE]変換指定項目一覧情報（JSON文字列）
	 */
	public String getColumnMapJson() {
		return columnMapJson;
	}
	/**
	 * [TABLE]変換指定項目一覧情報（JSON文字列）
	 * @param columnMapJson
	 */
	public void setColumnMapJson(String columnMapJson) {
		this.columnMapJson = columnMapJson;
	}
	
	
	/**
	 * 編集項目
	 */
	public String optionsJson = null;
	
	
	/**
	 * Return ForwardData.optionsJson
	 */
	@Override
	public String getOptionsJson() {
		return optionsJson;
	}
	/**
	 * 編集項目
	 * @param optionsJson
	 */
	@Override
	public void setOptionsJson(String optionsJson) {
		this.optionsJson = optionsJson;
	}
	
	
	/**
	 * 変換設定を編集している対象の行のID番号
	 */
	public String getColumnId() {
		return columnId;
	}
	/**
	 * 変換設定を編集している対象の行のID番号
	 * @param columnId
	 */
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}
	
	
	/**
	 * 0:編集不可、1:編集可能
	 */
	public int getDataConvertType() {
		return dataConvertType;
	}
	/**
	 * 0:編集不可、1:編集可能
	 * @param dataConvertType
	 */
	public void setDataConvertType(int dataConvertType) {
		this.dataConvertType = dataConvertType;
	}
}
