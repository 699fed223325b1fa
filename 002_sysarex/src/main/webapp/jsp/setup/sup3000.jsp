<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.setup.Sup3000Bean"%><%
	String ctx = request.getContextPath();
	Sup3000Bean fb = (Sup3000Bean) request.getAttribute("formBean");
	Sup3000Bean.Sup3000Record[] records = (fb == null || fb.recordList == null) ? new Sup3000Bean.Sup3000Record[0] : fb.recordList;
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>アップデート</title>
</head>
<body id="sup3000">
<h1>アップデート(プラグインの更新)</h1>
<p>アプリケーションが更新されました。更新するプラグインを確認して「更新する」を押してください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<table border="1">
	<tr><th>プラグイン</th><th>ファイル</th><th>登録版</th><th>実行版</th><th>更新版</th><th>状態</th><th>更新</th></tr>
<%	for (Sup3000Bean.Sup3000Record r : records) { %>
	<tr>
		<td><%= h(r.title) %></td>
		<td><%= h(r.fileName) %></td>
		<td><%= h(r.fileVer) %></td>
		<td><%= h(r.execVer) %></td>
		<td><%= h(r.updateVer) %></td>
		<td><%= h(r.status) %><%= r.loadErrorMessage == null ? "" : " " + h(r.loadErrorMessage) %></td>
		<td><%= r.isUpdate ? "更新あり" : (r.isCustomize ? "カスタマイズ" : "-") %></td>
	</tr>
<%	} %>
</table>
<form method="post" action="<%= ctx %>/app/setup_update/">
	<input type="hidden" name="commandAction" value="save">
	<p><button type="submit">更新する</button></p>
</form>
</body>
</html>
