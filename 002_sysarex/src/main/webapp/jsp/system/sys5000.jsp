<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys5000Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.DeviceHeaderBean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.apl.common.cmd.TagBean"%><%
	String ctx = request.getContextPath();
	Sys5000Bean fb = (Sys5000Bean) request.getAttribute("formBean");
	DeviceHeaderBean[] devices = (fb == null || fb.deviceRecordList == null) ? new DeviceHeaderBean[0] : fb.deviceRecordList;
	ForwardBean[] forwards = (fb == null || fb.forwardRecordList == null) ? new ForwardBean[0] : fb.forwardRecordList;
	TagBean[] tags = (fb == null || fb.tagRecordList == null) ? new TagBean[0] : fb.tagRecordList;
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
	String taskId = (fb == null) ? null : fb.getTaskId();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>設定エクスポート</title>
</head>
<body id="sys5000">
<h1>設定エクスポート</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null && fb.isSuccess) { %>
<p class="message">ファイルを削除しました。</p>
<%	} %>
<%	if (taskId != null) { %>
<h2>実行中のエクスポート</h2>
<div id="progress" data-task-id="<%= h(taskId) %>">
	<p>ファイル名: <span id="progressFileName"><%= h(fb.getProgressFileName()) %></span></p>
	<p>進捗: <progress id="progressBar" max="100" value="<%= fb.getProgressNum() %>"></progress> <span id="progressNum"><%= fb.getProgressNum() %></span>%</p>
	<p id="progressMessage"><%= h(fb.getProgressMessage()) %></p>
	<form method="post" action="<%= ctx %>/app/setting_export/">
		<input type="hidden" name="commandAction" value="export_cancel">
		<input type="hidden" name="taskId" value="<%= h(taskId) %>">
		<input type="hidden" name="returnKey" value="<%= returnKey %>">
		<button type="submit" id="cancelButton">キャンセル</button>
	</form>
</div>
<%	} %>
<h2>エクスポートする設定</h2>
<form method="post" action="<%= ctx %>/app/setting_export/" id="exportForm" onsubmit="return makeValueJson()">
	<input type="hidden" name="commandAction" value="export">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<h3>機器設定</h3>
	<table border="1">
		<tr><th></th><th>設定名</th><th>メーカ</th><th>機種</th><th>プロトコル</th></tr>
<%	for (DeviceHeaderBean r : devices) { %>
		<tr><td><input type="checkbox" name="deviceSelect" value="<%= h(r.getConfigUCd()) %>"></td><td class="deviceName"><%= h(r.getTitle()) %></td><td><%= h(r.getMakerTitle()) %></td><td><%= h(r.getModelName()) %></td><td><%= h(r.getProtocolName()) %></td></tr>
<%	} %>
	</table>
	<h3>転送設定</h3>
	<table border="1">
		<tr><th></th><th>設定名</th><th>プロトコル</th><th>機器</th></tr>
<%	for (ForwardBean r : forwards) { %>
		<tr><td><input type="checkbox" name="forwardSelect" value="<%= h(r.getConfigUCd()) %>"></td><td class="forwardName"><%= h(r.getTitle()) %></td><td><%= h(r.getProtocolName()) %></td><td><%= h(r.getDeviceConfigName()) %></td></tr>
<%	} %>
	</table>
	<h3>タグ設定</h3>
	<table border="1">
		<tr><th></th><th>設定名</th><th>機器</th><th>データ</th></tr>
<%	for (TagBean r : tags) { %>
		<tr><td><input type="checkbox" name="tagSelect" value="<%= h(r.getConfigUCd()) %>"></td><td class="tagName"><%= h(r.getConfigName()) %></td><td><%= h(r.getDeviceName()) %></td><td><%= h(r.getValueName()) %></td></tr>
<%	} %>
	</table>
	<p><label>ファイル名 <input type="text" name="fileName" id="fileName" value=""></label></p>
	<p><label><input type="checkbox" id="checkCompletion" checked> 出力したファイルを確認する</label></p>
	<p><button type="submit"<%= taskId != null ? " disabled" : "" %>>エクスポート</button></p>
</form>
<h2>エクスポートしたファイル</h2>
<table border="1" id="fileList">
	<tr><th>ファイル名</th><th>サイズ</th><th>更新日時</th><th></th></tr>
</table>
<form method="post" action="<%= ctx %>/app/setting_export/" id="fileForm">
	<input type="hidden" name="commandAction" id="fileCommand" value="">
	<input type="hidden" name="targetFileUcd" id="targetFileUcd" value="">
	<input type="hidden" name="targetFileName" id="targetFileName" value="">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
</form>
<form method="post" action="<%= ctx %>/app/setting_export/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
var apiUrl = "<%= ctx %>/app/setting_export/sys5001";

// the chosen settings, the file name and the check flag go to the command as valueJson
function makeValueJson() {
	function checked(name) {
		var list = [];
		var boxes = document.getElementsByName(name);
		for (var i = 0; i < boxes.length; i++) {
			if (boxes[i].checked) { list.push(boxes[i].value); }
		}
		return list.join(",");
	}
	document.getElementById("valueJson").value = JSON.stringify({
		fileName: document.getElementById("fileName").value,
		deviceSelectUCd: checked("deviceSelect"),
		forwardSelectUCd: checked("forwardSelect"),
		tagSelectUCd: checked("tagSelect"),
		checkCompletion: document.getElementById("checkCompletion").checked ? "1" : "0"
	});
	return true;
}

function callApi(params, done) {
	var body = [];
	for (var k in params) { body.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k])); }
	fetch(apiUrl, { method: "POST", credentials: "same-origin",
		headers: { "Content-Type": "application/x-www-form-urlencoded; charset=UTF-8" }, body: body.join("&") })
		.then(function (res) { return res.json(); }).then(done).catch(function () {});
}

function fileAction(command, ucd, name) {
	if (command === "export_delete" && !confirm(name + " を削除しますか?")) { return; }
	document.getElementById("fileCommand").value = command;
	document.getElementById("targetFileUcd").value = ucd;
	document.getElementById("targetFileName").value = name;
	document.getElementById("fileForm").submit();
}

function loadList() {
	callApi({ commandAction: "export_list" }, function (data) {
		var table = document.getElementById("fileList");
		while (table.rows.length > 1) { table.deleteRow(1); }
		if (data.error) {
			var er = table.insertRow(-1).insertCell(0);
			er.colSpan = 4;
			er.textContent = data.message;
			return;
		}
		(data.fileList || []).forEach(function (f) {
			var row = table.insertRow(-1);
			row.insertCell(0).textContent = f.fileName;
			row.insertCell(1).textContent = f.fileSize;
			row.insertCell(2).textContent = f.lastModifiedDate;
			var cell = row.insertCell(3);
			var dl = document.createElement("button");
			dl.textContent = "ダウンロード";
			dl.onclick = function () { fileAction("export_download", f.exportUcd, f.fileName); };
			var del = document.createElement("button");
			del.textContent = "削除";
			del.onclick = function () { fileAction("export_delete", f.exportUcd, f.fileName); };
			cell.appendChild(dl);
			cell.appendChild(del);
		});
	});
}

// progress of the running export: polled every second until it finishes, then cleared
function pollStatus() {
	var box = document.getElementById("progress");
	if (!box) { return; }
	var taskId = box.getAttribute("data-task-id");
	callApi({ commandAction: "export_status", taskId: taskId }, function (s) {
		if (s.standby || s.error) {
			if (s.message) { document.getElementById("progressMessage").textContent = s.message; }
			return;
		}
		document.getElementById("progressBar").value = s.progressNum || 0;
		document.getElementById("progressNum").textContent = s.progressNum || 0;
		document.getElementById("progressMessage").textContent = s.message || "";
		if (s.finish) {
			document.getElementById("cancelButton").disabled = true;
			callApi({ commandAction: "export_status", taskId: taskId, doClear: "1" }, function () { loadList(); });
			return;
		}
		setTimeout(pollStatus, 1000);
	});
}

loadList();
pollStatus();
</script>
</body>
</html>
