<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.tag.Tag2010Bean"%><%@ page import="jp.co.sysarex.xc.webfw.ctrl.SortHeader"%><%@ page import="java.util.*"%><%!
	/** the value a list column is sorted by */
	static String sortKey(Tag2010Bean.Tag2010Record rec, String column) {
		String v = null;
		if ("valueName".equals(column)) v = rec.valueName;
		else if ("protocolName".equals(column)) v = rec.device == null ? null : rec.device.getProtocolName();
		else if ("modelName".equals(column)) v = rec.device == null ? null : rec.device.getModelName();
		else v = rec.configName;
		return v == null ? "" : v;
	}
%><%
	String ctx = request.getContextPath();
	Tag2010Bean fb = (Tag2010Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Tag2010Bean();
	String action = ctx + "/app/tag/edit/select_datasource/";

	// sort: a click on a header turns its column ascending -> descending -> off (one column at a time)
	if (fb.sortColumnName != null && fb.sortColumnName.length() != 0) {
		fb.sort.setSortColumn(fb.sortColumnName);
	}
	ArrayList<Tag2010Bean.Tag2010Record> list = new ArrayList<Tag2010Bean.Tag2010Record>();
	if (fb.recordList != null) list.addAll(Arrays.asList(fb.recordList));
	SortHeader.Sort[] sorts = fb.sort.getColumnList();
	if (sorts.length != 0) {
		final String column = sorts[0].columnName;
		final boolean asc = sorts[0].isAscSort;
		Collections.sort(list, new Comparator<Tag2010Bean.Tag2010Record>() {
			public int compare(Tag2010Bean.Tag2010Record a, Tag2010Bean.Tag2010Record b) {
				int c = sortKey(a, column).compareTo(sortKey(b, column));
				return asc ? c : -c;
			}
		});
	}
	// page of the list
	fb.pager.setRecordCount(list.size());
	if (fb.pager.getPageNo() > fb.pager.getPageMax()) {
		fb.pager.setPageNo(Math.max(fb.pager.getPageMax(), 0));
		fb.pager.setRecordCount(list.size());
	}
	int from = fb.pager.getOffset();
	int to = Math.min(from + fb.pager.getLimit(), list.size());
	String[][] headers = { { "configName", "機器" }, { "valueName", "機器データ" }, { "modelName", "機種" }, { "protocolName", "プロトコル" } };
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>データソースの選択</title>
</head>
<body id="tag2010">
<h1>データソースの選択</h1>
<p>タグ設定のデータソースにする機器データを選んでください。</p>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= action %>" id="listForm">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="sort" value="<%= h(fb.sort.toString()) %>">
	<input type="hidden" name="pager.visibleCount" value="<%= fb.pager.getVisibleCount() %>">
	<table id="valueList" border="1">
		<tr>
<%	for (String[] hd : headers) { %>			<th><button type="submit" name="sortColumnName" value="<%= hd[0] %>"><%= h(hd[1]) %></button><%= h(fb.sort.getJspValue(hd[0])) %></th>
<%	} %>			<th>状態</th>
			<th>ディスク使用量</th>
			<th></th>
		</tr>
<%	for (int i = from; i < to; i++) {
		Tag2010Bean.Tag2010Record rec = list.get(i); %>
		<tr class="value" data-config="<%= h(rec.configUCd) %>" data-value="<%= h(rec.valueUCd) %>">
			<td><%= h(rec.configName) %></td>
			<td><%= h(rec.valueName) %></td>
			<td><%= h(rec.device == null ? "" : rec.device.getModelName()) %></td>
			<td><%= h(rec.device == null ? "" : rec.device.getProtocolName()) %></td>
			<td><%= rec.isError ? "エラー" : (rec.isConnect ? "接続中" : "停止") %><%= rec.isCycleProcess ? "" : " (周期取得なし)" %></td>
			<td><%= h(rec.totalDiskSize) %></td>
			<td><button type="submit" form="select<%= i %>">選択</button></td>
		</tr>
<%	} %>
	</table>
<%	if (list.isEmpty()) { %>
	<p id="noValue">機器データがありません。</p>
<%	} %>
	<p id="pages"><%= list.size() %>件
<%	if (fb.pager.isPrev()) { %>		<button type="submit" name="pager.pageNo" value="<%= fb.pager.getPageNo() - 1 %>">前へ</button>
<%	}
	for (int p = fb.pager.getPageStart(); p <= fb.pager.getPageEnd() && list.size() > 0; p++) {
		if (fb.pager.isNowPage(p)) { %>		<strong><%= p + 1 %></strong>
<%		} else { %>		<button type="submit" name="pager.pageNo" value="<%= p %>"><%= p + 1 %></button>
<%		}
	}
	if (fb.pager.isNext()) { %>		<button type="submit" name="pager.pageNo" value="<%= fb.pager.getPageNo() + 1 %>">次へ</button>
<%	} %>	</p>
	<p><button type="submit" name="commandAction" value="back">戻る</button></p>
</form>
<%	for (int i = from; i < to; i++) {
		Tag2010Bean.Tag2010Record rec = list.get(i); %>
<form method="post" action="<%= action %>" id="select<%= i %>">
	<input type="hidden" name="returnKey" value="<%= h(fb.getReturnKey()) %>">
	<input type="hidden" name="commandAction" value="select">
	<input type="hidden" name="configUCd" value="<%= h(rec.configUCd) %>">
	<input type="hidden" name="valueUCd" value="<%= h(rec.valueUCd) %>">
</form>
<%	} %>
</body>
</html>
