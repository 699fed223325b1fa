<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.mqtt.Mqf1010Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%
	String ctx = request.getContextPath();
	Mqf1010Bean fb = (Mqf1010Bean) request.getAttribute("formBean");
	// the data settings as JSON (written again HTML-safe escaped), read by the script below into the inputs
	String dataJson = "{}";
	try {
		if (fb != null && fb.getDataJson() != null && fb.getDataJson().length() != 0) dataJson = JsonUtils.toJsonCustomEscape(JsonUtils.toMap(fb.getDataJson()));
	} catch (Exception ex) {
		// not JSON: the inputs stay empty
	}
	String testResultJson = (fb == null || fb.getTestResultJson() == null) ? "" : fb.getTestResultJson();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>MQTT(Publish) 転送データ設定</title>
</head>
<body id="mqf1010">
<h1>MQTT(Publish) 転送データ設定</h1>
<%	if (fb != null && fb.configHeader != null) { %><p>転送設定: <%= h(fb.configHeader.getTitle()) %> (<%= h(fb.configHeader.getProtocolName()) %> <%= h(fb.configHeader.getUrl()) %>)
	転送元: <%= h(fb.configHeader.getDeviceConfigName()) %> / <%= h(fb.configHeader.getDeviceValueName()) %>
	状態: <span id="statusCode"><%= h(fb.configHeader.getStatusCode()) %></span> <%= h(fb.configHeader.getStatusMessage()) %></p>
<%	} %><%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isTestMode() && !fb.isTestError()) { %><p class="info" id="testResultMessage">テストに成功しました。</p>
<%	} %><%	if (fb != null && fb.isForwardFileClearSuccess()) { %><p class="info">転送待ちデータをクリアしました。</p>
<%	} %><pre id="testResult"></pre>
<form method="post" action="<%= ctx %>/app/forward/mqtt/data/" onsubmit="return toDataJson()">
	<input type="hidden" name="returnKey" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="dataUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("dataUCd") %>">
	<input type="hidden" name="dataJson" id="dataJson" value="">
	<p><label>データ名 <input type="text" name="dataName" id="dataName" class="cfg" data-key="dataName" value=""></label>
	<label>コメント <input type="text" name="comment" id="comment" class="cfg" data-key="comment" value=""></label>
	<label>周期(ミリ秒) <input type="number" name="cycleTime" class="cfg" data-key="cycleTime" value="<%= fb == null || fb.getCycleTime() == 0 ? "1000" : fb.getCycleTime() %>"></label></p>
	<h2>トピック</h2>
	<p><label>トピック名 <input type="text" class="cfg" data-key="mqttTopicName" size="40"></label>
	<label>QoS <select class="cfg" data-key="mqttTopicQos"><option value="0">0</option><option value="1">1</option><option value="2">2</option></select></label>
	<label>データ形式 <select class="cfg" data-key="mqttTopicDataType"><option value="json">JSON(1レコード1メッセージ)</option><option value="text">テキスト(TEXT項目)</option></select></label></p>
	<p><label>送信条件 <select class="cfg" data-key="forwardCondition"><option value="0">毎回送信</option><option value="1">変化したときのみ送信</option></select></label>
	<label><input type="checkbox" class="cfg" data-key="forwardBlankCondition" value="1"> 空文字は送信しない(テキスト)</label></p>
	<h2>項目</h2>
	<p><textarea class="cfg" data-key="columnMappingJson" rows="3" cols="60" readonly></textarea>
	<button type="submit" name="commandAction" value="columnEdit">項目の編集</button></p>
	<p>
		<button type="submit" name="commandAction" value="test">テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
	<p>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="stockFileClear">転送待ちデータのクリア</button>
		<button type="submit" name="commandAction" value="edit">転送設定の編集</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/forward/list/">転送一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
var config = <%= dataJson %>;
var testResultJson = "<%= testResultJson %>";
if (testResultJson !== "") {
	document.getElementById("testResult").textContent = JSON.stringify(JSON.parse(testResultJson), null, 2);
}
// fill the inputs from the settings
var cfgs = document.querySelectorAll(".cfg");
for (var i = 0; i < cfgs.length; i++) {
	var el = cfgs[i], v = config[el.getAttribute("data-key")];
	if (el.type === "checkbox") { el.checked = (String(v) === "1"); }
	else if (v !== undefined && v !== null) { el.value = (typeof v === "string") ? v : JSON.stringify(v); }
}
// the settings go to the server as one JSON (dataJson)
function toDataJson() {
	var map = {};
	for (var i = 0; i < cfgs.length; i++) {
		var el = cfgs[i];
		map[el.getAttribute("data-key")] = (el.type === "checkbox") ? (el.checked ? "1" : "0") : el.value;
	}
	document.getElementById("dataJson").value = JSON.stringify(map);
	return true;
}
</script>
</body>
</html>
