<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2040Bean"%><%
	String ctx = request.getContextPath();
	Xcd2040Bean fb = (Xcd2040Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCC蓄積データ データ元の選択</title>
</head>
<body id="xcd2040">
<h1>XCC蓄積データ データ元の選択</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<p>件数: <span id="recordCount"><%= fb.recordCount %></span></p>
<table border="1">
	<tr><th>機器設定</th><th>データ項目</th><th></th></tr>
<%	if (fb.recordList != null) {
		for (Xcd2040Bean.Xcd2040Record rec : fb.recordList) { %>	<tr><td><%= h(rec.configName) %></td><td><%= h(rec.valueName) %></td><td>
		<form method="post" action="<%= ctx %>/app/device/xcc/data_select/">
			<input type="hidden" name="returnKey" value="<%= h(fb.returnKey) %>">
			<input type="hidden" name="configUCd" value="<%= h(rec.configUCd) %>">
			<input type="hidden" name="valueUCd" value="<%= h(rec.valueUCd) %>">
			<button type="submit" name="commandAction" value="select">選択</button>
		</form></td></tr>
<%		}
	} %></table>
<form method="post" action="<%= ctx %>/app/device/xcc/data_select/">
	<input type="hidden" name="returnKey" value="<%= h(fb.returnKey) %>">
	<button type="submit" name="commandAction" value="back">戻る</button>
</form>
</body>
</html>
