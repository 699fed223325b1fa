<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%><%@ page import="jp.co.sysarex.apl.xciot.dev.sysarex.Xcd2020Bean"%><%
	String ctx = request.getContextPath();
	Xcd2020Bean fb = (Xcd2020Bean) request.getAttribute("formBean");
%><!DOCTYPE html>
<html lang="ja">
<head>
<meta charset="UTF-8">
<title>XCC蓄積データ 検索設定</title>
</head>
<body id="xcd2020">
<h1>XCC蓄積データ 検索設定</h1>
<%@ include file="/jsp/common/errors.jspf" %>
<table border="1" id="dataList">
	<tr><th>連携機器設定</th><th>機器設定</th><th>データ項目</th><th></th></tr>
<%	if (fb.getDataList() != null) {
		for (Xcd2020Bean.DataConfigRecord rec : fb.getDataList()) {
			if (rec.isDeviceAppendButton) continue; %>	<tr><td><%= h(rec.dataConfigName) %></td><td><%= h(rec.configName) %></td><td><%= h(rec.valueName) %></td><td><%= rec.isBaseMode ? "基準" : "" %></td></tr>
<%		}
	} %></table>
<form method="post" action="<%= ctx %>/app/device/xcc/data_edit/">
	<input type="hidden" name="returnKey" value="<%= fb.getHtmlInputEncodeValue("returnKey") %>">
	<input type="hidden" name="configUCd" value="<%= fb.getHtmlInputEncodeValue("configUCd") %>">
	<input type="hidden" name="valueUCd" value="<%= fb.getHtmlInputEncodeValue("valueUCd") %>">
	<input type="hidden" name="valueName" value="<%= fb.getHtmlInputEncodeValue("valueName") %>">
	<input type="hidden" name="useCarryOver" value="<%= fb.getHtmlInputEncodeValue("useCarryOver") %>">
	<input type="hidden" name="baseMode" value="<%= fb.getHtmlInputEncodeValue("baseMode") %>">
	<input type="hidden" name="targetId" value="<%= fb.getHtmlInputEncodeValue("targetId") %>">
	<input type="hidden" name="selectDataConfigUCd" value="<%= fb.getHtmlInputEncodeValue("selectDataConfigUCd") %>">
	<input type="hidden" name="leftTabViewCtrl" value="<%= fb.getHtmlInputEncodeValue("leftTabViewCtrl") %>">
	<input type="hidden" name="exprValue" value="<%= fb.getHtmlInputEncodeValue("exprValue") %>">
	<input type="hidden" name="sampleData" value="<%= fb.getHtmlInputEncodeValue("sampleData") %>">
	<p><label>dataConfigJson<br><textarea name="dataConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("dataConfigJson") %></textarea></label></p>
	<p><label>columnConfigJson<br><textarea name="columnConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("columnConfigJson") %></textarea></label></p>
	<p><label>whereConfigJson<br><textarea name="whereConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("whereConfigJson") %></textarea></label></p>
	<p><label>joinConfigJson<br><textarea name="joinConfigJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("joinConfigJson") %></textarea></label></p>
	<p><label>prevResultJson<br><textarea name="prevResultJson" rows="3" cols="100"><%= fb.getHtmlInputEncodeValue("prevResultJson") %></textarea></label></p>
	<p>
		<button type="submit" name="commandAction" value="dataConfig">連携機器設定の追加・編集</button>
		<button type="submit" name="commandAction" value="dataConfigDelete">連携機器設定の削除</button>
		<button type="submit" name="commandAction" value="selectColumn">表示項目の選択</button>
		<button type="submit" name="commandAction" value="selectWhereColumn">条件項目の選択</button>
		<button type="submit" name="commandAction" value="selectLeftFieldJoinColumn">結合項目(左)の選択</button>
		<button type="submit" name="commandAction" value="selectRightFieldJoinColumn">結合項目(右)の選択</button>
		<button type="submit" name="commandAction" value="expr">計算式の編集</button>
		<button type="submit" name="commandAction" value="temp_save">一時保存</button>
		<button type="submit" name="commandAction" value="save">保存</button>
		<button type="submit" name="commandAction" value="back">戻る</button>
	</p>
</form>
<p>プレビュー(JSON): <code><%= ctx %>/app/device/xcc/data_edit_api/</code> に jsonString を POST します。</p>
<p><a href="<%= ctx %>/app/device/list/">機器一覧</a> / <a href="<%= ctx %>/app/top/">メニュー</a></p>
</body>
</html>
