<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys6000Bean"%><%@ page import="jp.co.sysarex.apl.common.cmd.DeviceHeaderBean"%><%@ page import="jp.co.sysarex.apl.common.cmd.ForwardBean"%><%@ page import="jp.co.sysarex.apl.common.cmd.TagBean"%><%
	String ctx = request.getContextPath();
	Sys6000Bean fb = (Sys6000Bean) request.getAttribute("formBean");
	DeviceHeaderBean[] devices = (fb == null || fb.deviceRecordList == null) ? new DeviceHeaderBean[0] : fb.deviceRecordList;
	ForwardBean[] forwards = (fb == null || fb.forwardRecordList == null) ? new ForwardBean[0] : fb.forwardRecordList;
	TagBean[] tags = (fb == null || fb.tagRecordList == null) ? new TagBean[0] : fb.tagRecordList;
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
	String trxUcd = (fb == null || fb.getTrxUcd() == null) ? "" : fb.getTrxUcd();
	String taskId = (fb == null) ? null : fb.getTaskId();
	boolean uploaded = fb != null && fb.isUploaded() && trxUcd.length() != 0;
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>設定インポート</title>
</head>
<body id="sys6000">
<h1>設定インポート</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<p>登録済みの機器設定: <%= fb == null ? 0 : fb.getDeviceListNum() %>件 / 転送設定: <%= fb == null ? 0 : fb.getForwardListNum() %>件</p>
<%	if (taskId != null) { %>
<h2>実行中のインポート</h2>
<div id="progress" data-task-id="<%= h(taskId) %>">
	<p>ファイル名: <span id="progressFileName"><%= h(fb.getProgressFileName()) %></span></p>
	<p>進捗: <progress id="progressBar" max="100" value="<%= fb.getProgressNum() %>"></progress> <span id="progressNum"><%= fb.getProgressNum() %></span>%</p>
	<p id="progressMessage"><%= h(fb.getProgressMessage()) %></p>
	<form method="post" action="<%= ctx %>/app/setting_import/">
		<input type="hidden" name="commandAction" value="import_cancel">
		<input type="hidden" name="taskId" value="<%= h(taskId) %>">
		<input type="hidden" name="returnKey" value="<%= returnKey %>">
		<button type="submit" id="cancelButton">キャンセル</button>
	</form>
</div>
<%	} %>
<h2>エクスポートファイルのアップロード</h2>
<form method="post" action="<%= ctx %>/app/setting_import/" enctype="multipart/form-data">
	<input type="hidden" name="commandAction" value="import_upload">
	<input type="hidden" name="trxUcd" value="<%= h(trxUcd) %>">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><label>エクスポートファイル <input type="file" name="settingExportFile"></label></p>
	<p><button type="submit">アップロード</button></p>
</form>
<%	if (uploaded) { %>
<h2>インポートする設定 (<span id="uploadedFileName"><%= h(fb.getTargetFileName()) %></span>)</h2>
<form method="post" action="<%= ctx %>/app/setting_import/" id="importForm" onsubmit="return makeImportJson()">
	<input type="hidden" name="commandAction" value="import">
	<input type="hidden" name="trxUcd" value="<%= h(trxUcd) %>">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<input type="hidden" name="valueJson" id="valueJson" value="">
	<input type="hidden" name="inputDataJson" id="inputDataJson" value="">
	<input type="hidden" id="processTrxUCd" value="<%= h(trxUcd) %>">
	<input type="hidden" id="processFileName" value="<%= h(fb.getTargetFileName()) %>">
	<h3>機器設定</h3>
	<table border="1">
		<tr><th></th><th>元の設定名</th><th>インポート後の設定名</th><th>メーカ</th><th>機種</th><th>プロトコル</th></tr>
<%		for (DeviceHeaderBean r : devices) { %>
		<tr><td><input type="checkbox" name="deviceSelect" value="<%= h(r.getConfigUCd()) %>"></td><td><%= h(r.getTitle()) %></td>
			<td><input type="text" name="deviceName_<%= h(r.getConfigUCd()) %>" value="<%= h(r.getTitle()) %>"><%= r.isError("error") ? " <span class=\"error\">" + h(r.getErrorMsg("error")) + "</span>" : "" %></td>
			<td><%= h(r.getMakerTitle()) %></td><td><%= h(r.getModelName()) %></td><td><%= h(r.getProtocolName()) %></td></tr>
<%		} %>
	</table>
	<h3>転送設定</h3>
	<table border="1">
		<tr><th></th><th>元の設定名</th><th>インポート後の設定名</th><th>プロトコル</th></tr>
<%		for (ForwardBean r : forwards) { %>
		<tr><td><input type="checkbox" name="forwardSelect" value="<%= h(r.getConfigUCd()) %>"></td><td><%= h(r.getTitle()) %></td>
			<td><input type="text" name="forwardName_<%= h(r.getConfigUCd()) %>" value="<%= h(r.getTitle()) %>"><%= r.isError("error") ? " <span class=\"error\">" + h(r.getErrorMsg("error")) + "</span>" : "" %></td>
			<td><%= h(r.getProtocolName()) %></td></tr>
<%		} %>
	</table>
	<h3>タグ設定</h3>
	<table border="1">
		<tr><th></th><th>元の設定名</th><th>インポート後の設定名</th></tr>
<%		for (TagBean r : tags) { %>
		<tr><td><input type="checkbox" name="tagSelect" value="<%= h(r.getConfigUCd()) %>"></td><td><%= h(r.getConfigName()) %></td>
			<td><input type="text" name="tagName_<%= h(r.getConfigUCd()) %>" value="<%= h(r.getConfigName()) %>"><%= r.isError("error") ? " <span class=\"error\">" + h(r.getErrorMsg("error")) + "</span>" : "" %></td></tr>
<%		} %>
	</table>
	<p><button type="submit"<%= taskId != null ? " disabled" : "" %>>インポート</button></p>
</form>
<%	} %>
<form method="post" action="<%= ctx %>/app/setting_import/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
var apiUrl = "<%= ctx %>/app/setting_import/sys6001";

// valueJson: the chosen settings and their new names; inputDataJson: {device|forward|tag: {ucd: {configName}}}
function makeImportJson() {
	var value = {
		processTrxUCd: document.getElementById("processTrxUCd").value,
		processFileName: document.getElementById("processFileName").value
	};
	var input = {};
	["device", "forward", "tag"].forEach(function (kind) {
		var ucds = [], names = [], map = {};
		var boxes = document.getElementsByName(kind + "Select");
		for (var i = 0; i < boxes.length; i++) {
			if (!boxes[i].checked) { continue; }
			var name = document.getElementsByName(kind + "Name_" + boxes[i].value)[0].value;
			ucds.push(boxes[i].value);
			names.push(name);
			map[boxes[i].value] = { configName: name };
		}
		value[kind + "SelectUCd"] = ucds.join(",");
		value[kind + "SelectName"] = names.join(",");
		input[kind] = map;
	});
	document.getElementById("valueJson").value = JSON.stringify(value);
	document.getElementById("inputDataJson").value = JSON.stringify(input);
	return true;
}

// progress of the running import: polled every second until it finishes, then cleared
function pollStatus() {
	var box = document.getElementById("progress");
	if (!box) { return; }
	var taskId = box.getAttribute("data-task-id");
	var post = function (params, done) {
		var body = [];
		for (var k in params) { body.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k])); }
		fetch(apiUrl, { method: "POST", credentials: "same-origin",
			headers: { "Content-Type": "application/x-www-form-urlencoded; charset=UTF-8" }, body: body.join("&") })
			.then(function (res) { return res.json(); }).then(done).catch(function () {});
	};
	post({ commandAction: "import_status", taskId: taskId }, function (s) {
		if (s.standby || s.error) {
			if (s.message) { document.getElementById("progressMessage").textContent = s.message; }
			return;
		}
		document.getElementById("progressBar").value = s.progressNum || 0;
		document.getElementById("progressNum").textContent = s.progressNum || 0;
		document.getElementById("progressMessage").textContent = s.message || "";
		if (s.finish) {
			document.getElementById("cancelButton").disabled = true;
			post({ commandAction: "import_status", taskId: taskId, doClear: "1" }, function () {});
			return;
		}
		setTimeout(pollStatus, 1000);
	});
}
pollStatus();
</script>
</body>
</html>
