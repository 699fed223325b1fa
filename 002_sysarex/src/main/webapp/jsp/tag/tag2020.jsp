<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.tag.Tag2020Bean"%><%@ page import="jp.co.sysarex.common.util.JsonUtils"%><%@ page import="jp.co.sysarex.xc.webfw.util.ObjectUtil"%><%@ page import="java.util.*"%><%!
	/** type name of a sample value */
	static String typeOf(Object v) {
		if (v instanceof Number) return "number";
		if (v instanceof Map) return "object";
		if (v instanceof List || (v != null && v.getClass().isArray())) return "array";
		if (v instanceof Boolean) return "boolean";
		return "string";
	}
	/** adds a choice {columnName, valueFieldName, type, sample} unless already there */
	static void add(LinkedHashMap<String, String[]> choices, String columnName, String field, Object sample) {
		String key = columnName + "\t" + field;
		if (!choices.containsKey(key) || (choices.get(key)[3] == null && sample != null)) {
			choices.put(key, new String[] { columnName, field, typeOf(sample), sample == null ? null : JsonUtils.toJson(sample) });
		}
	}
%><%
	String ctx = request.getContextPath();
	Tag2020Bean fb = (Tag2020Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Tag2020Bean();
	String action = ctx + "/app/tag/edit/select_column/";
	String type = fb.getSelectColumnType() == null ? "" : fb.getSelectColumnType();
	String title = "1".equals(type) ? "条件列の選択" : ("2".equals(type) ? "分割列の選択" : "列の選択");

	// the columns of the sample records: top-level columns, the fields of object columns and the
	// elements of array columns
	LinkedHashMap<String, String[]> choices = new LinkedHashMap<String, String[]>();
	try {
		ArrayList<?> sample = (ArrayList<?>) ObjectUtil.toObject(fb.getSampleData());
		for (Object rec : sample) {
			if (!(rec instanceof Map)) continue;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) rec).entrySet()) {
				String col = String.valueOf(e.getKey());
				Object v = e.getValue();
				if (v instanceof Map) {
					for (Map.Entry<?, ?> f : ((Map<?, ?>) v).entrySet()) {
						add(choices, col, String.valueOf(f.getKey()), f.getValue());
					}
				} else if (v instanceof List) {
					List<?> l = (List<?>) v;
					for (int i = 0; i < l.size(); i++) {
						add(choices, col + "[" + i + "]", "", l.get(i));
					}
				} else {
					add(choices, col, "", v);
				}
			}
		}
	} catch (Exception ex) {
	}
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title><%= h(title) %></title>
</head>
<body id="tag2020">
<h1><%= h(title) %></h1>
<%@ include file="/jsp/common/errors.jspf" %>
<table id="columnList" border="1">
	<tr><th>列</th><th>型</th><th>サンプル値</th><th>表示名</th><th></th></tr>
<%	int i = 0;
	for (String[] c : choices.values()) {
		String cn = c[0] + (c[1].length() == 0 ? "" : "['" + c[1] + "']");
		String disp = c[1].length() == 0 ? c[0] : c[1];
		i++; %>
	<tr class="column" data-cn="<%= h(cn) %>">
		<td><%= h(cn) %></td>
		<td><%= h(c[2]) %></td>
		<td><%= h(c[3]) %></td>
		<td><input type="text" name="selectColumnDispName" form="col<%= i %>" value="<%= h(disp) %>"></td>
		<td>
			<form method="post" action="<%= action %>" id="col<%= i %>">
				<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
				<input type="hidden" name="selectColumnType" value="<%= h(type) %>">
				<input type="hidden" name="selectType" value="<%= h(fb.getSelectType()) %>">
				<input type="hidden" name="columnUCd" value="<%= h(cn) %>">
				<input type="hidden" name="columnName" value="<%= h(c[0]) %>">
				<input type="hidden" name="valueFieldName" value="<%= h(c[1]) %>">
				<input type="hidden" name="valueFieldType" value="<%= h(c[2]) %>">
				<input type="hidden" name="valueFieldJson" value="<%= h(c[3]) %>">
				<button type="submit" name="commandAction" value="select">選択</button>
			</form>
		</td>
	</tr>
<%	} %>
</table>
<%	if (choices.isEmpty()) { %>
<p id="noColumn">サンプルデータがありません。先にデータソースを選択してください。</p>
<%	} %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<p><button type="submit" name="commandAction" value="back">戻る</button></p>
</form>
</body>
</html>
