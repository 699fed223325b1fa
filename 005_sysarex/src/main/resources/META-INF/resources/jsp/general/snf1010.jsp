<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.snmp.Snf1010Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.ArrayList"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Snf1010Bean fb = (Snf1010Bean) request.getAttribute("formBean");
	ForwardBean hd = fb.configHeader;
	// the data item as the command merged it (file, then posted dataJson)
	Map<String, Object> data = null;
	try {
		data = JsonUtils.toMap(fb.getDataJson());
	} catch (Exception ex) {
	}
	if (data == null) data = new LinkedHashMap<String, Object>();
	String dataName = fb.getDataName() != null && fb.getDataName().length() != 0 ? fb.getDataName() : (data.get("dataName") == null ? "" : String.valueOf(data.get("dataName")));
	String comment = fb.getComment() != null ? fb.getComment() : (data.get("comment") == null ? "" : String.valueOf(data.get("comment")));
	int cycleTime = fb.getCycleTime() > 0 ? fb.getCycleTime() : 1000;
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
<title>SNMP(SET) 転送データ</title>
</head>
<body id="snf1010">
<h1>SNMP(SET) 転送データ</h1>
<%	if (hd != null) { %><p>転送設定: <%= h(hd.getTitle()) %> (<%= h(hd.getDeviceConfigName()) %> / <%= h(hd.getDeviceValueName()) %>) 状態: <span id="status"><%= status %></span></p>
<%	} %><%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message" id="testSuccess">転送テストに成功しました。</p>
<%	} %>
<%	if (fb.isCommandAction("stockFileClear")) { %><p id="clearResult"><%= fb.isForwardFileClearSuccess() ? "転送用受信データをクリアしました。" : "転送用受信データをクリアできませんでした。" %></p>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/snmp/data/" onsubmit="return syncJson(this);">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="dataUCd" value="<%= h(fb.getDataUCd()) %>">
	<input type="hidden" name="dataJson" id="dataJson" value="<%= h(JsonUtils.toJson(data)) %>">
	<input type="hidden" id="valueJson" value="">
	<input type="hidden" name="selectIndex" value="">
<%	if (fb.getSelectOId() != null && fb.getSelectIndex() != null) { %>	<input type="hidden" id="selectOId" data-index="<%= h(fb.getSelectIndex()) %>" value="<%= h(fb.getSelectOId()) %>">
<%	} %>	<p><label>転送データ名 <input type="text" name="dataName" data-key="dataName" value="<%= h(dataName) %>"></label></p>
	<p><label>説明 <input type="text" name="comment" data-key="comment" value="<%= h(comment) %>"></label></p>
	<p><label>転送周期(ms) <input type="text" name="cycleTime" data-key="cycleTime" value="<%= cycleTime %>"></label></p>
	<p><label>転送条件 <select data-key="forwardCondition">
		<option value="0" selected>受信したデータをすべて設定する</option>
		<option value="1">値が変わったときだけ設定する</option>
	</select></label></p>
	<p><label>OIDの数 <select data-key="dataNum">
<%	for (int i = 1; i <= 10; i++) { %>		<option value="<%= i %>"<%= i == 1 ? " selected" : "" %>><%= i %></option>
<%	} %>	</select></label></p>
	<table border="1" id="oids">
		<tr><th></th><th>項目名</th><th>設定するOID</th><th>型</th><th></th></tr>
<%	for (int i = 0; i < 10; i++) { %>		<tr>
			<td>OID-<%= i + 1 %></td>
			<td><input type="text" data-key="dataName<%= i %>" value=""></td>
			<td><input type="text" data-key="dataOId<%= i %>" value="" size="30"></td>
			<td><select data-key="dataType<%= i %>"><option value="str" selected>文字列(OctetString)</option><option value="num">数値(Integer32)</option></select></td>
			<td><button type="submit" name="commandAction" value="select" onclick="this.form.selectIndex.value='<%= i %>';">OIDの選択</button></td>
		</tr>
<%	} %>	</table>
	<h2>項目の値の元</h2>
	<table border="1" id="columns">
		<tr><th>項目名</th><th>型</th><th>値の元</th></tr>
<%	for (Object o : columns) {
		Map<?, ?> c = (Map<?, ?>) o; %>		<tr class="column"><td><%= h(c.get("cn")) %></td><td><%= h(c.get("typ")) %></td><td><%= "2".equals(c.get("srcTyp")) ? "計算式 " : ("1".equals(c.get("srcTyp")) ? "固定値 " : "") %><%= h(c.get("src")) %></td></tr>
<%	} %>	</table>
	<p><button type="submit" name="commandAction" value="columnEdit">項目の値の元の設定</button></p>
	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="test">転送テスト</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
<%	if (fb.getDataUCd() != null && fb.getDataUCd().length() != 0) { %>	<p>
		<button type="submit" name="commandAction" value="start">転送の開始</button>
		<button type="submit" name="commandAction" value="stop">転送の停止</button>
		<button type="submit" name="commandAction" value="edit">転送先の編集</button>
		<button type="submit" name="commandAction" value="stockFileClear">転送用受信データのクリア</button>
	</p>
<%	} %></form>
<%@ include file="/jsp/common/valuejson.jspf" %>
<script>
xcFill(document.forms[0], JSON.parse(document.getElementById("dataJson").value || "{}"));
// the OID chosen on the OID selection screen goes into its row
(function () {
	var sel = document.getElementById("selectOId");
	if (!sel) return;
	var el = document.forms[0].querySelector("[data-key='dataOId" + sel.getAttribute("data-index") + "']");
	if (el) el.value = sel.value;
})();
// the inputs marked data-key are put into dataJson (its other keys, e.g. columnMappingJson, kept)
function syncJson(form) {
	xcCollect(form);
	var data = JSON.parse(form.dataJson.value || "{}"), map = JSON.parse(form.valueJson.value);
	for (var k in map) data[k] = map[k];
	form.dataJson.value = JSON.stringify(data);
	return true;
}
</script>
</body>
</html>
