/*
 * Form bean for the device value (data) settings screen. It adds report and data-conversion JSON
 * strings to DeviceValueConfigBean and holds nested helper types for the page script.
 * Dev4000Options gathers edit columns, default rows, custom messages, a column JSON string and
 * display flags, and turns itself into JSON with Jackson's ObjectMapper. Dev4000EditColumn and
 * Dev4000DefaultRecord are LinkedHashMaps, so their entries keep insertion order when written out.
 */
package jp.co.sysarex.apl.cmd.device;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import jp.co.sysarex.apl.common.cmd.DeviceValueConfigBean;

/**
 * @brief
 * 機器データ設定画面
 *
 */
public class Dev4000Bean extends DeviceValueConfigBean {

	/** *
	 * 外部からシリアライズされた場合の整合性のためのバージョンコード
	 *
	 */
	private static final long serialVersionUID = 1129488017641475460L;

	/**
	 * 編集変数のクラス
	 *
	 */
	public static class Dev4000EditColumn extends LinkedHashMap<String, Object> {

		/** *
		 * 外部からシリアライズされた場合の整合性のためのバージョンコード
		 *
		 */
		private static final long serialVersionUID = 4684045819427023433L;
		
		public Dev4000EditColumn() {
			
		}
		
		/**
		 * Stores the inverse of isEnable: passing true puts "disable" as false.
		 */
		public Dev4000EditColumn( String name, boolean isEnable ) {
			this.put("name", name);
			this.put("disable", !isEnable);
		}
		
		public static Dev4000EditColumn create( String name, boolean isEnable ) {
			return new Dev4000EditColumn( name, isEnable );
		}
		
		/**
		 * Same as create, but also puts "noUse" as true in the column's map.
		 */
		public static Dev4000EditColumn createNoUse( String name, boolean isEnable ) {
			
			Dev4000EditColumn v = new Dev4000EditColumn( name, isEnable );
			v.put("noUse", true);
			return v;
		}
	}
	
	/**
	 * デフォルト表示データのクラス
	 *
	 */
	public static class Dev4000DefaultRecord extends LinkedHashMap<String,Object> {

		private static final long serialVersionUID = -5361284986516668222L;

		public static Dev4000DefaultRecord create() {
			return new Dev4000DefaultRecord();
		}
		
		/**
		 * Each key maps to its own nested map, {"fn": fn} here and {"fv": value} in setValue.
		 * Setting the same key again replaces the earlier entry. Both return this, so
		 * create().setField("a","x").setValue("b",1) yields {"a":{"fn":"x"},"b":{"fv":1}}.
		 */
		public Dev4000DefaultRecord setField( String key, String fn ) {
			
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			map.put("fn", fn);
			
			super.put(key, map);
			
			return this;
		}

		public Dev4000DefaultRecord setValue( String key, Object value ) {
			
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			map.put("fv", value);
			
			super.put(key, map);
			
			return this;
		}

	}
	
	
	/**
	 * カスタムメッセージ
	 *
	 */
	public static class Dev4000CustomMessage {
		
		/**
		 * Public fields that constructors fill. Any not passed stays null.
		 */
		public String message = null;
		public String className = null;
		public String color = null;
		
		public Dev4000CustomMessage( String message ) {
			this.message = message;
		}
		
		public Dev4000CustomMessage( String message, String color ) {
			this.message = message;
			this.color = color;
		}

		public Dev4000CustomMessage( String message, String color, String className ) {
			this.message = message;
			this.color = color;
			this.className = className;
		}
	}
	/**
	 * javascriptで処理するオプション
	 *
	 */
	public static class Dev4000Options implements Serializable {

		/** *
		 * 外部からシリアライズされた場合の整合性のためのバージョンコード
		 *
		 */
		private static final long serialVersionUID = 4684045819427023433L;

		/**
		 * 編集変数情報
		 * 変数名を設定
		 * 変数の場合は一部非活性
		 * アナログ変数の場合は編集ボタンを非表示とする
		 *
		 */
		private ArrayList<Dev4000EditColumn> editColumns = new ArrayList<>();
		
		/**
		 * デフォルト表示データ
		 */
		private ArrayList<Dev4000DefaultRecord> defaultRecords = new ArrayList<>();
		
		/**
		 * 独自メッセージ
		 */
		private ArrayList<Dev4000CustomMessage> customForwardMessages = new ArrayList<>();

		/**
		 * 行数は変更できない
		 * 固定変数（例：モードレジスタ管理アドレス、外部ファイル管理アドレス
		 *
		 */
		private boolean isFixedRecord = false;

		/**
		 * 列数,列名は変更できない
		 * そもそも列の数はフォーマット同じものなら固定
		 *
		 */
		private boolean isFixedColumn = false;

		/**
		 * 行削除ボタンをクリックして、削除する行を選択できるかどうか
		 * アナログ変数や特殊変数は、通常選択の必要はない
		 * 外部ファイル管理アドレスのロードや保存は既存データを一括で削除して、
		 * 新しくデータを作る仕様のため、レコード数も不定
		 *
		 */
		private boolean isSelectDeleteKeyColumn = false;
		
		/**
		 * 列情報のJSON
		 */
		private String columnJson = null;
		
		/**
		 * メッセージ欄を常に表示する
		 */
		private boolean isMessageShow = false;
		
		/**
		 * 編集変数情報行追加
		 * @param editColumn
		 */
		public void addEditColumn( Dev4000EditColumn editColumn ) {
			this.editColumns.add(editColumn);
		}
		
		public ArrayList<Dev4000EditColumn> getEditColumns() {
			return editColumns;
		}

		/**
		 * The list passed in is stored as is, so later changes to it through the caller's
		 * reference show up here.
		 */
		public void setEditColumns(ArrayList<Dev4000EditColumn> editColumns) {
			this.editColumns = editColumns;
		}

		public void addDefaultRecords( Dev4000DefaultRecord v ) {
			defaultRecords.add(v);
		}

		public ArrayList<Dev4000DefaultRecord> getDefaultRecords() {
			return defaultRecords;
		}

		public void setDefaultRecords(ArrayList<Dev4000DefaultRecord> array ) {
			this.defaultRecords = array;
		}
		
		/**
		 * 独自メッセージ出力
		 * @param t
		 */
		public void addCustomForwardMessage( Dev4000CustomMessage t ) {
			this.customForwardMessages.add(t);
		}
		
		public ArrayList<Dev4000CustomMessage> getCustomForwardMessages() {
			return this.customForwardMessages;
		}
		
		public void setCustomForwardMessages(ArrayList<Dev4000CustomMessage> array) {
			this.customForwardMessages = array;
		}
		
		public String getColumnJson() {
			return this.columnJson;
		}

		public void setColumnJson( String columnJson ) {
			this.columnJson = columnJson;
		}
		
		public boolean isFixedColumn() {
			return isFixedColumn;
		}

		public void setFixedColumn(boolean isFixedColumn) {
			this.isFixedColumn = isFixedColumn;
		}

		public boolean isFixedRecord() {
			return isFixedRecord;
		}

		public void setFixedRecord(boolean isFixedRecord) {
			this.isFixedRecord = isFixedRecord;
		}

		public boolean isSelectDeleteKeyColumn() {
			return isSelectDeleteKeyColumn;
		}

		public void setSelectDeleteKeyColumn(boolean isSelectDeleteKeyColumn) {
			this.isSelectDeleteKeyColumn = isSelectDeleteKeyColumn;
		}

		/**
		 * Jackson builds the JSON from the public getters, so boolean flags lose their "is"
		 * prefix; isFixedRecord() becomes "fixedRecord". Custom messages are written from their
		 * public fields. Serialization errors are thrown to the caller.
		 */
		public String toJsonString() throws Exception {
			
			ObjectMapper mapper = new ObjectMapper();
		    String json = mapper.writeValueAsString(this);
		    
		    return json;
		}

		public boolean isMessageShow() {
			return isMessageShow;
		}

		public void setMessageShow(boolean isMessageShow) {
			this.isMessageShow = isMessageShow;
		}
	}
	
	public boolean isAllowConvFunc = false;
	
	/**
	 * レポート定義情報
	 */
	public String reportJson = null;
	
	/**
	 * データ変換設定情報
	 */
	public String dataConvertJson = null;
	
	/**
	 * Returns null until a data-conversion JSON string is set.
	 */
	public String getDataConvertJson() {
		return dataConvertJson;
	}
	
	public void setDataConvertJson(String dataConvertJson) {
		this.dataConvertJson = dataConvertJson;
	}
	
	/**
	 * レポート定義
	 */
	public String getReportJson() {
		return reportJson;
	}

	public void setReportJson(String reportJson) {
		this.reportJson = reportJson;
	}


}
