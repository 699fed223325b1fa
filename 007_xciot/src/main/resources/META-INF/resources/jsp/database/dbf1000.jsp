<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.database.Dbf1000Bean"%><%@ page import="jp.co.sysarex.config.device.DeviceConfig"%><%@ page import="jp.co.sysarex.config.device.DeviceManager"%><%@ page import="jp.co.sysarex.config.device.DeviceValueConfig"%><%
	String ctx = request.getContextPath();
	Dbf1000Bean fb = (Dbf1000Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Dbf1000Bean();
	DeviceConfig[] devices = new DeviceConfig[0];
	try {
		devices = DeviceManager.getInstance().getDeviceConfigList();
	} catch (Exception ex) {
		// no device list: only the chosen one stays
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データベース(JDBC) 転送設定</title>
</head>
<body id="dbf1000">
<h1>データベース(JDBC) 転送設定</h1>
<p><%= h(fb.getProtocolName()) %></p>
<%@ include file="/jsp/common/errors.jspf" %>
<%@ include file="/jsp/database/dbform.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message">接続テストに成功しました。</p>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/database/config/" data-json="valueJson" onsubmit="return dbJson(this)">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="protocolCd" value="<%= fb.getHtmlInputEncodeValue("protocolCd") %>">
	<input type="hidden" name="valueJson" value="">
	<input type="hidden" data-key="deviceConfigUCd" value="<%= h(fb.getDeviceConfigUCd()) %>">
	<input type="hidden" data-key="deviceValueUCd" value="<%= h(fb.getDeviceValueUCd()) %>">
	<p><label>設定名 <input type="text" name="configName" data-key="configName" value="<%= fb.getHtmlInputEncodeValue("configName") %>"></label></p>
	<p><label><input type="checkbox" name="serviceStartType" data-key="serviceStartType" value="1"<%= "1".equals(fb.getServiceStartType()) ? " checked" : "" %>> 起動時に開始する</label></p>
	<p><label>転送する機器データ
	<select id="deviceData" onchange="selectDevice(this)">
		<option value="">(選択)</option>
<%	for (DeviceConfig dev : devices) {
		for (String vcd : dev.getDeviceValueMap().keySet()) {
			DeviceValueConfig val = dev.getDeviceValueConfig(vcd);
			boolean sel = dev.getConfigUCd().equals(fb.getDeviceConfigUCd()) && vcd.equals(fb.getDeviceValueUCd()); %>		<option value="<%= h(dev.getConfigUCd()) %>|<%= h(vcd) %>"<%= sel ? " selected" : "" %>><%= h(dev.getConfigName()) %> : <%= h(val.getValueName()) %></option>
<%		}
	} %>	</select></label></p>
	<p><label>JDBCドライバー
	<select data-key="jdbcDriver">
<%	for (String cls : fb.jdbcMap.keySet()) { %>		<option value="<%= h(cls) %>"><%= h(fb.jdbcMap.get(cls)) %></option>
<%	} %>	</select></label></p>
	<p><label>接続URL <input type="text" data-key="jdbcConnectUrl" size="60" placeholder="jdbc:postgresql://127.0.0.1:5432/test"></label></p>
	<p><label>ユーザー名 <input type="text" data-key="jdbcUserCd"></label></p>
	<p><label>パスワード <input type="password" data-key="jdbcPssword"></label></p>
	<p><label>再接続待ち時間(ミリ秒) <input type="number" data-key="connectWaitTimeout" value="10000"></label></p>
	<p>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
function selectDevice(sel) {
	var v = sel.value.split("|");
	var f = sel.form;
	f.querySelector("[data-key=deviceConfigUCd]").value = v[0] || "";
	f.querySelector("[data-key=deviceValueUCd]").value = v[1] || "";
}
dbFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
</script>
</body>
</html>
