<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys8000Bean"%><%
	String ctx = request.getContextPath();
	Sys8000Bean fb = (Sys8000Bean) request.getAttribute("formBean");
	Sys8000Bean.DeviceSaveErrorBean[] records = (fb == null || fb.recordList == null) ? new Sys8000Bean.DeviceSaveErrorBean[0] : fb.recordList;
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
	String locationType = (fb == null || fb.getLocationType() == null) ? "" : fb.getLocationType();
	String deleted = (fb == null || fb.getDeleteSuccessFileNames() == null) ? "" : fb.getDeleteSuccessFileNames();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データ保存エラーファイル一覧</title>
</head>
<body id="sys8000">
<h1>データ保存エラーファイル一覧</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (deleted.length() != 0) { %>
<p class="message"><%= h(deleted).replace("&lt;br&gt;", "<br>") %></p>
<%	} %>
<table border="1" id="errorFiles">
	<tr><th><input type="checkbox" id="selectAll" onclick="selectAll(this.checked)"></th><th>機器設定</th><th>データ</th><th>ファイル名</th><th>作成日時</th></tr>
<%	for (Sys8000Bean.DeviceSaveErrorBean r : records) { %>
	<tr><td><input type="checkbox" name="errorSelect" value="<%= h(r.uniqueKey) %>"></td><td><%= h(r.getConfigName()) %></td><td><%= h(r.getTitle()) %></td><td class="fileName"><%= h(r.getFileName()) %></td><td><%= h(r.getCreateDate()) %></td></tr>
<%	} %>
</table>
<%	if (records.length == 0) { %>
<p>エラーファイルはありません。</p>
<%	} %>
<form method="post" action="<%= ctx %>/app/error_list/" id="fileForm">
	<input type="hidden" name="commandAction" id="fileCommand" value="">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<input type="hidden" name="locationType" value="<%= h(locationType) %>">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p>選択したファイルを
		<button type="button" onclick="fileAction('export')">ダウンロード</button>
		<button type="button" onclick="fileAction('delete')">削除</button></p>
</form>
<form method="post" action="<%= ctx %>/app/error_list/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
function selectAll(on) {
	var boxes = document.getElementsByName("errorSelect");
	for (var i = 0; i < boxes.length; i++) { boxes[i].checked = on; }
}

// the chosen files ("configUCd:valueUCd:fileName", comma separated) go to the command as valueJson
function fileAction(command) {
	var keys = [];
	var boxes = document.getElementsByName("errorSelect");
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i].checked) { keys.push(boxes[i].value); }
	}
	if (keys.length === 0) { alert("ファイルを選択してください。"); return; }
	if (command === "delete" && !confirm("選択したファイルを削除しますか?")) { return; }
	document.getElementById("fileCommand").value = command;
	document.getElementById("valueJson").value = JSON.stringify({ deviceSaveErrorSelectUCd: keys.join(",") });
	document.getElementById("fileForm").submit();
}
</script>
</body>
</html>
