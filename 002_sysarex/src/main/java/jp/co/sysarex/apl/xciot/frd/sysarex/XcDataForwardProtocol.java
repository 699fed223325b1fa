/*
 * Sends device data records, read from transaction files, to a remote report server as JSON over
 * HTTP POST, then polls the server until each submitted record finishes. reload stores the
 * configuration, and connect reads the server URL and company code from it and fetches an auth key
 * that is cached for one hour. forward converts each file into records through
 * ExFrowardProcessDataUpdate and builds one XCGActionRecord per record. It submits each one
 * through postAction, which retries forwardProcessJson, and then waits on postRequestStatus, which
 * retries forwardStatusCheckProcessJson. connect and both JSON methods refresh the shared authKey,
 * userUCd and authKeyExpire fields when the key has expired. Files whose records were all handled
 * are deleted at the end unless the call is marked as a test.
 */
package jp.co.sysarex.apl.xciot.frd.sysarex;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.co.sysarex.apl.common.utils.XCFileUtils;
import jp.co.sysarex.apl.xciot.protocol.sysarex.XcDataProtocolUtil;
import jp.co.sysarex.apl.xciot.protocol.sysarex.XcDataProtocolUtilException;
import jp.co.sysarex.common.util.DateUtil;
import jp.co.sysarex.common.util.JsonUtils;
import jp.co.sysarex.config.forward.ForwardConfig;
import jp.co.sysarex.config.forward.ForwardDataConfig;
import jp.co.sysarex.process.device.protocol.AbstractProtocol;
import jp.co.sysarex.process.forward.ForwardProcessData;
import jp.co.sysarex.process.forward.ForwardProcessRecord;
import jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolFatalException;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams;
import jp.co.sysarex.process.forward.protocol.ForwardProtocolWarnException;
import jp.co.sysarex.protocol.http.HttpClient;
import jp.co.sysarex.protocol.http.HttpClientFatalException;
import jp.co.sysarex.protocol.http.HttpClientParams;
import jp.co.sysarex.xc.webfw.util.SerialUtil;

/**
 * XC-IoT STUDIO間のデータ連携プロトコルクラス
 * 受信データをXC-IoT STUDIO側へ連携する。
 */
public class XcDataForwardProtocol extends AbstractForwardProtocol {


	// -----------------------------------------------------
	// -----------------------------------------------------
	// enums
	// -----------------------------------------------------
	// -----------------------------------------------------

	/**
	 * 転送項目に対するIOTレポートのタグ定義
	 */
	public enum EnumForwardEnableTag {
		/**
		 * Each constant pairs the tag type string found in a column's tagType with a display
		 * label; isForwardEnable accepts all ten constants, while the help message lists every
		 * label except STATIC.
		 */
		TAG_STATIC("STATIC", "基本データ"),
		TAG_TEXT("TEXTBOX", "入力タグ"),
		TAG_NUMERIC("NUMERIC", "数値タグ"),
		TAG_CALENDAR("CALENDAR", "日付タグ"),
		TAG_MINUTE("MINUTE", "時刻タグ"),
		TAG_TIME("TIME", "時間タグ"),
		TAG_COMBOBOX("COMBOBOX", "一覧タグ"),
		TAG_RADIO("RADIO", "確認タグ"),
		TAG_APPROVE("APPROVE", "承認タグ"),
		TAG_CHECKBOX("CHECKBOX", "選択タグ");

		private String fieldType = null;
		private String fieldLabel = null;
		EnumForwardEnableTag(String fieldType, String fieldLabel) {
			this.fieldType = fieldType;
			this.fieldLabel = fieldLabel;
		}
		public String getFieldType() { return fieldType; }
		public String getFieldLabel() { return fieldLabel; }

		/**
		 * 連携可能なタグ種別かを判定する。
		 *
		 * @param tag タグ種別
		 * @return タグ種別が連携可能な場合trueを返す。
		 */
		public static boolean isForwardEnable(String tag) {
			// equals is called on the constant's string, so a null tag matches nothing and the
			// method returns false instead of throwing; matching is case-sensitive, so "textbox"
			// is rejected.
			if (TAG_STATIC.fieldType.equals(tag)) return true;
			if (TAG_TEXT.fieldType.equals(tag)) return true;
			if (TAG_NUMERIC.fieldType.equals(tag)) return true;
			if (TAG_CALENDAR.fieldType.equals(tag)) return true;
			if (TAG_TIME.fieldType.equals(tag)) return true;
			if (TAG_MINUTE.fieldType.equals(tag)) return true;
			if (TAG_COMBOBOX.fieldType.equals(tag)) return true;
			if (TAG_RADIO.fieldType.equals(tag)) return true;
			if (TAG_APPROVE.fieldType.equals(tag)) return true;
			if (TAG_CHECKBOX.fieldType.equals(tag)) return true;
			return false;
		}

		/**
		 * 連携可能なタグ名称の一覧を返す。
		 *
		 * @return 入力タグ、数値タグ、･･･
		 */
		public static String getForwardEnableHelpMessage() {
			// Labels are joined with the Japanese comma and follow the order of the checks above
			// (CALENDAR, TIME, MINUTE) rather than declaration order; STATIC is left out.
			StringBuffer sb = new StringBuffer();
			sb.append(TAG_TEXT.fieldLabel);
			sb.append("、" + TAG_NUMERIC.fieldLabel);
			sb.append("、" + TAG_CALENDAR.fieldLabel);
			sb.append("、" + TAG_TIME.fieldLabel);
			sb.append("、" + TAG_MINUTE.fieldLabel);
			sb.append("、" + TAG_COMBOBOX.fieldLabel);
			sb.append("、" + TAG_RADIO.fieldLabel);
			sb.append("、" + TAG_APPROVE.fieldLabel);
			sb.append("、" + TAG_CHECKBOX.fieldLabel);
			return sb.toString();
		}

	}

	/**
	 * 転送項目に対するIOTレポートタグの判定定義
	 */
	public enum EnumForwardDataType {
		/**
		 * The three date variants share the value code "D", so the code alone can't tell them
		 * apart and getEnum uses the tag type to choose; their dataType strings "date", "time" and
		 * "timestamp" are the same strings updateData compares a column's typ against.
		 */
		TYPE_NUMBER("N", "数値", "num"),
		TYPE_STRING("S", "文字列", "str"),
		TYPE_DATE("D", "日付(シリアル値)", "date"),
		TYPE_TIME("D", "時刻(シリアル値)", "time"),
		TYPE_TIMESTAMP("D", "時間(シリアル値)", "timestamp"),
		TYPE_NONE("none", "判別不可", "");

		private String value = null;
		private String text = null;
		private String dataType = null;
		private String tag = null;
		EnumForwardDataType(String value, String text, String dataType) {
			this.value = value;
			this.text = text;
			this.dataType = dataType;
		}
		public String getValue() { return value; }
		public String getText() { return text; }
		public String getDataType() { return dataType; }

		/**
		 * 定義済み項目を返す。
		 * @return 定義済み項目
		 */
		public static EnumForwardDataType[] getList() {
			// Only string, number and date are offered, in that order; TYPE_TIME, TYPE_TIMESTAMP
			// and TYPE_NONE are never returned here.
			ArrayList<EnumForwardDataType> list = new ArrayList<EnumForwardDataType>();
			list.add(TYPE_STRING);
			list.add(TYPE_NUMBER);
			list.add(TYPE_DATE);
			return list.toArray(new EnumForwardDataType[0]);
		}

		/**
		 *定義の下地となる値と、タグ種別から判定対象を抽出する。
		 *
		 * @param key 定義の下地となる値
		 * @param tag タグ種別
		 * @return 判定対象
		 */
		public static EnumForwardDataType getEnum(String key, String tag) {
			// Traces: getEnum("S", anything) gives TYPE_STRING whatever the tag; getEnum("D",
			// "MINUTE") gives TYPE_TIME; getEnum("D", "TIME") gives TYPE_TIMESTAMP; getEnum("D",
			// "TEXTBOX") and getEnum(null, …) both fall through to TYPE_NONE.
			if (TYPE_STRING.value.equals(key)) {
				return TYPE_STRING;
			} else if (TYPE_NUMBER.value.equals(key)) {
				return TYPE_NUMBER;

			} else if (TYPE_DATE.value.equals(key)
					|| TYPE_TIME.value.equals(key)
					|| TYPE_TIMESTAMP.value.equals(key)) {
				if (EnumForwardEnableTag.TAG_CALENDAR.fieldType.equals(tag)) {
					return TYPE_DATE;
				} else if (EnumForwardEnableTag.TAG_MINUTE.fieldType.equals(tag)) {
					return TYPE_TIME;
				} else if (EnumForwardEnableTag.TAG_TIME.fieldType.equals(tag)) {
					return TYPE_TIMESTAMP;
				}
			}
			return TYPE_NONE;
		}

	}

	/**
	 * 投稿時の停止用例外
	 * 該当データを登録しないことを意味する。
	 */
	private class ForwardProtocolPostStopException extends ForwardProtocolException {

		/**
		 * UIDのserialVersionUID
		 */
		private static final long serialVersionUID = -5150085507961790621L;

		/**
		 * エラーコード
		 */
		private String errorCode = null;

		/**
		 * エラーメッセージ
		 */
		private String errorMessage = null;

		/**
		 * コンストラクタ
		 * @param errorCode エラーコード
		 * @param errorMessage エラーメッセージ
		 */
		public ForwardProtocolPostStopException(String errorCode, String errorMessage) {
			// Both parent constructor arguments receive the message; the code is kept in this
			// class's own field because getErrorCode is overridden to return it.
			super(errorMessage, errorMessage);
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * エラーコードの取得。
		 *
		 * @return エラーコード
		 * @see jp.co.sysarex.common.lang.BaseException#getErrorCode()
		 */
		@Override
		public String getErrorCode() {
			return this.errorCode;
		}

		/**
		 * エラーコード＋エラーメッセージを表示
		 *
		 * @return エラーコード＋エラーメッセージ
		 * @see jp.co.sysarex.common.lang.BaseException#getMessage()
		 */
		@Override
		public String getMessage() {
			// Produces text such as "EXCF-0203:" followed by the message, so a logged message
			// carries the code as well.
			return this.errorCode + ":" + this.errorMessage;
		}
	}

	/**
	 * 強制的な停止用例外
	 * 現在の行から次の転送データが処理されず、該当処理が中断されることを意味する。
	 */
	private class ForwardProtocolForcedStopException extends ForwardProtocolException {

		/**
		 * UIDのserialVersionUID
		 */
		private static final long serialVersionUID = -5150085507961790621L;

		/**
		 * エラーコード
		 */
		private String errorCode = null;

		/**
		 * エラーメッセージ
		 */
		private String errorMessage = null;

		/**
		 * コンストラクタ
		 * @param errorCode エラーコード
		 * @param errorMessage エラーメッセージ
		 */
		public ForwardProtocolForcedStopException(String errorCode, String errorMessage) {
			// Thrown when a wait is interrupted or a shutdown is requested during status polling;
			// forward's per-record catch rethrows it without consulting forwardErrorSkip, so
			// processing of the current file ends.
			super(errorMessage, errorMessage);
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * エラーコードの取得。
		 * @return エラーコード
		 * @see jp.co.sysarex.common.lang.BaseException#getErrorCode()
		 */
		@Override
		public String getErrorCode() {
			return this.errorCode;
		}

		/**
		 * エラーコード＋エラーメッセージを表示
		 * @return エラーコード＋エラーメッセージ
		 * @see jp.co.sysarex.common.lang.BaseException#getMessage()
		 */
		@Override
		public String getMessage() {
			// Same "code:message" format as the post-stop exception, e.g. "EXCF-800-1:" followed
			// by the message.
			return this.errorCode + ":" + this.errorMessage;
		}
	}

	// -----------------------------------------------------
	// -----------------------------------------------------
	// classes
	// -----------------------------------------------------
	// -----------------------------------------------------

	/**
	 * XcDataForwardProtocolがXC-IoT Studiolrへの実績データ登録用オブジェクト
	 */
	public static class XCGActionRecord {

		/**
		 * 会社コード
		 */
		private String companyCd = null;

		/**
		 * ユーザーの内部コード
		 */
		private String userUCd = null;

		/**
		 * ユーザーコード
		 */
		private String userCd = null;

		/**
		 * 認証キー
		 */
		private String authKey = null;

		/**
		 * 言語コード
		 */
		private String language = "jp";

		/**
		 * タイムゾーン
		 */
		private String timeZone = "Asia/Tokyo";

		/**
		 * レポートコード
		 */
		private String reportCd = null;

		/**
		 * アクションコード
		 */
		private String actionCd = null;

		/**
		 * アクションタイトル
		 */
		private String actionTitle = null;

		/**
		 * ロック文字列
		 */
		private String isLock = "false";

		/**
		 * アンロック文字列
		 */
		private String isUnlock = "false";

		/**
		 * 有効無効フラグ
		 */
		private String isEnable = "true";

		/**
		 * 投稿日
		 */
		private String entryDatetime = null;

		/**
		 * 投稿日（シリアル値）
		 */
		private BigDecimal entryDateMs = BigDecimal.ZERO;

		/**
		 * アクションフィールドリスト
		 */
		private ArrayList<Field> fields = new ArrayList<Field>();

		/**
		 * コンストラクタ
		 * @param companyCd
		 * @param userUCd
		 * @param userCd
		 * @param authKey
		 * @param reportCd
		 * @param entryDateMs
		 */
		public XCGActionRecord(String companyCd, String userUCd, String userCd, String authKey, String reportCd, BigDecimal entryDateMs) {
			// The entry time goes through setEntryDate so that the millisecond value and its
			// formatted text are set together; a null entryDateMs fails inside longValue.
			this.companyCd = companyCd;
			this.userUCd = userUCd;
			this.userCd = userCd;
			this.authKey = authKey;
			this.reportCd = reportCd;
			setEntryDate(entryDateMs);
		}

		/**
		 * 会社コード
		 * @return 会社コード
		 */
		public String getCompanyCd() {
			return companyCd;
		}

		/**
		 * 会社コード
		 * @param companyCd 会社コード
		 */
		public void setCompanyCd(String companyCd) {
			this.companyCd = companyCd;
		}

		/**
		 * ユーザー内部コード
		 * @return ユーザー内部コード
		 */
		public String getUserUCd() {
			return userUCd;
		}

		/**
		 * ユーザー内部コード
		 * @param userUCd ユーザー内部コード
		 */
		public void setUserUCd(String userUCd) {
			this.userUCd = userUCd;
		}

		/**
		 * ユーザーコード
		 * @return ユーザーコード
		 */
		public String getUserCd() {
			return userCd;
		}

		/**
		 * ユーザーコード
		 * @param userCd ユーザーコード
		 */
		public void setUserCd(String userCd) {
			this.userCd = userCd;
		}

		/**
		 * 認証キー
		 * @return 認証キー
		 */
		public String getAuthKey() {
			return authKey;
		}

		/**
		 * 認証キー
		 * @param authKey 認証キー
		 */
		public void setAuthKey(String authKey) {
			this.authKey = authKey;
		}

		/**
		 * 言語コード
		 * @return 言語コード
		 */
		public String getLanguage() {
			return language;
		}

		/**
		 * 言語コード
		 * @param language 言語コード
		 */
		public void setLanguage(String language) {
			this.language = language;
		}

		/**
		 * タイムゾーン
		 * @return タイムゾーン
		 */
		public String getTimeZone() {
			return timeZone;
		}

		/**
		 * タイムゾーン
		 * @param timeZone タイムゾーン
		 */
		public void setTimeZone(String timeZone) {
			this.timeZone = timeZone;
		}

		/**
		 * レポートコード
		 * @return レポートコード
		 */
		public String getReportCd() {
			return reportCd;
		}

		/**
		 * レポートコード
		 * @param reportCd レポートコード
		 */
		public void setReportCd(String reportCd) {
			this.reportCd = reportCd;
		}

		/**
		 * アクションコード
		 * @param title アクションコード
		 */
		public void setTitle(String title) {
			// Both actionCd and actionTitle receive the same value, so after forward maps a
			// "title" column the two stay equal until one is set separately.
			this.actionCd = title;
			this.actionTitle = title;
		}

		/**
		 * アクションコード
		 * @return アクションコード
		 */
		public String getActionCd() {
			return actionCd;
		}

		/**
		 * アクションコード
		 * @param actionCd アクションコード
		 */
		public void setActionCd(String actionCd) {
			this.actionCd = actionCd;
		}

		/**
		 * アクションタイトル
		 * @return アクションタイトル
		 */
		public String getActionTitle() {
			return actionTitle;
		}

		/**
		 * アクションタイトル
		 * @param actionTitle アクションタイトル
		 */
		public void setActionTitle(String actionTitle) {
			this.actionTitle = actionTitle;
		}

		/**
		 * 有効無効フラグ
		 * @param isEnable 有効無効フラグ
		 */
		public void setEnable(boolean isEnable) {
			// The flags are held as the strings "true"/"false" rather than booleans, so their
			// serialised form is text; a false argument yields "false".
			this.isEnable = isEnable ? "true" : "false";
		}

		/**
		 * ロックフラグ
		 * @return ロックフラグ
		 */
		public String getIsLock() {
			return this.isLock;
		}

		/**
		 * ロックフラグ
		 * @param isLock ロックフラグ
		 */
		public void setIsLock(String isLock) {
			this.isLock = isLock;
		}

		/**
		 * アンロックフラグ
		 * @return アンロックフラグ
		 */
		public String getIsUnlock() {
			return this.isUnlock;
		}

		/**
		 * アンロックフラグ
		 * @param isUnlock アンロックフラグ
		 */
		public void setIsUnlock(String isUnlock) {
			this.isUnlock = isUnlock;
		}

		/**
		 * 有効無効フラグ
		 * @param isEnable 有効無効フラグ
		 */
		public void setIsEnable(String isEnable) {
			this.isEnable = isEnable;
		}

		/**
		 * 有効無効フラグ
		 * @return 有効無効フラグ
		 */
		public String getIsEnable() {
			return isEnable;
		}

		/**
		 * 登録日（シリアル値ミリ秒）
		 * @return 登録日（シリアル値ミリ秒）
		 */
		public BigDecimal getEntryDateMs() {
			return entryDateMs;
		}

		/**
		 * 登録日（シリアル値ミリ秒）
		 * @param entryDateMs ミリ秒単位のシリアル値
		 */
		public void setEntryDateMs(BigDecimal entryDateMs) {
			this.entryDateMs = entryDateMs;
		}

		/**
		 * 登録日時
		 * @return 登録日時
		 */
		public String getEntryDatetime() {
			return entryDatetime;
		}

		/**
		 * 登録日時
		 * @param entryDatetime 登録日時
		 */
		public void setEntryDatetime(String entryDatetime) {
			this.entryDatetime = entryDatetime;
		}

		/**
		 * 登録日（シリアル値ミリ秒）
		 * @param entryDateMs ミリ秒単位のシリアル値
		 */
		public void setEntryDate(BigDecimal entryDateMs) {
			this.entryDateMs = entryDateMs;
			// Any fraction below one millisecond is dropped by longValue, and SimpleDateFormat
			// uses the JVM default time zone, not the timeZone field; for example, 0 formats as
			// "1970/01/01 09:00:00" when the default zone is Asia/Tokyo.
			Date entryDate = new Date(entryDateMs.longValue());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			entryDatetime = sdf.format(entryDate);
		}

		/**
		 * フィールドリスト
		 * @return フィールドリスト
		 */
		public ArrayList<Field> getFields() {
			return fields;
		}

		/**
		 * フィールドリスト
		 * @param fields フィールドリスト
		 */
		public void setFields(ArrayList<Field> fields) {
			// The given list object itself is stored, so later addField calls append to the
			// caller's list.
			this.fields = fields;
		}

		/**
		 * フィールドの追加
		 * @param field フィールド
		 */
		public void addField(Field field) {
			this.fields.add(field);
		}

		/**
		 * XC-IoTStudio側のレポートフィールドアイテムオブジェクト
		 */
		public static class Field {

			/**
			 * フルネーム(シート名！項目名)
			 */
			private String fullName = null;

			/**
			 * シート名
			 */
			private String sheet = null;

			/**
			 * 項目名
			 */
			private String name = null;

			/**
			 * 値
			 */
			private Object value = null;

			/**
			 * フィールドタイプ
			 */
			private String fieldType = null;

			/**
			 * コンストラクタ
			 * @param fullName フィールド名
			 * @param value 値
			 * @param fieldType タグ種別
			 */
			public Field(String fullName, Object value, String fieldType) {
				this.fullName = fullName;
				this.value = value;
				this.fieldType = fieldType;
				// Split examples: "Sheet1!Temp" gives sheet "Sheet1" and name "Temp"; "Temp" gives
				// sheet "" and name "Temp"; "a!b!c" keeps only "a" and "b"; "x!" splits to one
				// element because trailing empty strings are dropped, giving sheet "" and name
				// "x"; a null fullName throws.
				String[] sptFullName = fullName.split("!");
				if (sptFullName.length == 1) {
					sheet = "";
					name = sptFullName[0];
				} else {
					sheet = sptFullName[0];
					name = sptFullName[1];
				}
			}

			/**
			 * フルネーム(シート名！項目名)
			 * @return フルネーム(シート名！項目名)
			 */
			public String getFullName() {
				return fullName;
			}

			/**
			 * シート名
			 * @return シート名
			 */
			public String getSheet() {
				return sheet;
			}

			/**
			 * 項目名
			 * @return 項目名
			 */
			public String getName() {
				return name;
			}

			/**
			 * 値
			 * @return 値
			 */
			public Object getValue() {
				return value;
			}

			/**
			 * フィールドタイプ
			 * @return フィールドタイプ
			 */
			public String getFieldType() {
				return fieldType;
			}

			/**
			 * フルネーム(シート名！項目名)
			 * @param fullName フルネーム(シート名！項目名)
			 */
			public void setFullName(String fullName) {
				this.fullName = fullName;
			}

			/**
			 * シート名
			 * @param sheet シート名
			 */
			public void setSheet(String sheet) {
				this.sheet = sheet;
			}

			/**
			 * 項目名
			 * @param name 項目名
			 */
			public void setName(String name) {
				this.name = name;
			}

			/**
			 * 値
			 * @param value 値
			 */
			public void setValue(Object value) {
				this.value = value;
			}

			/**
			 * フィールドタイプ
			 * @param fieldType フィールドタイプ
			 */
			public void setFieldType(String fieldType) {
				this.fieldType = fieldType;
			}
		}

	}

	// -----------------------------------------------------
	// -----------------------------------------------------
	// privates
	// -----------------------------------------------------
	// -----------------------------------------------------

	/**
	 * Webサーバーの連携先URL
	 */
	private String serverUrl = null;

	/**
	 * 会社コード
	 */
	private String companyCd = null;

	/**
	 * 接続状態(true：接続中)
	 */
	private boolean isConnect = false;

	/**
	 * ユーザー内部コード
	 */
	private String userUCd = null;

	/**
	 * 認証キー
	 */
	private String authKey = null;

	/**
	 * 有効期限(1970/01/01からの経過ミリ秒)
	 */
	private Long authKeyExpire = 0L;

	/**
	 * Keyed by data-config UCd; forwardProcessJson stores a randomised interval here when the
	 * server reports an execution-count or interval error.
	 */
	private HashMap<String,Integer> cycleTmMap = new HashMap<String,Integer>();

	/**
	 * JSONのオブジェクトマッパー
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * JSON変換のオブジェクトライター
	 */
	private static ObjectWriter objectWriter = mapper.writerFor(Object.class);

	/**
	 * 転送設定クラス
	 */
	private ForwardConfig forwardConfig = null;

	/**
	 * データベースコネクション
	 */
	private Connection connection = null;

	/**
	 * XC-IoTStudioへのデータ連携プロトコル名
	 */
	public static final String ForwardXcinoDataProtocolCd = "FRD_XCINO_DATA";

	// -----------------------------------------------------
	// -----------------------------------------------------
	// methods
	// -----------------------------------------------------
	// -----------------------------------------------------

	/**
	 * 接続先URLの取得。
	 *
	 * @param serverConfig データ連携設定
	 * @return DB接続先URL
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#getUrl(jp.co.sysarex.config.forward.ForwardConfig)
	 */
	@Override
	public String getUrl(ForwardConfig serverConfig) {
		// Builds a display string rather than a usable URL: serverUrl "S" and companyCd "C01" give
		// "S (C01)", and a missing setting appears as the text "null".
		String url = "";
		url = (String)serverConfig.getConfig("serverUrl");
		url += " (" + (String)serverConfig.getConfig("companyCd") + ")";
		return url;
	}

	/**
	 * フォワードデータタイトルの取得
	 *
	 * @param dataConfig
	 * @return 連携データタイトル
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#getForwardDataTitle(jp.co.sysarex.config.forward.ForwardDataConfig)
	 */
	@Override
	public String getForwardDataTitle(ForwardDataConfig dataConfig) {
		// The report code doubles as the title of each forward data setting.
		String reportCd = dataConfig.getStrConfig("reportCd");
		return reportCd;
	}

	/**
	 * リトライを行う時間（ミリ秒）
	 *
	 * @return リトライを行う時間（ミリ秒）
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#getConnectRetryTm()
	 */
	@Override
	public int getConnectRetryTm() {
		// Clamped to at least 3000 ms: a missing setting or 1500 becomes 3000, while 10000 is
		// kept; forwardConfig must already be set by reload.
		Integer connectWaitTimeout = forwardConfig.getIntConfig("connectWaitTimeout");
		if (connectWaitTimeout == null || connectWaitTimeout < (3 * 1000)) {
			connectWaitTimeout = 3 * 1000;
		}
		return connectWaitTimeout;
	}

	/**
	 * 転送設定に定義されたデータタイプから最小のサイクルタイムを取得する。
	 *
	 * @return サイクル時間(ミリ秒)
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#getCycleTm()
	 */
	@Override
	public int getCycleTm() {
		// The result is the smaller of 1000 ms and half of every data setting's cycle time. For
		// cycle times 5000 and 600, that is min(1000, 2500, 300) = 300; with no data settings it
		// stays 1000.
		int cycleTm = 1000;
		for (String key : forwardConfig.getForwardDataMap().keySet()) {
			ForwardDataConfig dataConfig = forwardConfig.getForwardDataConfig(key);
			int tm = dataConfig.getCycleTime();
			cycleTm = Math.min(cycleTm, tm / 2);
		}
		// 下限は20ミリ秒とする
		if (cycleTm <= 20) {
			// Floor example: a single cycle time of 30 gives 15, which is raised to 20.
			cycleTm = 20;
		}
		return cycleTm;
	}

	/**
	 * 転送設定を再設定する。
	 *
	 * @param forwardConfig 転送設定
	 * @throws ForwardProtocolException プロトコルエラー
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#reload(jp.co.sysarex.config.forward.ForwardConfig)
	 */
	@Override
	public void reload(ForwardConfig forwardConfig) throws ForwardProtocolException {
		// Only stores the configuration; connect, forward and the HTTP helpers read this field, so
		// reload has to run before them.
		this.forwardConfig = forwardConfig;
		return;
	}


	/**
	 * コネクションの維持
	 * 認証キーの有効期限が切れている場合は再認証する。
	 *
	 * @throws ForwardProtocolException プロトコルエラー
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#connect()
	 */
	@Override
	public void connect() throws ForwardProtocolException {
		// serverUrl and companyCd are copied here and used later by the HTTP methods, so forward
		// depends on connect having run first.
		this.serverUrl = forwardConfig.getStrConfig("serverUrl");
		this.companyCd = forwardConfig.getStrConfig("companyCd");
		try {
			XcDataProtocolUtil protocolUtil = new XcDataProtocolUtil(forwardConfig);
			XcDataProtocolUtil.XcAuthInfo authInfo = null;
			// authKeyExpire starts at 0, so the first connect always authenticates; later calls
			// within the hour just mark the protocol as connected.
			if (authKeyExpire <= System.currentTimeMillis()) {
				authInfo = protocolUtil.getXcAuthInfo();
				// When authentication reports failure, no exception is thrown and isConnect keeps
				// its previous value, so callers detect the failure through isConnect.
				if (authInfo.isAuth()) {
					this.authKey = authInfo.getAuthKey();
					this.userUCd = authInfo.getUserUCd();
					// The key is treated as valid for 3,600,000 ms (one hour) from now, whatever
					// the server itself grants.
					this.authKeyExpire = System.currentTimeMillis() + (1000 * 3600L);
					this.isConnect = true;
				}
			} else {
				this.isConnect = true;
			}
		} catch(XcDataProtocolUtilException ex) {
			// Utility errors keep their own code and message; any other failure is reported under
			// the code XCGV3-E9999 with the original message.
			throw new ForwardProtocolException(ex.getErrorCode(), ex.getErrorMessage());
		}  catch (Exception ex) {
			throw new ForwardProtocolException("XCGV3-E9999", ex.getMessage());
		}
		return;
	}

	/**
	 * 切断処理
	 *
	 * @throws ForwardProtocolException プロトコルエラー
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#close()
	 */
	@Override
	public void close() throws ForwardProtocolException {
		// 切断処理は原則行わない。
		this.isConnect = false;
	}

	/**
	 * 接続チェックを行う
	 * @throws ForwardProtocolException プロトコルエラー
	 * @return 接続状態(true：接続中)
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#isConnect()
	 */
	@Override
	public boolean isConnect() throws ForwardProtocolException {
		// Returns the cached flag only; no request is sent to the server.
		return isConnect;
	}

	/**
	 * 機器データをXC-Studioのデータ送信を行う。
	 *
	 * @param dataConfig 連携データ設定
	 * @param params 読込パラメータ
	 * @throws ForwardProtocolException プロトコルエラー
	 * @return 連携結果オブジェクト
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#forward(jp.co.sysarex.config.forward.ForwardDataConfig, jp.co.sysarex.process.forward.protocol.ForwardProtocolReadParams)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object forward(ForwardDataConfig dataConfig, ForwardProtocolReadParams params) throws ForwardProtocolException {
		String trxCd;
		Map<String, Object> resultMap = null;
		// ファイル削除保留リストの取得
		ArrayList<File> delFileList = new ArrayList<File>();
		// Any exception escaping this block is turned into a warn or fatal forward exception by
		// the outer catches, while the finally block still deletes the files already queued.
		try {
			Date forwardStart = new Date();
			// 成功の場合に応答させるオブジェクトを定義
			LinkedHashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();
			// userCd comes from the connection settings and reportCd from the data setting; both
			// are the same for every record in this call.
			String userCd = this.forwardConfig.getStrConfig("userCd");
			String reportCd = dataConfig.getStrConfig("reportCd");
			// One timestamp is taken per call, so every record sent in this run carries the same
			// entry date.
			BigDecimal updateDateMs = new BigDecimal(new Date().getTime());
			boolean isDataSend = false;
			// Created once before the file loop, so columns collected from earlier files stay in
			// the map for later files, while tagTypeMap is rebuilt for each file.
			AbstractProtocol.ColumnsMap columnsMap = new AbstractProtocol.ColumnsMap();
			// トランザクションファイルの取得
			File[] files = getTrxFile(this.forwardConfig, dataConfig);
			// 送信対象ファイルの処理
			for (int i = 0; i < files.length; i++) {
				logWrite("-----------------------------------------------------");
				File file = files[i];
				logWrite("file = [" + i + "]:" + file.getName());
				// 停止要求が出ているか
				if(isShutdownWait()){
					// Checked before each file; files already queued in delFileList are still
					// deleted by the finally block after this throws.
					throw new ForwardProtocolFatalException(
							"XCF-800-0", "停止命令を受け付けたため強制終了しました。転送データファイル:[" + file.getName() + "]");
				}
				ForwardProcessData processData = null;
				try {
					processData = this.getForwardProcessData(file, dataConfig, new ExFrowardProcessDataUpdate());
				} catch (Exception e) {
					// Any conversion failure, including one from
					// ExFrowardProcessDataUpdate.updateData, aborts the whole call as fatal
					// XCF-200.
					throw new ForwardProtocolFatalException(
							"XCF-200", "転送項目への変換時にエラーが発生しました。機器データの値との転送するデータの形式が一致しているか確認してください。:" + e.getMessage());
				}
				// A file that yields no records is neither processed nor queued for deletion.
				if (processData != null && processData.size() != 0) {
					HashMap<String, String> tagTypeMap = new HashMap<String, String>();
					for (String columnName : processData.columnMapKeys()) {
						Map<String, Object> column = processData.getColumnMap(columnName);
						String src = (String) column.get("src");
						// Columns with an empty src have no source value and are left out of both
						// maps, so they are never sent.
						if ("".equals(src))  continue;
						columnsMap.put(columnName, (String)column.get("typ"));
						tagTypeMap.put(columnName, (String)column.get("tagType"));
					}
					logWrite("---------------------------------------------------");
					logWrite("processData size = " + processData.size());
					// 連携したデータがある場合の処理
					int pcnt = 1;
					for (ForwardProcessRecord record : processData) {
						isDataSend = false;
						logWrite("processData " + (pcnt++) + "/" + processData.size());
						// JSONオブジェクトの作成
						XCGActionRecord actionRecord = null;
						try {
							// 停止要求が出ているか
							if(isShutdownWait()){
								throw new ForwardProtocolFatalException(
										"XCF-800-1", "停止命令を受け付けたため強制終了しました。登録されている場合も再度送信されます。:" + (pcnt++) + "/" + processData.size() );
							}
							// companyCd, userUCd and authKey come from the fields set by connect;
							// forwardProcessJson may replace the key on this record if it has
							// expired.
							actionRecord = new XCGActionRecord(companyCd, userUCd, userCd, authKey, reportCd, updateDateMs);
							// 製造実績処理
							Iterator<String> its = columnsMap.columnMap.keySet().iterator();
							// Exclusion modes: "0" (the default) sends every value; "1" drops null
							// values; "2" drops both null and "" values.
							String sendDataExclusion = "0";
							if (dataConfig.getConfig("sendDataExclusion") != null) {
								sendDataExclusion = (String)dataConfig.getConfig("sendDataExclusion");
							}
							while (its.hasNext()) {
								String columnName = its.next();
								Object value = record.get(columnName);
								String tagType = tagTypeMap.get(columnName);
								// The "title" and "enable" columns set record-level properties and
								// are never added as fields, so the exclusion rule does not apply
								// to them.
								if ("title".equals(columnName)) {
									actionRecord.setTitle((String)value);
								} else
								if ("enable".equals(columnName)) {
									// Any value other than "0" enables the record: BigDecimal 0
									// disables it, but BigDecimal 0.0 gives "0.0" and a null value
									// gives "null", and both enable it.
									String enable = "1";
									if (value instanceof BigDecimal) {
										enable = ((BigDecimal)value).toString();
									} else {
										enable = String.valueOf(value);
									}
									actionRecord.setEnable(!"0".equals(enable));
								} else {
									// && binds tighter than ||, so this reads (null and mode 1 or
									// 2) or ("" and mode 2); for example, "" under mode "1" is
									// still sent.
									if ((value == null && ("1".equals(sendDataExclusion) || "2".equals(sendDataExclusion))) || "".equals(value) && "2".equals(sendDataExclusion)) {
										continue;
									}
									// Approve values are coerced to 0, 1 or 2: "2" stays 2, 3
									// becomes 0, 1.5 fails intValueExact and leaves 0, and null
									// becomes 0.
									if (EnumForwardEnableTag.TAG_APPROVE.fieldType.equals(tagType)) {
										if (value != null) {
											int val = 0;
											try {
												BigDecimal num = BigDecimal.ZERO;
												if (value instanceof BigDecimal) {
													num = (BigDecimal)value;
												} else {
													num = new BigDecimal(String.valueOf(value));
												}
												val = num.intValueExact();
											} catch(Exception e) {
												e.printStackTrace();
											}
											if (val == 0 || val == 1 || val == 2) {
											} else {
												val = 0;
											}
											value = val;
										} else {
											value = 0;
										}
									}
									// Fields are added in columnsMap iteration order, and the
									// column name is split into sheet and name by the Field
									// constructor.
									actionRecord.addField(
											new XCGActionRecord.Field(
													columnName,
													value,
													tagType
											)
									);
								}
							}
							HashMap<String, Object> result = null;
							logWrite("    title :" + actionRecord.actionTitle);
							// postAction blocks through its own retries and waits, which can take
							// many minutes, before returning a response map or null.
							result = postAction(dataConfig, actionRecord);
							if (result == null) {
								// A null result means every retry failed; isDataSend is still
								// false here, so forwardErrorSkip cannot skip this record.
								throw new ForwardProtocolFatalException(
										"XCF-201", "データの転送に失敗しました。転送データの送信が出来ませんでした。");
							}
							// From here on the server has accepted the record, so later failures
							// in this record may be skipped when forwardErrorSkip is "1".
							isDataSend = true;
							String taskCd = (String)result.get("taskCd");
							trxCd = (String)result.get("trxCd");
							String status = (String)result.get("status");
							String stateCd = (String)result.get("stateCd");
							int progress = (int)result.get("progress");
							String detail = "";
							// postAction側でリトライ済みのため、単純に失敗にする
							if ("DELAY-RETRY".equals(status)) {
								throw new ForwardProtocolFatalException(
										"XCF-202", "データの転送に失敗しました。登録待ちが多数あるため、実行できませんでした。");
							}
							// 転送中のステータスの確認
							int forceCnt = 0;
							int checkCnt = 0;
							// No polling is needed when the first response is OK with COMPLETE, is
							// an ERROR, or reports progress of 100 or more; for example, OK with
							// state RUNNING at progress 40 enters the loop.
							if (("OK".equals(status) && "COMPLETE".equals(stateCd)) || "ERROR".equals(status) || progress >= 100) {
								// 完了済みまたはエラーの場合は何もしない
							} else {
								// 進行途中のときは待つ
								do {
									// postRequestStatus retries on its own and returns the latest
									// status map for this task and transaction code.
									result = postRequestStatus(dataConfig, taskCd, trxCd);
									status = (String)result.get("status");
									stateCd = (String)result.get("stateCd");
									progress = (int)result.get("progress");
									detail = result.get("detail") != null ? (String)result.get("detail") : "";
									logWrite("        title Start Check[" + forceCnt + "]"
											+ "  status:" + status + "  , stateCd:" + stateCd);
									// 終了判定
									if ("COMPLETE".equals(stateCd)
											|| "LOCK".equals(stateCd)
											|| "CUSTOM_ERROR".equals(stateCd)
											|| "ERROR".equals(status) || progress >= 100) {
										break;
									} else {
										if (!"ERROR".equals(status)) {
											// Only statuses other than OK (and ERROR, which
											// already broke the loop) count toward the limit of
											// 60, so the 61st such reply raises XCF-301.
											checkCnt += ("OK".equals(status)) ? (0) : (1);
											if (checkCnt > 60) {
												// OK以外の応答が60回を超えた場合は確認をやめる
												throw new ForwardProtocolWarnException(
														"XCF-301", "データの転送状況の確認ができませんでした。（60回施行）処理が既に終了している可能性があります。");
											}
											forceCnt++;
											// Every non-final poll counts here, so 151 polls of
											// about 3 s each (roughly 450 s of waiting) raise
											// XCF-302 as a warning.
											if (forceCnt > 150) {
												throw new ForwardProtocolWarnException(
														"XCF-302", "データの転送状況の確認ができませんでした。（150回施行）処理が既に終了している可能性があります。");
											}
											try {
												// An interrupt during the 3-second wait becomes a
												// forced stop, which skips the forwardErrorSkip
												// handling below.
												Thread.sleep(3000L);
											} catch(InterruptedException ex) {
												throw new ForwardProtocolForcedStopException(
														"EXCF-802-2", "ステータス確認の待機中に停止命令を受け付けたため強制終了しました。登録されている場合も再度送信されます。");
											}
										}
									}
									// 停止要求が出ているか
									if(isShutdownWait()){
										// Checked after each wait; a forced stop ends the current
										// file even though the record may already be stored, so it
										// will be sent again on a later run.
										throw new ForwardProtocolForcedStopException(
											"EXCF-800-1", "ステータス確認の待機中に停止命令を受け付けたため強制終了しました。登録されている場合も再度送信されます。");
									}
									if(isShutdownWait()){
										throw new ForwardProtocolForcedStopException(
												"EXCF-800-2", "ステータス確認の待機中に停止命令を受け付けたため強制終了しました。登録されている場合も再度送信されます。");
									}
								} while(true);
							}
							// ERROR is fatal for this record, with the server's detail appended
							// when present.
							if ("ERROR".equals(status)) {
								if (result.get("detail") != null) {
									detail = "詳細メッセージ：" + (String)result.get("detail");
								} else {
									detail = "予期せぬエラーが発生しました。";
								}
								throw new ForwardProtocolFatalException(
										"XCF-401", "データの転送に失敗しました。タイトル["
												+ actionRecord.actionTitle + "]の登録中にエラーが発生しました。"
												 + detail);
							}
							// COMPLETE, or any other state that ended the loop through full
							// progress, counts as success; LOCK and CUSTOM_ERROR are fatal.
							if ("COMPLETE".equals(stateCd)) {
								// OK処理
							} else if ("LOCK".equals(stateCd)) {
								throw new ForwardProtocolFatalException(
										"XCF-402", "データの転送に失敗しました。タイトル["
												+ actionRecord.actionTitle + "]の登録中にエラーが発生しました。実績がロックされています。"
												 + detail);
							} else if ("CUSTOM_ERROR".equals(stateCd)) {
								throw new ForwardProtocolFatalException(
										"XCF-403", "データの転送に失敗しました。タイトル["
												+ actionRecord.actionTitle + "]の登録中にエラーが発生しました。"
												+ detail);
							}
						} catch (Exception ex) {
							// Writes a report for the failed record before deciding whether to
							// continue; a failure while writing it is printed and does not hide
							// the original exception.
							try {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
								String configName = forwardConfig.getConfigName();
								String dataName = dataConfig.getDataName();
								// The name comes from the start time of this forward call, so all
								// errors from one call share the same log file name.
								String fileName = sdf.format(forwardStart) + ".log";
								StringBuffer sb = new StringBuffer();
								String json = null;
								if (actionRecord != null) {
									try {
										ObjectMapper mapper = new ObjectMapper();
										// Jackson builds the JSON from the record's getters, so it
										// shows what was built for this record, including the auth
										// key.
										json = mapper.writeValueAsString(actionRecord);
									} catch (Exception e) {
										json = "Error:" + e.getMessage();
									}
								}
								sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								sb.append("======================================").append("\n");
								sb.append("■ エラー検出時間 : " +  sdf.format(new Date())).append("\n");
								sb.append("■ 転送設定 :" +  configName).append("\n");
								sb.append("■ データ設定 :" +  dataName).append("\n");
								sb.append("\n");
								sb.append("■ エラー内容 ：").append("\n");
								sb.append(ex.getMessage()).append("\n");
								sb.append("■ 送信データ（JSON） :").append("\n");
								sb.append(json).append("\n");
								writeErrorLog(forwardConfig, dataConfig, fileName, sb.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A forced stop always propagates, whatever forwardErrorSkip is set
							// to.
							if (ex instanceof ForwardProtocolForcedStopException) {
								throw ex;
							}
							// Only records already accepted by the server can be skipped; with
							// forwardErrorSkip "1", for example, a LOCK failure moves on to the
							// next record.
							if (isDataSend) {
								//データが送信されていると次の行を処理しなくてはいけないため、スキップする
								String forwardErrorSkip = dataConfig.getStrConfig("forwardErrorSkip");
								if ("1".equals(forwardErrorSkip)) {
									continue;
								}
							}
							// Every other failure propagates, which leaves this file out of the
							// deletion list.
							throw ex;
						}
					}
					// ファイルの削除
					delFileList.add(file);
					// 停止要求が出ているか
					if(isShutdownWait()){
						// Stops before the next file; the files handled so far are still deleted,
						// and the call returns success.
						break;
					}
				}
			}
			// The result map is only filled on this path; every failure leaves the method by an
			// exception instead.
			jsonMap.put("success", true);
			resultMap = jsonMap;
		} catch (ForwardProtocolWarnException ex) {
			// Warn and fatal exceptions clear isConnect, presumably so that the caller reconnects
			// before forwarding again.
			this.isConnect = false;
			throw ex;
		} catch (ForwardProtocolFatalException ex) {
			this.isConnect = false;
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Mapping of other exceptions: ExecutionException becomes fatal XCF-210, an HTTP
			// client fatal error becomes warn XCF-220, any other forward exception (including a
			// forced stop) becomes fatal XCF-230, and anything else becomes warn XCF-299;
			// isConnect is left unchanged on these paths.
			if (ex instanceof ExecutionException) {
				throw new ForwardProtocolFatalException(
						"XCF-210", "データが転送できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
			if (ex instanceof HttpClientFatalException) {
				throw new ForwardProtocolWarnException(
						"XCF-220", "データが転送できません。通信でエラーが発生しました。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
			if (ex instanceof ForwardProtocolException) {
				throw new ForwardProtocolFatalException(
						"XCF-230", "データが転送できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
			}
			throw new ForwardProtocolWarnException(
					"XCF-299", "データが転送できません。(" + dataConfig.getDataName() + "):" + ex.getMessage());
		} finally {
			// ファイルの削除
			if (params == null || params.get("isTest") == null || !(params.get("isTest") instanceof Boolean) || ((Boolean)params.get("isTest")) != true ) {
				// Deletion is skipped only when params holds a Boolean true under isTest; a null
				// params value, or the String "true", still deletes the files.
				for (File file : delFileList) {
					logWrite("ファイル削除:" + file.getName());
					try {
						// A failed delete is printed and the remaining files are still attempted.
						XCFileUtils.delete(null, file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return resultMap;
	}

	/**
	 * 帳票情報を取得し、基本データ項目を付加して返す。
	 * @param forwardConfig 連携設定
	 * @param dataConfig 連携データ設定
	 * @return 帳票情報
	 * @throws ForwardProtocolFatalException 連携処理の例外
	 */
	public Map<String, Object> getReport(ForwardConfig forwardConfig, ForwardDataConfig dataConfig) throws ForwardProtocolFatalException {
		try {
			// Uses the userUCd and authKey cached by connect and does not refresh them, so connect
			// should run first.
			XcDataProtocolUtil util = new XcDataProtocolUtil(forwardConfig);
			String reportCd = dataConfig.getStrConfig("reportCd");
			Map<String, Object> reportMap = util.getReport(reportCd, userUCd, authKey);
			Map<String, Object> resports = (Map<String, Object>)reportMap.get("reports");
			LinkedHashMap<String, String[]> staticFields = new LinkedHashMap<String, String[]>();
			// Seven STATIC descriptors are placed first, typed "S" (string) or "N" (number), so
			// they appear ahead of the report's own entries.
			staticFields.put("reportCd", new String[] {"S"});
			staticFields.put("reportUCd", new String[] {"S"});
			staticFields.put("trxCd", new String[] {"S"});
			staticFields.put("actionCd", new String[] {"S"});
			staticFields.put("title", new String[] {"S"});
			staticFields.put("enable", new String[] {"N"});
			staticFields.put("entryTimestamp", new String[] {"N"});
			LinkedHashMap<String, Object> resultMap = new LinkedHashMap<String, Object>();
			for (String key : staticFields.keySet()) {
				String[] values = staticFields.get(key);
				LinkedHashMap<String, String> field = new LinkedHashMap<String, String>();
				field.put("name", key);
				field.put("tag", "STATIC");
				field.put("typ", values[0]);
				resultMap.put(key, field);
			}
			// The report's entries are appended after the static ones; a report key equal to a
			// static one replaces its value but keeps the earlier position, because LinkedHashMap
			// keeps insertion order.
			for (String key : resports.keySet()) {
				resultMap.put(key, resports.get(key));
			}
			reportMap.put("reports", resultMap);
			return reportMap;
		} catch(XcDataProtocolUtilException ex) {
			throw new ForwardProtocolFatalException(ex.getErrorCode(), ex.getErrorMessage());
		}  catch (Exception ex) {
			// Any failure other than a utility error, including a missing reports entry, is
			// reported as a connection error naming serverUrl.
			throw new ForwardProtocolFatalException("XCGV3-E0001", "接続できません。(" + this.serverUrl + ")");
		}
	}

	/**
	 * 連携試験処理を実行する。
	 *
	 * @param command プロトコルコマンド
	 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol#executeCommand(jp.co.sysarex.process.forward.protocol.ForwardProtocolCommand)
	 */
	@Override
	public void executeCommand(ForwardProtocolCommand command) throws Exception {
		Object result = null;

		// Only the "test" command runs forward, using the command's own parameters; any other
		// command gets a null result.
		if ("test".equals(command.getCommand())) {
			ForwardDataConfig dataConfig = (ForwardDataConfig)command.getParamValue();
			result = forward(dataConfig, command.getParams());
		}
		command.setResult(result);

		return;
	}



	/**
	 * アクションのPOSTを行う
	 *
	 * @param dataConfig 連携データ設定
	 * @param actionRecord 転送データ群
	 * @return 応答コード群
	 * @throws ForwardProtocolException プロトコルエラー
	 */
	private HashMap<String, Object> postAction(
					ForwardDataConfig dataConfig, XCGActionRecord actionRecord) throws ForwardProtocolException {
		// Retries forwardProcessJson until it returns a usable response or a limit is reached,
		// waiting 30 s or 60 s between attempts.
		HashMap<String, Object> resultMap = null;
		int reTry = 0;
		int reTry2 = 0;
		while (true) {
			// reTry counts every wait and stops the loop at 150; reTry2 counts ordinary failures
			// and stops it at 10. Ten failures in a row give up after about 300 s and return null.
			if (reTry >= 150 || reTry2 >= 10) break;
			resultMap = null;
			long sleepNum = 30000L;
			try {
				resultMap = forwardProcessJson(dataConfig, actionRecord);
				if (resultMap != null) {
					// After the 150th DELAY-RETRY wait the loop exits and still returns this map,
					// which forward then rejects as XCF-202.
					if ("DELAY-RETRY".equals(resultMap.get("status"))) {
						// 遅延リトライ指示の場合は60秒待機して再送する
						sleepNum = 60000L;
					} else {
						break;
					}
				} else {
					throw new ForwardProtocolException("EXCF-999", "result is null");
				}
			} catch (ForwardProtocolPostStopException ex) {
				// Report, permission, lock, delete and version errors are not retried: the
				// post-stop exception ends the loop at once.
				throw new ForwardProtocolException("EXCF-999", "post action is stop error");
			} catch (ForwardProtocolException ex) {
				// A maintenance reply (EXCF-403) waits 60 s and counts only toward the limit of
				// 150, so maintenance can be waited out for up to 150 minutes.
				if ("EXCF-403".equals(ex.getErrorCode())) {
					sleepNum = 60000L;
				} else {
					ex.printStackTrace();
					sleepNum = 30000L;
					reTry2++;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				sleepNum = 30000L;
				reTry2++;
			}
			try {
				// An interrupt here becomes a forced stop, which forward propagates without
				// skipping.
				Thread.sleep(sleepNum);
				reTry++;
			} catch(InterruptedException ex) {
				throw new ForwardProtocolForcedStopException(
						"EXCF-801-0", "実行待機中に停止命令を受け付けたため強制終了しました。");
			}
		}
		return resultMap;
	}

	/**
	 * 機器データをPOSTする
	 *
	 * @param dataConfig 転送設定
	 * @param actionRecord 転送データ群
	 * @return 応答コード群
	 * @throws ForwardProtocolException プロトコルエラー
	 */
	private HashMap<String, Object> forwardProcessJson(
					ForwardDataConfig dataConfig, XCGActionRecord actionRecord) throws ForwardProtocolException {
		HashMap<String, Object> result = new HashMap<String, Object>();
		try {
			String dataUCd = dataConfig.getDataUCd();
			String reportCd = dataConfig.getStrConfig("reportCd");
			// The expiry check happens before every POST, so a long retry sequence picks up a new
			// key once the hour has passed.
			if (authKeyExpire <= System.currentTimeMillis()) {
				XcDataProtocolUtil protocolUtil = new XcDataProtocolUtil(forwardConfig);
				XcDataProtocolUtil.XcAuthInfo authInfo =  protocolUtil.getXcAuthInfo();
				if (authInfo.isAuth()) {
					this.authKey = authInfo.getAuthKey();
					this.userUCd = authInfo.getUserUCd();
					// The record already holds the old key, so it is updated too; otherwise the
					// serialised trxJson would carry the stale key.
					actionRecord.setAuthKey(this.authKey);
					actionRecord.setUserUCd(this.userUCd);
					authKeyExpire = System.currentTimeMillis() + (1000 * 3600L);
				}
			}
			// No separator is added before "app/", so serverUrl has to end with its own separator.
			String serverUrl = this.serverUrl + "app/" + companyCd + "/xciot/iot1000";
			// HttpClientのパラメータ設定
			HttpClientParams httpParams = new HttpClientParams();
			httpParams.setRequestUrl(serverUrl);
			String useProxy = this.forwardConfig.getStrConfig("useProxy");
			// Proxy settings apply only when useProxy is "1"; credentials are set only when a
			// proxy user is configured.
			if ("1".equals(useProxy)) {
				String proxyAddr = this.forwardConfig.getStrConfig("proxyAddr");
				int proxyPortNo = this.forwardConfig.getIntConfig("proxyPortNo");
				String proxyUserCd = this.forwardConfig.getStrConfig("proxyUserCd");
				String proxyPassword = this.forwardConfig.getStrConfig("proxyPassword");
				httpParams.setUseProxy(true);
				httpParams.setProxyHostName(proxyAddr);
				httpParams.setProxyPortNo(proxyPortNo);
				if (proxyUserCd != null) {
					httpParams.setProxyUserName(proxyUserCd);
					httpParams.setProxyPassword(proxyPassword);
				}
			}
			httpParams.setMethod("POST");
			LinkedHashMap<String,Object> requestMap = new LinkedHashMap<String, Object>();
			// The payload carries the credentials, the report code and the record under trxJson,
			// all at version 1000.
			requestMap.put("companyCd", this.companyCd);
			requestMap.put("type", "actionForward");
			requestMap.put("version", 1000);
			requestMap.put("userUCd", userUCd);
			requestMap.put("userCd", this.forwardConfig.getStrConfig("userCd"));
			requestMap.put("authKey", authKey);
			requestMap.put("reportCd", reportCd);
			requestMap.put("dataConfigUCd", dataConfig.getDataUCd());
			requestMap.put("trxJson", actionRecord);
			httpParams.addEntryJson("jsonString", requestMap);

			byte[] responseBytes = HttpClient.requestMethod(httpParams);
			String strJson = new String(responseBytes, "UTF-8");
			Map<String, Object> map = JsonUtils.toMap(strJson);
			// 実行間隔エラー
			String status = (String)map.get("status");
			if ("ERR-NUM-OF-EXEC".equals(status)
					|| "ERR-EXEC-INTERVAL".equals(status)) {
				// Interval example: a cycle time of 9000 ms gives 3000, plus a random share of it,
				// so the stored value falls in [3000, 6000).
				int cycleTm = (dataConfig.getCycleTime() / 3);
				cycleTmMap.put(dataUCd, cycleTm + (int)(((float)cycleTm) * Math.random()));
			}
			// Runs after the back-off is stored, so the interval is recorded even if this check
			// throws.
			XcDataProtocolUtil.checkXCOptionErrCdThrow(map);
			// 送信したデータ内容にエラーがある場合
			if ("ERROR-REQUEST-TRX".equals(status)) {
				// A rejected payload is an ordinary protocol error, so postAction retries it and
				// counts it toward its limit of 10.
				throw new ForwardProtocolException("EXCF-0201", "送信した実績データ異常");
			}
			// 帳票の取得エラーの場合
			if ("ERR-REPORT".equals(status)) {
				// Report, permission, DB, invalid-data, lock and delete statuses all use the
				// post-stop exception, which postAction does not retry.
				throw new ForwardProtocolPostStopException("EXCF-0203", "帳票データの取得異常（帳票が存在しません。）");
			}
			if ("ERR-ACL".equals(status)) {
				throw new ForwardProtocolPostStopException("EXCF-0203", "帳票データの取得異常（帳票の閲覧権限がありません。）");
			}
			if ("ERR-DB".equals(status)) {
				throw new ForwardProtocolPostStopException("EXCF-0203", "帳票データの取得異常（予期せぬデータ取得異常。）");
			}
			if ("ERROR-INVALID".equals(status)) {
				throw new ForwardProtocolPostStopException("EXCF-0203", "帳票データの取得異常（予期せぬ無効データ異常）");
			}

			if ("ERROR-LOCK".equals(status)) {
				throw new ForwardProtocolPostStopException("EXCF-0204", "登録ータの異常(実績がロックされています。)");
			}
			// 削除データを実行した
			if ("ERROR-REQACT-DELETE".equals(status)) {
				throw new ForwardProtocolPostStopException("EXCF-0204", "登録データの異常（回付中の実績の削除）");
			}

			// versionでエラー
			int version = (int)map.get("version");
			// Any response version of 2000 or more is refused as incompatible with the version
			// 1000 request.
			if (version >= 2000) {
				throw new ForwardProtocolPostStopException("EXCF-0205", "応答データバージョン不一致異常");
			}
			result.put("status", status);
			result.put("stateCd", map.get("stateCd"));
			result.put("taskCd", (String)map.get("taskCd"));
			result.put("trxCd", (String)map.get("trxCd"));;
			try {
				// A missing progress value becomes 0, so callers always find a progress entry.
				result.put("progress", map.get("progress") == null ? 0 : map.get("progress"));
			} catch (Exception e) {
				result.put("progress", 0);
			}
			result.put("detail", (String)map.get("detail"));
		} catch (HttpClientFatalException ex) {
			ex.printStackTrace();
			// HTTP 403 is treated as maintenance and gets its own code, which both retry loops
			// handle with a longer wait.
			if (ex.getHttpErrorCd().intValue() == 403) {
				// エラーが帰ってきたときのリトライ
				// メンテナンス中または未計画停止のリトライ
				throw new ForwardProtocolException("EXCF-403", "メンテナンス中です。:" + ex.getMessage());
			}
			throw new ForwardProtocolException("EXCF-9999", "転送処理の実行中に予期せぬエラーが発生しました。:" + ex.getMessage());
		} catch (XcDataProtocolUtilException ex) {
			throw new ForwardProtocolException(ex.getErrorCode(), ex.getErrorMessage());

		} catch (ForwardProtocolPostStopException ex) {
			throw ex;
		} catch (ForwardProtocolException ex) {
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EXCF-9999", "転送処理の実行中に予期せぬエラーが発生しました。:" + ex.getMessage());
		}
		return result;
	}

	/**
	 * ステータス確認のPOSTを行う
	 *
	 * @param dataConfig 転送設定
	 * @param taskCd 実行コード
	 * @param trxCd 実績コード
	 * @return 応答コード群
	 * @throws ForwardProtocolException プロトコルエラー
	 */
	private HashMap<String, Object> postRequestStatus(
					ForwardDataConfig dataConfig, String taskCd, String trxCd) throws ForwardProtocolException {
		// Retries forwardStatusCheckProcessJson with the same limits as postAction (150 waits, 10
		// ordinary failures), but has no DELAY-RETRY case; it returns null when the limits run
		// out.
		HashMap<String, Object> resultMap = null;
		try {
			int reTry = 0;
			int reTry2 = 0;
			while (true) {
				if (reTry >= 150 || reTry2 >= 10) break;
				resultMap = null;
				long sleepNum = 30000L;
				try {
					resultMap = forwardStatusCheckProcessJson(dataConfig, taskCd, trxCd);
					if (resultMap != null) {
						break;
					} else {
						throw new ForwardProtocolException("EXCF-999", "result is null");
					}
				} catch (ForwardProtocolException ex) {
					// Maintenance waits 60 s without counting as a failure; any other failure
					// waits 30 s and counts toward the limit of 10.
					if ("EXCF-403".equals(ex.getErrorCode())) {
						sleepNum = 60000L;
					} else {
						ex.printStackTrace();
						sleepNum = 30000L;
						reTry2++;
					}
				} catch (Exception ex) {
					sleepNum = 30000L;
					reTry2++;
				}
				try {
					Thread.sleep(sleepNum);
					reTry++;
				} catch(InterruptedException ex) {
					// Only interrupts reach the outer handler, where they become a forced stop.
					throw ex;
				} catch (Exception ex) {
					throw new InterruptedException();
				}
			}
		} catch (InterruptedException ex) {
			// The message warns that a record already stored will be sent again, because the file
			// stays undeleted.
			throw new ForwardProtocolForcedStopException(
					"EXCF-802-0", "ステータス確認の待機中に停止命令を受け付けたため強制終了しました。登録されている場合も再度送信されます。");
		} catch (Exception e) {
			// Other exceptions are printed and resultMap is returned as it stands, which is null
			// when the last attempt failed.
			e.printStackTrace();
		}
		return resultMap;
	}

	/**
	 * ステータス確認をPOSTする
	 *
	 * @param dataConfig 転送設定
	 * @param taskCd 実行コード
	 * @param trxCd 実績コード
	 * @return 応答コード群
	 * @throws ForwardProtocolException プロトコルエラー
	 */
	private HashMap<String, Object> forwardStatusCheckProcessJson(
					ForwardDataConfig dataConfig, String taskCd, String trxCd) throws ForwardProtocolException {
		HashMap<String, Object> result = new HashMap<String, Object>();

		try {
			// Refreshes the shared key as forwardProcessJson does; no action record is involved
			// here.
			if (authKeyExpire <= System.currentTimeMillis()) {
				XcDataProtocolUtil protocolUtil = new XcDataProtocolUtil(forwardConfig);
				XcDataProtocolUtil.XcAuthInfo authInfo = protocolUtil.getXcAuthInfo();
				if (authInfo.isAuth()) {
					this.authKey = authInfo.getAuthKey();
					this.userUCd = authInfo.getUserUCd();
					authKeyExpire = System.currentTimeMillis() + (1000 * 3600L);
				}
			}
			String serverUrl = this.serverUrl + "app/" + companyCd + "/xciot/iot1000";
			// HttpClientのパラメータ設定
			HttpClientParams httpParams = new HttpClientParams();
			httpParams.setRequestUrl(serverUrl);
			String useProxy = forwardConfig.getStrConfig("useProxy");
			if ("1".equals(useProxy)) {
				String proxyAddr = forwardConfig.getStrConfig("proxyAddr");
				int proxyPortNo = forwardConfig.getIntConfig("proxyPortNo");
				String proxyUserCd = forwardConfig.getStrConfig("proxyUserCd");
				String proxyPassword = forwardConfig.getStrConfig("proxyPassword");
				httpParams.setUseProxy(true);
				httpParams.setProxyHostName(proxyAddr);
				httpParams.setProxyPortNo(proxyPortNo);
				if (proxyUserCd != null) {
					httpParams.setProxyUserName(proxyUserCd);
					httpParams.setProxyPassword(proxyPassword);
				}
			}
			httpParams.setMethod("POST");
			LinkedHashMap<String,Object> requestMap = new LinkedHashMap<String, Object>();
			requestMap.put("companyCd", this.companyCd);
			requestMap.put("type", "actionForwardStatus");
			requestMap.put("version", 1000);
			requestMap.put("userUCd", userUCd);
			requestMap.put("userCd", forwardConfig.getStrConfig("userCd"));
			requestMap.put("authKey", authKey);
			requestMap.put("trxCd", trxCd);
			requestMap.put("taskCd", taskCd);
			// Status requests identify the submission by trxCd and taskCd from the first response
			// and fix the language to "jp".
			requestMap.put("language", "jp");

			httpParams.addEntryJson("jsonString", requestMap);
			byte[] responseBytes = HttpClient.requestMethod(httpParams);

			try {
				String strJson = new String(responseBytes, "UTF-8");
				Map<String, Object> map = JsonUtils.toMap(strJson);
				// Runs before the version check, and any exception it throws other than a forward
				// exception is remapped below with its own code.
				XcDataProtocolUtil.checkXCOptionErrCdThrow(map);
				// versionでエラー
				int version = (int)map.get("version");
				// A version of 2000 or more, or a missing version, ends up as a format error,
				// EXCF-0202.
				if (version >= 2000) {
					throw new Exception("応答データバージョン不一致異常");
				}
				result.put("taskCd", map.get("taskCd"));
				result.put("stateCd", map.get("stateCd"));
				result.put("status", map.get("status"));
				result.put("detail", map.get("detail"));
				try {
					result.put("progress", map.get("progress") == null ? 0 : map.get("progress"));
				} catch (Exception e) {
					result.put("progress", 0);
				}
				return result;
			} catch(ForwardProtocolException ex) {
				throw ex;
			} catch(XcDataProtocolUtilException ex) {
				throw new ForwardProtocolException(ex.getErrorCode(), ex.getErrorMessage());

			} catch (Exception ex) {
				// Parsing and casting problems with the reply all map to EXCF-0202, which the
				// retry loop counts as an ordinary failure.
				throw new ForwardProtocolException("EXCF-0202", "応答データのフォーマット異常(" + ex.getMessage() + ")");
			}
		} catch (HttpClientFatalException ex) {
			ex.printStackTrace();
			// As in forwardProcessJson, HTTP 403 becomes the maintenance code so that the caller
			// waits longer.
			if (ex.getHttpErrorCd().intValue() == 403) {
				// エラーが帰ってきたときのリトライ
				// メンテナンス中または未計画停止のリトライ
				throw new ForwardProtocolException("EXCF-403", "メンテナンス中です。:" + ex.getMessage());
			}
			throw new ForwardProtocolException("EXCF-9999", "転送処理の実行中に予期せぬエラーが発生しました。:" + ex.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ForwardProtocolException("EXCF-9999", "転送ステータスの確認中に予期せぬエラーが発生しました。:" + ex.getMessage());
		}
	}

	/**
	 * 転送処理をするバリュー値の更新用クラス
	 */
	public class ExFrowardProcessDataUpdate extends FrowardProcessDataUpdate {

		/**
		 * コンストラクタ
		 */
		public ExFrowardProcessDataUpdate() {
			super();
		}
		/**
		 * 転送するバリュー値を編集して転送バリューリストの更新
		 *
		 * @param dataConfig 転送設定
		 * @param dataRecord 転送データリスト
		 * @param column 転送コラム
		 * @param value バリュー値
		 * @throws Exception 更新時例外
		 * @see jp.co.sysarex.process.forward.protocol.AbstractForwardProtocol.FrowardProcessDataUpdate#updateData(jp.co.sysarex.config.forward.ForwardDataConfig, jp.co.sysarex.process.forward.ForwardProcessRecord, java.util.Map, java.lang.Object)
		 */
		@SuppressWarnings("static-access")
		@Override
		public void updateData(ForwardDataConfig dataConfig, ForwardProcessRecord dataRecord, Map<String, Object> column, Object value) throws Exception {
			// Called by getForwardProcessData for each column value; it converts boolean, date,
			// time and timestamp columns, and makes no put for any other type.
			String columnName = (String)column.get("cn");
			String columnType = (String)column.get("typ");
			String srcColumnName = (String) column.get("src");
			String srcType = (String)column.get("srcTyp");
			if ("boolean".equals(columnType)) {
				Boolean bool = null;
				if (value != null) {
					// For a BigDecimal, only the exact text "1" is true, so 1.0 gives false; a
					// string gives true only for "true", ignoring case; null stays null.
					if (value instanceof BigDecimal) {
						bool = "1".equals(value.toString());
					} else {
						bool = Boolean.valueOf(value.toString());
					}
				}
				dataRecord.put(columnName, bool);
			} else
			if ("date".equals(columnType)) {
				BigDecimal dateVal = null;
				if (value != null) {
					// Numbers pass through as serial values, numeric strings are parsed directly,
					// and other strings are parsed as dates and converted to serials; any other
					// type, or an unparseable string, stores null.
					if (value instanceof BigDecimal) {
						dateVal = (BigDecimal)value;
					} else
					if (value instanceof String) {
						try {
							dateVal = new BigDecimal(value.toString());
						} catch (Exception e) {
							Date date = DateUtil.parseStrDate(value.toString());
							if (date != null) dateVal = SerialUtil.dateToSerial(date);
						}
					}
				}
				dataRecord.put(columnName, dateVal);
			} else
			if ("time".equals(columnType)) {
				BigDecimal dateVal = null;
				if (value != null) {
					if (value instanceof BigDecimal) {
						dateVal = (BigDecimal)value;
					} else
					if (value instanceof String) {
						try {
							// Same rule as for dates, but a non-numeric string is parsed as a time
							// of day and converted with the time serial function.
							dateVal = new BigDecimal(value.toString());
						} catch (Exception e) {
							Date time = DateUtil.parseStrTime(value.toString());
							if (time != null) dateVal = SerialUtil.timeToSerial(time);
						}
					}
				}
				dataRecord.put(columnName, dateVal);
			} else
			if ("timestamp".equals(columnType)) {
				BigDecimal dateVal = null;
				if (value != null) {
					if (value instanceof BigDecimal) {
						dateVal = (BigDecimal)value;
					} else
					if (value instanceof String) {
						try {
							dateVal = new BigDecimal(value.toString());
						} catch (Exception e) {
							// A non-numeric string is parsed as a date with time and converted
							// with the date-time serial function.
							Date datetime = DateUtil.parseStrDateTime(value.toString());
							if (datetime != null) dateVal = SerialUtil.dateTimeToSerial(datetime);
						}
					}
				}
				dataRecord.put(columnName, dateVal);
			}
		}
	}

	/**
	 * ログ出力
	 * @param msg メッセージ
	 */
	private void logWrite(String msg){
		// Progress messages go to standard output.
		System.out.println(msg);
	}

}
