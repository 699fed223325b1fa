/*
 * Form bean for the access-log screen. Log1000View reads the filter and count inputs from it and
 * writes back the filtered rows as LogRecord entries in recordList. The same instance serves as
 * input and output, so normalised filter values go back to the page with the rows.
 */
package jp.co.sysarex.apl.cmd.log;

import jp.co.sysarex.process.EnumLogEventType;
import jp.co.sysarex.process.EnumLogResultType;
import jp.co.sysarex.xc.webfw.ctrl.FormBean;

/**
 * Holds the rows for display plus three user-chosen settings; all default to "unset" (0 or null),
 * and Log1000View turns those into concrete defaults.
 */
public class Log1000Bean extends FormBean {

	/** serialVersionUID */
	private static final long serialVersionUID = -4607023296524818272L;

	/**
	 * アクセスログリスト
	 */
	public static class LogRecord extends FormBean {

		/** serialVersionUID */
		private static final long serialVersionUID = -6776156652446092572L;

		/** アクセス日時 */
		protected String accessTime = null;
		/** 種別 */
		protected EnumLogEventType eventType = null;
		/** 結果 */
		protected EnumLogResultType resultType = null;
		/** ベンダ名 */
		protected String makerName = null;
		/** 機種名 */
		protected String modelName = null;
		/** 通信方式 */
		protected String protocolName = null;
		/** 接続先名 */
		protected String configName = null;
		/** 接続先URL */
		protected String configUrl = null;
		/** 値セット */
		protected String valueName = null;
		/** デバイス */
		protected String deviceName = null;
		/** エラーメッセージ */
		protected String errorMessage = null;
		/** 追加情報(JSON) */
		protected String resultJson = null;

		/**
		 * @return アクセス日時
		 */
		public String getAccessTime() {
			// Filled by Log1000View as date and time joined by an HTML line break, e.g.
			// "03/15<br>14:05:09", so the page must output it without escaping to get two lines.
			return accessTime;
		}
		/**
		 * @return 種別
		 */
		public EnumLogEventType getEventType() {
			return eventType;
		}
		/**
		 * @return 結果
		 */
		public EnumLogResultType getResultType() {
			return resultType;
		}
		/**
		 * @return ベンダ名
		 */
		public String getMakerName() {
			return makerName;
		}
		/**
		 * @return 機種名
		 */
		public String getModelName() {
			return modelName;
		}
		/**
		 * @return 通信方式
		 */
		public String getProtocolName() {
			return protocolName;
		}
		/**
		 * @return 接続先名
		 */
		public String getConfigName() {
			return configName;
		}
		/**
		 * @return 接続先URL
		 */
		public String getConfigUrl() {
			return configUrl;
		}
		/**
		 * @return 値セット
		 */
		public String getValueName() {
			return valueName;
		}
		/**
		 * @return デバイス
		 */
		public String getDeviceName() {
			return deviceName;
		}
		/**
		 * @return エラーメッセージ
		 */
		public String getErrorMessage() {
			// Null when the source record had no exception, unless the event type is DBM, TASK,
			// XCWS or FILETRANS; for those, Log1000View appends the record's result value, so it
			// holds text even without an error.
			return errorMessage;
		}
		/**
		 * @return 追加情報(JSON)
		 */
		public String getResultJson() {
			return resultJson;
		}
	}

	/** Log Record - List of Records */
	public LogRecord[] recordList = new LogRecord[0];

	/** 表示件数 */
	private int displayNum = 0;
	/** 絞込結果 */
	private String filterResult = null;
	/** 絞込種別 */
	private String filterEvent = null;

	/**
	 * @return 表示件数
	 */
	public int getDisplayNum() {
		// 0 means unset and becomes 50 rows in Log1000View; -1 lists every matching record; any
		// other value caps how many matching rows are kept.
		return displayNum;
	}
	/**
	 * @param displayNum 表示件数
	 */
	public void setDisplayNum(int displayNum) {
		this.displayNum = displayNum;
	}
	/**
	 * @return 絞込結果
	 */
	public String getFilterResult() {
		// Result filter code: "0" success only, "1" ERROR_WORN only, "2" ERROR_FATAL only; null
		// becomes "" and any other value leaves results unfiltered.
		return filterResult;
	}
	/**
	 * @param filterResult 絞込結果
	 */
	public void setFilterResult(String filterResult) {
		this.filterResult = filterResult;
	}
	/**
	 * @return 絞込種別
	 */
	public String getFilterEvent() {
		// Event filter code "0" to "11"; null becomes "0", which hides TYPE_ACCESS records, while
		// "1" to "11" each keep one event type.
		return filterEvent;
	}
	/**
	 * @param filterEvent 絞込種別
	 */
	public void setFilterEvent(String filterEvent) {
		this.filterEvent = filterEvent;
	}
}
