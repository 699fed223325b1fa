<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.file.Csv1010Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="jp.co.sysarex.config.forward.ForwardConfig"%><%@ page import="jp.co.sysarex.config.forward.ForwardDataConfig"%><%@ page import="jp.co.sysarex.config.forward.ForwardManager"%><%@ page import="java.util.ArrayList"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%!
	static String s(Map<?, ?> m, String key, String def) {
		Object o = m.get(key);
		return (o == null || "".equals(o)) ? def : String.valueOf(o);
	}
	static String sel(String a, String b) {
		return a.equals(b) ? " selected" : "";
	}
%><%
	String ctx = request.getContextPath();
	Csv1010Bean fb = (Csv1010Bean) request.getAttribute("formBean");
	ForwardBean hd = fb.configHeader;
	// the data item as the command merged it (file, then posted dataJson)
	Map<String, Object> data = null;
	try {
		data = JsonUtils.toMap(fb.getDataJson());
	} catch (Exception ex) {
	}
	if (data == null) data = new LinkedHashMap<String, Object>();
	String dataName = fb.getDataName() != null && fb.getDataName().length() != 0 ? fb.getDataName() : s(data, "dataName", "");
	String comment = fb.getComment() != null ? fb.getComment() : s(data, "comment", "");
	int cycleTime = fb.getCycleTime();
	if (cycleTime == 0 && fb.getDataUCd() != null && fb.getDataUCd().length() != 0) {
		// the stored cycle of the item being edited
		try {
			ForwardConfig frdConfig = ForwardManager.getInstance().readForwardConfig(fb.getConfigUCd());
			ForwardDataConfig dataConfig = frdConfig.getForwardDataConfig(fb.getDataUCd());
			if (dataConfig != null) cycleTime = dataConfig.getCycleTime();
		} catch (Exception ex) {
		}
	}
	if (cycleTime == 0) cycleTime = 1000;
	// default values of a new item
	String[][] defaults = { { "fileNameType", "datetime" }, { "fileExt", "csv" }, { "csvHeader", "1" }, { "csvCharEncode", "UTF-8" },
			{ "csvFormatType", "RFC4180" }, { "csvDelimiter", "0" }, { "csvQuoteChar", "0" } };
	for (String[] d : defaults) {
		if (data.get(d[0]) == null || "".equals(data.get(d[0]))) data.put(d[0], d[1]);
	}
	List<Object> columns = null;
	try {
		columns = JsonUtils.toArray((String) data.get("columnMappingJson"));
	} catch (Exception ex) {
	}
	if (columns == null) columns = new ArrayList<Object>();
	String status = (hd == null || hd.getStatus() == null) ? "" : (hd.getStatus().isError() ? "エラー" : (hd.getStatus().isExecute() ? "実行中" : "停止"));
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>CSVファイル出力の転送データ</title>
</head>
<body id="csv1010">
<h1>CSVファイル出力の転送データ</h1>
<%	if (hd != null) { %><p>転送設定: <%= h(hd.getTitle()) %> (<%= h(hd.getDeviceConfigName()) %> / <%= h(hd.getDeviceValueName()) %>) 状態: <span id="status"><%= status %></span></p>
<%	} %><%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode()) {
		if (fb.isTestError()) { %>
<p class="error" id="testResult">出力テストに失敗しました。<%= h(fb.getTestResultMessage()) %></p>
<%		} else { %>
<p id="testResult">出力テストに成功しました。</p>
<%		}
	} %>
<%	if (fb.isCommandAction("stockFileClear")) { %><p id="clearResult"><%= fb.isForwardFileClearSuccess() ? "転送用受信データをクリアしました。" : "転送用受信データをクリアできませんでした。" %></p>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/csv/data/" onsubmit="return syncJson();">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="dataUCd" value="<%= h(fb.getDataUCd()) %>">
	<input type="hidden" name="dataJson" id="dataJson" value="<%= h(JsonUtils.toJson(data)) %>">
	<table border="1">
		<tr><th>転送データ名</th><td><input type="text" name="dataName" class="v" data-key="dataName" value="<%= h(dataName) %>"></td></tr>
		<tr><th>説明</th><td><input type="text" name="comment" class="v" data-key="comment" value="<%= h(comment) %>"></td></tr>
		<tr><th>出力周期(ミリ秒)</th><td><input type="text" name="cycleTime" value="<%= cycleTime %>"></td></tr>
		<tr><th>出力フォルダ(絶対パス)</th><td><input type="text" class="v" data-key="folderName" size="60" value="<%= h(s(data, "folderName", "")) %>">
			<button type="submit" name="commandAction" value="selectFile">参照</button></td></tr>
		<tr><th>ファイル名</th><td><select class="v" data-key="fileNameType">
			<option value="time"<%= sel("time", s(data, "fileNameType", "")) %>>時刻(ミリ秒)</option>
			<option value="datetime"<%= sel("datetime", s(data, "fileNameType", "")) %>>日時(yyyyMMdd_HHmmss_SSS)</option>
			<option value="formula"<%= sel("formula", s(data, "fileNameType", "")) %>>計算式(同じ名前のファイルに追記)</option>
		</select>
			<input type="text" class="v" data-key="fileNameFormula" value="<%= h(s(data, "fileNameFormula", "")) %>">
			<button type="submit" name="commandAction" value="fileNameEdit">計算式の編集</button></td></tr>
		<tr><th>拡張子</th><td><input type="text" class="v" data-key="fileExt" value="<%= h(s(data, "fileExt", "")) %>"></td></tr>
		<tr><th>ヘッダ行</th><td><select class="v" data-key="csvHeader">
			<option value="1"<%= sel("1", s(data, "csvHeader", "")) %>>出力する</option>
			<option value="0"<%= sel("0", s(data, "csvHeader", "")) %>>出力しない</option>
		</select></td></tr>
		<tr><th>文字コード</th><td><select class="v" data-key="csvCharEncode">
<%	for (String enc : new String[] { "UTF-8", "UTF-8(BOM)", "Shift_JIS", "EUC_JP" }) { %>			<option value="<%= enc %>"<%= sel(enc, s(data, "csvCharEncode", "")) %>><%= enc %></option>
<%	} %>		</select></td></tr>
		<tr><th>形式</th><td><select class="v" data-key="csvFormatType">
			<option value="RFC4180"<%= sel("RFC4180", s(data, "csvFormatType", "")) %>>RFC4180</option>
			<option value="EXCEL"<%= sel("EXCEL", s(data, "csvFormatType", "")) %>>Excel</option>
			<option value="MANUAL"<%= sel("MANUAL", s(data, "csvFormatType", "")) %>>指定する</option>
		</select></td></tr>
		<tr><th>区切り文字(指定する場合)</th><td><select class="v" data-key="csvDelimiter">
			<option value="0"<%= sel("0", s(data, "csvDelimiter", "")) %>>カンマ</option>
			<option value="1"<%= sel("1", s(data, "csvDelimiter", "")) %>>タブ</option>
			<option value="2"<%= sel("2", s(data, "csvDelimiter", "")) %>>セミコロン</option>
			<option value="3"<%= sel("3", s(data, "csvDelimiter", "")) %>>空白</option>
			<option value="99"<%= sel("99", s(data, "csvDelimiter", "")) %>>その他</option>
		</select> <input type="text" class="v" data-key="csvDelimiterText" size="3" value="<%= h(s(data, "csvDelimiterText", "")) %>"></td></tr>
		<tr><th>囲み文字(指定する場合)</th><td><select class="v" data-key="csvQuoteChar">
			<option value="0"<%= sel("0", s(data, "csvQuoteChar", "")) %>>"</option>
			<option value="1"<%= sel("1", s(data, "csvQuoteChar", "")) %>>'</option>
			<option value="2"<%= sel("2", s(data, "csvQuoteChar", "")) %>>なし</option>
			<option value="99"<%= sel("99", s(data, "csvQuoteChar", "")) %>>その他</option>
		</select> <input type="text" class="v" data-key="csvQuoteCharText" size="3" value="<%= h(s(data, "csvQuoteCharText", "")) %>">
			エスケープ文字 <input type="text" class="v" data-key="csvQuoteCharEscape" size="3" value="<%= h(s(data, "csvQuoteCharEscape", "")) %>"></td></tr>
	</table>
	<h2>出力項目</h2>
	<table border="1" id="columns">
		<tr><th>項目名</th><th>型</th><th>値の元</th></tr>
<%	for (Object o : columns) {
		Map<?, ?> c = (Map<?, ?>) o; %>		<tr class="column"><td><%= h(c.get("cn")) %></td><td><%= h(c.get("typ")) %></td><td><%= "2".equals(c.get("srcTyp")) ? "計算式 " : ("1".equals(c.get("srcTyp")) ? "固定値 " : "") %><%= h(c.get("src")) %></td></tr>
<%	} %>	</table>
	<p><button type="submit" name="commandAction" value="columnEdit">出力項目の設定</button></p>
	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="test">出力テスト</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
	<p>
		<button type="submit" name="commandAction" value="start">転送の開始</button>
		<button type="submit" name="commandAction" value="stop">転送の停止</button>
		<button type="submit" name="commandAction" value="edit">転送先の編集</button>
		<button type="submit" name="commandAction" value="stockFileClear">転送用受信データのクリア</button>
	</p>
</form>
<script>
// the fields marked class="v" are put into dataJson
function syncJson() {
	var data = JSON.parse(document.getElementById("dataJson").value || "{}");
	var fields = document.querySelectorAll(".v");
	for (var i = 0; i < fields.length; i++) {
		data[fields[i].getAttribute("data-key")] = fields[i].value;
	}
	document.getElementById("dataJson").value = JSON.stringify(data);
	return true;
}
</script>
</body>
</html>
