<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.forward.Frd5000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="java.util.ArrayList"%><%@ page import="java.util.LinkedHashMap"%><%@ page import="java.util.List"%><%@ page import="java.util.Map"%><%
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
	// what the forward screen offers: extra columns (e.g. update / delete key), its own types, messages, fixed rows
	Map<String, Object> options = null;
	try {
		options = JsonUtils.toMap(fb.getOptionsJson());
	} catch (Exception ex) {
	}
	if (options == null) options = new LinkedHashMap<String, Object>();
	List<?> editColumns = list(options, "editColumns");
	LinkedHashMap<String, String> types = new LinkedHashMap<String, String>();
	types.put("str", "文字列");
	types.put("num", "数値");
	for (Object o : list(options, "customForwardDataTypes")) {
		types.put(s((Map<?, ?>) o, "dataType"), s((Map<?, ?>) o, "label"));
	}
	boolean fixedColumn = Boolean.TRUE.equals(options.get("fixedColumn"));
	// the rows, then an empty one that addRow copies
	List<Object> rows = new ArrayList<Object>(columns);
	rows.add(new LinkedHashMap<String, Object>());
%><%!
	static String s(Map<?, ?> m, String key) {
		Object o = m.get(key);
		return o == null ? "" : String.valueOf(o);
	}
	static List<?> list(Map<?, ?> m, String key) {
		Object o = m.get(key);
		return o instanceof List ? (List<?>) o : new ArrayList<Object>();
	}
	static String sel(boolean b) {
		return b ? " selected" : "";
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
		Map<?, ?> c = (Map<?, ?>) o; %>	<li class="srcColumn" data-fn="<%= h(s(c, "fn")) %>" data-ft="<%= h(s(c, "ft")) %>"><%= h(s(c, "fn")) %> (<%= h(c.get("ftLabel") != null ? s(c, "ftLabel") : s(c, "ft")) %>)</li>
<%	} %></ul>
<form method="post" action="<%= ctx %>/app/forward/column/" id="columnForm" onsubmit="return syncJson();">
	<input type="hidden" name="returnKey" value="<%= h(returnKey) %>">
	<input type="hidden" name="configUCd" value="<%= h(configUCd) %>">
<%	if (fb.getOptionsJson() != null) { %>	<input type="hidden" name="optionsJson" value="<%= h(fb.getOptionsJson()) %>">
<%	} %>	<input type="hidden" name="columnId" id="columnId" value="">
	<table border="1" id="columnTable">
		<tr><th>項目名</th><th>型</th><th>値の元</th><th>値 / 機器の項目 / 計算式</th><th>必須</th>
<%	for (Object e : editColumns) { %>			<th><%= h(s((Map<?, ?>) e, "title")) %></th>
<%	} %>			<th>操作</th></tr>
<%	for (int n = 0; n < rows.size(); n++) {
		Map<?, ?> c = (Map<?, ?>) rows.get(n);
		boolean template = (n == rows.size() - 1);
		// a disabled row is shown, not edited; a row keeps the keys that are not shown (data-row)
		String dis = Boolean.TRUE.equals(c.get("disabled")) ? " disabled" : "";
		String typ = s(c, "typ");
		String srcTyp = s(c, "srcTyp"); %>		<tr class="<%= template ? "template" : "column" %>"<%= template ? " hidden" : "" %> data-row="<%= h(JsonUtils.toJson(c)) %>">
			<td><input type="text" class="cn" value="<%= h(s(c, "cn")) %>"<%= dis %>></td>
			<td><select class="typ"<%= "1".equals(s(c, "typ_disabled")) ? " disabled" : dis %>>
<%		for (String t : types.keySet()) { %>				<option value="<%= h(t) %>"<%= sel(t.equals(typ)) %>><%= h(types.get(t)) %></option>
<%		}
		if (typ.length() != 0 && !types.containsKey(typ)) { %>				<option value="<%= h(typ) %>" selected><%= h(typ) %></option>
<%		} %>			</select></td>
			<td><select class="srcTyp"<%= dis %>>
				<option value="0"<%= sel("0".equals(srcTyp)) %>>機器の項目</option>
				<option value="1"<%= sel("1".equals(srcTyp)) %>>固定値</option>
				<option value="2"<%= sel("2".equals(srcTyp)) %>>計算式</option>
			</select></td>
			<td><input type="text" class="src" value="<%= h(s(c, "src")) %>" list="srcList"<%= dis %>></td>
			<td><input type="checkbox" class="rv"<%= "1".equals(s(c, "rv")) ? " checked" : "" %><%= dis %>></td>
<%		for (Object o : editColumns) {
			Map<?, ?> e = (Map<?, ?>) o;
			String name = s(e, "name");
			String edis = Boolean.TRUE.equals(e.get("disable")) ? " disabled" : dis;
			if ("select".equals(s(e, "type"))) { %>			<td><select class="ext" data-name="<%= h(name) %>"<%= edis %>>
<%				for (Object v : list(e, "values")) {
					List<?> pair = (List<?>) v; %>				<option value="<%= h(pair.get(0)) %>"<%= sel(String.valueOf(pair.get(0)).equals(s(c, name))) %>><%= h(pair.get(1)) %></option>
<%				} %>			</select></td>
<%			} else { %>			<td><input type="text" class="ext" data-name="<%= h(name) %>" value="<%= h(s(c, name)) %>"<%= edis %>></td>
<%			}
		} %>			<td>
				<button type="submit" name="commandAction" value="expr" onclick="document.getElementById('columnId').value=JSON.parse(this.parentNode.parentNode.getAttribute('data-row')).id;">計算式の編集</button>
<%		if (!fixedColumn) { %>				<button type="button" onclick="this.parentNode.parentNode.remove();">削除</button>
<%		} %>			</td>
		</tr>
<%	} %>	</table>
<%	for (Object o : list(options, "customForwardMessages")) {
		Map<?, ?> m = (Map<?, ?>) o; %>	<p class="<%= h(s(m, "className")) %>" style="color: <%= h(s(m, "color")) %>"><%= h(s(m, "message")) %></p>
<%	} %>	<datalist id="srcList">
<%	for (Object o : srcColumns) { %>		<option value="<%= h(s((Map<?, ?>) o, "fn")) %>">
<%	} %>	</datalist>
<%	if (!fixedColumn) { %>	<p><button type="button" onclick="addRow();">項目の追加</button></p>
<%	} %>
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
// new rows: a copy of the empty row, with an id so the formula editor can find them
function addRow() {
	var template = document.querySelector("#columnTable tr.template");
	var row = template.cloneNode(true);
	row.className = "column";
	row.hidden = false;
	row.setAttribute("data-row", JSON.stringify({ id: "c" + new Date().getTime() }));
	template.parentNode.insertBefore(row, template);
}
// the table rows are sent as columnMapJson (the JSON text as typed when there are no rows)
function syncJson() {
	var rows = document.querySelectorAll("#columnTable tr.column");
	if (rows.length == 0) return true;
	var list = [];
	for (var i = 0; i < rows.length; i++) {
		var r = rows[i];
		var row = JSON.parse(r.getAttribute("data-row"));
		var srcTyp = r.querySelector(".srcTyp").value;
		var src = r.querySelector(".src").value;
		// the type of the device's column a row takes its value from
		var fldTyp = row.srcFldTyp || "";
		var cols = document.querySelectorAll("#srcColumns li.srcColumn");
		for (var j = 0; srcTyp === "0" && j < cols.length; j++) {
			if (cols[j].getAttribute("data-fn") === src) fldTyp = cols[j].getAttribute("data-ft");
		}
		row.cn = r.querySelector(".cn").value;
		row.typ = r.querySelector(".typ").value;
		row.srcTyp = srcTyp;
		row.src = src;
		row.srcFldTyp = fldTyp;
		row.rv = r.querySelector(".rv").checked ? "1" : "0";
		var ext = r.querySelectorAll(".ext");
		for (var k = 0; k < ext.length; k++) {
			row[ext[k].getAttribute("data-name")] = ext[k].value;
		}
		list.push(row);
	}
	document.getElementById("columnMapJson").value = JSON.stringify(list);
	return true;
}
</script>
</body>
</html>
