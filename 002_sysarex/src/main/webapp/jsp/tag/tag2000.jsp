<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.tag.Tag2000Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="jp.co.sysarex.xc.webfw.util.ObjectUtil"%><%@ page import="java.util.*"%><%!
	/** "" for null */
	static String s(String v) {
		return v == null ? "" : v;
	}
%><%
	String ctx = request.getContextPath();
	Tag2000Bean fb = (Tag2000Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Tag2000Bean();
	String action = ctx + "/app/tag/edit/main/";
	String limitType = s(fb.getSelectDataLimitType());

	String columnConfigJson = s(fb.getColumnConfigJson());
	String whereConfigJson = s(fb.getWhereConfigJson());
	String splitConfigJson = s(fb.getSplitConfigJson());

	// a column chosen on the column select screen (Tag2020) is added to the list it was chosen for:
	// selectColumnType "1" = where condition, "2" = split column, else = output column
	String added = null;
	if (fb.isSelectedColumn() && fb.getSelectColumnName() != null && fb.getSelectColumnName().length() != 0) {
		String field = s(fb.getSelectValueFieldName());
		String cn = fb.getSelectColumnName() + (field.length() == 0 ? "" : "['" + field.replace("'", "''") + "']");
		String disp = s(fb.getSelectColumnDispName());
		if (disp.length() == 0) disp = field.length() == 0 ? fb.getSelectColumnName() : field;
		String type = s(fb.getSelectColumnType());
		LinkedHashMap<String, Object> entry = new LinkedHashMap<String, Object>();
		String json;
		if ("1".equals(type)) {
			entry.put("name", disp);
			entry.put("wcn", cn);
			entry.put("expr", "=");
			entry.put("type", "string".equals(fb.getSelectValueFieldType()) ? "string" : "number");
			entry.put("test", "");
			json = whereConfigJson;
		} else if ("2".equals(type)) {
			entry.put("sname", disp);
			entry.put("scn", cn);
			json = splitConfigJson;
		} else {
			entry.put("name", disp);
			entry.put("cn", cn);
			entry.put("aggr", "");
			entry.put("order_type", "");
			json = columnConfigJson;
		}
		ArrayList<Object> list = null;
		try {
			list = JsonUtils.toArray(json);
		} catch (Exception ex) {
		}
		if (list == null) list = new ArrayList<Object>();
		list.add(entry);
		if ("1".equals(type)) whereConfigJson = JsonUtils.toJson(list);
		else if ("2".equals(type)) splitConfigJson = JsonUtils.toJson(list);
		else columnConfigJson = JsonUtils.toJson(list);
		added = cn;
	}

	// the sample records of the data source (at most 20 shown)
	ArrayList<?> sample = null;
	try {
		if (fb.getSampleData() != null && fb.getSampleData().length() != 0) {
			sample = (ArrayList<?>) ObjectUtil.toObject(fb.getSampleData());
		}
	} catch (Exception ex) {
	}
	LinkedHashSet<String> sampleColumns = new LinkedHashSet<String>();
	if (sample != null) {
		for (Object rec : sample) {
			if (rec instanceof Map) sampleColumns.addAll(((Map<String, Object>) rec).keySet());
		}
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>タグ設定</title>
</head>
<body id="tag2000">
<h1>タグ設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<%	if (fb.isSuccessSave()) { %><p id="saved">保存しました。</p><%	} %>
<form method="post" action="<%= action %>" id="tagForm">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="tagConfigUCd" value="<%= h(fb.getTagConfigUCd()) %>">
	<input type="hidden" name="saveConfigName" value="<%= h(fb.getSaveConfigName()) %>">
	<input type="hidden" name="selectConfigUCd" id="selectConfigUCd" value="<%= h(fb.getSelectConfigUCd()) %>">
	<input type="hidden" name="selectValueUCd" id="selectValueUCd" value="<%= h(fb.getSelectValueUCd()) %>">
	<input type="hidden" name="selectDataLimitType" id="selectDataLimitType" value="<%= h(limitType) %>">
	<input type="hidden" name="limitSampleData" value="<%= h(fb.getLimitSampleData()) %>">
	<input type="hidden" name="sampleData" id="sampleData" value="<%= h(fb.getSampleData()) %>">
	<p><label>保存名 <input type="text" name="tagConfigName" value="<%= h(fb.getTagConfigName()) %>" size="40"></label></p>

	<h2>データソース</h2>
<%	if (fb.isSelectConfig()) { %>
	<p id="dataSource">機器: <%= h(fb.getConfigName()) %> / 機器データ: <%= h(fb.getValueName()) %>
	(<%= "0".equals(limitType) ? "最新の値" : "蓄積データ" %>)<%= fb.isNoSaveDataBase() ? " ※この機器データはデータベースに保存されません" : "" %></p>
<%	} else { %>
	<p id="dataSource">未選択</p>
<%	} %>
	<p>
		<button type="submit" name="commandAction" value="selectDataSource">データソースの選択</button>
<%	if (fb.isSelectConfig()) { %>
		<button type="submit" name="commandAction" value="updateDataSource">サンプルデータの更新</button>
<%	} %>
	</p>
<%	if (sample != null) { %>
	<h3>サンプルデータ (<%= sample.size() %>件<%= "1".equals(fb.getLimitSampleData()) ? "、サイズ制限で打ち切り" : "" %>)</h3>
	<table id="sample" border="1">
		<tr><%	for (String c : sampleColumns) { %><th><%= h(c) %></th><%	} %></tr>
<%		int n = 0;
		for (Object rec : sample) {
			if (n++ >= 20) break; %>
		<tr><%	for (String c : sampleColumns) { %><td><%= h(rec instanceof Map ? ((Map<?, ?>) rec).get(c) : null) %></td><%	} %></tr>
<%		} %>
	</table>
<%	} %>

<%	if (added != null) { %><p id="added">列を追加しました: <%= h(added) %></p><%	} %>
<%	if (!"0".equals(limitType)) { %>
	<h2>出力列</h2>
	<p>JSON配列 [{"name":表示名,"cn":列(例 v['x']),"aggr":""|"group"|"count"|"sum"|"min"|"max","order_type":""|"asc"|"desc"}]</p>
	<textarea name="columnConfigJson" id="columnConfigJson" rows="4" cols="100"><%= h(columnConfigJson) %></textarea>
	<p><button type="submit" name="commandAction" value="selectColumn">列の選択</button></p>
	<h2>条件</h2>
	<p>JSON配列 [{"name":表示名,"wcn":列,"expr":"="|"&lt;&gt;"|"&gt;"|"&gt;="|"&lt;"|"&lt;="|"like","type":"string"|"number","test":値}] (値が空の条件は使いません)</p>
	<textarea name="whereConfigJson" id="whereConfigJson" rows="4" cols="100"><%= h(whereConfigJson) %></textarea>
	<p><button type="submit" name="commandAction" value="selectWhereColumn">条件列の選択</button></p>
	<input type="hidden" name="splitConfigJson" value="<%= h(splitConfigJson) %>">
<%	} else { %>
	<h2>分割列</h2>
	<p>JSON配列 [{"sname":列名,"scn":値の式(例 v[0])}]</p>
	<textarea name="splitConfigJson" id="splitConfigJson" rows="4" cols="100"><%= h(splitConfigJson) %></textarea>
	<p><button type="submit" name="commandAction" value="selectSplitColumn">分割列の選択</button></p>
	<input type="hidden" name="columnConfigJson" value="<%= h(columnConfigJson) %>">
	<input type="hidden" name="whereConfigJson" value="<%= h(whereConfigJson) %>">
<%	} %>
	<h2>テーブル設定</h2>
	<textarea name="editJson" id="editJson" rows="2" cols="100"><%= h(fb.getEditJson()) %></textarea>

	<h2>プレビュー</h2>
	<p><button type="button" onclick="preview()">プレビュー</button></p>
	<div id="preview"></div>

	<p>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="temp_save">一時保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<%	if (fb.getXcmqsUrl() != null) { %><p>メッセージサービス: <%= h(fb.getXcmqsUrl()) %></p><%	} %>
<p><a href="<%= ctx %>/app/tag/edit/list/">タグ設定一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
<script>
// preview of the tag result: posts the settings as JSON to tag2001 and shows the rows or the error
function val(id) {
	var e = document.getElementById(id);
	return e ? e.value : "";
}
function arr(id) {
	var v = val(id).trim();
	return v === "" ? [] : JSON.parse(v);
}
function esc(v) {
	var d = document.createElement("div");
	d.textContent = (v === null || v === undefined) ? "" : (typeof v === "object" ? JSON.stringify(v) : String(v));
	return d.innerHTML;
}
function preview() {
	var out = document.getElementById("preview");
	var body;
	try {
		body = {
			configUCd: val("selectConfigUCd"), valueUCd: val("selectValueUCd"), dataLimitType: val("selectDataLimitType"),
			sampleData: val("sampleData"), columnConfig: arr("columnConfigJson"), whereConfig: arr("whereConfigJson"),
			splitConfig: arr("splitConfigJson"), editJson: val("editJson")
		};
	} catch (e) {
		out.innerHTML = '<p class="error">' + esc(e.message) + '</p>';
		return;
	}
	fetch("<%= ctx %>/app/tag/edit/main/tag2001", {
		method: "POST", headers: { "Content-Type": "application/json; charset=UTF-8" }, body: JSON.stringify(body)
	}).then(function(r) { return r.json(); }).then(function(res) {
		if (res.error) {
			out.innerHTML = '<p class="error">' + esc(res.message) + '</p>';
			return;
		}
		var html = '<table border="1"><tr>';
		res.columns.forEach(function(c) { html += '<th>' + esc(c) + '</th>'; });
		html += '</tr>';
		res.result.forEach(function(row) {
			html += '<tr>';
			res.columns.forEach(function(c) { html += '<td>' + esc(row[c]) + '</td>'; });
			html += '</tr>';
		});
		out.innerHTML = html + '</table><p>' + res.result.length + '件</p>';
	}).catch(function(e) {
		out.innerHTML = '<p class="error">' + esc(e.message) + '</p>';
	});
}
</script>
</body>
</html>
