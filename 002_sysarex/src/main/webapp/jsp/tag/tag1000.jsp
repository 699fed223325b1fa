<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.cmd.tag.Tag1000Bean"%><%
	String ctx = request.getContextPath();
	Tag1000Bean fb = (Tag1000Bean) request.getAttribute("formBean");
	if (fb == null) fb = new Tag1000Bean();
	String action = ctx + "/app/tag/edit/list/";
	// fields every form of this screen posts again (the device/value filter only when it is set)
	StringBuilder keep = new StringBuilder();
	if (fb.getReturnKey() != null) {
		keep.append("<input type=\"hidden\" name=\"returnKey\" value=\"").append(h(fb.getReturnKey())).append("\">");
	}
	if (fb.getDeviceConfigUCd() != null && fb.getDeviceValueUCd() != null) {
		keep.append("<input type=\"hidden\" name=\"deviceConfigUCd\" value=\"").append(h(fb.getDeviceConfigUCd())).append("\">");
		keep.append("<input type=\"hidden\" name=\"deviceValueUCd\" value=\"").append(h(fb.getDeviceValueUCd())).append("\">");
	}
	String keyword = fb.getSearch_keyword_value() == null ? "" : fb.getSearch_keyword_value();
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>タグ設定一覧</title>
</head>
<body id="tag1000">
<h1>タグ設定一覧</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<form method="post" action="<%= action %>">
	<%= keep %>
	<p>
		<button type="submit" name="commandAction" value="add">タグ設定の追加</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<form method="post" action="<%= action %>">
	<%= keep %>
	<p><label>検索 <input type="text" name="search_keyword_value" value="<%= h(keyword) %>"></label>
	<button type="submit">絞り込み</button></p>
</form>
<%	if (fb.getCorruptedList() != null && fb.getCorruptedList().length > 0) { %>
<p class="error">読み込めないタグ設定があります: <%	for (String name : fb.getCorruptedList()) { %><%= h(name) %> <%	} %></p>
<%	} %>
<table id="tagList" border="1">
	<tr>
		<th>タグ設定名</th>
		<th>機器</th>
		<th>機器データ</th>
		<th>メーカ / 機種 / プロトコル</th>
		<th>接続先</th>
		<th>状態</th>
		<th>更新日時</th>
		<th>操作</th>
	</tr>
<%	int shown = 0;
	for (Tag1000Bean.Tag1000Record rec : fb.recordList) {
		if (keyword.length() != 0) {
			String text = rec.configName + " " + rec.deviceName + " " + rec.valueName;
			if (text.indexOf(keyword) == -1) continue;
		}
		shown++; %>
	<tr class="tag" data-ucd="<%= h(rec.configUCd) %>">
		<td class="name"><%= h(rec.configName) %></td>
		<td><%= h(rec.deviceName) %></td>
		<td><%= h(rec.valueName) %></td>
		<td><%= h(rec.makerTitle) %> / <%= h(rec.modelName) %> / <%= h(rec.protocolName) %><%= rec.isPluginError() ? " (プラグインなし)" : "" %></td>
		<td><%= h(rec.url) %></td>
		<td><%= rec.isConfigSave() ? "設定済み" : "未設定" %></td>
		<td><%= h(rec.getConfigUpdateDate()) %></td>
		<td>
			<form method="post" action="<%= action %>" style="display:inline">
				<%= keep %>
				<input type="hidden" name="configUCd" value="<%= h(rec.configUCd) %>">
				<button type="submit" name="commandAction" value="edit">編集</button>
				<button type="submit" name="commandAction" value="delete" onclick="return confirm('削除しますか？')">削除</button>
			</form>
			<form method="post" action="<%= action %>" style="display:inline">
				<%= keep %>
				<input type="hidden" name="configUCd" value="<%= h(rec.configUCd) %>">
				<input type="text" name="newConfigName" value="" placeholder="コピー先の名称" size="16">
				<button type="submit" name="commandAction" value="copy">コピー</button>
			</form>
		</td>
	</tr>
<%	} %>
</table>
<%	if (shown == 0) { %>
<p id="noTag">タグ設定はありません。</p>
<%	} %>
<p><a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
