<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.mqtt.Mqf1000Bean"%><%
	String ctx = request.getContextPath();
	Mqf1000Bean fb = (Mqf1000Bean) request.getAttribute("formBean");
	// settings as JSON (script-escaped), read by the script below into the inputs
	String configJson = (fb == null || fb.configJson == null) ? "{}" : fb.configJson;
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>MQTT(Publish) 転送設定</title>
</head>
<body id="mqf1000">
<h1>MQTT(Publish) 転送設定</h1>
<p><%= fb == null ? "" : h(fb.getProtocolName()) %></p>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isTestMode() && !fb.isTestError()) { %><p class="info" id="testResultMessage">接続テストに成功しました。</p>
<%	} %><form method="post" action="<%= ctx %>/app/forward/mqtt/config/" onsubmit="return toValueJson()">
	<input type="hidden" name="returnKey" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="protocolCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("protocolCd") %>">
	<input type="hidden" name="protocolCategory" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("protocolCategory") %>">
	<input type="hidden" name="deviceConfigUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("deviceConfigUCd") %>">
	<input type="hidden" name="deviceValueUCd" value="<%= fb == null ? "" : fb.getHtmlInputEncodeValue("deviceValueUCd") %>">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<p><label>設定名 <input type="text" name="configName" class="cfg" data-key="configName" value=""></label></p>
	<p><label><input type="checkbox" name="serviceStartType" class="cfg" data-key="serviceStartType" value="1"> 起動時に自動開始する</label></p>
	<p>転送元データ: <span id="deviceName"><%= fb == null || fb.deviceConfigName == null ? "(未選択)" : h(fb.deviceConfigName) + " / " + h(fb.deviceValueName) %></span>
	<button type="submit" name="commandAction" value="selectData">選択</button></p>
	<h2>ブローカー</h2>
	<p><label>ブローカーURL <input type="text" class="cfg" data-key="brokerUrl" size="50" placeholder="tcp://127.0.0.1:1883"></label></p>
	<p><label>クライアントID <input type="text" class="cfg" data-key="clientId"></label></p>
	<p><label>ユーザー <input type="text" class="cfg" data-key="mqttUserCd"></label>
	<label>パスワード <input type="password" class="cfg" data-key="mqttPssword"></label></p>
	<p><label><input type="checkbox" class="cfg" data-key="mqttCleanSession" value="1"> クリーンセッション</label></p>
	<p><label>接続タイムアウト(秒) <input type="number" class="cfg" data-key="connectTimeout"></label>
	<label>キープアライブ(秒) <input type="number" class="cfg" data-key="mqttKeepalive"></label>
	<label>再接続間隔(ミリ秒) <input type="number" class="cfg" data-key="connectRetryTm"></label></p>
	<h2>遺言メッセージ(LWT)</h2>
	<p><label><input type="checkbox" class="cfg" data-key="useWillMessage" value="1"> 使用する</label>
	<label>トピック <input type="text" class="cfg" data-key="willTopic"></label>
	<label>ペイロード <input type="text" class="cfg" data-key="willPayload"></label>
	<label>QoS <select class="cfg" data-key="willQos"><option value="0">0</option><option value="1">1</option><option value="2">2</option></select></label></p>
	<h2>クライアント証明書</h2>
	<p><label><input type="checkbox" class="cfg" data-key="useEncrypt" value="1"> 使用する</label>
	<input type="hidden" class="cfg" data-key="encryptFileJson">
	<button type="submit" name="commandAction" value="createCert">証明書の作成</button></p>
	<h2>プロキシ(ws/wss のみ)</h2>
	<p><label><input type="checkbox" class="cfg" data-key="useProxy" value="1"> 使用する</label>
	<label>アドレス <input type="text" class="cfg" data-key="proxyAddr"></label>
	<label>ポート <input type="number" class="cfg" data-key="proxyPortNo"></label>
	<label>ユーザー <input type="text" class="cfg" data-key="proxyUserCd"></label>
	<label>パスワード <input type="password" class="cfg" data-key="proxyPassword"></label></p>
	<p>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p><a href="<%= ctx %>/app/forward/list/">転送一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
var config = JSON.parse("<%= configJson %>");
// fill the inputs from the settings (the setting name and auto start go in valueJson too)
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
