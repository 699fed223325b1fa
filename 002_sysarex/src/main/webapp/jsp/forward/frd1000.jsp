<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.forward.Frd1000Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%
	String ctx = request.getContextPath();
	Frd1000Bean fb = (Frd1000Bean) request.getAttribute("formBean");
	String returnKey = fb.getReturnKey() == null ? "" : fb.getReturnKey();
	String deviceConfigUCd = fb.getDeviceConfigUCd() == null ? "" : fb.getDeviceConfigUCd();
	String deviceValueUCd = fb.getDeviceValueUCd() == null ? "" : fb.getDeviceValueUCd();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>転送一覧</title>
</head>
<body id="frd1000">
<h1>転送一覧</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.getXcUpdateNameResultJson() != null) { %>
<p id="xcUpdateNameResult"><%= h(fb.getXcUpdateNameResultJson()) %></p>
<%	} %>
<%	if (fb.getCorruptedList() != null && fb.getCorruptedList().length > 0) { %>
<p class="error">読み込めない転送設定ファイルがあります。</p>
<ul>
<%		for (String name : fb.getCorruptedList()) { %>	<li class="corrupted"><%= h(name) %></li>
<%		} %></ul>
<%	} %>
<form method="post" action="<%= ctx %>/app/forward/list/">
	<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
	<button type="submit" name="commandAction" value="add">転送の追加</button>
	<button type="submit" name="commandAction" value="back">戻る</button>
</form>
<table border="1">
	<tr><th>転送設定</th><th>プロトコル</th><th>転送先</th><th>機器データ</th><th>状態</th><th>操作</th></tr>
<%	for (ForwardBean r : fb.recordList) {
		String status = r.getStatus() == null ? "" : (r.getStatus().isError() ? "エラー" : (r.getStatus().isExecute() ? "実行中" : "停止"));
%>	<tr class="forward" data-ucd="<%= h(r.getConfigUCd()) %>">
		<td class="name"><%= h(r.getTitle()) %><%= r.isFileError() ? " (設定ファイルなし)" : "" %></td>
		<td><%= h(r.getProtocolName()) %></td>
		<td><%= h(r.getUrl()) %></td>
		<td><%= h(r.getDeviceConfigName()) %> / <%= h(r.getDeviceValueName()) %></td>
		<td class="status"><%= status %><%= r.getStatusMessage() == null ? "" : " " + h(r.getStatusMessage()) %></td>
		<td>
			<form method="post" action="<%= ctx %>/app/forward/list/">
				<input type="hidden" name="configUCd" value="<%= h(r.getConfigUCd()) %>">
				<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
				<input type="hidden" name="deviceConfigUCd" value="<%= h(deviceConfigUCd) %>">
				<input type="hidden" name="deviceValueUCd" value="<%= h(deviceValueUCd) %>">
				<button type="submit" name="commandAction" value="edit">詳細</button>
				<button type="submit" name="commandAction" value="start">開始</button>
				<button type="submit" name="commandAction" value="stop">停止</button>
				<button type="submit" name="commandAction" value="xcUpdateName">名前の更新</button>
				<button type="submit" name="commandAction" value="delete">削除</button>
				<button type="submit" name="commandAction" value="forceDelete">強制削除</button>
			</form>
		</td>
	</tr>
<%	} %></table>
<p><a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
