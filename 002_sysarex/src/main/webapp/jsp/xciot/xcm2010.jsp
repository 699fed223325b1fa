<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.sysarex.Xcm2010Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="jp.co.sysarex.config.forward.ForwardConfig"%><%@ page import="jp.co.sysarex.config.forward.ForwardDataConfig"%><%@ page import="jp.co.sysarex.config.forward.ForwardManager"%><%@ page import="java.util.ArrayList"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%!
	static String s(Map<?, ?> m, String key, String def) {
		Object o = m.get(key);
		return (o == null || "".equals(o)) ? def : String.valueOf(o);
	}
	static String sel(String a, String b) {
		return a.equals(b) ? " selected" : "";
	}
%><%
	String ctx = request.getContextPath();
	Xcm2010Bean fb = (Xcm2010Bean) request.getAttribute("formBean");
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
	String[][] defaults = { };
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
<title>データ処理の転送データ</title>
</head>
<body id="xcm2010">
<h1>データ処理の転送データ</h1>
<%	if (hd != null) { %><p>転送設定: <%= h(hd.getTitle()) %> (<%= h(hd.getDeviceConfigName()) %> / <%= h(hd.getDeviceValueName()) %>) 状態: <span id="status"><%= status %></span></p>
<%	} %><%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode()) {
		if (fb.isTestError()) { %>
<p class="error" id="testResult">処理テストに失敗しました。<%= h(fb.getTestResultMessage()) %></p>
<%		} else { %>
<p id="testResult">処理テストに成功しました。</p>
<%		}
	} %>
<%	if (fb.isCommandAction("stockFileClear")) { %><p id="clearResult"><%= fb.isForwardFileClearSuccess() ? "転送用受信データをクリアしました。" : "転送用受信データをクリアできませんでした。" %></p>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/dataproc/data/" onsubmit="return syncJson();">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="dataUCd" value="<%= h(fb.getDataUCd()) %>">
	<input type="hidden" name="dataJson" id="dataJson" value="<%= h(JsonUtils.toJson(data)) %>">
	<table border="1">
		<tr><th>転送データ名</th><td><input type="text" name="dataName" class="v" data-key="dataName" value="<%= h(dataName) %>"></td></tr>
		<tr><th>説明</th><td><input type="text" name="comment" class="v" data-key="comment" value="<%= h(comment) %>"></td></tr>
		<tr><th>処理周期(ミリ秒)</th><td><input type="text" name="cycleTime" value="<%= cycleTime %>"></td></tr>
	</table>
	<h2>読み込む項目</h2>
	<table border="1" id="columns">
		<tr><th>項目名</th><th>型</th><th>値の元</th></tr>
<%	for (Object o : columns) {
		Map<?, ?> c = (Map<?, ?>) o; %>		<tr class="column"><td><%= h(c.get("cn")) %></td><td><%= h(c.get("typ")) %></td><td><%= "2".equals(c.get("srcTyp")) ? "計算式 " : ("1".equals(c.get("srcTyp")) ? "固定値 " : "") %><%= h(c.get("src")) %></td></tr>
<%	} %>	</table>
	<p><button type="submit" name="commandAction" value="columnEdit">読み込む項目の設定</button></p>
	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="test">処理テスト</button>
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
