<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.frd.snmp.Snf1020Bean"%><%
	String ctx = request.getContextPath();
	Snf1020Bean fb = (Snf1020Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>OIDの選択</title>
</head>
<body id="snf1020">
<h1>OIDの選択</h1>
<p>転送先: <span id="deviceURL"><%= h(fb.getDeviceURL()) %></span></p>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= ctx %>/app/forward/snmp/select_oid/" id="selectForm">
	<input type="hidden" name="configUCd" value="<%= h(fb.getConfigUCd()) %>">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="selectIndex" value="<%= h(fb.getSelectIndex()) %>">
	<p><label>OID <input type="text" name="selectOId" id="selectOId" size="40" value="<%= h(fb.getSelectOId()) %>"></label>
		<button type="submit" name="commandAction" value="select">選択</button>
		<button type="submit" name="commandAction" value="back">戻る</button></p>
</form>
<p><button type="button" onclick="browseOid()">転送先のOIDを読み込む</button> <span id="browseStatus"></span></p>
<div id="oidTree"></div>
<script>
// the agent's OID tree (JSON from the browseOid command: name, oid, key, childs / type, value);
// a leaf picked goes into the OID field
function browseOid() {
	var form = document.getElementById("selectForm");
	var body = new URLSearchParams();
	body.append("commandAction", "browseOid");
	body.append("configUCd", form.configUCd.value);
	document.getElementById("browseStatus").textContent = "読み込み中...";
	fetch(form.action, { method: "POST", body: body, credentials: "same-origin" })
		.then(function (res) { return res.json(); })
		.then(function (list) {
			var tree = document.getElementById("oidTree");
			tree.innerHTML = "";
			tree.appendChild(node(list || []));
			document.getElementById("browseStatus").textContent = (list && list.length) ? "" : "OIDを読み込めませんでした。";
		})
		.catch(function () { document.getElementById("browseStatus").textContent = "OIDを読み込めませんでした。"; });
}
function node(list) {
	var ul = document.createElement("ul");
	list.sort(function (a, b) { return Number(a.key) - Number(b.key); });
	for (var i = 0; i < list.length; i++) {
		var r = list[i], li = document.createElement("li");
		if (r.childs) {
			li.textContent = r.key + (r.name ? " (" + r.name + ")" : "");
			li.appendChild(node(r.childs));
		} else {
			var a = document.createElement("a");
			a.href = "#";
			a.textContent = r.oid + " = " + r.value + " [" + r.type + "]";
			a.setAttribute("data-oid", r.oid);
			a.onclick = function () { document.getElementById("selectOId").value = this.getAttribute("data-oid"); return false; };
			li.appendChild(a);
		}
		ul.appendChild(li);
	}
	return ul;
}
</script>
</body>
</html>
