<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.forward.Frd3000Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardDataBean"%><%
	String ctx = request.getContextPath();
	Frd3000Bean fb = (Frd3000Bean) request.getAttribute("formBean");
	ForwardBean hd = fb.configHeader;
	String returnKey = fb.getReturnKey() == null ? "" : fb.getReturnKey();
	String configUCd = fb.getConfigUCd() == null ? "" : fb.getConfigUCd();
	String status = (hd == null || hd.getStatus() == null) ? "" : (hd.getStatus().isError() ? "エラー" : (hd.getStatus().isExecute() ? "実行中" : "停止"));
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>転送設定の詳細</title>
</head>
<body id="frd3000">
<h1>転送設定の詳細</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (hd != null) { %>
<table border="1">
	<tr><th>転送設定</th><td id="configName"><%= h(hd.getTitle()) %></td></tr>
	<tr><th>プロトコル</th><td><%= h(hd.getProtocolName()) %></td></tr>
	<tr><th>転送先</th><td><%= h(hd.getUrl()) %></td></tr>
	<tr><th>機器データ</th><td><%= h(hd.getDeviceConfigName()) %> / <%= h(hd.getDeviceValueName()) %></td></tr>
	<tr><th>状態</th><td id="status"><%= status %><%= hd.getStatusMessage() == null ? "" : " " + h(hd.getStatusMessage()) %></td></tr>
</table>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/detail/">
	<input type="hidden" name="configUCd" value="<%= h(configUCd) %>">
	<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
	<button type="submit" name="commandAction" value="start">開始</button>
	<button type="submit" name="commandAction" value="stop">停止</button>
	<button type="submit" name="commandAction" value="edit">転送先の編集</button>
<%	if (!fb.isXCMqsMode) { %>	<button type="submit" name="commandAction" value="add">転送データの追加</button>
<%	} else { %>	<button type="submit" name="commandAction" value="xcmqsView">キューの操作</button>
<%	} %>	<button type="submit" name="commandAction" value="back">戻る</button>
</form>
<h2>転送データ</h2>
<table border="1">
	<tr><th>転送データ</th><th>出力先</th><th>周期</th><th>状態</th><th>操作</th></tr>
<%	for (ForwardDataBean r : fb.recordList) { %>	<tr class="data" data-ucd="<%= h(r.getDataUCd()) %>">
		<td class="name"><%= h(r.getTitle()) %></td>
		<td><%= h(r.getDataTitle()) %></td>
		<td><%= h(r.getCycleTimeText()) %></td>
		<td class="status"><%= r.getStatus() == null ? "" : h(r.getStatus().name()) %><%= r.getStatusMessage() == null ? "" : " " + h(r.getStatusMessage()) %></td>
		<td>
			<form method="post" action="<%= ctx %>/app/forward/detail/">
				<input type="hidden" name="configUCd" value="<%= h(configUCd) %>">
				<input type="hidden" name="dataUCd" value="<%= h(r.getDataUCd()) %>">
				<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
				<button type="submit" name="commandAction" value="valueEdit">編集</button>
<%		if (!fb.isXCMqsMode) { %>				<button type="submit" name="commandAction" value="valueDelete">削除</button>
<%		} %>			</form>
		</td>
	</tr>
<%	} %></table>
<p><a href="<%= ctx %>/app/forward/list/">転送一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
