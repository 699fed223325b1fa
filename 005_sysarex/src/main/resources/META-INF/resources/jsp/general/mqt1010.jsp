<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.mqtt.Mqt1010Bean"%><%
	String ctx = request.getContextPath();
	Mqt1010Bean fb = (Mqt1010Bean) request.getAttribute("formBean");
	// settings as JSON (script-escaped), read by the script below into the inputs
	String configJson = (fb == null || fb.configJson == null) ? "{}" : fb.configJson;
	String testResultJson = (fb == null || fb.getTestResultJson() == null) ? "" : fb.getTestResultJson();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>MQTT(Subscribe) 機器データ設定</title>
</head>
<body id="mqt1010">
<h1>MQTT(Subscribe) 機器データ設定</h1>
<%	if (fb != null && fb.deviceHeader != null) { %><p>機器設定: <%= h(fb.deviceHeader.getTitle()) %> (<%= h(fb.deviceHeader.getProtocolName()) %> <%= h(fb.deviceHeader.getUrl()) %>)
	状態: <span id="statusCode"><%= h(fb.deviceHeader.getStatusCode()) %></span> <%= h(fb.deviceHeader.getStatusMessage()) %></p>
<%	} %><%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isTestMode() && !fb.isTestError()) { %><p class="info" id="testResultMessage">テストに成功しました。<%= fb.isLimitTestData() ? "(先頭の10件)" : "" %></p>
<%	} %><%	if (fb != null && fb.isDataBaseClearSuccess()) { %><p class="info">データをクリアしました。</p>
<%	} %><%	if (fb != null && fb.isDataBaseChunkClearSuccess()) { %><p class="info">データを最適化しました。</p>
<%	} %><pre id="testResult"></pre>
<form method="post" action="<%= ctx %>/app/device/mqtt/value/" onsubmit="return toValueJson()">
	<input type="hidden" name="returnKey" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<p><label>データ名 <input type="text" name="valueName" id="valueName" class="cfg" data-key="valueName" value=""></label>
	<label>コメント <input type="text" name="comment" id="comment" class="cfg" data-key="comment" value=""></label></p>
	<p><label>取得 <select name="taskCycleRunType" class="cfg" data-key="taskCycleRunType">
		<option value="timer"<%= (fb != null && "schedule".equals(fb.getTaskCycleRunType())) ? "" : " selected" %>>周期</option>
		<option value="schedule"<%= (fb != null && "schedule".equals(fb.getTaskCycleRunType())) ? " selected" : "" %>>時刻</option>
	</select></label>
	<label>周期(ミリ秒) <input type="number" name="cycleTime" class="cfg" data-key="cycleTime" value="<%= fb == null || fb.getCycleTime() == 0 ? "1000" : fb.getCycleTime() %>"></label>
	<label>時 <input type="number" name="cycleRunHour" class="cfg" data-key="cycleRunHour" value="<%= fb == null ? "0" : fb.getCycleRunHour() %>"></label>
	<label>分 <input type="number" name="cycleRunMinutes" class="cfg" data-key="cycleRunMinutes" value="<%= fb == null ? "0" : fb.getCycleRunMinutes() %>"></label></p>
	<h2>トピック</h2>
	<p><label>トピック名 <input type="text" class="cfg" data-key="mqttTopicName" size="40"></label>
	<label>QoS <select class="cfg" data-key="mqttTopicQos"><option value="0">0</option><option value="1">1</option><option value="2" selected>2</option></select></label>
	<label>受信バッファ(件) <input type="number" class="cfg" data-key="mqttRecvMessageBuffer" value="100"></label></p>
	<p><label>データ形式 <select class="cfg" data-key="mqttTopicDataType"><option value="json">JSON</option><option value="bin">バイナリ</option></select></label>
	<label>値の型(バイナリ) <select class="cfg" data-key="valueType">
		<option value="bit">bit</option><option value="byte">byte</option><option value="ubyte">ubyte</option>
		<option value="short">short</option><option value="ushort">ushort</option><option value="int">int</option><option value="uint">uint</option>
		<option value="long">long</option><option value="ulong">ulong</option><option value="float">float</option><option value="double">double</option>
		<option value="string_sjis">文字列(SJIS)</option><option value="string_utf8">文字列(UTF-8)</option>
	</select></label></p>
	<p><label><input type="checkbox" class="cfg" data-key="useByteOrderConfig" value="1"> バイトオーダーを指定する</label>
	<label>バイトオーダー <select class="cfg" data-key="byteOrder"><option value="l">リトルエンディアン</option><option value="b">ビッグエンディアン</option></select></label>
	<label><input type="checkbox" class="cfg" data-key="byteSwap" value="1"> バイトスワップ</label></p>
	<h2>データ変換・保存</h2>
	<p><label>データ変換(JSON) <textarea class="cfg" data-key="dataConvertJson" rows="3" cols="60"></textarea></label>
	<button type="submit" name="commandAction" value="columnEdit1">項目の編集</button></p>
	<p><label>データ未取得時 <select class="cfg" data-key="dataNotAcquiredHandling"><option value="0">エラーにする</option><option value="1">空(null)を保存</option><option value="2">項目を省略</option></select></label></p>
	<p><label>保存方法 <select class="cfg" data-key="databaseType"><option value="0">まとめて保存</option><option value="1">都度保存</option><option value="2">保存しない</option></select></label>
	<label>最大件数 <input type="number" class="cfg" data-key="databaseMaxRecord"></label>
	<label><input type="checkbox" class="cfg" data-key="databaseClear" value="1"> 保存時にデータをクリア</label></p>
	<p>
		<button type="submit" name="commandAction" value="test">テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
	<p>
		<button type="submit" name="commandAction" value="start">開始</button>
		<button type="submit" name="commandAction" value="stop">停止</button>
		<button type="submit" name="commandAction" value="dataView">データ表示</button>
		<button type="submit" name="commandAction" value="databaseClear">データのクリア</button>
		<button type="submit" name="commandAction" value="dataChunkClear">データの最適化</button>
		<button type="submit" name="commandAction" value="edit">機器設定の編集</button>
	</p>
	<p>データ容量: <%= fb == null ? "" : h(fb.totalDiskSize) %></p>
</form>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
var config = JSON.parse("<%= configJson %>");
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
// the settings go to the server as one JSON (valueJson)
function toValueJson() {
	var map = {};
	for (var i = 0; i < cfgs.length; i++) {
		var el = cfgs[i];
		map[el.getAttribute("data-key")] = (el.type === "checkbox") ? (el.checked ? "1" : "0") : el.value;
	}
	document.getElementById("valueJson").value = JSON.stringify(map);
	return true;
}
</script>
</body>
</html>
