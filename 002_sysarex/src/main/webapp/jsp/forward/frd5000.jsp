<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.forward.Frd5000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.ArrayList"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%
	String ctx = request.getContextPath();
	Frd5000Bean fb = (Frd5000Bean) request.getAttribute("formBean");
	String returnKey = fb.getReturnKey() == null ? "" : fb.getReturnKey();
	String configUCd = fb.getConfigUCd() == null ? "" : fb.getConfigUCd();
	String columnMapJson = fb.getColumnMapJson() == null ? "[]" : fb.getColumnMapJson();
	// the device's columns: [{fn, ft, ftLabel}]
	List<Object> srcColumns = null;
	try {
		srcColumns = JsonUtils.toArray(fb.getSrcColumnListJson());
	} catch (Exception ex) {
	}
	if (srcColumns == null) srcColumns = new ArrayList<Object>();
	// the mapped columns: [{id, cn, typ, srcTyp, src, srcFldTyp, rv}]
	List<Object> columns = null;
	try {
		columns = JsonUtils.toArray(columnMapJson);
	} catch (Exception ex) {
	}
	if (columns == null) columns = new ArrayList<Object>();
%><%!
	static String s(Map<?, ?> m, String key) {
		Object o = m.get(key);
		return o == null ? "" : String.valueOf(o);
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>転送項目の設定</title>
</head>
<body id="frd5000">
<h1>転送項目の設定</h1>
<p>出力する項目(列)ごとに、名前・型と値の元(機器の項目・固定値・計算式)を決めてください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<h2>機器の項目</h2>
<ul id="srcColumns">
<%	for (Object o : srcColumns) {
		Map<?, ?> c = (Map<?, ?>) o; %>	<li class="srcColumn" data-fn="<%= h(s(c, "fn")) %>"><%= h(s(c, "fn")) %> (<%= h(c.get("ftLabel") != null ? s(c, "ftLabel") : s(c, "ft")) %>)</li>
<%	} %></ul>
<form method="post" action="<%= ctx %>/app/forward/column/" id="columnForm" onsubmit="return syncJson();">
	<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
	<input type="hidden" name="configUCd" value="<%= h(configUCd) %>">
<%	if (fb.getOptionsJson() != null) { %>	<input type="hidden" name="optionsJson" value="<%= h(fb.getOptionsJson()) %>">
<%	} %>	<input type="hidden" name="columnId" id="columnId" value="">
	<table border="1" id="columnTable">
		<tr><th>項目名</th><th>型</th><th>値の元</th><th>値 / 機器の項目 / 計算式</th><th>必須</th><th>操作</th></tr>
<%	for (Object o : columns) {
		Map<?, ?> c = (Map<?, ?>) o;
		String srcTyp = s(c, "srcTyp"); %>		<tr class="column" data-id="<%= h(s(c, "id")) %>" data-srcfldtyp="<%= h(s(c, "srcFldTyp")) %>">
			<td><input type="text" class="cn" value="<%= h(s(c, "cn")) %>"></td>
			<td><select class="typ">
				<option value="str"<%= "str".equals(s(c, "typ")) ? " selected" : "" %>>文字列</option>
				<option value="num"<%= "num".equals(s(c, "typ")) ? " selected" : "" %>>数値</option>
			</select></td>
			<td><select class="srcTyp">
				<option value="0"<%= "0".equals(srcTyp) ? " selected" : "" %>>機器の項目</option>
				<option value="1"<%= "1".equals(srcTyp) ? " selected" : "" %>>固定値</option>
				<option value="2"<%= "2".equals(srcTyp) ? " selected" : "" %>>計算式</option>
			</select></td>
			<td><input type="text" class="src" value="<%= h(s(c, "src")) %>" list="srcList"></td>
			<td><input type="checkbox" class="rv"<%= "1".equals(s(c, "rv")) ? " checked" : "" %>></td>
			<td>
				<button type="submit" name="commandAction" value="expr" onclick="document.getElementById('columnId').value='<%= h(s(c, "id")) %>';">計算式の編集</button>
				<button type="button" onclick="this.parentNode.parentNode.remove();">削除</button>
			</td>
		</tr>
<%	} %>	</table>
	<datalist id="srcList">
<%	for (Object o : srcColumns) { %>		<option value="<%= h(s((Map<?, ?>) o, "fn")) %>">
<%	} %>	</datalist>
	<p><button type="button" onclick="addRow();">項目の追加</button></p>
	<details>
		<summary>項目設定(JSON)</summary>
		<textarea name="columnMapJson" id="columnMapJson" rows="8" cols="100"><%= h(columnMapJson) %></textarea>
	</details>
	<p>
		<button type="submit" name="commandAction" value="save">決定</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<script>
// new rows get an id so the formula editor can find them
function addRow() {
	var table = document.getElementById("columnTable");
	var tr = table.rows[table.rows.length - 1];
	var row = table.insertRow(-1);
	row.className = "column";
	row.setAttribute("data-id", "c" + new Date().getTime());
	row.setAttribute("data-srcfldtyp", "");
	row.innerHTML = '<td><input type="text" class="cn" value=""></td>'
		+ '<td><select class="typ"><option value="str">文字列</option><option value="num">数値</option></select></td>'
		+ '<td><select class="srcTyp"><option value="0">機器の項目</option><option value="1">固定値</option><option value="2">計算式</option></select></td>'
		+ '<td><input type="text" class="src" value="" list="srcList"></td>'
		+ '<td><input type="checkbox" class="rv"></td>'
		+ '<td><button type="button" onclick="this.parentNode.parentNode.remove();">削除</button></td>';
}
// the table rows are sent as columnMapJson
function syncJson() {
	var rows = document.querySelectorAll("#columnTable tr.column");
	var list = [];
	for (var i = 0; i < rows.length; i++) {
		var r = rows[i];
		list.push({
			id: r.getAttribute("data-id"),
			cn: r.querySelector(".cn").value,
			typ: r.querySelector(".typ").value,
			srcTyp: r.querySelector(".srcTyp").value,
			src: r.querySelector(".src").value,
			srcFldTyp: r.getAttribute("data-srcfldtyp"),
			rv: r.querySelector(".rv").checked ? "1" : "0"
		});
	}
	document.getElementById("columnMapJson").value = JSON.stringify(list);
	return true;
}
</script>
</body>
</html>
