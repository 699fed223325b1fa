<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys3000Bean"%><%
	String ctx = request.getContextPath();
	Sys3000Bean fb = (Sys3000Bean) request.getAttribute("formBean");
	Sys3000Bean.Sys3000Record[] records = (fb == null || fb.recordList == null) ? new Sys3000Bean.Sys3000Record[0] : fb.recordList;
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>プラグイン</title>
</head>
<body id="sys3000">
<h1>プラグイン</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isSuccess) { %>
<p class="message">処理が完了しました。変更は再起動後に反映されます。</p>
<%	} %>
<table border="1">
	<tr><th>プラグイン</th><th>ファイル</th><th>登録版</th><th>実行版</th><th>更新日時</th><th>状態</th><th>ライブラリ</th><th></th></tr>
<%	for (Sys3000Bean.Sys3000Record r : records) { %>
	<tr>
		<td><%= h(r.title) %></td>
		<td><%= h(r.fileName) %></td>
		<td><%= h(r.fileVer) %></td>
		<td><%= h(r.execVer) %></td>
		<td><%= h(r.updateDate) %></td>
		<td><%= h(r.status) %><%= (r.isExecute && !r.isLoadSuccess && r.loadErrorMessage != null) ? " " + h(r.loadErrorMessage) : "" %></td>
		<td><%= r.getLibs() %></td>
		<td><%	if (r.isExists) { %>
			<form method="post" action="<%= ctx %>/app/system_plugin/">
				<input type="hidden" name="commandAction" value="delete">
				<input type="hidden" name="deleteFileCd" value="<%= h(r.fileCd) %>">
				<input type="hidden" name="returnKey" value="<%= returnKey %>">
				<button type="submit">削除</button>
			</form>
<%		} %></td>
	</tr>
<%	} %>
</table>
<h2>プラグインの登録</h2>
<form method="post" action="<%= ctx %>/app/system_plugin/" enctype="multipart/form-data">
	<input type="hidden" name="commandAction" value="save">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><label>プラグインファイル(.jar) <input type="file" name="pluginFile" accept=".jar"></label></p>
	<p><button type="submit">登録</button></p>
</form>
<h2>標準プラグインに戻す</h2>
<form method="post" action="<%= ctx %>/app/system_plugin/">
	<input type="hidden" name="commandAction" value="reset">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">リセット</button></p>
</form>
<form method="post" action="<%= ctx %>/app/system_plugin/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
