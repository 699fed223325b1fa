<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.system.Sys4000Bean"%><%
	String ctx = request.getContextPath();
	Sys4000Bean fb = (Sys4000Bean) request.getAttribute("formBean");
	Sys4000Bean.DiskVolumeBean disk = (fb == null) ? null : fb.getXcgDiskVolume();
	String returnKey = (fb == null) ? "" : fb.getHtmlInputEncodeValue("returnKey");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>システム状態</title>
</head>
<body id="sys4000">
<h1>システム状態</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb != null) { %>
<table border="1">
	<tr><th>OS</th><td id="osName"><%= h(fb.getOsName()) %></td></tr>
	<tr><th>バージョン</th><td id="xcgVersion"><%= h(fb.getXcgVersion()) %></td></tr>
	<tr><th>CPU使用率(システム)</th><td id="osCpuText"><%= h(fb.getOsCpuLoad()) %></td></tr>
	<tr><th>CPU使用率(アプリケーション)</th><td id="xcgCpuText"><%= h(fb.getXcgCpuLoad()) %></td></tr>
	<tr><th>メモリ(空き / 合計)</th><td id="memoryText"><%= h(fb.getMemoryText()) %></td></tr>
	<tr><th>メモリ使用率</th><td id="memoryUseRateText"><%= h(fb.getMemoryUseRateText()) %></td></tr>
	<tr><th><%= disk == null ? "ディスク" : h(disk.getDiskDriveName()) %>(空き / 合計)</th><td id="diskText"><%= disk == null ? "" : h(disk.getDiskText()) %></td></tr>
	<tr><th>ディスク使用率</th><td id="diskUseRateText"><%= disk == null ? "" : h(disk.getDiskUseRateText()) %></td></tr>
	<tr><th>起動日時</th><td id="xcgStartTime"><%= h(fb.getXcgStartTime()) %></td></tr>
	<tr><th>稼働時間</th><td id="xcgUpTime"><%= h(fb.getXcgUpTime()) %></td></tr>
</table>
<%	} %>
<p><button type="button" onclick="refresh()">更新</button> <span id="refreshMessage"></span></p>
<form method="post" action="<%= ctx %>/app/system_status/">
	<input type="hidden" name="commandAction" value="back">
	<input type="hidden" name="returnKey" value="<%= returnKey %>">
	<p><button type="submit">戻る</button></p>
</form>
<p><a href="<%= ctx %>/app/system/">システム設定</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// the refresh action (sys4001) answers the same figures as JSON
function refresh() {
	fetch("<%= ctx %>/app/system_status/sys4001", { method: "POST", credentials: "same-origin" })
		.then(function (res) { return res.json(); })
		.then(function (data) {
			if (data.isError) {
				document.getElementById("refreshMessage").textContent = data.message;
				return;
			}
			["osCpuText", "xcgCpuText", "memoryText", "memoryUseRateText", "diskText", "diskUseRateText"].forEach(function (id) {
				document.getElementById(id).textContent = data[id];
			});
			document.getElementById("refreshMessage").textContent = "";
		});
}
setInterval(refresh, 5000);
</script>
</body>
</html>
