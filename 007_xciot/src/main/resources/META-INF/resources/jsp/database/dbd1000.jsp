<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.database.Dbd1000Bean"%><%
	String ctx = request.getContextPath();
	Dbd1000Bean fb = (Dbd1000Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Dbd1000Bean();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データベース(JDBC) 機器設定</title>
</head>
<body id="dbd1000">
<h1>データベース(JDBC) 機器設定</h1>
<p><%= h(fb.getMakerName()) %> / <%= h(fb.getModelName()) %> / <%= h(fb.getProtocolName()) %></p>
<%@ include file="/jsp/common/errors.jspf" %>
<%@ include file="/jsp/database/dbform.jspf" %>
<%	if (fb.isTestMode() && !fb.isTestError()) { %>
<p class="message">接続テストに成功しました。</p>
<%	} %>
<form method="post" action="<%= ctx %>/app/device/database/config/" data-json="valueJson" onsubmit="return dbJson(this)">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="modelCd" value="<%= fb.getHtmlInputEncodeValue("modelCd") %>">
	<input type="hidden" name="protocolCd" value="<%= fb.getHtmlInputEncodeValue("protocolCd") %>">
	<input type="hidden" name="valueJson" value="">
	<p><label>設定名 <input type="text" name="configName" data-key="configName" value="<%= fb.getHtmlInputEncodeValue("configName") %>"></label></p>
	<p><label><input type="checkbox" name="serviceStartType" data-key="serviceStartType" value="1"<%= "1".equals(fb.getServiceStartType()) ? " checked" : "" %>> 起動時に開始する</label></p>
	<p><label>JDBCドライバー
	<select data-key="jdbcDriver">
<%	for (String cls : fb.jdbcMap.keySet()) { %>		<option value="<%= h(cls) %>"><%= h(fb.jdbcMap.get(cls)) %></option>
<%	} %>	</select></label></p>
	<p><label>接続URL <input type="text" data-key="jdbcConnectUrl" size="60" placeholder="jdbc:postgresql://127.0.0.1:5432/test"></label></p>
	<p><label>ユーザー名 <input type="text" data-key="jdbcUserCd"></label></p>
	<p><label>パスワード <input type="password" data-key="jdbcPssword"></label></p>
	<p><label>再接続待ち時間(ミリ秒) <input type="number" data-key="connectRetryTm" value="10000"></label></p>
	<p>
		<button type="submit" name="commandAction" value="test">接続テスト</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
dbFill(document.forms[0], JSON.parse("<%= fb.configJson == null ? "{}" : fb.configJson %>"));
</script>
</body>
</html>
