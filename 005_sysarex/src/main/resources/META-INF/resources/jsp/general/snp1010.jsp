<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.snmp.Snp1010Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%
	String ctx = request.getContextPath();
	Snp1010Bean fb = (Snp1010Bean) request.getAttribute("formBean");
	String testResult = (fb.getTestResultCommand() == null || fb.getTestResultCommand().getResult() == null) ? null : JsonUtils.toJson(fb.getTestResultCommand().getResult());
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>SNMP データ項目設定</title>
</head>
<body id="snp1010">
<h1>SNMP データ項目設定</h1>
<%	if (fb.deviceHeader != null) { %>
<p><%= h(fb.deviceHeader.getTitle()) %> (<%= h(fb.deviceHeader.getUrl()) %>) <%= h(fb.deviceHeader.getStatusCode()) %></p>
<%	} %>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message">試験読み込みに成功しました。<%= fb.isLimitTestData() ? "(先頭10件)" : "" %></p>
<%	} %>
<%	if (testResult != null) { %>
<pre id="testResult"><%= h(testResult) %></pre>
<%	} %>
<%	if (fb.isDataBaseClearSuccess()) { %><p class="message">データをクリアしました。</p><%	} %>
<form method="post" action="<%= ctx %>/app/device/snmp/value/" onsubmit="return xcCollect(this)">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="taskCycleRunType" value="timer">
	<input type="hidden" name="valueJson" value="">
	<input type="hidden" name="selectIndex" value="">
<%	if (fb.getSelectOId() != null && fb.getSelectIndex() != null) { %>	<input type="hidden" id="selectOId" data-index="<%= h(fb.getSelectIndex()) %>" value="<%= h(fb.getSelectOId()) %>">
<%	} %>	<input type="hidden" data-key="dataConvertJson" value="">
	<p><label>データ項目名 <input type="text" name="valueName" data-key="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>"></label></p>
	<p><label>コメント <input type="text" name="comment" data-key="comment" value="<%= fb.getHtmlInputEncodeValue("comment") %>"></label></p>
	<p><label>取得周期(ms) <input type="text" name="cycleTime" data-key="cycleTime" value="<%= fb.getCycleTime() > 0 ? fb.getCycleTime() : 10000 %>"></label></p>
	<p><label>OIDの数 <select data-key="dataNum">
<%	for (int i = 1; i <= 10; i++) { %>		<option value="<%= i %>"<%= i == 1 ? " selected" : "" %>><%= i %></option>
<%	} %>	</select></label></p>
	<table border="1" id="oids">
		<tr><th></th><th>項目名</th><th>OID</th><th>型</th><th></th></tr>
<%	for (int i = 0; i < 10; i++) { %>		<tr>
			<td>OID-<%= i + 1 %></td>
			<td><input type="text" data-key="dataName<%= i %>" value=""></td>
			<td><input type="text" data-key="dataOId<%= i %>" value="" size="30"></td>
			<td><select data-key="dataType<%= i %>"><option value="str" selected>文字列</option><option value="num">数値</option></select></td>
			<td><button type="submit" name="commandAction" value="select" onclick="this.form.selectIndex.value='<%= i %>';">OIDの選択</button></td>
		</tr>
<%	} %>	</table>
	<p><label>データ保存 <select data-key="databaseType"><option value="0" selected>保存する(まとめて書き込み)</option><option value="1">保存する(都度書き込み)</option><option value="2">保存しない</option></select></label>
		<label>最大件数(空欄は無制限) <input type="text" data-key="databaseMaxRecord" value=""></label></p>
	<p>
		<button type="submit" name="commandAction" value="test">試験読み込み</button>
		<button type="submit" name="commandAction" value="columnEdit1">データ変換設定</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
<%	if (fb.getValueUCd() != null && fb.getValueUCd().length() != 0) { %>	<p>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="dataView">データ閲覧</button>
		<button type="submit" name="commandAction" value="databaseClear">データのクリア</button>
		容量: <%= h(fb.totalDiskSize) %>
	</p>
<%	} %></form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<%@ include file="/jsp/common/valuejson.jspf" %>
<script>
xcFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
// the OID chosen on the OID selection screen goes into its row
(function () {
	var sel = document.getElementById("selectOId");
	if (!sel) return;
	var el = document.forms[0].querySelector("[data-key='dataOId" + sel.getAttribute("data-index") + "']");
	if (el) el.value = sel.value;
})();
</script>
</body>
</html>
